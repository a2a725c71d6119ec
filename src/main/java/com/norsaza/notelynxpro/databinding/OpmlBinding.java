/*
 * Wraps the opml layout, whose one required child is the EditText noteFieldName, found by bind
 * under a LinearLayout root. Both inflate overloads end in bind, which throws if that field is
 * missing.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class OpmlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText noteFieldName;

  private OpmlBinding(@NonNull LinearLayout rootView, @NonNull EditText noteFieldName) {
    this.rootView = rootView;
    this.noteFieldName = noteFieldName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OpmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpmlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.opml, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpmlBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // With one lookup, the only error this block can report is a missing noteFieldName.
    missingId: {
      id = R.id.noteFieldName;
      EditText noteFieldName = ViewBindings.findChildViewById(rootView, id);
      if (noteFieldName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after the EditText
      // lookup has passed.
      return new OpmlBinding((LinearLayout) rootView, noteFieldName);
    }
    // getResourceName turns R.id.noteFieldName into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
