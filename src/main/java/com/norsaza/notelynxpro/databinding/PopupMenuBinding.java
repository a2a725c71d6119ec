/*
 * Wraps the popup_menu layout, which has a ListView and a title TextView under a LinearLayout
 * root. bind requires both children and throws if either is absent, so every PopupMenuBinding has
 * both. The inflate overloads add only layout inflation, and optional attaching, in front of bind.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class PopupMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView PopupListView;

  @NonNull
  public final TextView popupTitle;

  private PopupMenuBinding(@NonNull LinearLayout rootView, @NonNull ListView PopupListView,
      @NonNull TextView popupTitle) {
    this.rootView = rootView;
    this.PopupListView = PopupListView;
    this.popupTitle = popupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Even with attachToParent true, the inflater does not attach; the addView call below does,
    // and fails if parent is null.
    View root = inflater.inflate(R.layout.popup_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // PopupListView is checked before popupTitle, so if both are absent only PopupListView is
    // reported.
    missingId: {
      id = R.id.PopupListView;
      ListView PopupListView = ViewBindings.findChildViewById(rootView, id);
      if (PopupListView == null) {
        break missingId;
      }

      id = R.id.popupTitle;
      TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupTitle == null) {
        break missingId;
      }

      // The root cast happens only after both lookups pass.
      return new PopupMenuBinding((LinearLayout) rootView, PopupListView, popupTitle);
    }
    // For example, if PopupListView is found but popupTitle is not, id holds R.id.popupTitle and
    // the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
