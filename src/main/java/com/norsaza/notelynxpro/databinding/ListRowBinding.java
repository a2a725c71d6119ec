/*
 * Binds one row of the main list, made of a selector image, an inner layout and title and body
 * texts inside a LinearLayout root exposed as llMainRow. The inflate overloads build the row and
 * call bind, which resolves the four children in order. It constructs an instance only when all
 * are found and otherwise throws a NullPointerException naming the first missing id.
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

public final class ListRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null like every public field, since bind returns only after each lookup succeeds.
   */
  @NonNull
  public final ImageView ivMainSelector;

  @NonNull
  public final LinearLayout llMain;

  @NonNull
  public final LinearLayout llMainRow;

  @NonNull
  public final TextView tvMainBody;

  @NonNull
  public final TextView tvMainTitle;

  private ListRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivMainSelector,
      @NonNull LinearLayout llMain, @NonNull LinearLayout llMainRow, @NonNull TextView tvMainBody,
      @NonNull TextView tvMainTitle) {
    this.rootView = rootView;
    this.ivMainSelector = ivMainSelector;
    this.llMain = llMain;
    this.llMainRow = llMainRow;
    this.tvMainBody = tvMainBody;
    this.tvMainTitle = tvMainTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation does not attach, so bind gets the row root rather than the parent; the separate
    // addView needs a non-null parent.
    View root = inflater.inflate(R.layout.list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id first, so a break leaves the failing view's id behind. For example,
    // without llMain the first lookup passes, id becomes R.id.llMain and the message names it.
    missingId: {
      id = R.id.ivMainSelector;
      ImageView ivMainSelector = ViewBindings.findChildViewById(rootView, id);
      if (ivMainSelector == null) {
        break missingId;
      }

      id = R.id.llMain;
      LinearLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      // The root serves as llMainRow and is cast rather than searched for; a non-LinearLayout root
      // throws ClassCastException here, after ivMainSelector and llMain were already found.
      LinearLayout llMainRow = (LinearLayout) rootView;

      id = R.id.tvMainBody;
      TextView tvMainBody = ViewBindings.findChildViewById(rootView, id);
      if (tvMainBody == null) {
        break missingId;
      }

      id = R.id.tvMainTitle;
      TextView tvMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMainTitle == null) {
        break missingId;
      }

      return new ListRowBinding((LinearLayout) rootView, ivMainSelector, llMain, llMainRow,
          tvMainBody, tvMainTitle);
    }
    // The message uses the full resource name of the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
