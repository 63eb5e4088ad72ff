/*
 * Lets the user fill in the form fields of one PDF page through a single shared tool instance,
 * which getInstance creates and cancel clears. The constructor collects the page's widget
 * annotations. Touches are hit-tested against those widgets, and each tapped widget gets a
 * FieldHandler chosen by its field type (choice, button or text, with any other type only
 * outlined), which handles the touch-up. As the TextEditor edits, the TextEditorCallback methods
 * write the text into the field value and re-render every widget of the field. Tab, Enter, D-pad
 * and IME actions move between widgets in tab order and end the selection when no widget is left
 * in that direction. fieldHandler and editor are shared by all of these paths and always refer to
 * the current widget.
 */
package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.cpdf.PdfField;
import com.cylevex.reader.cpdf.PdfUtils;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;
import com.cylevex.reader.cpdf.TextRenderer;
import com.cylevex.reader.pdf.Page;
import com.cylevex.reader.render.XYRect;

import java.util.Iterator;
import java.util.Vector;

/**
 * Object selector for filling in PDF form fields.
 */
public class FormTool extends ObjectSelector implements TextEditor.TextEditorCallback {
	
	/**
	 * Shared tool reused by getInstance; cancel sets it back to null, so the next getInstance
	 * builds a new tool for the new page.
	 */
	private static FormTool instance;
	
	private int pageNum;
	/**
	 * Widget annotations of pageNum, filled once in the constructor; findActiveWidget searches
	 * them in this order.
	 */
	private Vector<PdfWidgetAnnot> widgetList;
	/**
	 * Set once the current touch counts as a drag or pinch, or was already handled at touch-down;
	 * while set, the lift is not treated as a tap.
	 */
	private boolean moveEvent;
	private TextEditor editor;
	private FieldHandler fieldHandler;
	private PdfAnnotList annotList;
	protected android.graphics.PointF prevScreenPt;
	/**
	 * Screen point of the last touch-down, which isMoveEvent measures distance from.
	 */
	private PointF downScreenPt = new PointF();
	/**
	 * Widget under the last touch-down, or null; the touch-up acts on it.
	 */
	private PdfWidgetAnnot eventWidget;
	/**
	 * Only affects the first touch event after creation, because onTouchEvent clears it at the end
	 * of every call.
	 */
	private boolean activateOnDown;

	/// Current PDF page being worked on
	private Page curPage;

	
	/**
	 * Return an instance of the FormTool for the given annotation object.
	 * @param rv The rendered page view.
	 * @param annot The annotation object owned by the tool.
	 * @param activateOnDown Set to true if form towling should be activated immediately when the
	 * user presses down on the form field.
	 * @return The FormTool instance.
	 */
	static ObjectSelector getInstance(RenderView rv, PdfAnnot annot, boolean activateOnDown) {
		// The first call builds the tool. Later calls only switch to the given widget, so pageNum
		// and activateOnDown keep the values from creation. The cast assumes annot is a widget
		// annotation.
		if (FormTool.instance == null) {
			FormTool.instance = new FormTool(rv, annot);
			FormTool.instance.activateOnDown = activateOnDown;
		} else {
			FormTool.instance.setWidget((PdfWidgetAnnot)annot);
		}
		
		return FormTool.instance;
	}
	
	/**
	 * Constructor
	 * 
	 * @param rv
	 *            RenderView
	 */
	FormTool(RenderView rv, PdfAnnot annot) {
		super(rv);
		pageNum = annot.getPageNum();
		
		RenderState rs = rv.getRenderState();
		curPage = rs.pdfRender.getPage(pageNum);
		annotList = rs.pdfRender.getAnnotList();
		prevScreenPt = new PointF();
		
		/// build widget list
		buildWidgetList();
		
		/// Create text editor
		editor = new TextEditor(rv, (PdfWidgetAnnot)annot, this);
		// The editor is created first because TextHandler keeps a reference to it.
		fieldHandler = FieldHandler.createInstance(rv, this, (PdfWidgetAnnot)annot, editor);
	}
	
	@Override public int type() { return TYPE_FORM; }

	
	/// get the size of the soft keyboard in device pixels.
	@Override public int getSoftKeyboardSize() {
		return editor.getSoftKeyboardSize();
	}

	
	@Override
	public boolean isEmpty() {
		// Always reports a selection while the tool exists.
		return false;
	}

	
	@Override public boolean isEditing() {
		return editor.isEditing(); 
	}
	
	
	@Override
	public boolean allowLongPressEvents() {
		// Long presses are not delivered, so every touch reaches onTouchEvent as down, move and
		// up.
		return false;
	}
	

	
	@Override
	public void cancel(boolean repaint) {
		// The handler and the editor are shut down before the shared instance is dropped and the
		// base class cancels the selection.
		fieldHandler.cancel();
		
		if (editor != null)
			editor.deactivate();
		
		FormTool.instance = null;
		
		super.cancel(repaint);
	}

	
	/**
	 * A non-null widget gets a new handler unless the current handler already holds it, and focus
	 * is then forced on. Forced focus still lets onTouchUp refuse read-only fields. A null widget
	 * keeps the handler and only clears the editor's widget.
	 */
	void setWidget(PdfWidgetAnnot widget) {
		if (widget != null) {
			/// see if field handler already exists.
			if (fieldHandler == null || fieldHandler.getActiveWidget() != widget)
				fieldHandler = FieldHandler.createInstance(rv, this, widget, editor);
			
			fieldHandler.setHasFocus(true);
		}
		editor.setWidget(widget);
		rv.invalidate();
	}

	
	@Override public void setText(String text) {
		editor.setText(text);
	}

	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		fieldHandler.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		// Touch-down records the start points and hit-tests the widgets in page coordinates.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			prevScreenPt.x = event.getRawX();
			prevScreenPt.y = event.getRawY();
			downScreenPt.set(event.getRawX(), event.getRawY());
			moveEvent = false;

			/// find current widget
			Point pagePt = rv.getPagePoint(pageNum, event);
			eventWidget = findActiveWidget(pagePt);
			// With activateOnDown set, the field is activated at once on touch-down. moveEvent is
			// set to the result so that the lift does not activate it a second time.
			if (eventWidget != null && activateOnDown) {
				fieldHandler = FieldHandler.createInstance(rv, this, eventWidget, editor);
				editor.setWidget(eventWidget);
				handled = fieldHandler.onTouchUp(pagePt, event);
				moveEvent = handled;
			} else if (isPinchZoomEvent(event)) {
				// A pinch is marked as a move so that lifting the finger is not taken for a tap.
				moveEvent = true;
			}
			
			state = handled ? SELECTED | FOCUS : SELECTED;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The OR keeps the flag set once any move in this touch exceeded the slop.
			moveEvent |= isMoveEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap on a widget switches the handler if needed and lets it react. A tap on empty
			// space clears the editor's widget but keeps the tool.
			if (!moveEvent) {
				if (eventWidget != null) {
					if (eventWidget != fieldHandler.getActiveWidget()) {
						fieldHandler = FieldHandler.createInstance(rv, this, eventWidget, editor);
						editor.setWidget(eventWidget);
					}
					
					Point pagePt = rv.getPagePoint(pageNum, event);
					fieldHandler.onTouchUp(pagePt, event);
					handled = true;
				} else {
					editor.setWidget(null);
				}
				
				state = handled ? SELECTED | FOCUS : SELECTED;
			} else if (state == (SELECTED | FOCUS)) {
				// The field was activated at touch-down, so the lift only ends that touch.
				handled = true;
			}
			
			// Reset so that the next touch starts as a possible tap.
			moveEvent = false;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture keeps the current handler and only lets it settle its focus.
			if (fieldHandler != null)
				handled = fieldHandler.onTouchCancel();
			moveEvent = false;
		}
		
		activateOnDown = false;
		return handled;
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		// The outline and editor are drawn only while the tool is live and the view is not in read
		// mode.
		if (state != CANCELLED && !rv.getRenderState().readMode)
			fieldHandler.draw(canvas);
	}
	
	
	private void buildWidgetList() {
		widgetList = new Vector<PdfWidgetAnnot>();

		// The widget list is filtered from the page's annotations.
		Vector<PdfAnnot> annots = annotList.getAnnotObjs(pageNum, true);

		Iterator<PdfAnnot> annotIter = annots.iterator();
		while (annotIter.hasNext()) {
			PdfAnnot annot = annotIter.next();

			// Only widget annotations are kept; the cast below relies on this.
			if (annot.getType() == PdfAnnot.WIDGET) {
				widgetList.addElement((PdfWidgetAnnot) annot);
			}
		}
	}

	
	/**
	 * Returns the first supported widget in list order whose rectangle, padded by OUTLINE_DEV_PAD,
	 * contains the point, so the earlier of two overlapping widgets wins. Returns null when none
	 * matches.
	 */
	private PdfWidgetAnnot findActiveWidget(Point devPt) {
		Iterator<PdfWidgetAnnot> iter = widgetList.iterator();
		while (iter.hasNext()) {
			PdfWidgetAnnot widget = iter.next();
			XYRect devr = widget.getDevRect();

			if (widget.isSupported() && FieldHandler.contains(devr, devPt.x, devPt.y))
				return widget;
		}

		return null;
	}

	
	/**
	 * The distance is measured from the touch-down point, so a drag made of small steps counts
	 * as a move once its total exceeds the slop. Once moveEvent is set, this always returns true.
	 */
	protected boolean isMoveEvent(MotionEvent event) {
		// Example: with a slop of 16 and a touch-down at (100,100), a move to (110,117) gives
		// dx=-10 and dy=-17. Since |dy| > 16, the touch counts as a move.
		boolean moved = moveEvent;
		
		if (!moveEvent) {
			// The casts to int drop fractions, so distances are compared in whole pixels.
			int dx = (int) (downScreenPt.x - event.getRawX());
			int dy = (int) (downScreenPt.y - event.getRawY());
			prevScreenPt.x = event.getRawX();
			prevScreenPt.y = event.getRawY();

			/// the user has to drag his finger at least the minimum touch
			/// event distance to
			/// be considered a move
			int minMoveDist = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
			if (Math.abs(dx) > minMoveDist || Math.abs(dy) > minMoveDist)
				moved = true;
		}
		
		return moved;
	}

	
	/**
	 * Handler for text fields: it draws the outline with the editor on top, and a tap that focuses
	 * the field activates the editor at the tapped point.
	 */
	private class TextHandler extends FieldHandler {
		
		int orientation;
		int hardKeyboardHidden;
		TextEditor editor;

		TextHandler(RenderView rv, PdfWidgetAnnot widget, TextEditor editor) {
			super(rv, widget);
			
			this.editor = editor;
			
			// The starting orientation is stored so that onConfigurationChanged can tell when it
			// changes.
			Configuration config = rv.getContext().getResources().getConfiguration();
			orientation = config.orientation;
		}

		@Override
		protected void draw(Canvas canvas) {
			super.draw(canvas);
			
			editor.draw(canvas);
		}

		
		@Override
		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			boolean handled = super.onTouchUp(devPt, event);
			if (handled && hasFocus) {
				editor.activate(devPt.x, devPt.y);
				rv.invalidate();
			}
			
			return handled;
		}

		
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			// A change in hard-keyboard visibility re-activates the editor, passing -1,-1 instead
			// of a touch point.
			if (hardKeyboardHidden != newConfig.hardKeyboardHidden)
				editor.activate(-1, -1);
			
			if (orientation != newConfig.orientation) {
				/// When the orientation changes, delay recalculating soft
				/// keyboard size so the view has a chance to be resized itself.
				rv.postDelayed(new Runnable() {
					public void run() {
						editor.setSoftKeyboardSize(editor.calcSoftKeyboardSize());
						
						/// scroll field into view.
						if (orientation == Configuration.ORIENTATION_LANDSCAPE)
							editor.scrollToField(false, true);
					}
				}, 500);
			}
			
			hardKeyboardHidden = newConfig.hardKeyboardHidden;
			orientation = newConfig.orientation;
		}
		
	}
	
	
	/**
	 * Handler for button fields: a focused tap toggles the value and re-renders every widget of
	 * the field.
	 */
	private class ButtonHandler extends FieldHandler {

		ButtonHandler(RenderView rv, PdfWidgetAnnot widget) {
			super(rv, widget);
		}

		
		@Override
		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			boolean handled = super.onTouchUp(devPt, event);
			
			if (handled && hasFocus) 
				toggleButton();
			
			return handled;
		}
		
		
		@Override
		protected void draw(Canvas canvas) {
			/// no outline when the push-button flag is set
			if (field.flagIsClear(PdfField.FLAG_PUSHBUTTON))
				super.draw(canvas);
		}

		
		protected void setFieldValue() {
			PdfField.FieldValue fv = field.getValue();
			// A field with exactly one widget may be switched off: a set name other than "Off" or
			// empty becomes "Off". Any other case, including each tap on a multi-widget group,
			// sets the name to the tapped widget's appearance text.
			boolean allowToggleOff = fieldWidgets.size() == 1;
			
			/// For list of radio buttons handle field value exclusively
			if (allowToggleOff && fv != null && fv.isName() && !fv.getName().equals("Off")  && !fv.getName().equals(""))
				field.setNameValue("Off");
			else
				field.setNameValue(activeWidget.getAppearanceText());
		}
		
		
		protected void toggleButton() {
			setFieldValue();
			// Every widget of the field is rebuilt, because all of them show the one shared value.
			for (PdfWidgetAnnot widget : fieldWidgets) {
				widget.createRenderObjs();
				widget.setDirty(true);
			}
			
			rv.invalidate();
		}
	}

	
	/**
	 * Handler for choice fields: a tap on a writable field opens a dialog of the options and
	 * stores the chosen export values.
	 */
	private class ChoiceHandler extends FieldHandler {

		ChoiceHandler(RenderView rv, PdfWidgetAnnot annot) {
			super(rv, annot);
		}

		
		@Override
		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			// A read-only field returns false here and never opens the picker, whatever its focus.
			boolean handled = !field.isReadOnly() && super.onTouchUp(devPt, event);

			if (handled) {
				rv.invalidate();
				showPicker();
			}

			return handled;
		}
		
		
		private void showPicker() {
			Object[] options = field.getOptArray();

			if (options != null) {
				// Only String options are copied, in order, and i counts the ones copied.
				String[] items = new String[options.length];

				int i = 0;
				for (Object obj : options) {
					if (obj instanceof String)
						items[i++] = (String)obj;
				}

				AlertDialog.Builder dlg = new AlertDialog.Builder(rv.getContext());

				// For a multi-select field, a multi-choice dialog is shown and applied only on OK.
				// Otherwise a single tap stores the choice.
				if (field.flagIsSet(PdfField.FLAG_MULTISELECT)) {
					final boolean [] checkedItems = new boolean[items.length];
					// The field's current values are pre-checked in the dialog.
					String[] selected = PdfUtils.getFieldValues(field);

					/// put checks on selected items
					if (selected != null) {
						for (String value : selected) {
							for (i = 0; i < items.length; i++) {
								String item = items[i];
								// Each selected value checks only the first item that equals it.
								if (item.equals(value)) {
									checkedItems[i] = true;
									break;
								}
							}
						}
					}

					dlg.setMultiChoiceItems(items, checkedItems,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									checkedItems[which] = isChecked;
								}
							});
					// On OK the checked items are turned into export values. One value is stored
					// as a string, several as an array, and none as a null string.
					dlg.setPositiveButton(R.string.cer_misc_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Vector<String> v = new Vector<String>();
									for (int i = 0; i < checkedItems.length; i++) {
										if (checkedItems[i]) {
											v.addElement(lookupFieldValue(items[i]));
										}
									}

									if (v.size() == 1)
										field.setStringValue(v.elementAt(0));
									else if (v.size() > 1)
										field.setArrayValue(v.toArray(new String [v.size()]));
									else
										field.setStringValue(null);

									activeWidget.createRenderObjs();
									activeWidget.setDirty(true);
									rv.invalidate();
								}
							});
					dlg.setNegativeButton(R.string.cer_misc_cancel,
							null);

				} else {
					// A single-select list stores its value as soon as an item is tapped.
					dlg.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							field.setStringValue(lookupFieldValue(items[which]));
							activeWidget.createRenderObjs();
							activeWidget.setDirty(true);
							rv.invalidate();
						}
					});
				}

				/// Run the alert dialog.
				dlg.show();
			}
		}
		
		
		/**
		 * Turns displayed option text into its export value by index. For example, options
		 * ["Red","Blue"] with exports ["r","b"] map "Blue" to index 1 and so to "b". Text that
		 * matches no option runs idx up to options.length and returns null. Without export values
		 * the text is returned unchanged.
		 */
		private String lookupFieldValue(String value) {
			Object[] options = field.getOptArray();
			Object[] optExports = field.getOptExport();
			int idx = 0;
			
			if (options == null || optExports == null || optExports[0] == null)
				return value; /// no export values - field value and appearance text must be the same.
			
			for (Object obj : options) {
				String opt = (String)obj;
				if (opt.equals(value))
					break;
				
				idx++;
			}
			
			return idx < options.length ? (String)optExports[idx] : null;
		}
	}

	private static class FieldHandler {
		
		/**
		 * Padding in device pixels, used both for hit-testing and for the outline's offset, stroke
		 * and corner radius.
		 */
		private static final int OUTLINE_DEV_PAD = 10;
		private static final int OUTLINE_COLOR  = 0xFFFF9900;
		protected RenderView rv;
		protected PdfField field;
		protected PdfWidgetAnnot activeWidget;
		protected XYRect devRect;
		protected Vector <PdfWidgetAnnot> fieldWidgets;
		protected boolean moved;
		protected boolean zooming;
		protected boolean hasFocus;
		
		/**
		 * Inner handler classes are created through the tool instance because they are non-static.
		 */
		static FieldHandler createInstance(RenderView rv, FormTool tool, PdfWidgetAnnot widget, TextEditor editor) {
			FieldHandler handler = null;
			PdfField field = widget.getField();
			
			// Handlers are chosen by field type: choice, button or text, and anything else only
			// draws the outline. Inner handlers need the tool instance.
			if (field.getType() == PdfField.TYPE_CHOICE) {
				handler = tool.new ChoiceHandler(rv, widget);
			} else if (field.getType() == PdfField.TYPE_BUTTON) {
				handler = tool.new ButtonHandler(rv, widget);
			} else if (field.getType() == PdfField.TYPE_TEXT) {
				handler = tool.new TextHandler(rv, widget, editor);
			} else {
				handler = new FieldHandler(rv, widget);
			}
			
			return handler;
		}
		
		FieldHandler(RenderView rv, PdfWidgetAnnot widget) {
			this.rv = rv;
			// setActiveWidget must run first because addWidgets reads the field it sets. The next
			// line then replaces its focus value so that read-only fields start without focus.
			setActiveWidget(widget);
			addWidgets();
			hasFocus = !field.isReadOnly();  /// focus automatically applies to non-read only fields
		}
		
		protected void cancel() {
		}
		
		protected void setHasFocus(boolean hasFocus) {
			this.hasFocus = hasFocus;
		}
		
		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			// Returns true only for a writable field that has focus, which tells callers the tap
			// is theirs.
			hasFocus |= moved || zooming;
			zooming = moved = false;
			
			return !field.isReadOnly() && hasFocus;
		}
		
		protected boolean onTouchCancel() {
			hasFocus |= moved || zooming;
			zooming = moved = false;
			
			return !field.isReadOnly() && hasFocus;
		}
		
		protected void onConfigurationChanged(Configuration newConfig) {
		}
		
		protected static boolean contains(XYRect devR, int x, int y) {
			// The comparisons are strict. With devR.x=50 and width=100, x is accepted from 41 to
			// 158 (x > 40 and x < 159).
			return x > (devR.x - OUTLINE_DEV_PAD) && x < (devR.x + devR.width - 1 + OUTLINE_DEV_PAD)
					&& y > (devR.y - OUTLINE_DEV_PAD) && y < (devR.y + devR.height - 1 + OUTLINE_DEV_PAD);
		}
		
		protected void setActiveWidget(PdfWidgetAnnot widget) {
			// A null widget clears focus but leaves the previous widget, field and rectangle in
			// place.
			hasFocus = widget != null;   /// focus automatically applied to new active widget
			if (hasFocus) {
				activeWidget = widget;
				field = widget.getField();
				devRect = widget.getDevRect();
			}
		}
		
		protected PdfWidgetAnnot getActiveWidget() {
			return activeWidget;
		}
		
		protected void addWidgets()  {
			fieldWidgets = new Vector<PdfWidgetAnnot>();

			// Collects every widget child of the field, so that value changes can re-render all
			// views of it.
			for (PdfField.FieldOrWidget kid : field.kids()) {
				if (kid.isWidget()) {
					fieldWidgets.addElement(kid.getWidget());
				}
			}
		}
		
		protected Vector<PdfWidgetAnnot> getFieldWidgets() {
			return fieldWidgets;
		}
		
		protected void draw(Canvas canvas) {
			if (activeWidget != null) {
				/// pad dev rect
				XYRect devR = new XYRect(devRect);
				devR.x -= OUTLINE_DEV_PAD;
				devR.y -= OUTLINE_DEV_PAD;
				devR.width += 2 * OUTLINE_DEV_PAD;
				devR.height += 2 * OUTLINE_DEV_PAD;
				RectF r = new RectF(rv.getScreenRect(activeWidget.getPageNum(), devR));
				// Device-to-user DPI ratio. For example, 144 and 72 give 2, so the stroke width
				// and corner radius are 20.
				float scale = (float)rv.getRenderState().rc.hDevDPI / (float)rv.getRenderState().rc.hUserDPI;

				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setAntiAlias(true); 
				p.setColor(OUTLINE_COLOR); 
				p.setStrokeWidth(scale * OUTLINE_DEV_PAD);

				float radius = scale * OUTLINE_DEV_PAD;
				canvas.drawRoundRect(r, radius, radius, p);
			}
		}

	}

	
	Iterable<PdfWidgetAnnot> tabOrderWidgets() {
		// Iterates the page's widgets in tab order from the start.
		return new WidgetTabOrder(curPage, annotList, null);
	}


	PdfWidgetAnnot nextTabWidget(PdfWidgetAnnot widget) {
		// The next widget is the first element of a WidgetTabOrder built from the given widget, or
		// null when there is none.
		Iterator<PdfWidgetAnnot> witer = new WidgetTabOrder(curPage, annotList, widget);
		return witer != null && witer.hasNext() ? witer.next() : null;
	}

	/**
	 * Scans the tab order for the widget and returns the element before it. Returns null when the
	 * widget comes first or is not found.
	 */
	public PdfWidgetAnnot getPrevTabWidget(PdfWidgetAnnot widget) {
		PdfWidgetAnnot prevWidget = null;

		for (PdfWidgetAnnot w : FormTool.this.tabOrderWidgets()) {
			if (w == widget)
				return prevWidget;
			prevWidget = w;
		}

		return null;
	}

	
	@Override
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		boolean handled = false;
		int metaState = event.getMetaState();
		// Shift counts as pressed by isShiftPressed or by the left or right shift meta bit.
		boolean isShiftPressed = event.isShiftPressed() || (metaState & KeyEvent.META_SHIFT_LEFT_ON) != 0 || (metaState & KeyEvent.META_SHIFT_RIGHT_ON) != 0;

		PdfWidgetAnnot widget = fieldHandler.getActiveWidget();
		boolean isTabPress = false;
		// Enter acts as Tab only in single-line fields. Multi-line fields keep Enter for new
		// lines.
		if (keyCode == KeyEvent.KEYCODE_TAB || event.getUnicodeChar() == '\t') {
			isTabPress = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER && widget.getField().flagIsClear(PdfField.FLAG_MULTILINE)) {
			isTabPress = true;
		}

		// Shift-Tab and D-pad up go backward; Tab, single-line Enter and D-pad down go forward.
		// Running past either end cancels the selection.
		if ((isShiftPressed && isTabPress) || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			/// if there's no previous field cancel edit mode.
			if (!navigateTab(false)) {
				rv.cancelSelection(true);
			}
			
			handled = true;
		} else if (isTabPress || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			/// if there's no next field cancel edit mode.
			if (!navigateTab(true)) {
				rv.cancelSelection(true);
			}

			handled = true;
		}

		return handled;
	}

	
	@Override
	public boolean handleEditorEvent(int actionCode) {
		boolean handled = false;;
		// IME Next moves forward without ending editing. Done cancels the selection and still
		// reports the action as unhandled.
		if (actionCode == EditorInfo.IME_ACTION_NEXT) {
			handled = navigateTab(true);
		} else if (actionCode == EditorInfo.IME_ACTION_DONE) {
			rv.cancelSelection(true);
		}
		
		
		return handled;
	}

	
	@Override
	public boolean hasNextTab() {
		boolean result = false;
		
		if (fieldHandler != null) {
			PdfWidgetAnnot widget = fieldHandler.getActiveWidget();
			
			if (nextTabWidget(widget) != null)
				result = true;
		}
		
		return result;
	}

	
	@Override
	public boolean textChanged(CharSequence text, int start, int before) {
		// For text fields the edit is spliced into the current value. For example, "hello" with
		// start 1, before 3 and "ipp" becomes "hippo". With no current string, the incoming text
		// replaces the whole value.
		boolean handled = true;
		PdfWidgetAnnot widget = fieldHandler.getActiveWidget();
		PdfField field = widget.getField();

		if (field.getType() == PdfField.TYPE_TEXT) {
			/// set text in field
			String newText = text.toString();
			PdfField.FieldValue fv = field.getValue();
			if (fv != null) {
				String curText = fv.getString();
				if (curText != null) {
					StringBuffer sb = new StringBuffer(curText);
					sb.replace(start, start + before, newText);
					newText = sb.toString();

					/// recalculate font size on deletions if auto font resizing on.
					if (widget.isAutoFontSizing() && newText.length() < curText.length()) {
						TextRenderer renderer =
								(TextRenderer)fieldHandler.getActiveWidget().getRenderer();
						renderer.recalcFontSize();
					}
				}
			}

			field.setStringValue(newText);
			for (PdfWidgetAnnot w : fieldHandler.getFieldWidgets()) {
				w.createRenderObjs();
				w.setDirty(true);
			}
		} else if (field.getType() == PdfField.TYPE_BUTTON) {
			// A space toggles a button or opens a choice picker. Non-text fields always return
			// false.
			if (text.equals(" ")) {
				((ButtonHandler)fieldHandler).toggleButton();
			}
			handled = false;
		} else if (field.getType() == PdfField.TYPE_CHOICE) {
			if (text.equals(" ")) {
				((ChoiceHandler)fieldHandler).showPicker();
			}
			handled = false;
		} else {
			handled = false;
		}

		return handled;
	}

	
	@Override
	public XYRect getCharRect(int textPos) {
		// Assumes the active widget has a text renderer.
		TextRenderer renderer = (TextRenderer)fieldHandler.getActiveWidget().getRenderer();
		return renderer.getCharObjRect(textPos);
	}
	
	
	@Override
	public int getCharObjPos(int x, int y) {
		int pos = -1;
		
		// Only text handlers report a position. Other field types give -1.
		if (fieldHandler instanceof TextHandler) {
			TextRenderer renderer = (TextRenderer)fieldHandler.getActiveWidget().getRenderer();
			pos = renderer.getCharObjPos(x, y);
		}
		
		return pos;
	}
	

	@Override
	public int getFontHeight() {
		TextRenderer renderer = (TextRenderer)fieldHandler.getActiveWidget().getRenderer();
		return renderer.getFontHeight();
	}

	
	private boolean navigateTab(boolean forward) {
		boolean handled = false;
		PdfWidgetAnnot widget = fieldHandler.getActiveWidget();
		// A null result clears the editor's widget through setWidget and returns false, so callers
		// end the selection.
		PdfWidgetAnnot tabWidget = forward ? nextTabWidget(widget) : getPrevTabWidget(widget);
		
		setWidget(tabWidget);

		/// position the editor in the new field and scroll it into view.
		if (tabWidget != null) {
			// The renderer is asked for the position at the largest possible coordinates, which
			// becomes the editor's caret position in the new field.
			int pos = getCharObjPos(Integer.MAX_VALUE, Integer.MAX_VALUE);
			editor.setTextPos(pos);
			editor.scrollToField(false, true);
			handled = true;
		}
		
		return handled;
	}
}
