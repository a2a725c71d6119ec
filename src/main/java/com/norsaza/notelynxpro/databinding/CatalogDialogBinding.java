/*
 * Wraps the views of the catalog_dialog layout. inflate builds the tree and hands it to bind,
 * which looks up two required children and takes the root itself for a third field. All of them go
 * to the private constructor as final fields.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class CatalogDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout catalogLinearLayout;

    /**
     * Holds the same object as rootView, because bind fills it from the root instead of by lookup.
     */
    @NonNull
    public final LinearLayout llCatalogDialog;

    @NonNull
    public final ScrollView scrollView;

    private CatalogDialogBinding(@NonNull LinearLayout rootView,
                                 @NonNull LinearLayout catalogLinearLayout,
                                 @NonNull LinearLayout llCatalogDialog,
                                 @NonNull ScrollView scrollView) {
        this.rootView = rootView;
        this.catalogLinearLayout = catalogLinearLayout;
        this.llCatalogDialog = llCatalogDialog;
        this.scrollView = scrollView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CatalogDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CatalogDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout root itself for bind. When attachToParent is
        // true, parent must be non-null.
        View view = inflater.inflate(R.layout.catalog_dialog, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static CatalogDialogBinding bind(@NonNull View rootView) {
        int id;

        // A missing child throws at once, naming the resource ID through getResourceName.
        LinearLayout catalogLinearLayout = ViewBindings.findChildViewById(rootView, R.id.catalogLinearLayout);
        if (catalogLinearLayout == null) {
            id = R.id.catalogLinearLayout;
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast rather than looked up, because findChildViewById searches only the
        // view's descendants and would not match the root's own ID.
        LinearLayout llCatalogDialog = (LinearLayout) rootView;

        ScrollView scrollView = ViewBindings.findChildViewById(rootView, R.id.scrollView);
        if (scrollView == null) {
            id = R.id.scrollView;
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Both casts of the root require it to be a LinearLayout.
        return new CatalogDialogBinding((LinearLayout) rootView, catalogLinearLayout, llCatalogDialog, scrollView);
    }
}
