/*
 * Wraps the views of the activity_main layout. Both inflate overloads build the view tree and end
 * in bind, which can also be called on a tree inflated elsewhere. bind looks up three required
 * children by ID and passes them, with the root, to the private constructor, so callers reach them
 * as final fields instead of repeating lookups.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * getRoot returns this exact object, which is the view bind received.
     */
    private final RelativeLayout rootView;
    public final TextView appTitle;
    public final TextView level;
    public final Button nextLevelButton;

    private ActivityMainBinding(RelativeLayout rootView, TextView appTitle,
                                TextView level, Button nextLevelButton) {
        this.rootView = rootView;
        this.appTitle = appTitle;
        this.level = level;
        this.nextLevelButton = nextLevelButton;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attaching, so the result is a detached tree.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root rather than the parent, which
        // is what bind needs; attaching is done separately below. When attachToParent is true,
        // parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // Each lookup is checked at once, so the first missing child throws; getResourceName turns
        // the numeric ID into its resource name for the message.
        int id = R.id.app_title;
        TextView appTitle = ViewBindings.findChildViewById(view, id);
        if (appTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.level;
        TextView level = ViewBindings.findChildViewById(view, id);
        if (level == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.next_level_button;
        Button nextLevelButton = ViewBindings.findChildViewById(view, id);
        if (nextLevelButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // The cast requires the view passed to bind to be a RelativeLayout, or a
        // ClassCastException is thrown.
        return new ActivityMainBinding((RelativeLayout) view,
                appTitle, level, nextLevelButton);
    }
}
