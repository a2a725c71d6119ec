/*
 * Wraps the views of the delete layout. bind looks up one required CheckBox, and the root fills
 * both rootView and deleteLayout. inflate builds the tree and ends in bind.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class DeleteBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final CheckBox cbDeleteXML;
    /**
     * Holds the same LinearLayout as rootView, because bind passes the root for both.
     */
    public final LinearLayout deleteLayout;

    private DeleteBinding(LinearLayout rootView, CheckBox cbDeleteXML, LinearLayout deleteLayout) {
        this.rootView = rootView;
        this.cbDeleteXML = cbDeleteXML;
        this.deleteLayout = deleteLayout;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeleteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeleteBinding inflate(@NonNull LayoutInflater inflater,
                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // false returns the layout root for bind. When attachToParent is true, parent must be
        // non-null.
        View root = inflater.inflate(R.layout.delete, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeleteBinding bind(@NonNull View view) {
        // Throws at once if the CheckBox is absent, naming its resource ID through
        // getResourceName.
        CheckBox cbDeleteXML = ViewBindings.findChildViewById(view, R.id.cbDeleteXML);
        if (cbDeleteXML == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.cbDeleteXML));
        }

        // The root is cast rather than searched for, since findChildViewById checks only
        // descendants. The cast requires a LinearLayout.
        LinearLayout deleteLayout = (LinearLayout) view;

        // The same object is passed twice, first as the root and then as deleteLayout.
        return new DeleteBinding(deleteLayout, cbDeleteXML, deleteLayout);
    }
}
