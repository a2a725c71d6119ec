/*
 * Wraps the views of the display layout: an AdView, four ImageViews, a HorizontalListView, a
 * TextView, a WebView and three LinearLayouts. Both inflate overloads end in bind. bind looks up
 * eleven children one at a time, throwing on the first that is absent, and fills llDisplay by
 * casting the root. The private constructor stores everything in final fields for direct use by
 * callers.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.HorizontalListView;
import com.norsaza.notelynxpro.R;
import com.google.android.gms.ads.AdView;

public final class DisplayBinding implements ViewBinding {
    /**
     * The view bind received; getRoot returns it, and llDisplay holds the same instance.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AdView adViewNote;

    @NonNull
    public final ImageView btnDisEdit;

    @NonNull
    public final ImageView btnDisNext;

    @NonNull
    public final ImageView btnDisPrev;

    /**
     * The field is named diaplayMenu, but bind looks it up with the resource ID diaplay_menu.
     */
    @NonNull
    public final ImageView diaplayMenu;

    /**
     * Typed as the project's HorizontalListView; findChildViewById's generic return is cast to
     * that type on assignment.
     */
    @NonNull
    public final HorizontalListView displayListview;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView label;

    /**
     * A child found by ID, unlike llDisplay, which is the root itself. The two are distinct views
     * unless the layout nests them otherwise.
     */
    @NonNull
    public final LinearLayout llDisp;

    /**
     * Filled by casting the root, so it is the same object as rootView.
     */
    @NonNull
    public final LinearLayout llDisplay;

    @NonNull
    public final LinearLayout llTitleBar;

    @NonNull
    public final WebView wvNote;

    /**
     * Positional parameters include four ImageViews and three LinearLayouts. Swapping any two of
     * the same type in bind's call compiles but binds the wrong view, so the order must match
     * exactly.
     */
    private DisplayBinding(@NonNull LinearLayout rootView, @NonNull AdView adViewNote,
                           @NonNull ImageView btnDisEdit, @NonNull ImageView btnDisNext,
                           @NonNull ImageView btnDisPrev, @NonNull ImageView diaplayMenu,
                           @NonNull HorizontalListView displayListview, @NonNull ImageView icon,
                           @NonNull TextView label, @NonNull LinearLayout llDisp,
                           @NonNull LinearLayout llDisplay, @NonNull LinearLayout llTitleBar,
                           @NonNull WebView wvNote) {
        this.rootView = rootView;
        this.adViewNote = adViewNote;
        this.btnDisEdit = btnDisEdit;
        this.btnDisNext = btnDisNext;
        this.btnDisPrev = btnDisPrev;
        this.diaplayMenu = diaplayMenu;
        this.displayListview = displayListview;
        this.icon = icon;
        this.label = label;
        this.llDisp = llDisp;
        this.llDisplay = llDisplay;
        this.llTitleBar = llTitleBar;
        this.wvNote = wvNote;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DisplayBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DisplayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // false makes inflate return the layout root for bind, and the root is attached afterwards
        // if asked. When attachToParent is true, parent must be non-null.
        View view = inflater.inflate(R.layout.display, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DisplayBinding bind(@NonNull View rootView) {
        // The reused id variable ties each failure message to the lookup just made. An absent
        // AdView, for example, fails before any ImageView is searched for.
        int id = R.id.adViewNote;
        AdView adViewNote = ViewBindings.findChildViewById(rootView, id);
        if (adViewNote == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDisEdit;
        ImageView btnDisEdit = ViewBindings.findChildViewById(rootView, id);
        if (btnDisEdit == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDisNext;
        ImageView btnDisNext = ViewBindings.findChildViewById(rootView, id);
        if (btnDisNext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnDisPrev;
        ImageView btnDisPrev = ViewBindings.findChildViewById(rootView, id);
        if (btnDisPrev == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The resource name and the field name differ, so renaming either one does not rename the
        // other.
        id = R.id.diaplay_menu;
        ImageView diaplayMenu = ViewBindings.findChildViewById(rootView, id);
        if (diaplayMenu == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.displayListview;
        HorizontalListView displayListview = ViewBindings.findChildViewById(rootView, id);
        if (displayListview == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.icon;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.label;
        TextView label = ViewBindings.findChildViewById(rootView, id);
        if (label == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.llDisp;
        LinearLayout llDisp = ViewBindings.findChildViewById(rootView, id);
        if (llDisp == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Taken from the root by cast, because findChildViewById searches only descendants and
        // would miss the root's own ID. The root must be a LinearLayout.
        LinearLayout llDisplay = (LinearLayout) rootView;

        id = R.id.llTitleBar;
        LinearLayout llTitleBar = ViewBindings.findChildViewById(rootView, id);
        if (llTitleBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Last lookup. Only if every check above passes is the binding built.
        id = R.id.wvNote;
        WebView wvNote = ViewBindings.findChildViewById(rootView, id);
        if (wvNote == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Arguments mirror the constructor's order one to one. The root appears twice, first cast
        // for rootView and then as llDisplay.
        return new DisplayBinding((LinearLayout) rootView, adViewNote, btnDisEdit, btnDisNext,
                btnDisPrev, diaplayMenu, displayListview, icon, label, llDisp, llDisplay,
                llTitleBar, wvNote);
    }
}
