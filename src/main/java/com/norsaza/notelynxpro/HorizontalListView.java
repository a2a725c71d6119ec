/*
 * Lays out every adapter view in one row, left to right, each at its measured width and centred
 * vertically, and shifts the whole row left by a pixel offset. setAdapter builds all children at
 * once. Dragging and scrollTo change the offset and request a layout, and onLayout caps the offset
 * against the row's total width before placing the children. Taps and long presses are matched to
 * a child by their x position and reported through the AdapterView click listeners.
 */
package com.norsaza.notelynxpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The toolbar strip: the adapter's views laid out left to right, scrolled by dragging. A tap on a
 * cell calls the item click listener and a long press the item long click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Pixels the row is shifted left. It is never negative, and onLayout caps it once the view has
     * a width.
     */
    private int scrollPos;
    private final GestureDetector gestureDetector;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets the detector go on to report scroll, tap
                // and long press for the same gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the move since the last scroll event and is positive when the
                // finger goes left, so dragging left raises the offset and shows later cells.
                scrollTo(scrollPos + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = getPositionAt(e.getX());
                // The child index doubles as the adapter position because setAdapter adds exactly
                // one child per item, in order.
                if (position >= 0) performItemClick(getChildAt(position), position, adapter.getItemId(position));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = getPositionAt(e.getX());
                // Nothing happens when no long click listener is set or when the press falls
                // between or past the cells.
                if (position >= 0 && getOnItemLongClickListener() != null)
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position), position, adapter.getItemId(position));
            }
        });
    }

    /**
     * Scans children by their laid-out edges, which already include the scroll shift. Returns -1
     * for an x past the last cell's right edge.
     */
    private int getPositionAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) return i;
        }
        return -1;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Children are rebuilt from the adapter with no view to reuse, so the old ones are removed
        // first.
        removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            // Index -1 appends, and true holds back a layout request per child, so one
            // requestLayout follows the loop.
            addViewInLayout(child, -1, params != null ? params
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
        }
        requestLayout();
    }

    /** Scrolls to the horizontal offset x, kept within the strip once it is laid out. */
    public void scrollTo(int x) {
        // Only the lower bound can be applied here. The upper bound needs the children's widths,
        // which onLayout has.
        scrollPos = Math.max(0, x);
        requestLayout();
    }

    public int getScrollPos() {
        return scrollPos;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width UNSPECIFIED lets each child take its natural width, while height is limited to the
        // strip's own.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) total += getChildAt(i).getMeasuredWidth();
        // With cells totalling 900 px in a 480 px view, the offset is capped at 420, so the last
        // cell ends at the right edge. A total below the width gives 0. The cap is skipped while
        // the width is still 0.
        if (getWidth() > 0) scrollPos = Math.min(scrollPos, Math.max(0, total - getWidth()));
        int x = -scrollPos;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int y = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures go to the detector first. The base handling runs only if the detector did not
        // consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
