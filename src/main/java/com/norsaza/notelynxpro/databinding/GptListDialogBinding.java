/*
 * Binds the single-field list dialog layout: an edit text inside a LinearLayout root that is also
 * exposed as llListDialog. Inflation ends in bind, which throws a NullPointerException naming
 * etList if that view cannot be found.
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

public final class GptListDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etList;

  @NonNull
  public final LinearLayout llListDialog;

  private GptListDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText etList,
      @NonNull LinearLayout llListDialog) {
    this.rootView = rootView;
    this.etList = etList;
    this.llListDialog = llListDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GptListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GptListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached during inflation, so the returned root is the layout's own;
    // attachment, when requested, needs a non-null parent.
    View root = inflater.inflate(R.layout.gpt_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GptListDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // etList is the only lookup, so it is the only id the exception below can name.
    missingId: {
      id = R.id.etList;
      EditText etList = ViewBindings.findChildViewById(rootView, id);
      if (etList == null) {
        break missingId;
      }

      // The root is reused as llListDialog; a root of another type throws ClassCastException here.
      LinearLayout llListDialog = (LinearLayout) rootView;

      return new GptListDialogBinding((LinearLayout) rootView, etList, llListDialog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
