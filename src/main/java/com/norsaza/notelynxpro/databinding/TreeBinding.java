/*
 * Gives typed access to the tree layout: an AdView from the Google Mobile Ads library, seven
 * TextViews named as buttons, two horizontal scroll views and one vertical scroll view, several
 * LinearLayouts, a ListView, a HorizontalListView from this app's package and two ImageViews. Both
 * inflate overloads funnel into bind, which performs 21 id lookups and takes the root itself as
 * llTree1. It then passes all 22 views plus the root to the private constructor. Every field is
 * final and checked non-null in bind, so callers can use any of them without null checks.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.HorizontalListView;
import com.norsaza.notelynxpro.R;
import com.google.android.gms.ads.AdView;

public final class TreeBinding implements ViewBinding {
  /**
   * Same object as llTree1; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AdView adViewTree;

  @NonNull
  public final TextView btn100;

  @NonNull
  public final TextView btn125;

  @NonNull
  public final TextView btn150;

  @NonNull
  public final TextView btn200;

  @NonNull
  public final TextView btn33;

  @NonNull
  public final TextView btn50;

  @NonNull
  public final TextView btn75;

  @NonNull
  public final HorizontalScrollView hsvMindmap;

  @NonNull
  public final HorizontalScrollView hsvOutliner;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout llMindMap;

  @NonNull
  public final LinearLayout llMindMapLeft;

  @NonNull
  public final LinearLayout llMindMapRight;

  @NonNull
  public final LinearLayout llTitleBar;

  @NonNull
  public final LinearLayout llTree1;

  @NonNull
  public final LinearLayout llZoomBar;

  @NonNull
  public final ListView lvTree;

  @NonNull
  public final HorizontalListView treeListview;

  @NonNull
  public final ImageView treeMenu;

  @NonNull
  public final ScrollView vsvMindmap;

  /**
   * Called only from bind, with 23 non-null references. Many parameters share a type, so the
   * argument order must match this list exactly; swapping btn33 and btn50 in the call would still
   * compile but would bind each field to the other view.
   */
  private TreeBinding(@NonNull LinearLayout rootView, @NonNull AdView adViewTree,
      @NonNull TextView btn100, @NonNull TextView btn125, @NonNull TextView btn150,
      @NonNull TextView btn200, @NonNull TextView btn33, @NonNull TextView btn50,
      @NonNull TextView btn75, @NonNull HorizontalScrollView hsvMindmap,
      @NonNull HorizontalScrollView hsvOutliner, @NonNull ImageView icon,
      @NonNull LinearLayout linearLayout2, @NonNull LinearLayout llMindMap,
      @NonNull LinearLayout llMindMapLeft, @NonNull LinearLayout llMindMapRight,
      @NonNull LinearLayout llTitleBar, @NonNull LinearLayout llTree1,
      @NonNull LinearLayout llZoomBar, @NonNull ListView lvTree,
      @NonNull HorizontalListView treeListview, @NonNull ImageView treeMenu,
      @NonNull ScrollView vsvMindmap) {
    this.rootView = rootView;
    this.adViewTree = adViewTree;
    this.btn100 = btn100;
    this.btn125 = btn125;
    this.btn150 = btn150;
    this.btn200 = btn200;
    this.btn33 = btn33;
    this.btn50 = btn50;
    this.btn75 = btn75;
    this.hsvMindmap = hsvMindmap;
    this.hsvOutliner = hsvOutliner;
    this.icon = icon;
    this.linearLayout2 = linearLayout2;
    this.llMindMap = llMindMap;
    this.llMindMapLeft = llMindMapLeft;
    this.llMindMapRight = llMindMapRight;
    this.llTitleBar = llTitleBar;
    this.llTree1 = llTree1;
    this.llZoomBar = llZoomBar;
    this.lvTree = lvTree;
    this.treeListview = treeListview;
    this.treeMenu = treeMenu;
    this.vsvMindmap = vsvMindmap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TreeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout parameters here; attachment happens through addView below, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.tree, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TreeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id breaks out to the error.
    int id;
    missingId: {
      // The lookups run in the constructor's parameter order, skipping llTree1; the first null
      // ends the block, so ids after a missing one are never searched.
      id = R.id.adViewTree;
      // If this id names a view of another class, the generic result is cast on assignment and
      // throws ClassCastException instead of reaching the null check; the same holds for every
      // lookup below.
      AdView adViewTree = ViewBindings.findChildViewById(rootView, id);
      if (adViewTree == null) {
        break missingId;
      }

      id = R.id.btn100;
      TextView btn100 = ViewBindings.findChildViewById(rootView, id);
      if (btn100 == null) {
        break missingId;
      }

      id = R.id.btn125;
      TextView btn125 = ViewBindings.findChildViewById(rootView, id);
      if (btn125 == null) {
        break missingId;
      }

      id = R.id.btn150;
      TextView btn150 = ViewBindings.findChildViewById(rootView, id);
      if (btn150 == null) {
        break missingId;
      }

      id = R.id.btn200;
      TextView btn200 = ViewBindings.findChildViewById(rootView, id);
      if (btn200 == null) {
        break missingId;
      }

      id = R.id.btn33;
      TextView btn33 = ViewBindings.findChildViewById(rootView, id);
      if (btn33 == null) {
        break missingId;
      }

      id = R.id.btn50;
      TextView btn50 = ViewBindings.findChildViewById(rootView, id);
      if (btn50 == null) {
        break missingId;
      }

      id = R.id.btn75;
      TextView btn75 = ViewBindings.findChildViewById(rootView, id);
      if (btn75 == null) {
        break missingId;
      }

      id = R.id.hsvMindmap;
      HorizontalScrollView hsvMindmap = ViewBindings.findChildViewById(rootView, id);
      if (hsvMindmap == null) {
        break missingId;
      }

      id = R.id.hsvOutliner;
      HorizontalScrollView hsvOutliner = ViewBindings.findChildViewById(rootView, id);
      if (hsvOutliner == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      // This lookup never matches the root itself, so although linearLayout2 shares the root's
      // type, it must be a separate view below the root.
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.llMindMap;
      LinearLayout llMindMap = ViewBindings.findChildViewById(rootView, id);
      if (llMindMap == null) {
        break missingId;
      }

      id = R.id.llMindMapLeft;
      LinearLayout llMindMapLeft = ViewBindings.findChildViewById(rootView, id);
      if (llMindMapLeft == null) {
        break missingId;
      }

      id = R.id.llMindMapRight;
      LinearLayout llMindMapRight = ViewBindings.findChildViewById(rootView, id);
      if (llMindMapRight == null) {
        break missingId;
      }

      id = R.id.llTitleBar;
      LinearLayout llTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (llTitleBar == null) {
        break missingId;
      }

      // llTree1 is the root itself, cast after sixteen successful lookups; a root that is not a
      // LinearLayout throws ClassCastException here instead of the missing-view error.
      LinearLayout llTree1 = (LinearLayout) rootView;

      id = R.id.llZoomBar;
      LinearLayout llZoomBar = ViewBindings.findChildViewById(rootView, id);
      if (llZoomBar == null) {
        break missingId;
      }

      id = R.id.lvTree;
      ListView lvTree = ViewBindings.findChildViewById(rootView, id);
      if (lvTree == null) {
        break missingId;
      }

      id = R.id.treeListview;
      HorizontalListView treeListview = ViewBindings.findChildViewById(rootView, id);
      if (treeListview == null) {
        break missingId;
      }

      // The resource id is tree_menu while the field is treeMenu, so an error for this view
      // reports a name ending in id/tree_menu.
      id = R.id.tree_menu;
      ImageView treeMenu = ViewBindings.findChildViewById(rootView, id);
      if (treeMenu == null) {
        break missingId;
      }

      id = R.id.vsvMindmap;
      ScrollView vsvMindmap = ViewBindings.findChildViewById(rootView, id);
      if (vsvMindmap == null) {
        break missingId;
      }

      return new TreeBinding((LinearLayout) rootView, adViewTree, btn100, btn125, btn150, btn200,
          btn33, btn50, btn75, hsvMindmap, hsvOutliner, icon, linearLayout2, llMindMap,
          llMindMapLeft, llMindMapRight, llTitleBar, llTree1, llZoomBar, lvTree, treeListview,
          treeMenu, vsvMindmap);
    }
    // id names the last lookup attempted, which is the one that failed; getResourceName turns it
    // into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
