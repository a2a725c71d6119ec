/*
 * Wraps the mm_node_left layout the same way MmNodeBinding wraps mm_node, but with ten fields and
 * none of them standing for the root. inflate creates the view tree, and bind checks that each of
 * the ten children exists before the private constructor stores them. Code that swaps between the
 * two node layouts can use the shared field names, except llMindRow, which only MmNodeBinding has.
 * getRoot hands back the LinearLayout that bind received.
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

public final class MmNodeLeftBinding implements ViewBinding {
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

  private MmNodeLeftBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCurrent,
      @NonNull ImageView ivMindLinkType, @NonNull LinearLayout llMM,
      @NonNull LinearLayout llMindNode, @NonNull LinearLayout llMindText,
      @NonNull ImageView mmH2Line, @NonNull ImageView mmVLine, @NonNull TextView tvMindCategories,
      @NonNull TextView tvMindCount, @NonNull TextView tvMindTitle) {
    this.rootView = rootView;
    this.ivCurrent = ivCurrent;
    this.ivMindLinkType = ivMindLinkType;
    this.llMM = llMM;
    this.llMindNode = llMindNode;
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
    return rootView;
  }

  @NonNull
  public static MmNodeLeftBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new root detached and without parent layout params, because the parent is null.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MmNodeLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so the inflater never adds the view itself; any add happens just
    // below, and only when attachToParent is true, which also requires a non-null parent.
    View root = inflater.inflate(R.layout.mm_node_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmNodeLeftBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labeled block lets any null lookup jump straight to the error path below, with id left
    // at the view that failed.
    missingId: {
      id = R.id.ivCurrent;
      // Only descendants of rootView are searched. If rootView has no children, this lookup is the
      // first to fail, and the error names ivCurrent.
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

      // The root is cast only when the object is built, so a root that is not a LinearLayout fails
      // here with ClassCastException after all ten lookups have passed.
      return new MmNodeLeftBinding((LinearLayout) rootView, ivCurrent, ivMindLinkType, llMM,
          llMindNode, llMindText, mmH2Line, mmVLine, tvMindCategories, tvMindCount, tvMindTitle);
    }
    // For example, if ivCurrent is found but ivMindLinkType is not, id is still
    // R.id.ivMindLinkType and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
