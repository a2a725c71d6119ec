/*
 * Wraps the orphan_dialog layout and exposes its two buttons, list view and title as final fields.
 * Either inflate overload or a direct bind call on an existing view yields the same checked
 * object. bind requires all four children and throws on the first one it cannot find. The buttons
 * and list are exposed so that callers can attach listeners and adapters to them.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class OrphanDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPurge;

  @NonNull
  public final Button btnRecover;

  @NonNull
  public final ListView orphanListView;

  @NonNull
  public final TextView orphanTitle;

  private OrphanDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnPurge,
      @NonNull Button btnRecover, @NonNull ListView orphanListView,
      @NonNull TextView orphanTitle) {
    this.rootView = rootView;
    this.btnPurge = btnPurge;
    this.btnRecover = btnRecover;
    this.orphanListView = orphanListView;
    this.orphanTitle = orphanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrphanDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the dialog's root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrphanDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; parent.addView below does that instead, and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.orphan_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrphanDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in field order, btnPurge first, and the first null ends the block.
    missingId: {
      id = R.id.btnPurge;
      Button btnPurge = ViewBindings.findChildViewById(rootView, id);
      if (btnPurge == null) {
        break missingId;
      }

      id = R.id.btnRecover;
      Button btnRecover = ViewBindings.findChildViewById(rootView, id);
      if (btnRecover == null) {
        break missingId;
      }

      id = R.id.orphanListView;
      ListView orphanListView = ViewBindings.findChildViewById(rootView, id);
      if (orphanListView == null) {
        break missingId;
      }

      id = R.id.orphanTitle;
      TextView orphanTitle = ViewBindings.findChildViewById(rootView, id);
      if (orphanTitle == null) {
        break missingId;
      }

      // Casting here means a root that is not a LinearLayout gives ClassCastException rather than
      // the missing-view error.
      return new OrphanDialogBinding((LinearLayout) rootView, btnPurge, btnRecover, orphanListView,
          orphanTitle);
    }
    // For example, if both buttons are found but orphanListView is not, id is R.id.orphanListView
    // and the message names it; orphanTitle is never looked up in that case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
