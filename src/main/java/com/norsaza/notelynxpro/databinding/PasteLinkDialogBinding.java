/*
 * Wraps the paste_link_dialog layout and gives access to its button, image button, scroll view,
 * label and inner layout. bind finds five children by id and takes llPasteDialog directly from the
 * root. Both inflate overloads pass through bind, so the object is complete or not created.
 * getRoot and llPasteDialog return the same LinearLayout.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class PasteLinkDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPasteSelect;

  @NonNull
  public final ImageButton ibLink;

  @NonNull
  public final LinearLayout llPasteDialog;

  @NonNull
  public final LinearLayout pasteLinearLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvPasteLabel;

  private PasteLinkDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnPasteSelect,
      @NonNull ImageButton ibLink, @NonNull LinearLayout llPasteDialog,
      @NonNull LinearLayout pasteLinearLayout, @NonNull ScrollView scrollView,
      @NonNull TextView tvPasteLabel) {
    this.rootView = rootView;
    this.btnPasteSelect = btnPasteSelect;
    this.ibLink = ibLink;
    this.llPasteDialog = llPasteDialog;
    this.pasteLinearLayout = pasteLinearLayout;
    this.scrollView = scrollView;
    this.tvPasteLabel = tvPasteLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasteLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // The root stays detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasteLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that bind sees a root that is not yet attached; the later addView
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.paste_link_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasteLinkDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null lookup breaks out with id set to that view, so the error names the first missing
    // child in this order.
    missingId: {
      id = R.id.btnPasteSelect;
      Button btnPasteSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteSelect == null) {
        break missingId;
      }

      id = R.id.ibLink;
      ImageButton ibLink = ViewBindings.findChildViewById(rootView, id);
      if (ibLink == null) {
        break missingId;
      }

      // llPasteDialog needs no lookup because it is the root. findChildViewById would not match
      // the root, since it searches only the views below it.
      LinearLayout llPasteDialog = (LinearLayout) rootView;

      id = R.id.pasteLinearLayout;
      LinearLayout pasteLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (pasteLinearLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvPasteLabel;
      TextView tvPasteLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPasteLabel == null) {
        break missingId;
      }

      // The root is cast a second time for rootView, so a non-LinearLayout root would already have
      // failed at the llPasteDialog cast.
      return new PasteLinkDialogBinding((LinearLayout) rootView, btnPasteSelect, ibLink,
          llPasteDialog, pasteLinearLayout, scrollView, tvPasteLabel);
    }
    // For example, if btnPasteSelect, ibLink and pasteLinearLayout are found but scrollView is
    // not, the message names scrollView, and tvPasteLabel is left unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
