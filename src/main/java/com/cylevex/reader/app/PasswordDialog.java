/*
 * Prompts for a document password. OK reloads the current file through the view with the typed
 * text, and Cancel closes the document. The text field maps Enter and Back onto those two buttons.
 * show also focuses the field and requests the soft keyboard after a short delay.
 */
package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class PasswordDialog extends AlertDialog {

    protected PasswordDialog(Context context, final RenderView rv) {
        super(context);
        final Resources res = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.cer_password, null);
        et = (EditText) view.findViewById(R.id.cer_password_edit);
        setView(view);

        setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.cer_misc_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The path is read from the render state when OK is pressed, so fileItem
                        // must still be set at that point.
                        rv.loadDoc(rv.getRenderState().fileItem.getPath(), et.getText().toString());
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        rv.closeDoc(true);
                    }
                });

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval = false;
                // Enter acts on key-up and Back on key-down; both are consumed even when the
                // button is missing, so the field does not handle them as well.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // getButton returns null when the dialog has no such button, so the click is
                    // skipped in that case.
                    Button btn = getButton(DialogInterface.BUTTON_POSITIVE);
                    if (btn != null) {
                        btn.performClick();
                    }
                    retval = true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    Button btn = getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (btn != null) {
                        btn.performClick();
                    }
                    retval = true;
                }
                return retval;
            }
        };
        et.setOnKeyListener(keyListener);
    }

    public void show() {
        super.show();
        if (et != null) {
            // The 100 ms delay lets the dialog window attach before focus is requested and the
            // keyboard is shown; SHOW_IMPLICIT asks for the keyboard without forcing it.
            et.postDelayed(new Runnable() {
                public void run() {
                    et.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(PasswordDialog.this.et, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    /**
     * Password field shared by the OK listener, the key listener and show.
     */
    private EditText et;
}
