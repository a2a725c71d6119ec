/*
 * Wraps the quick_list_dialog layout so callers reach its checkbox, edit field, image button,
 * label and root layout through typed final fields instead of repeated id lookups. Callers either
 * inflate the layout, which ends in bind, or pass an existing view hierarchy straight to bind.
 * bind resolves every required child once, and the private constructor stores them. The root must
 * be a LinearLayout, and llListDialog and getRoot return that same root object.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class QuickListDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbSubList;

  @NonNull
  public final EditText etList;

  @NonNull
  public final ImageButton ibLink;

  @NonNull
  public final LinearLayout llListDialog;

  @NonNull
  public final TextView tvPasteLabel;

  private QuickListDialogBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbSubList,
      @NonNull EditText etList, @NonNull ImageButton ibLink, @NonNull LinearLayout llListDialog,
      @NonNull TextView tvPasteLabel) {
    this.rootView = rootView;
    this.cbSubList = cbSubList;
    this.etList = etList;
    this.ibLink = ibLink;
    this.llListDialog = llListDialog;
    this.tvPasteLabel = tvPasteLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuickListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuickListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply the root's layout parameters;
    // attaching is done by addView afterwards, so passing true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.quick_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuickListDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id breaks out to the error.
    int id;
    missingId: {
      id = R.id.cbSubList;
      CheckBox cbSubList = ViewBindings.findChildViewById(rootView, id);
      if (cbSubList == null) {
        break missingId;
      }

      id = R.id.etList;
      EditText etList = ViewBindings.findChildViewById(rootView, id);
      if (etList == null) {
        break missingId;
      }

      id = R.id.ibLink;
      ImageButton ibLink = ViewBindings.findChildViewById(rootView, id);
      if (ibLink == null) {
        break missingId;
      }

      // No lookup here because the root itself is this view; a root that is not a LinearLayout
      // throws ClassCastException at this cast, but only after the three lookups above have
      // succeeded.
      LinearLayout llListDialog = (LinearLayout) rootView;

      id = R.id.tvPasteLabel;
      TextView tvPasteLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPasteLabel == null) {
        break missingId;
      }

      return new QuickListDialogBinding((LinearLayout) rootView, cbSubList, etList, ibLink,
          llListDialog, tvPasteLabel);
    }
    // id still holds the id whose lookup failed, so the message names that view; for example, a
    // missing ibLink gives a resource name ending in id/ibLink.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
