/*
 * Binds one list entry layout, a LinearLayout root exposed as llListItem holding a date text view.
 * bind casts the root, finds tvDateText and builds the instance, or throws a NullPointerException
 * naming tvDateText when it is absent.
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

public final class ListNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llListItem;

  @NonNull
  public final TextView tvDateText;

  private ListNameBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llListItem,
      @NonNull TextView tvDateText) {
    this.rootView = rootView;
    this.llListItem = llListItem;
    this.tvDateText = tvDateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListNameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets false so the entry's own root is bound; attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.list_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListNameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of the wrong type throws ClassCastException
      // even if tvDateText is present. id is still unassigned here, which is fine because no break
      // can happen before it is set.
      LinearLayout llListItem = (LinearLayout) rootView;

      id = R.id.tvDateText;
      TextView tvDateText = ViewBindings.findChildViewById(rootView, id);
      if (tvDateText == null) {
        break missingId;
      }

      return new ListNameBinding((LinearLayout) rootView, llListItem, tvDateText);
    }
    // Only tvDateText can lead here, so the message always names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
