/*
 * Wraps the views of the colorpicker layout: twelve Buttons, three SeekBars, three TextViews, one
 * ImageView and a LinearLayout. Both inflate overloads end in bind. bind looks up nineteen
 * children one at a time, in the order the fields are declared, and throws on the first one that
 * is absent. The twentieth field, editLayout, comes from casting the root rather than from a
 * lookup. The private constructor then stores every view in a final field, so callers reach them
 * directly instead of searching the tree again.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class ColorpickerBinding implements ViewBinding {
    /**
     * getRoot returns this object, which is the same instance as editLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button editBlack;

    @NonNull
    public final Button editBlue;

    @NonNull
    public final Button editBrown;

    /**
     * The only ImageView in the binding; bind fails if the layout's view with this ID is missing.
     */
    @NonNull
    public final ImageView editChosenColor;

    @NonNull
    public final Button editCyan;

    @NonNull
    public final Button editGreen;

    @NonNull
    public final Button editGrey;

    /**
     * Not a child: bind assigns the root here, so this field and rootView are the same
     * LinearLayout.
     */
    @NonNull
    public final LinearLayout editLayout;

    @NonNull
    public final Button editMagenta;

    @NonNull
    public final Button editOrange;

    @NonNull
    public final Button editPink;

    @NonNull
    public final Button editRed;

    /**
     * The three SeekBars are looked up in the order blue, green, red. The constructor takes them
     * in that same order.
     */
    @NonNull
    public final SeekBar editSeekBlue;

    @NonNull
    public final SeekBar editSeekGreen;

    @NonNull
    public final SeekBar editSeekRed;

    /**
     * The three TextViews are looked up in the order B, G, R. Any reordering must be matched in
     * both bind and the constructor.
     */
    @NonNull
    public final TextView editValueB;

    @NonNull
    public final TextView editValueG;

    @NonNull
    public final TextView editValueR;

    @NonNull
    public final Button editWhite;

    @NonNull
    public final Button editYellow;

    /**
     * Arguments are positional and many share a type, among them twelve Buttons, three SeekBars
     * and three TextViews. Swapping two of the same type still compiles but silently binds the
     * wrong view, so the call in bind must keep this exact order.
     */
    private ColorpickerBinding(@NonNull LinearLayout rootView, @NonNull Button editBlack,
                               @NonNull Button editBlue, @NonNull Button editBrown,
                               @NonNull ImageView editChosenColor, @NonNull Button editCyan,
                               @NonNull Button editGreen, @NonNull Button editGrey,
                               @NonNull LinearLayout editLayout, @NonNull Button editMagenta,
                               @NonNull Button editOrange, @NonNull Button editPink,
                               @NonNull Button editRed, @NonNull SeekBar editSeekBlue,
                               @NonNull SeekBar editSeekGreen, @NonNull SeekBar editSeekRed,
                               @NonNull TextView editValueB, @NonNull TextView editValueG,
                               @NonNull TextView editValueR, @NonNull Button editWhite,
                               @NonNull Button editYellow) {
        this.rootView = rootView;
        this.editBlack = editBlack;
        this.editBlue = editBlue;
        this.editBrown = editBrown;
        this.editChosenColor = editChosenColor;
        this.editCyan = editCyan;
        this.editGreen = editGreen;
        this.editGrey = editGrey;
        this.editLayout = editLayout;
        this.editMagenta = editMagenta;
        this.editOrange = editOrange;
        this.editPink = editPink;
        this.editRed = editRed;
        this.editSeekBlue = editSeekBlue;
        this.editSeekGreen = editSeekGreen;
        this.editSeekRed = editSeekRed;
        this.editValueB = editValueB;
        this.editValueG = editValueG;
        this.editValueR = editValueR;
        this.editWhite = editWhite;
        this.editYellow = editYellow;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the root as bind received it; no copy is made.
        return rootView;
    }

    @NonNull
    public static ColorpickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the returned tree has no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ColorpickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the layout's own root, which bind needs.
        // Attaching is done afterwards by addView.
        View view = inflater.inflate(R.layout.colorpicker, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, since it is dereferenced
            // here.
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ColorpickerBinding bind(@NonNull View rootView) {
        // One id variable is reused for every lookup, so the message built on failure always names
        // the ID that was just searched for. For example, if editBrown is absent, editBlack and
        // editBlue have already been found and the exception names editBrown's resource.
        int id = R.id.editBlack;
        Button editBlack = ViewBindings.findChildViewById(rootView, id);
        if (editBlack == null) {
            // getResourceName converts the numeric ID into its full resource name so the failure
            // can be read.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editBlue;
        Button editBlue = ViewBindings.findChildViewById(rootView, id);
        if (editBlue == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editBrown;
        Button editBrown = ViewBindings.findChildViewById(rootView, id);
        if (editBrown == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editChosenColor;
        ImageView editChosenColor = ViewBindings.findChildViewById(rootView, id);
        if (editChosenColor == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editCyan;
        Button editCyan = ViewBindings.findChildViewById(rootView, id);
        if (editCyan == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editGreen;
        Button editGreen = ViewBindings.findChildViewById(rootView, id);
        if (editGreen == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editGrey;
        Button editGrey = ViewBindings.findChildViewById(rootView, id);
        if (editGrey == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Taken by casting the root, because findChildViewById looks only below the given view and
        // never matches the root's own ID. The cast requires the root to be a LinearLayout.
        LinearLayout editLayout = (LinearLayout) rootView;

        id = R.id.editMagenta;
        Button editMagenta = ViewBindings.findChildViewById(rootView, id);
        if (editMagenta == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editOrange;
        Button editOrange = ViewBindings.findChildViewById(rootView, id);
        if (editOrange == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editPink;
        Button editPink = ViewBindings.findChildViewById(rootView, id);
        if (editPink == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editRed;
        Button editRed = ViewBindings.findChildViewById(rootView, id);
        if (editRed == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The SeekBar and TextView lookups follow the same check-then-throw pattern as the
        // Buttons. A missing view stops bind before any later ID is searched.
        id = R.id.editSeekBlue;
        SeekBar editSeekBlue = ViewBindings.findChildViewById(rootView, id);
        if (editSeekBlue == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editSeekGreen;
        SeekBar editSeekGreen = ViewBindings.findChildViewById(rootView, id);
        if (editSeekGreen == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editSeekRed;
        SeekBar editSeekRed = ViewBindings.findChildViewById(rootView, id);
        if (editSeekRed == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editValueB;
        TextView editValueB = ViewBindings.findChildViewById(rootView, id);
        if (editValueB == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editValueG;
        TextView editValueG = ViewBindings.findChildViewById(rootView, id);
        if (editValueG == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editValueR;
        TextView editValueR = ViewBindings.findChildViewById(rootView, id);
        if (editValueR == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The last two Buttons are checked after the SeekBars and TextViews, in field declaration
        // order rather than grouped by type.
        id = R.id.editWhite;
        Button editWhite = ViewBindings.findChildViewById(rootView, id);
        if (editWhite == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.editYellow;
        Button editYellow = ViewBindings.findChildViewById(rootView, id);
        if (editYellow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Argument order here must mirror the constructor's parameter list one to one. The second
        // cast of the root again requires a LinearLayout.
        return new ColorpickerBinding((LinearLayout) rootView, editBlack, editBlue, editBrown,
                editChosenColor, editCyan, editGreen, editGrey, editLayout, editMagenta,
                editOrange, editPink, editRed, editSeekBlue, editSeekGreen, editSeekRed,
                editValueB, editValueG, editValueR, editWhite, editYellow);
    }
}
