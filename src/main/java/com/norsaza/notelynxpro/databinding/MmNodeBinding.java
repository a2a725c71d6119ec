/*
 * Inflates or wraps the mm_node layout and exposes ten of its children as final fields, with
 * getRoot returning the root itself. Both inflate overloads funnel into bind, so a binding exists
 * only when every required child was found by id. bind throws on the first missing child instead
 * of returning a partial object. The root must be a LinearLayout, and llMindRow holds that same
 * root object rather than a child found by lookup. The class keeps no state beyond these fields.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class MmNodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCurrent;

  @NonNull
  public final ImageView ivMindLinkType;

  @NonNull
  public final LinearLayout llMM;

  @NonNull
  public final LinearLayout llMindNode;

  @NonNull
  public final LinearLayout llMindRow;

  @NonNull
  public final LinearLayout llMindText;

  @NonNull
  public final ImageView mmH2Line;

  @NonNull
  public final ImageView mmVLine;

  @NonNull
  public final TextView tvMindCategories;

  @NonNull
  public final TextView tvMindCount;

  @NonNull
  public final TextView tvMindTitle;

  private MmNodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCurrent,
      @NonNull ImageView ivMindLinkType, @NonNull LinearLayout llMM,
      @NonNull LinearLayout llMindNode, @NonNull LinearLayout llMindRow,
      @NonNull LinearLayout llMindText, @NonNull ImageView mmH2Line, @NonNull ImageView mmVLine,
      @NonNull TextView tvMindCategories, @NonNull TextView tvMindCount,
      @NonNull TextView tvMindTitle) {
    this.rootView = rootView;
    this.ivCurrent = ivCurrent;
    this.ivMindLinkType = ivMindLinkType;
    this.llMM = llMM;
    this.llMindNode = llMindNode;
    this.llMindRow = llMindRow;
    this.llMindText = llMindText;
    this.mmH2Line = mmH2Line;
    this.mmVLine = mmVLine;
    this.tvMindCategories = tvMindCategories;
    this.tvMindCount = tvMindCount;
    this.tvMindTitle = tvMindTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This is the same LinearLayout object that bind also stores in llMindRow.
    return rootView;
  }

  @NonNull
  public static MmNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MmNodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, so parent still supplies
    // layout params, and the add happens separately below.
    View root = inflater.inflate(R.layout.mm_node, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmNodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this block with id still holding the missing view's id, so
    // reaching the return inside means all lookups succeeded.
    missingId: {
      id = R.id.ivCurrent;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when rootView is not a ViewGroup. In that case this first lookup fails and ivCurrent is
      // the id reported.
      ImageView ivCurrent = ViewBindings.findChildViewById(rootView, id);
      if (ivCurrent == null) {
        break missingId;
      }

      id = R.id.ivMindLinkType;
      ImageView ivMindLinkType = ViewBindings.findChildViewById(rootView, id);
      if (ivMindLinkType == null) {
        break missingId;
      }

      id = R.id.llMM;
      LinearLayout llMM = ViewBindings.findChildViewById(rootView, id);
      if (llMM == null) {
        break missingId;
      }

      id = R.id.llMindNode;
      LinearLayout llMindNode = ViewBindings.findChildViewById(rootView, id);
      if (llMindNode == null) {
        break missingId;
      }

      // No lookup is done here, because llMindRow is the root itself. A root that is not a
      // LinearLayout raises ClassCastException here rather than the missing-view error.
      LinearLayout llMindRow = (LinearLayout) rootView;

      id = R.id.llMindText;
      LinearLayout llMindText = ViewBindings.findChildViewById(rootView, id);
      if (llMindText == null) {
        break missingId;
      }

      id = R.id.mmH2Line;
      ImageView mmH2Line = ViewBindings.findChildViewById(rootView, id);
      if (mmH2Line == null) {
        break missingId;
      }

      id = R.id.mmVLine;
      ImageView mmVLine = ViewBindings.findChildViewById(rootView, id);
      if (mmVLine == null) {
        break missingId;
      }

      id = R.id.tvMindCategories;
      TextView tvMindCategories = ViewBindings.findChildViewById(rootView, id);
      if (tvMindCategories == null) {
        break missingId;
      }

      id = R.id.tvMindCount;
      TextView tvMindCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMindCount == null) {
        break missingId;
      }

      id = R.id.tvMindTitle;
      TextView tvMindTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMindTitle == null) {
        break missingId;
      }

      return new MmNodeBinding((LinearLayout) rootView, ivCurrent, ivMindLinkType, llMM, llMindNode,
          llMindRow, llMindText, mmH2Line, mmVLine, tvMindCategories, tvMindCount, tvMindTitle);
    }
    // For example, if every view before tvMindCount is found but tvMindCount is not, id is
    // R.id.tvMindCount and the message ends in id/tvMindCount. Only the first missing view, in
    // lookup order, is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
