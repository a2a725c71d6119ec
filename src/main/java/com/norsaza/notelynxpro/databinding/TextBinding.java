/*
 * Exposes the text layout's views as typed fields: one checkbox, two edit fields, three text views
 * and the root layout. Both inflate overloads end in bind, which looks up six children under the
 * root and reuses the root itself as textLayout. As a result, textLayout and getRoot return the
 * same LinearLayout. If any required child is absent, bind throws rather than returning a partly
 * filled binding.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class TextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbNumbering;

  @NonNull
  public final LinearLayout textLayout;

  @NonNull
  public final EditText textNumbering;

  @NonNull
  public final EditText textTabsize;

  @NonNull
  public final TextView textView0;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * Each parameter becomes a public final field, except rootView, which stays private and is
   * reachable only through getRoot; because three arguments are TextViews and two are EditTexts,
   * bind must pass them in exactly this order.
   */
  private TextBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbNumbering,
      @NonNull LinearLayout textLayout, @NonNull EditText textNumbering,
      @NonNull EditText textTabsize, @NonNull TextView textView0, @NonNull TextView textView1,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.cbNumbering = cbNumbering;
    this.textLayout = textLayout;
    this.textNumbering = textNumbering;
    this.textTabsize = textTabsize;
    this.textView0 = textView0;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated detached and attached below only when asked, so a null parent with
    // attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id breaks out to the error.
    int id;
    missingId: {
      id = R.id.cbNumbering;
      CheckBox cbNumbering = ViewBindings.findChildViewById(rootView, id);
      if (cbNumbering == null) {
        break missingId;
      }

      // textLayout needs no lookup because it is the root; the cast runs after cbNumbering is
      // found, so a non-LinearLayout root fails here with ClassCastException unless that first
      // lookup has already failed.
      LinearLayout textLayout = (LinearLayout) rootView;

      id = R.id.textNumbering;
      EditText textNumbering = ViewBindings.findChildViewById(rootView, id);
      if (textNumbering == null) {
        break missingId;
      }

      id = R.id.textTabsize;
      EditText textTabsize = ViewBindings.findChildViewById(rootView, id);
      if (textTabsize == null) {
        break missingId;
      }

      id = R.id.textView0;
      TextView textView0 = ViewBindings.findChildViewById(rootView, id);
      if (textView0 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new TextBinding((LinearLayout) rootView, cbNumbering, textLayout, textNumbering,
          textTabsize, textView0, textView1, textView2);
    }
    // For example, with cbNumbering and textNumbering present but textTabsize missing, id equals
    // R.id.textTabsize at this point and the message reports that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
