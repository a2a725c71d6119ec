/*
 * Holds the table layout's two EditText fields, tableColumns and tableRows, together with its
 * LinearLayout root. inflate builds the hierarchy and hands it to bind, which finds both fields
 * before building the instance. bind can also be given a hierarchy that was inflated elsewhere.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class TableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText tableColumns;

  @NonNull
  public final EditText tableRows;

  private TableBinding(@NonNull LinearLayout rootView, @NonNull EditText tableColumns,
      @NonNull EditText tableRows) {
    this.rootView = rootView;
    this.tableColumns = tableColumns;
    this.tableRows = tableRows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TableBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to build layout parameters from, so the root's
    // layout attributes are not applied; use the three-argument form when those matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TableBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TableBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id breaks out to the error.
    int id;
    missingId: {
      id = R.id.tableColumns;
      // findChildViewById is generic, so if this id belongs to a view that is not an EditText the
      // assignment throws ClassCastException instead of reaching the null check.
      EditText tableColumns = ViewBindings.findChildViewById(rootView, id);
      if (tableColumns == null) {
        break missingId;
      }

      id = R.id.tableRows;
      EditText tableRows = ViewBindings.findChildViewById(rootView, id);
      if (tableRows == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups, so a non-LinearLayout root with both
      // children present fails with ClassCastException at this line.
      return new TableBinding((LinearLayout) rootView, tableColumns, tableRows);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
