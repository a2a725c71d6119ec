/*
 * Binds the main layout: a banner AdView from the Google Mobile Ads library, an icon, a menu
 * image, a link list, a horizontal list and an inner layout, all inside a LinearLayout root
 * exposed as linearLayoutMain. A caller inflates through an inflate overload or passes an existing
 * tree to bind. bind resolves the six children in a fixed order and constructs the binding only
 * when every one is found. Otherwise it throws a NullPointerException whose message names the
 * first missing id.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.HorizontalListView;
import com.norsaza.notelynxpro.R;
import com.google.android.gms.ads.AdView;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AdView adViewMain;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout linearLayoutMain;

  @NonNull
  public final LinearLayout linearLayoutPL;

  @NonNull
  public final ListView lvLinks;

  @NonNull
  public final HorizontalListView mainListview;

  @NonNull
  public final ImageView mainMenu;

  private MainBinding(@NonNull LinearLayout rootView, @NonNull AdView adViewMain,
      @NonNull ImageView icon, @NonNull LinearLayout linearLayoutMain,
      @NonNull LinearLayout linearLayoutPL, @NonNull ListView lvLinks,
      @NonNull HorizontalListView mainListview, @NonNull ImageView mainMenu) {
    this.rootView = rootView;
    this.adViewMain = adViewMain;
    this.icon = icon;
    this.linearLayoutMain = linearLayoutMain;
    this.linearLayoutPL = linearLayoutPL;
    this.lvLinks = lvLinks;
    this.mainListview = mainListview;
    this.mainMenu = mainMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the returned view is the main layout itself; the optional addView
    // below fails with NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup ends the block with id naming that view. For example, a tree without
    // adViewMain fails on the first step, and none of the other five children are searched.
    missingId: {
      id = R.id.adViewMain;
      AdView adViewMain = ViewBindings.findChildViewById(rootView, id);
      if (adViewMain == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // Not looked up: the root is the main layout and is cast directly, throwing
      // ClassCastException if it is not a LinearLayout.
      LinearLayout linearLayoutMain = (LinearLayout) rootView;

      id = R.id.linearLayoutPL;
      LinearLayout linearLayoutPL = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutPL == null) {
        break missingId;
      }

      id = R.id.lvLinks;
      ListView lvLinks = ViewBindings.findChildViewById(rootView, id);
      if (lvLinks == null) {
        break missingId;
      }

      id = R.id.mainListview;
      HorizontalListView mainListview = ViewBindings.findChildViewById(rootView, id);
      if (mainListview == null) {
        break missingId;
      }

      // The resource id is main_menu while the field is mainMenu, so the failure message would
      // show main_menu.
      id = R.id.main_menu;
      ImageView mainMenu = ViewBindings.findChildViewById(rootView, id);
      if (mainMenu == null) {
        break missingId;
      }

      return new MainBinding((LinearLayout) rootView, adViewMain, icon, linearLayoutMain,
          linearLayoutPL, lvLinks, mainListview, mainMenu);
    }
    // Reached only through a break, with id holding the id of the view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
