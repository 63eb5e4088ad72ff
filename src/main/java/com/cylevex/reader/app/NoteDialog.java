/*
 * Shows an AlertDialog holding one EditText for editing a note, prefilled with the initial text.
 * OK reports the text to the listener only when the note is new or the text differs from the
 * initial note. Cancel cancels the dialog without reporting. show focuses the editor and asks for
 * the soft keyboard 100 ms later.
 */
package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class NoteDialog extends AlertDialog
{
	private boolean isNewNote;
	private String initialNote;
	private OnNoteChangeListener listener;
	private EditText editText;
	
	public interface OnNoteChangeListener
	{
		public void onNoteChange(String note);
	}
	
	protected NoteDialog(Context context, String initNote, boolean isNew, OnNoteChangeListener listener)
	{
		super(context);
		
		initialNote = initNote;
		isNewNote = isNew;
		this.listener = listener;
		setTitle(R.string.cer_menu_note);
		
		editText = new EditText(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		editText.setLayoutParams(params);
		if (initialNote != null)
		{
			editText.setText(initialNote);
		}
		
		// Puts 8 pixels of spacing on every side of the editor.
		setView(editText, 8, 8, 8, 8);

		Resources res = context.getResources();
		
		setButton(BUTTON_POSITIVE, res.getString(R.string.cer_misc_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String currentNote = editText.getText().toString();
				// For example, an existing note "abc" left unchanged gives no callback, while a
				// new note reports even an empty string.
				if (NoteDialog.this.listener != null && (NoteDialog.this.isNewNote || !currentNote.equals(initialNote)))
				{
					NoteDialog.this.listener.onNoteChange(currentNote);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, res.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				NoteDialog.this.cancel();
			}
		});
	}
	
	@Override
	public void show()
	{
		super.show();
		if (editText != null)
		{
			// Runs after show returns and the dialog window is up, then focuses the editor and
			// asks for the soft keyboard.
			editText.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		}
	}
	
	/**
	 * Returns the editor's current text whichever button, if any, was pressed.
	 */
	public String getNote()
	{
		return editText.getText().toString();
	}
}
