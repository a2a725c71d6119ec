/*
 * Wraps the views of the date layout: two Buttons, a CheckBox, a ListView and a TextView under a
 * LinearLayout root. inflate builds the tree and passes it to bind. bind finds each child by ID
 * and throws on the first one that is absent, then gives all five and the root to the private
 * constructor. Callers then use the public final fields directly.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class DateBinding implements ViewBinding {
    /**
     * The view bind received, returned unchanged by getRoot.
     */
    private final LinearLayout rootView;
    public final Button btnDateCancel;
    public final Button btnDateOK;
    public final CheckBox cbTime;
    public final ListView dateListView;
    public final TextView dateTitle;

    /**
     * Parameters are positional, and btnDateCancel and btnDateOK share the Button type. Swapping
     * them in bind's call would compile but bind each field to the other button.
     */
    private DateBinding(LinearLayout rootView, Button btnDateCancel, Button btnDateOK,
                        CheckBox cbTime, ListView dateListView, TextView dateTitle) {
        this.rootView = rootView;
        this.btnDateCancel = btnDateCancel;
        this.btnDateOK = btnDateOK;
        this.cbTime = cbTime;
        this.dateListView = dateListView;
        this.dateTitle = dateTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DateBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut that inflates without a parent, leaving the tree detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DateBinding inflate(@NonNull LayoutInflater inflater,
                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // false makes inflate return the layout's own root for bind; attaching happens next. When
        // attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.date, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DateBinding bind(@NonNull View view) {
        // Checks run in field order, so a layout lacking several of these IDs reports only the
        // first. The reused id variable keeps the message matched to the lookup that failed.
        int id = R.id.btnDateCancel;
        Button btnDateCancel = ViewBindings.findChildViewById(view, id);
        if (btnDateCancel == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.btnDateOK;
        Button btnDateOK = ViewBindings.findChildViewById(view, id);
        if (btnDateOK == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.cbTime;
        CheckBox cbTime = ViewBindings.findChildViewById(view, id);
        if (cbTime == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.dateListView;
        ListView dateListView = ViewBindings.findChildViewById(view, id);
        if (dateListView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        id = R.id.dateTitle;
        TextView dateTitle = ViewBindings.findChildViewById(view, id);
        if (dateTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // The root must be a LinearLayout, or the cast throws ClassCastException.
        return new DateBinding((LinearLayout) view, btnDateCancel, btnDateOK, cbTime, dateListView, dateTitle);
    }
}
