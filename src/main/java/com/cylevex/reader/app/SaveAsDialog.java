/*
 * Builds the save-as prompt for the document shown in a RenderView, with a folder button seeded
 * from the document's location and a name field seeded from its title. The folder button opens a
 * FilesFragment folder picker and writes the chosen directory back onto the button text, which is
 * later read as the destination folder. Save adds ".pdf" when it is missing, takes the render
 * state's temp file over the original path as the source, and passes source and destination to
 * rv.doSaveAs, asking first when the destination already exists. Handlers that must keep the
 * dialog open set ignoreDismiss, and the overridden dismiss consumes it once instead of closing.
 */
package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

public class SaveAsDialog extends AlertDialog {
	private EditText renameEdit;
	private Button pathBtn;
	private Context ctx;
	/**
	 * One-shot flag: while true, the next dismiss() call only clears it and leaves the dialog
	 * showing, which swallows the automatic dismiss that follows a button click.
	 */
	private boolean ignoreDismiss;
	
	protected SaveAsDialog(Context context, final RenderView rv) {
		super(context);
		ctx = context;
		
		Resources res = context.getResources();
		LayoutInflater factory = LayoutInflater.from(context);
		final View v = factory.inflate(R.layout.cer_save_as, null);

		pathBtn = (Button)v.findViewById(R.id.cer_path_btn);
		String path = rv.getRenderState().fileItem.getPath();
		// Documents stored under the app cache path default to the storage root; any other
		// document defaults to its parent directory, so "/sdcard/docs/a.pdf" gives "/sdcard/docs".
		if (path.startsWith(Device.getCachePath(ctx, null)))
			path = Device.getStorageRoot();
		else
			path = path.substring(0, path.lastIndexOf(File.separatorChar));
		pathBtn.setText(path);
		pathBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final FilesFragment filesFragment = new FilesFragment();
				Bundle bundle = new Bundle();
				bundle.putInt(FilesFragment.ARG_FRAGMENT_ID, FilesFragment.FRAGMENT_ID_DEVICE);
				// The picker opens in whatever folder the button shows now, so a second pick
				// starts from the first choice.
				bundle.putString(FilesFragment.ARG_CUR_DIR, pathBtn.getText().toString());
				filesFragment.setArguments(bundle);
				FragmentManager fm = ((FragmentActivity)ctx).getSupportFragmentManager();
				filesFragment.show(fm, "tag_select_folder_dialog");
				filesFragment.setOnClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == AlertDialog.BUTTON_POSITIVE) {
							String s = filesFragment.getCurDir();
							// A null directory from the picker leaves the previous path in place.
							if (s!= null){
								pathBtn.setText(s);
								pathBtn.requestFocus();
							}
						}
					}				
				});
			}
		});
		
        renameEdit = (EditText)v.findViewById(R.id.cer_rename_edit);
        renameEdit.setText(rv.getRenderState().docTitle);
		// The title is selected up to its last dot so typing replaces the base name and keeps the
		// extension: "report.pdf" selects 0..6, "report". A title with no dot is selected whole.
		int dotPos = rv.getRenderState().docTitle.lastIndexOf('.');
		renameEdit.setSelection(0, dotPos >= 0 ? dotPos : rv.getRenderState().docTitle.length());

		setTitle(R.string.cer_menu_save_as);
		setView(v);
		setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.cer_menu_save), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String docName = renameEdit.getText().toString();
					if (docName.length() > 0) {
						// The check ignores case, so "A.PDF" stays as it is, while "notes" becomes
						// "notes.pdf".
						if (!docName.toLowerCase().endsWith(".pdf"))
							docName += ".pdf";
						File srcFile = (rv.getRenderState().tempFile != null)? rv.getRenderState().tempFile : new File(rv.getRenderState().fileItem.getPath());
						final File dstFile = new File(pathBtn.getText().toString(), docName);
						// An existing target keeps this dialog open and asks in a second dialog
						// before anything is written.
						if (dstFile.exists()) {
							ignoreDismiss = true;

							AlertDialog alert = (AlertDialog)dialog;
							String msg;
							// For a read-only target the second dialog only reports the error, and
							// its OK keeps the main dialog open instead of overwriting.
							final boolean readOnly = Device.isReadOnly(dstFile);
							if (readOnly)
								msg = context.getResources().getString(R.string.cer_err_read_only_file);
							else
								msg = Utils.replace(context, R.string.cer_confirm_save_overwrite, "%1", dstFile.getName());
							
							AlertDialog.Builder adb = new AlertDialog.Builder(context);
							adb.setTitle(R.string.cer_app_name);
							adb.setMessage(msg);
							final File f2 = srcFile;
							adb.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (readOnly)
										ignoreDismiss = true;
									else {
										InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(renameEdit.getWindowToken(), 0);
										rv.doSaveAs(f2, dstFile);
									}
								}
							});
							adb.setNegativeButton(R.string.cer_misc_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ignoreDismiss = true;
								}
							});
							AlertDialog dlg2 = adb.create();
							// Every way of closing the confirmation calls dismiss on the main
							// dialog. A flag set by Cancel, or by OK on a read-only file, turns
							// that call into a no-op so the name can be edited again, while OK on
							// a writable target lets it close after the save.
							dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									alert.dismiss();
								}							
							});
							dlg2.show();
						}
						else {
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(renameEdit.getWindowToken(), 0);

							try {
								// The empty destination is created before saving; an exception
								// from creating the file or from the save shows a generic failure
								// alert.
								dstFile.createNewFile();
								rv.doSaveAs(srcFile, dstFile);
							}
							catch (Exception e) {
								Utils.showAlertDlg(getContext(), R.string.cer_err_operation_failed, false);
							}
						}							
					}
					else {
						// An empty name keeps the dialog open and shows an error, then the
						// original title is restored on a later pass of the message loop.
						ignoreDismiss = true;
						Utils.showAlertDlg(getContext(), R.string.cer_err_invalid_file_name, false);
						new Handler().post(new Runnable() { 
							public void run() {
								renameEdit.setText(rv.getRenderState().docTitle);						
							}
						});
					}
				}
			}
		);
		setButton(BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The IME might need to be dismissed manually
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(renameEdit.getWindowToken(), 0);
			}
		}
		);
		
		renameEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = true;
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					// Releasing Enter acts like tapping Save. Only that key-up is consumed, and
					// other keys pass through.
					Button btn = getButton(AlertDialog.BUTTON_POSITIVE);
					if (btn != null)
						btn.performClick();
				}
				else
					ret = false;
				return ret;
			}			
		});
	}
	
	@Override
	public void dismiss() {
		// Consumes the flag, so only one dismiss is skipped for each time it is set.
		if (ignoreDismiss)
			ignoreDismiss = false;
		else
			super.dismiss();
	}

	@Override
	public void show() {
		super.show();
		if (renameEdit != null)
			renameEdit.postDelayed(new Runnable() {
				public void run() {
					renameEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(renameEdit, InputMethodManager.SHOW_IMPLICIT);
				}			
			}, 100);
	}
}
