/*
 * Wraps the popup_row layout, a LinearLayout row with two TextViews, tvBody and tvText. llListItem
 * is the root itself, and bind resolves only the two text views by id. Both inflate overloads and
 * direct bind calls give the same fully checked object, or an exception.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class PopupRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llListItem;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvText;

  private PopupRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llListItem,
      @NonNull TextView tvBody, @NonNull TextView tvText) {
    this.rootView = rootView;
    this.llListItem = llListItem;
    this.tvBody = tvBody;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupRowBinding inflate(@NonNull LayoutInflater inflater) {
    // The row stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A later addView on parent needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before id is ever assigned.
      LinearLayout llListItem = (LinearLayout) rootView;

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      // Reached only if tvBody was found, so a missing tvText is reported only when tvBody exists.
      id = R.id.tvText;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      return new PopupRowBinding((LinearLayout) rootView, llListItem, tvBody, tvText);
    }
    // For example, if tvBody is found but tvText is not, id is R.id.tvText and the exception text
    // names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
