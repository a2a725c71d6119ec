/*
 * Binds one tree_row hierarchy: four ImageViews, three inner LinearLayouts and four TextViews,
 * with the root LinearLayout also serving as llTreeRow. inflate creates a fresh hierarchy, while
 * bind wraps one that already exists. The same row view can therefore be passed to bind again for
 * typed access without being inflated a second time. bind looks up eleven ids in a fixed order,
 * stops at the first absent one and reports it, and constructs the binding only when all are
 * found.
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

public final class TreeRowBinding implements ViewBinding {
  /**
   * Same object as llTreeRow; exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCurrent;

  @NonNull
  public final ImageView ivTreeIcon;

  @NonNull
  public final ImageView ivTreeIndent;

  @NonNull
  public final ImageView ivTreeLinkType;

  @NonNull
  public final LinearLayout llTreeIcon;

  @NonNull
  public final LinearLayout llTreeIndent;

  @NonNull
  public final LinearLayout llTreeItem;

  @NonNull
  public final LinearLayout llTreeRow;

  @NonNull
  public final TextView tvTreeBody;

  @NonNull
  public final TextView tvTreeCategories;

  @NonNull
  public final TextView tvTreeCount;

  @NonNull
  public final TextView tvTreeTitle;

  /**
   * Twelve views follow the root, and the ImageView, LinearLayout and TextView arguments each
   * repeat a type. Their order here and in bind must stay aligned, or fields would silently refer
   * to the wrong views.
   */
  private TreeRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCurrent,
      @NonNull ImageView ivTreeIcon, @NonNull ImageView ivTreeIndent,
      @NonNull ImageView ivTreeLinkType, @NonNull LinearLayout llTreeIcon,
      @NonNull LinearLayout llTreeIndent, @NonNull LinearLayout llTreeItem,
      @NonNull LinearLayout llTreeRow, @NonNull TextView tvTreeBody,
      @NonNull TextView tvTreeCategories, @NonNull TextView tvTreeCount,
      @NonNull TextView tvTreeTitle) {
    this.rootView = rootView;
    this.ivCurrent = ivCurrent;
    this.ivTreeIcon = ivTreeIcon;
    this.ivTreeIndent = ivTreeIndent;
    this.ivTreeLinkType = ivTreeLinkType;
    this.llTreeIcon = llTreeIcon;
    this.llTreeIndent = llTreeIndent;
    this.llTreeItem = llTreeItem;
    this.llTreeRow = llTreeRow;
    this.tvTreeBody = tvTreeBody;
    this.tvTreeCategories = tvTreeCategories;
    this.tvTreeCount = tvTreeCount;
    this.tvTreeTitle = tvTreeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TreeRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TreeRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The row is inflated unattached so parent only provides layout parameters; with
    // attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.tree_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TreeRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id breaks out to the error.
    int id;
    missingId: {
      id = R.id.ivCurrent;
      // The generic result is cast on assignment, so an id attached to a non-ImageView throws
      // ClassCastException here rather than being treated as missing.
      ImageView ivCurrent = ViewBindings.findChildViewById(rootView, id);
      if (ivCurrent == null) {
        break missingId;
      }

      id = R.id.ivTreeIcon;
      ImageView ivTreeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTreeIcon == null) {
        break missingId;
      }

      id = R.id.ivTreeIndent;
      ImageView ivTreeIndent = ViewBindings.findChildViewById(rootView, id);
      if (ivTreeIndent == null) {
        break missingId;
      }

      id = R.id.ivTreeLinkType;
      ImageView ivTreeLinkType = ViewBindings.findChildViewById(rootView, id);
      if (ivTreeLinkType == null) {
        break missingId;
      }

      id = R.id.llTreeIcon;
      LinearLayout llTreeIcon = ViewBindings.findChildViewById(rootView, id);
      if (llTreeIcon == null) {
        break missingId;
      }

      id = R.id.llTreeIndent;
      LinearLayout llTreeIndent = ViewBindings.findChildViewById(rootView, id);
      if (llTreeIndent == null) {
        break missingId;
      }

      id = R.id.llTreeItem;
      LinearLayout llTreeItem = ViewBindings.findChildViewById(rootView, id);
      if (llTreeItem == null) {
        break missingId;
      }

      // llTreeRow is taken from the root, cast after seven successful lookups; a root of another
      // class fails here with ClassCastException.
      LinearLayout llTreeRow = (LinearLayout) rootView;

      id = R.id.tvTreeBody;
      TextView tvTreeBody = ViewBindings.findChildViewById(rootView, id);
      if (tvTreeBody == null) {
        break missingId;
      }

      id = R.id.tvTreeCategories;
      TextView tvTreeCategories = ViewBindings.findChildViewById(rootView, id);
      if (tvTreeCategories == null) {
        break missingId;
      }

      id = R.id.tvTreeCount;
      TextView tvTreeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTreeCount == null) {
        break missingId;
      }

      id = R.id.tvTreeTitle;
      TextView tvTreeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTreeTitle == null) {
        break missingId;
      }

      return new TreeRowBinding((LinearLayout) rootView, ivCurrent, ivTreeIcon, ivTreeIndent,
          ivTreeLinkType, llTreeIcon, llTreeIndent, llTreeItem, llTreeRow, tvTreeBody,
          tvTreeCategories, tvTreeCount, tvTreeTitle);
    }
    // For example, if every view through tvTreeCount is found but tvTreeTitle is absent, id equals
    // R.id.tvTreeTitle here and the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
