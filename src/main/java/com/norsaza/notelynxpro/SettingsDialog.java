/*
 * Asks for one line of text in an AlertDialog and passes it to a Consumer when Ok is pressed. The
 * two nested interfaces turn named callbacks into a Consumer through a default accept, so either
 * can be passed to the same constructor. The constructor builds and shows the dialog at once, and
 * Cancel or back never calls the callback.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.function.Consumer;

public class SettingsDialog {
    /** The callback form that MainActivity passes. */
    public interface SettingsListener extends Consumer<String> {
        void ready(String result);
        /**
         * Forwards to ready, so a SettingsListener works wherever a Consumer<String> is expected.
         */
        default void accept(String s) { ready(s); }
    }

    /** The callback form that EditActivity passes. */
    public interface SettingsAction extends Consumer<String> {
        void action(String result);
        default void accept(String s) { action(s); }
    }

     InputMethodManager imm;
    
    public SettingsDialog(Context context, String initialText, String title, String hint, boolean isValue, final Consumer<String> callback) {
        imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final EditText input = new EditText(context);
        input.setPadding(60,30,30,30);
        input.setText(initialText);
        input.setHint(hint);
        Drawable underline = input.getBackground();
        // The EditText's own background, its underline, is tinted teal with SRC_ATOP before it is
        // set back.
        underline.setColorFilter(context.getResources().getColor(R.color.teal_200), PorterDuff.Mode.SRC_ATOP);
        input.setBackground(underline);
        if (isValue) input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Selects the whole initial text so that typing replaces it. initialText must not be null,
        // since its length is read.
        input.setSelection(0,initialText.length());
        input.requestFocus();
        builder.setView(input);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = input.getText().toString();
                // The text is passed as typed, untrimmed, and may be empty even when isValue
                // limits input to numbers.
                callback.accept(inputText);
                 // The keyboard forced open when the dialog was built is hidden after Ok.
                 imm.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });
        builder.show();
    }
}
