/*
 * Dialog that asks for a page number and tells the RenderView to jump to it. The field starts with
 * the current page number selected, and the label shows the total page count. The OK handler
 * parses and range-checks the entry. On bad input it sets ignoreDismiss, so the dismiss that
 * follows the button click is skipped and the dialog stays open under an error alert. Enter in the
 * field clicks OK, and show focuses the field and raises the soft keyboard.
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
import android.widget.TextView;

public class GoToPageDialog extends AlertDialog
{
	private EditText et;

	/**
	 * One-shot flag: while set, the next dismiss call only clears it and the dialog stays open.
	 */
	private boolean ignoreDismiss;

	protected GoToPageDialog(final Context context, final RenderView rv)
	{
		super(context);

		Resources res = context.getResources();

		View view = LayoutInflater.from(context).inflate(R.layout.cer_go_to_page, null);

		TextView tv = (TextView) view.findViewById(R.id.cer_page_label);
		// Replaces %1 in the layout's label text with the number of pages.
		tv.setText(Utils.replace(tv.getText().toString(), "%1", Integer.toString(rv.getNumPages())));

		et = (EditText) view.findViewById(R.id.cer_page_edit);
		et.setText(Integer.toString(rv.getPageNum()));
		// The text is selected so that typing replaces the prefilled number.
		et.selectAll();

		setTitle(R.string.cer_menu_go_to_page);
		setView(view);
		setIcon(0);

		setButton(BUTTON_POSITIVE, res.getString(R.string.cer_misc_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean invalidPageNum = false;

				try {
					int newPageNum = Integer.parseInt(et.getText().toString());

					// Valid entries run from 1 to getNumPages inclusive. With 10 pages, 0 or 11 is
					// rejected, and text such as "abc" or an empty field fails parsing. Entering
					// the current page closes the dialog without navigating.
					if (newPageNum < 1 || newPageNum > rv.getNumPages()) {
						invalidPageNum = true;
					} else if (newPageNum != rv.getPageNum()) {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

						rv.gotoPage(newPageNum, null, true, true);
					}
				}
				catch (NumberFormatException e) {
					invalidPageNum = true;
				}

				if (invalidPageNum) {
					// Set before the alert so the dismiss that follows the click leaves this
					// dialog open.
					ignoreDismiss = true;
					Utils.showAlertDlg(context, R.string.cer_err_invalid_page_num, false);
				}
			}
		});

		setButton(BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		});

		et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;

				// Reacts only to the key-up of Enter, so one press clicks OK once. Other keys are
				// not consumed.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					Button btn = GoToPageDialog.this.getButton(BUTTON_POSITIVE);
					// getButton gives null until the dialog has created its buttons.
					if (btn != null) {
						btn.performClick();
					}
					handled = true;
				}

				return (handled);
			}
		});
	}

	@Override
	public void dismiss()
	{
		if (ignoreDismiss) {
			ignoreDismiss = false;
		} else {
			super.dismiss();
		}
	}

	@Override
	public void show()
	{
		super.show();

		// Focus the edit field and show the soft keyboard after a short delay

		if (et != null) {
			et.postDelayed(new Runnable() {
				public void run()
				{
					et.requestFocus();

					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		}
	}
}
