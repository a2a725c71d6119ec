/*
 * Wraps the quick_edit_dialog layout, a LinearLayout root holding the EditText etQEdit. bind looks
 * up only that field by id, and llQEditDialog is the root. Either inflate overload reaches bind,
 * so any binding returned has a non-null EditText.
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

public final class QuickEditDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etQEdit;

  @NonNull
  public final LinearLayout llQEditDialog;

  private QuickEditDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText etQEdit,
      @NonNull LinearLayout llQEditDialog) {
    this.rootView = rootView;
    this.etQEdit = etQEdit;
    this.llQEditDialog = llQEditDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuickEditDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuickEditDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because parent.addView is called
    // below.
    View root = inflater.inflate(R.layout.quick_edit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuickEditDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // etQEdit is the only lookup, so it is the only view this block can report as missing.
    missingId: {
      id = R.id.etQEdit;
      EditText etQEdit = ViewBindings.findChildViewById(rootView, id);
      if (etQEdit == null) {
        break missingId;
      }

      // No lookup is needed because this is the root. A root that is not a LinearLayout throws
      // ClassCastException here, after etQEdit has been found.
      LinearLayout llQEditDialog = (LinearLayout) rootView;

      return new QuickEditDialogBinding((LinearLayout) rootView, etQEdit, llQEditDialog);
    }
    // For example, a root with no etQEdit below it leaves id at R.id.etQEdit, and the message
    // names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
