/*
 * Shows a dialog that asks for a new name for a file, folder or account and reports the result
 * through OperationListener.onFileRename. OK validates the text with Device.sanitizeFilename. A
 * rejected name shows an alert and sets ignoreDismiss, so that the dismissal that follows the
 * button click is swallowed and the dialog stays open. An accepted file name gets ".pdf" added
 * when it lacks it. Accounts receive the bare name, while other items receive the parent path
 * joined to the name. Pressing Enter runs the same OK handler, and show() focuses the field and
 * asks for the soft keyboard.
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

import java.io.File;

public class RenameDialog extends AlertDialog {
	private boolean ignoreDismiss;
	private EditText et;
	
	protected RenameDialog(Context context, OperationListener operationListener, FileItem fileItem) {
		super(context);

		Resources res = context.getResources();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.cer_rename, null);
		et = (EditText) view.findViewById(R.id.cer_rename_edit);
		et.setText(fileItem.getName(context));
		if (fileItem.isFile()) {
	        int dot = fileItem.getName(context).lastIndexOf('.');
	        // For files only the part before the last dot is preselected, so "report.pdf" selects
	        // "report". A name without a dot is selected whole.
	        et.setSelection(0, dot >= 0 ? dot : et.length());
		} else {
			et.selectAll();
		}
		
		setView(view);
		setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.cer_misc_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = et.getText().toString().trim();

				String sanitizeNewName = Device.sanitizeFilename(newName);
				// A name is refused when it is empty or when sanitizing changes it in any way
				// other than letter case.
				if ((newName.length() == 0) || newName.equalsIgnoreCase(sanitizeNewName) == false) {
					// If invalid file name: we display the alert dialog and prevent the current dialog from being dismissed.
					ignoreDismiss = true;

					Utils.showAlertDlg(context, R.string.cer_err_invalid_file_name, false);
				} else {
					if (fileItem.isFile()) {
						// The check ignores case, so "notes" becomes "notes.pdf" while "Notes.PDF"
						// stays as typed.
						if (newName.toLowerCase().endsWith(".pdf") == false) {
							newName += ".pdf";
						}
					}
					
					if (fileItem.isAccount()) {
						// For an account: we pass only the new name.
						operationListener.onFileRename(fileItem, newName);
					} else {
						// Otherwise: we pass a full path.
						String newFileName = fileItem.getParent() + File.separator + newName;
						operationListener.onFileRename(fileItem, newFileName);
					}
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager mInputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mInputMgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		});
		
		et.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // The OK click fires on key release only, and only that release is consumed.
		        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	Button b = getButton(DialogInterface.BUTTON_POSITIVE);
		        	if (b != null) {
		        		b.performClick();
		        	}

		        	return true;
		        }
		        
		        return false;
		    }
		});
	}
	
	public void dismiss() {
		// Each time the flag is set it cancels exactly one dismissal and then clears itself, so
		// the next OK or Cancel closes the dialog normally.
		if (ignoreDismiss) {
			ignoreDismiss = false;
		} else {
			super.dismiss();
		}
	}
	
	public void show() {
		super.show();
		
		if (et != null) {
			// Focus and the keyboard request run 100 ms after the dialog is shown.
			et.postDelayed(new Runnable() {
				public void run() {
					et.requestFocus();
					InputMethodManager mInputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		}
	}
}
