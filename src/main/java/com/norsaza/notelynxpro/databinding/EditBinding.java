/*
 * Holds typed references to the views of the edit layout, so callers reach them without repeated
 * lookups. A caller either inflates the layout through one of the two inflate methods, which both
 * end in bind, or hands an existing view tree to bind directly. bind finds each required child by
 * id, and only when every lookup succeeds does it call the private constructor, so every public
 * field of a returned instance is non-null. The root must be a LinearLayout; it is kept as
 * rootView, returned by getRoot and also exposed as llEdit.
 */
package com.norsaza.notelynxpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norsaza.notelynxpro.HorizontalListView;
import com.norsaza.notelynxpro.R;

public final class EditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCancelEdit;

  @NonNull
  public final ImageView btnOk;

  @NonNull
  public final ImageView btnRepeatEdit;

  @NonNull
  public final ImageView editIcon;

  @NonNull
  public final ImageView editMenu;

  @NonNull
  public final EditText etNote;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final ImageButton ibEdit;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final HorizontalListView listview;

  /**
   * Same object as the root view: bind casts the root instead of searching for an id.
   */
  @NonNull
  public final LinearLayout llEdit;

  @NonNull
  public final LinearLayout llEdit2;

  @NonNull
  public final LinearLayout llEditBTB;

  @NonNull
  public final ImageView spacer;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private EditBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnCancelEdit,
      @NonNull ImageView btnOk, @NonNull ImageView btnRepeatEdit, @NonNull ImageView editIcon,
      @NonNull ImageView editMenu, @NonNull EditText etNote, @NonNull EditText etTitle,
      @NonNull ImageButton ibEdit, @NonNull LinearLayout linearLayout5,
      @NonNull HorizontalListView listview, @NonNull LinearLayout llEdit,
      @NonNull LinearLayout llEdit2, @NonNull LinearLayout llEditBTB, @NonNull ImageView spacer) {
    this.rootView = rootView;
    this.btnCancelEdit = btnCancelEdit;
    this.btnOk = btnOk;
    this.btnRepeatEdit = btnRepeatEdit;
    this.editIcon = editIcon;
    this.editMenu = editMenu;
    this.etNote = etNote;
    this.etTitle = etTitle;
    this.ibEdit = ibEdit;
    this.linearLayout5 = linearLayout5;
    this.listview = listview;
    this.llEdit = llEdit;
    this.llEdit2 = llEdit2;
    this.llEditBTB = llEditBTB;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated view is not added to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true. Inflating with true would return the
    // parent rather than the layout's own root, and bind would then search and cast the wrong
    // view, so attachment is done in the next step instead.
    View root = inflater.inflate(R.layout.edit, parent, false);
    if (attachToParent) {
      // parent is marked nullable, but passing attachToParent true with a null parent fails here
      // with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching. The first null result breaks out of this
    // block with id still naming the missing view, and the later lookups are skipped. For example,
    // if etNote is absent, the five lookups before it succeed, id holds R.id.etNote, and the
    // exception below names that view.
    missingId: {
      id = R.id.btnCancelEdit;
      ImageView btnCancelEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelEdit == null) {
        break missingId;
      }

      id = R.id.btnOk;
      ImageView btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btnRepeatEdit;
      ImageView btnRepeatEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatEdit == null) {
        break missingId;
      }

      id = R.id.edit_icon;
      ImageView editIcon = ViewBindings.findChildViewById(rootView, id);
      if (editIcon == null) {
        break missingId;
      }

      id = R.id.edit_menu;
      ImageView editMenu = ViewBindings.findChildViewById(rootView, id);
      if (editMenu == null) {
        break missingId;
      }

      id = R.id.etNote;
      EditText etNote = ViewBindings.findChildViewById(rootView, id);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.ibEdit;
      ImageButton ibEdit = ViewBindings.findChildViewById(rootView, id);
      if (ibEdit == null) {
        break missingId;
      }

      id = R.id.linearLayout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = R.id.listview;
      HorizontalListView listview = ViewBindings.findChildViewById(rootView, id);
      if (listview == null) {
        break missingId;
      }

      // The root plays the llEdit role, so it is cast rather than looked up; a root that is not a
      // LinearLayout throws ClassCastException here instead of the missing-view exception.
      LinearLayout llEdit = (LinearLayout) rootView;

      id = R.id.llEdit2;
      LinearLayout llEdit2 = ViewBindings.findChildViewById(rootView, id);
      if (llEdit2 == null) {
        break missingId;
      }

      id = R.id.llEditBTB;
      LinearLayout llEditBTB = ViewBindings.findChildViewById(rootView, id);
      if (llEditBTB == null) {
        break missingId;
      }

      id = R.id.spacer;
      ImageView spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      return new EditBinding((LinearLayout) rootView, btnCancelEdit, btnOk, btnRepeatEdit, editIcon,
          editMenu, etNote, etTitle, ibEdit, linearLayout5, listview, llEdit, llEdit2, llEditBTB,
          spacer);
    }
    // Reached only through a break. getResourceName turns the numeric id left in id into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
