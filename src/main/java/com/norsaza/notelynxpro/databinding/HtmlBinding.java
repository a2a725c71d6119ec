/*
 * Binds the html options layout: four checkboxes under a LinearLayout root that is also published
 * as htmlLayout. The inflate overloads build the tree and call bind, which resolves each checkbox
 * in order and returns an instance only when all four exist. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.R;

public final class HtmlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbIndents;

  @NonNull
  public final CheckBox cbLinkTypeIcons;

  @NonNull
  public final CheckBox cbNumbering;

  @NonNull
  public final CheckBox cbSubmenus;

  @NonNull
  public final LinearLayout htmlLayout;

  private HtmlBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbIndents,
      @NonNull CheckBox cbLinkTypeIcons, @NonNull CheckBox cbNumbering,
      @NonNull CheckBox cbSubmenus, @NonNull LinearLayout htmlLayout) {
    this.rootView = rootView;
    this.cbIndents = cbIndents;
    this.cbLinkTypeIcons = cbLinkTypeIcons;
    this.cbNumbering = cbNumbering;
    this.cbSubmenus = cbSubmenus;
    this.htmlLayout = htmlLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached so that the bound root is this layout rather than the parent; attachment
    // happens afterwards only when asked for.
    View root = inflater.inflate(R.layout.html, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every search, so after a break it names the failing checkbox. If only
    // cbSubmenus is missing, three lookups pass and the message names cbSubmenus.
    missingId: {
      id = R.id.cbIndents;
      CheckBox cbIndents = ViewBindings.findChildViewById(rootView, id);
      if (cbIndents == null) {
        break missingId;
      }

      id = R.id.cbLinkTypeIcons;
      CheckBox cbLinkTypeIcons = ViewBindings.findChildViewById(rootView, id);
      if (cbLinkTypeIcons == null) {
        break missingId;
      }

      id = R.id.cbNumbering;
      CheckBox cbNumbering = ViewBindings.findChildViewById(rootView, id);
      if (cbNumbering == null) {
        break missingId;
      }

      id = R.id.cbSubmenus;
      CheckBox cbSubmenus = ViewBindings.findChildViewById(rootView, id);
      if (cbSubmenus == null) {
        break missingId;
      }

      // No id lookup for the root role: the root itself is cast, and a root that is not a
      // LinearLayout throws ClassCastException.
      LinearLayout htmlLayout = (LinearLayout) rootView;

      return new HtmlBinding((LinearLayout) rootView, cbIndents, cbLinkTypeIcons, cbNumbering,
          cbSubmenus, htmlLayout);
    }
    // Resolves the id left from the failed lookup into a resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
