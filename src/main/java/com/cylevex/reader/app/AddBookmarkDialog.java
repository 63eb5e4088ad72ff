/*
 * Shows a dialog for naming a bookmark on the current page, prefilled with a page-number label. On
 * OK, the trimmed name is inserted into the render state's bookmark record, keeping pages in
 * ascending order, and the whole record is saved through Bookmarks.add. An empty name raises an
 * alert and sets ignoreDismiss, so the dismiss that follows the button click is swallowed and the
 * dialog stays open. Enter in the field clicks OK, so it takes the same path. Cancel hides the
 * keyboard, and show focuses the field and raises the keyboard.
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

public class AddBookmarkDialog extends AlertDialog {
	private EditText et;
	/**
	 * Set only by the OK handler when the name is empty; the next dismiss() call consumes it and
	 * clears it.
	 */
	private boolean ignoreDismiss;
	
	protected AddBookmarkDialog(final Context context, final RenderView renderView) {
		super(context);
		
		Resources res = context.getResources();
				
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.cer_add_bookmark, null);
		
		et = (EditText) view.findViewById(R.id.cer_name_edit);
		
		// Utils.replace puts the current page number in place of "%1" in the label string;
		// selectAll makes the first keystroke replace the default text.
		et.setText(Utils.replace(context, R.string.cer_misc_page_num, "%1", Integer.toString(renderView.getPageNum())));
		et.selectAll();
		
		setTitle(R.string.cer_menu_add_bookmark);
		setView(view);
		setIcon(0);
		setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.cer_misc_ok),
			new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String name = et.getText().toString().trim();
					if (name.length() > 0) {
						RenderState rs = renderView.getRenderState();
						// The record is created on first use, keyed by the document path and page
						// count, which are the two values Bookmarks.find matches on.
						if (rs.bookmarkInfo == null)
							rs.bookmarkInfo = new Bookmarks.BookmarkInfo(rs.fileItem.getPath(), renderView.getNumPages());
						// The stored page comes from the most visible page, not from getPageNum,
						// which is used for the default label.
						int pageNum = rs.rc.getMostVisiblePage(null);
						int location = -1;
						// Finds the first stored page strictly greater than the new one. For pages
						// [3, 10], adding 7 gives location 1 and [3, 7, 10]. Adding 10 finds no
						// greater page and appends, giving [3, 10, 10].
						for (int i = 0; i < rs.bookmarkInfo.pageNums.size(); i++) {
							int pn = rs.bookmarkInfo.pageNums.elementAt(i);
							if (pageNum < pn) {
								location = i;
								break;
							}
						}
						if (location >= 0) {
							rs.bookmarkInfo.pageNums.insertElementAt(pageNum, location);
							// The name goes in at the same index so that names stays parallel to
							// pageNums.
							rs.bookmarkInfo.names.insertElementAt(name, location);
						}
						else {
							rs.bookmarkInfo.pageNums.add(pageNum);
							rs.bookmarkInfo.names.add(name);
						}
						Bookmarks.add(context, rs.bookmarkInfo);
					}
					else {
						// The dialog's own button handling dismisses it after this listener
						// returns; the flag turns that call into a no-op so the user can correct
						// the name.
						ignoreDismiss = true;
						Utils.showAlertDlg(context, R.string.cer_err_invalid_bookmark_name, false);						
					}
				}
			}
		);
		setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel),
			new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);					
				}
			}
		);
		
		et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = false;
				// Enter is acted on only at key-up; the key-down event returns false.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						processed = true;
						Button okBtn = getButton(AlertDialog.BUTTON_POSITIVE);
						if (okBtn != null)
							okBtn.performClick();
					}
				 }
			     return processed;			
			}			
		});
	}
	
	@Override
	public void dismiss() {
		// Swallows exactly one dismiss per flag set, so later dismisses close the dialog normally.
		if (ignoreDismiss)
			ignoreDismiss = false;
		else
			super.dismiss();		
	}

	@Override
	public void show() {
		super.show();
		// Focus the field and show the keyboard after a short delay
		if (et != null) {
			// Posting on the field runs the focus and keyboard request on the UI thread after the
			// dialog window has been shown.
			et.postDelayed(new Runnable() {
				@Override
				public void run() {
					et.requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}				
			}, 100);
		}	
	}

}
