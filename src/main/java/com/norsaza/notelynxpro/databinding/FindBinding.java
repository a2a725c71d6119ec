/*
 * Binds the find layout, which has four checkboxes and a text input under a LinearLayout root, to
 * typed fields. The inflate overloads build the view tree and pass it to bind, which resolves the
 * children in a fixed order and constructs an instance only if all of them are present. Otherwise
 * it throws a NullPointerException naming the first view it could not find. findLayout and the
 * private root are the same view.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class FindBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBoxCase;

  @NonNull
  public final CheckBox checkBoxText;

  @NonNull
  public final CheckBox checkBoxTitle;

  @NonNull
  public final CheckBox checkBoxWord;

  @NonNull
  public final LinearLayout findLayout;

  @NonNull
  public final EditText findTextInput;

  private FindBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBoxCase,
      @NonNull CheckBox checkBoxText, @NonNull CheckBox checkBoxTitle,
      @NonNull CheckBox checkBoxWord, @NonNull LinearLayout findLayout,
      @NonNull EditText findTextInput) {
    this.rootView = rootView;
    this.checkBoxCase = checkBoxCase;
    this.checkBoxText = checkBoxText;
    this.checkBoxTitle = checkBoxTitle;
    this.checkBoxWord = checkBoxWord;
    this.findLayout = findLayout;
    this.findTextInput = findTextInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FindBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FindBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that the layout's own root is what gets bound; attachment, if
    // requested, follows. A true attachToParent with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.find, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FindBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order. If, say, both checkBoxText and findTextInput are missing,
    // the exception names checkBoxText, because the first failure ends the block.
    missingId: {
      id = R.id.checkBoxCase;
      CheckBox checkBoxCase = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxCase == null) {
        break missingId;
      }

      id = R.id.checkBoxText;
      CheckBox checkBoxText = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxText == null) {
        break missingId;
      }

      id = R.id.checkBoxTitle;
      CheckBox checkBoxTitle = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxTitle == null) {
        break missingId;
      }

      id = R.id.checkBoxWord;
      CheckBox checkBoxWord = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxWord == null) {
        break missingId;
      }

      // No lookup here: the root is the find layout itself, and the cast fails with
      // ClassCastException if it is not a LinearLayout.
      LinearLayout findLayout = (LinearLayout) rootView;

      id = R.id.findTextInput;
      EditText findTextInput = ViewBindings.findChildViewById(rootView, id);
      if (findTextInput == null) {
        break missingId;
      }

      return new FindBinding((LinearLayout) rootView, checkBoxCase, checkBoxText, checkBoxTitle,
          checkBoxWord, findLayout, findTextInput);
    }
    // id still holds the id whose lookup returned null, and that id is resolved to its resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
