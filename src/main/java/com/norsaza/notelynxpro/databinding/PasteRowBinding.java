/*
 * Wraps the paste_row layout, a LinearLayout row holding a CheckBox and a body TextView. bind
 * looks up the two children by id, and llPasteRow is the root itself. Rows come from either
 * inflate overload or from bind on an existing view, such as a recycled row view, which is
 * searched again each time.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class PasteRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox1;

  @NonNull
  public final LinearLayout llPasteRow;

  @NonNull
  public final TextView tvBody;

  private PasteRowBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox1,
      @NonNull LinearLayout llPasteRow, @NonNull TextView tvBody) {
    this.rootView = rootView;
    this.checkBox1 = checkBox1;
    this.llPasteRow = llPasteRow;
    this.tvBody = tvBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasteRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasteRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, because addView is called on it below.
    View root = inflater.inflate(R.layout.paste_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasteRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkBox1;
      CheckBox checkBox1 = ViewBindings.findChildViewById(rootView, id);
      if (checkBox1 == null) {
        break missingId;
      }

      // This is the root rather than a child, so it cannot be missing. A root that is not a
      // LinearLayout throws ClassCastException here, before tvBody is checked.
      LinearLayout llPasteRow = (LinearLayout) rootView;

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      // rootView and llPasteRow hold the same object, so getRoot and llPasteRow return the same
      // view.
      return new PasteRowBinding((LinearLayout) rootView, checkBox1, llPasteRow, tvBody);
    }
    // For example, a row layout without tvBody reaches this point with id equal to R.id.tvBody,
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
