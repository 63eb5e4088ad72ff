package com.cylevex.reader.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DateKeyListener;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.TimeKeyListener;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfField;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;
import com.cylevex.reader.cpdf.TextRenderer;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYRect;

import java.util.Vector;

class TextEditor {
	private static final int ACTIVE = 1;
	private static final int INACTIVE = 0;
	static final int CHAR_TAB = '\u0009';
	private static final int PAUSED = 2;

	private boolean hasCandidatesView;
	private int keyboardSize;
	private boolean typing;
	private int textPos;
	private RenderView rv;
	private TextEditorCallback callback;
	private TextCursor cursor;
	private EditTextProxy editText;
	private int state;
	private boolean handleTextChange;
	private PdfWidgetAnnot widget;

	interface TextEditorCallback {
		public int getCharObjPos(int x, int y);

		public XYRect getCharRect(int textPos);

		public boolean handleKeyPress(int keyCode, KeyEvent event);

		public boolean textChanged(CharSequence text, int start, int length);

		public boolean hasNextTab();

		public boolean handleEditorEvent(int imeOptionsActionId);

		public int getFontHeight();
	}

	TextEditor(RenderView rv, PdfWidgetAnnot widget,
			TextEditorCallback callback) {
		this.rv = rv;
		this.callback = callback;
		editText = createEditText(widget);
		setTextPos(-1);
		cursor = new TextCursor(this);
		handleTextChange = true;
		state = INACTIVE;
	}

	boolean isEditing() {
		return (state != INACTIVE);
	}

	boolean isScrollableText() {
		PdfField field = widget.getField();
		return (field.getType() == PdfField.TYPE_TEXT
				&& field.flagIsClear(PdfField.FLAG_DONOTSCROLL) && !widget
					.isAutoFontSizing());
	}

	void setWidget(PdfWidgetAnnot widget) {
		if (widget != this.widget) {
			if (this.widget != null) {
				if (this.widget.isCalculatedField())
					replaceCalculatedFieldValue("", "0");

				if (isScrollableText())
					resetTextScroll();
			}
			if (widget != null) {
				handleTextChange = false;
				this.widget = widget;
				if (widget.isCalculatedField())
					replaceCalculatedFieldValue("0", "");

				editText.initialize(widget);
				cursor.setWidget(widget);
				setTextPos(-1);
				handleTextChange = true;
			}
		}
	}

	void setText(String value) {
		if (widget != null && widget.isTextField() && !widget.isCalculatedField()) {
			String fieldValue = editText.getText().toString();
			String s = fieldValue + value;
			editText.setText(s);
		}
	}

	private void replaceCalculatedFieldValue(String oldValue, String newValue) {
		PdfField field = widget.getField();
		if (field.getType() == PdfField.TYPE_TEXT
				&& oldValue.equals(widget.getDisplayText())) {
			field.setStringValue(newValue);
			widget.createRenderObjs();
		}
	}

	void setTextPos(int value) {
		textPos = value;
		if (textPos != -1) {
			editText.setSelection((textPos + 1) / 2);
			scrollTextIntoView(textPos);
			cursor.calcDevRect();
		}
	}

	void activate(int x, int y) {
		openKeyboard();
		int textPos = -1;
		if (this.textPos == -1) {
			textPos = callback.getCharObjPos(Integer.MAX_VALUE, Integer.MAX_VALUE);
		} else if (x != -1 && y != -1) {			// -1 means keep current position
			textPos = callback.getCharObjPos(x, y);
		}
		if (textPos != -1) {
			setTextPos(textPos);
			scrollToField(false, false);
		}
		int startdelay = (state == INACTIVE) ? 1000 : 0;
		cursor.start(startdelay);
		state = ACTIVE;
	}

	void deactivate() {
		setTextPos(-1);
		cursor.stop();
		if (state != INACTIVE) {
			closeKeyboard();
			removeEditText();
		}
		state = INACTIVE;
	}

	void pause() {
		if (state == ACTIVE)
			state = PAUSED;
	}

	protected void openKeyboard() {
		focusEditText();
		InputMethodManager imm = (InputMethodManager) rv.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT,
							new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (resultCode == InputMethodManager.RESULT_SHOWN ||
								resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
							editText.postDelayed(new Runnable() {
								public void run() {
									int size = calcSoftKeyboardSize();
									if (keyboardSize != size)
										setSoftKeyboardSize(size);
								}
							}, 500);
						}
					}
			});
		}
	}

	protected void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) rv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		setSoftKeyboardSize(0);
	}

	boolean isSoftKeyboardVisible() {
		return (rv.getVisibleBottom() < rv.getHeight());
	}

	void checkKeyboardVisibility() {
		if (keyboardSize > 0 && !isSoftKeyboardVisible())
			setSoftKeyboardSize(0);
	}

	protected int calcSoftKeyboardSize() {
		int visBottom = rv.getVisibleBottom();
		int viewBottom = rv.getHeight() + rv.getVisibleTop();
		return (viewBottom == visBottom) ? 0 : viewBottom - 1 - visBottom;
	}

	protected int getSoftKeyboardSize() {
		return keyboardSize;
	}

	protected void setSoftKeyboardSize(int size) {
		keyboardSize = size;
		int pageNum = widget.getPageNum();
		// Scroll so the current editing view is visible.
		if (keyboardSize > 0) {
			XYRect pageDevR = rv.getRenderState().rc.getDevRect(pageNum);
			boolean didScroll = false;
			if (rv.getClientHeight() < pageDevR.height || rv.getRenderState().rc.isHorizontalLayout())
				didScroll = scrollToField(rv.getHeight() > pageDevR.height, false);
			if (!didScroll)
				rv.scrollToPage(pageNum, true);
		} else {
			state = PAUSED;
			hasCandidatesView = false;
			if (pageNum == rv.getRenderState().rc
					.getMostVisiblePage(null)) {
				if (rv.getRenderState().rc.isVerticalLayout())
					rv.scrollToPage(pageNum, true);
				else
					rv.scrollDelta(0, 0, RenderView.SH_NONE);
			}
		}
	}

	protected boolean isTyping() {
		return typing;
	}

	protected void setTyping(boolean typing) {
		this.typing = typing;
	}

	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		boolean handled = callback.handleKeyPress(keyCode, event);
		if (!handled) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				setTextPos((textPos >= 2) ? textPos - 2 : 0);
				handled = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				String value = widget.getDisplayText();
				if (value != null) {
					int maxPos = value.length();
					maxPos = (maxPos == 0) ? maxPos : (maxPos * 2) - 1;
					setTextPos((textPos + 2 < maxPos) ? (textPos + 2) : maxPos);
				}
				handled = true;
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (widget.getField().flagIsSet(PdfField.FLAG_MULTILINE)) {
					Editable text = editText.getEditableText();
					if (text != null && widget.allowTextInput("\n"))
						text.insert((textPos + 1) / 2, "\n");
					handled = true;
				}
			}
		}
		if (handled && isEditing())
			cursor.invalidate(true);
		return handled;
	}

	void draw(Canvas canvas) {
		if (state != INACTIVE)
			cursor.draw(canvas);
	}

	protected EditTextProxy createEditText(PdfWidgetAnnot widget) {
		EditTextProxy et = new EditTextProxy(rv.getContext(), widget, this);

		et.addTextChangedListener(new TextWatcher() {
			private char prevChar;
			private boolean checkForCandidatesView = false;

			public void afterTextChanged(Editable s) {
				if (handleTextChange && keyboardSize > 0 &&
						!hasCandidatesView && checkForCandidatesView) {
					editText.postDelayed(new Runnable() {
						public void run() {
							int curSize = calcSoftKeyboardSize();
							if (curSize > keyboardSize) {
								hasCandidatesView = true;
								setSoftKeyboardSize(curSize);
							}
						}
					}, 500);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (handleTextChange) {
					CharSequence value = s.subSequence(start, start + count).toString();
					if (callback.textChanged(value, start, before)) {
						int textPos = (start + value.length()) * 2 - 1;
						setTextPos((textPos == -1) ? 0 : textPos);
						typing = true;
						scrollToField(false, false);
	            		rv.invalidate();
						if (!hasCandidatesView && keyboardSize > 0 && before == 0 && count == 1) {
							char curChar = s.charAt(start);
							checkForCandidatesView = curChar != ' ' && prevChar == ' ';
							prevChar = curChar;
						}
					}
				}
			}
		});

		addEditText(et);

		return et;
	}

	protected void addEditText(EditText et) {
		ViewGroup layout = (ViewGroup) rv.getParent();
		layout.addView(et);
		rv.bringToFront();
	}

	protected void removeEditText() {
		rv.bringToFront();
		ViewGroup layout = (ViewGroup) rv.getParent();
		layout.removeView(editText);
		editText.terminate();
	}

	protected void focusEditText() {
		editText.requestFocus();
		editText.setSelection((textPos + 1) / 2);
	}

	private class EditTextProxy extends EditText {
		private TextEditor editor;
		protected boolean allowInputConnection;
		protected boolean lengthOverride;

		EditTextProxy(Context context, PdfWidgetAnnot widget, TextEditor editor) {
			super(context);
			this.editor = editor;
			initialize(widget);
			int imeOptions = calcImeOptions(widget.getField());
			setImeOptions(imeOptions);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(Integer.MAX_VALUE, 100);
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return editor.handleKeyPress(keyCode, event) ? true :
					super.onKeyDown(keyCode, event);
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean intercept = event.getUnicodeChar() == CHAR_TAB || keyCode == KeyEvent.KEYCODE_TAB;
			intercept |= keyCode == KeyEvent.KEYCODE_ENTER;
			return intercept ? true : super.onKeyUp(keyCode, event);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			InputConnection ic = null;
			if (allowInputConnection) {
				outAttrs.imeOptions = calcImeOptions(widget.getField());
				outAttrs.inputType = calcInputType(widget);
				ic = new MyInputConnection();
	 		}
	 		return ic;
		}

	 	private class MyInputConnection extends BaseInputConnection {

			MyInputConnection() {
		        super(EditTextProxy.this, true);
		    }

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return super.sendKeyEvent(event);
			}

	        @Override
	        public boolean performEditorAction(int actionCode) {
	        	return (actionCode == EditorInfo.IME_ACTION_NEXT ||
	        			actionCode == EditorInfo.IME_ACTION_DONE) ?
	        			editor.callback.handleEditorEvent(actionCode) :
	        			super.performEditorAction(actionCode);
	        }

	        @Override
	        public boolean setComposingText(CharSequence text, int newCursorPosition) {
	        	if (widget.allowTextInput(text.toString()))
	        		super.setComposingText(text, newCursorPosition);
	        	return true;
	        }

	        @Override
	        public boolean commitText(CharSequence text, int newCursorPosition) {
	        	return text.equals("\t") ? editor.callback.handleEditorEvent(EditorInfo.IME_ACTION_NEXT) :
	        			(!widget.allowTextInput(text.toString())) ? true :
	        			super.commitText(text, newCursorPosition);
	        }

	        public Editable getEditable() {
	        	return getEditableText();
	        }
		}

		public boolean onCheckIsTextEditor() {
			return allowInputConnection;
		}

		boolean allowLengthOverride() {
			return lengthOverride;
		}

		private void initialize(PdfWidgetAnnot widget) {
			allowInputConnection = true;
			setInputFilters(widget);
			setRawInputType(calcInputType(widget));
			lengthOverride = true;
			setText(widget.getDisplayText());
			lengthOverride = false;
		}

		private void terminate() {
			allowInputConnection = false;
		}

		private int calcImeOptions(PdfField field) {
			int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			if (field.flagIsClear(PdfField.FLAG_MULTILINE)) {
				if (editor.callback.hasNextTab())
					imeOptions |= EditorInfo.IME_ACTION_NEXT;
				else
					imeOptions |= EditorInfo.IME_ACTION_DONE;
			}
			return imeOptions;
		}

		private int calcInputType(PdfWidgetAnnot widget) {
			int inputType = InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			int formatType = widget.getFormatType();
			if (widget.getField().flagIsSet(PdfField.FLAG_MULTILINE)) {
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	        } else if (formatType == PdfField.FORMAT_NUMBER) {
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED |
						InputType.TYPE_NUMBER_FLAG_DECIMAL;
			} else if (formatType == PdfField.FORMAT_DATE) {
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
			} else if (formatType == PdfField.FORMAT_TIME) {
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
			} else if (formatType == PdfField.FORMAT_ZIP) {
				inputType = InputType.TYPE_CLASS_NUMBER;
			} else if (formatType == PdfField.FORMAT_ZIP4) {
				inputType = InputType.TYPE_CLASS_NUMBER;
			} else if (formatType == PdfField.FORMAT_PHONE) {
				inputType = InputType.TYPE_CLASS_PHONE;
			} else if (formatType == PdfField.FORMAT_SSN) {
				inputType = InputType.TYPE_CLASS_NUMBER;
			}
			return inputType;
		}

		private void setInputFilters(PdfWidgetAnnot widget) {
			Vector<InputFilter> filters = new Vector<InputFilter>();
			int formatType = widget.getFormatType();

	        if (widget.getField().getMaxLength() != 0)
	        	filters.addElement(
	        			new MyLengthFilter(this, widget.getField().getMaxLength()));
	        else if (widget.getFormatType() == PdfField.FORMAT_SSN)
	        	filters.addElement(
	        			new MyLengthFilter(this, 11));
	        else if (widget.getFormatType() == PdfField.FORMAT_ZIP)
	        	filters.addElement(
	        			new MyLengthFilter(this, 5));
	        else if (widget.getFormatType() == PdfField.FORMAT_ZIP4)
	        	filters.addElement(
	        			new MyLengthFilter(this, 10));

			if (formatType == PdfField.FORMAT_NUMBER) {
				filters.addElement(new DigitsKeyListener(true, true));
			} else if (formatType == PdfField.FORMAT_DATE) {
				filters.addElement(new DateKeyListener());
			} else if (formatType == PdfField.FORMAT_TIME) {
				filters.addElement(new TimeKeyListener());
			} else if (formatType == PdfField.FORMAT_PHONE) {
				filters.addElement(new DialerKeyListener());
			} else if (formatType == PdfField.FORMAT_ZIP) {
				filters.addElement(
						new DigitsKeyListener());
			} else if (formatType == PdfField.FORMAT_ZIP4) {
				filters.addElement(
						new DashedNumberKeyListener(this, 9, 1));
			} else if (formatType == PdfField.FORMAT_SSN) {
				filters.addElement(
						new DashedNumberKeyListener(this, 9, 2));
			}
			InputFilter[] array = new InputFilter[filters.size()];
			setFilters(filters.toArray(array));
		}

		private class MyLengthFilter extends InputFilter.LengthFilter {

			private EditTextProxy editText;

			MyLengthFilter(EditTextProxy editText, int max) {
				super(max);
				this.editText = editText;
			}

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				return editText.allowLengthOverride() ? null : super.filter(source, start, end,
							dest, dstart, dend);
			}

		}

		private class DashedNumberKeyListener extends DigitsKeyListener {
			private EditTextProxy editText;
			private int maxDashes;
			private int maxNumbers;

			DashedNumberKeyListener(EditTextProxy editText, int numbers, int dashes) {
				this.editText = editText;
				maxNumbers = numbers;
				maxDashes = dashes;
		   }

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (editText.allowLengthOverride())
					return null;

		        int i;
		        int dashes = 0;
		        int numbers = 0;
		        int invalids = 0;
		        char c;
		        for (i = start; i < end; i++) {
		            c = source.charAt(i);
		            if (c == '-')
		            	dashes++;
		            else if (Character.isDigit(c))
		            	numbers++;
		            else
		            	invalids++;
		        }
		        if (invalids != 0)
		        	return "";

		        for (i = 0; i < dstart; i++) {
		            c = dest.charAt(i);
		            if (c == '-')
		            	dashes++;
		            else
		            	numbers++;
		        }
		        for (i = dend, end = dest.length(); i < end; i++) {
		            c = dest.charAt(i);
		            if (c == '-')
		            	dashes++;
		            else
		            	numbers++;
		        }
		        if (dashes > maxDashes)
		        	return "";
		        else if (numbers > maxNumbers)
		        	return "";
	         	return null;
			}
		}
	}

	protected void scrollTextIntoView(int textPos) {
		if (isScrollableText()) {
			Vector<RenderObj> renderObjs = widget.getRenderObjs();
			TextRenderer renderer = (TextRenderer) widget.getRenderer();
			XYRect textR = renderer.getTextRect();
			XYRect charDevR = callback.getCharRect(textPos);
	
			boolean multiLineText =
					widget.getField().flagIsSet(PdfField.FLAG_MULTILINE);
			int dx = 0;
			if (!multiLineText) {
				int charX2 = charDevR.x + charDevR.width;
				int right = textR.x + textR.width;
				if (charX2 > right)
					dx = right - charX2;
			}
			int dy = 0;
			if (multiLineText) {
				int charY1 = charDevR.y;
				int charY2 = charDevR.y + charDevR.height;
				int top = textR.y;
				int bottom = textR.y + textR.height;
				if (charY1 < top || bottom < charY2) {
					int size = renderObjs.size();
					int[] textYs = new int[size];
					int index = 0;
					for (RenderObj renderObj : renderObjs) {
						if (renderObj instanceof TextObj) {
							TextObj textObj = (TextObj) renderObj;
							textYs[index++] = textObj.userBBox.y;
						}
					}
					if (charY1 < top) {
						for (int y : textYs) {
							if (y >= charY1) {
								dy = textR.y - y;
								break;
							}
						}
					} else {
						for (int y : textYs) {
							if (y + textR.height >= charY2) {
								dy = textR.y - y;
								break;
							}
						}
					}
				}
			}
			if (dx != 0 || dy != 0) {
				for (RenderObj renderObj : renderObjs) {
					if (renderObj instanceof TextObj) {
						TextObj textObj = (TextObj) renderObj;
						textObj.userBBox.y += dy;
						for (int i = 0, size = textObj.getUserPtsSize(); i < size; ) {
							textObj.xyUserPts[i++] += dx;
							textObj.xyUserPts[i++] += dy;
						}
					}
				}
				((TextRenderer) widget.getRenderer())
						.translateCharObjs(dx, dy);
			}
		}
	}

	protected void resetTextScroll() {
		if (widget.getField().flagIsSet(PdfField.FLAG_MULTILINE)) {
			Vector<RenderObj> renderObjs = widget.getRenderObjs();
			TextRenderer renderer = (TextRenderer) widget.getRenderer();
			int dy = 0;
			for (RenderObj renderObj : renderObjs) {
				if (renderObj instanceof TextObj) {
					TextObj textObj = (TextObj) renderObj;
					XYRect textR = renderer.getTextRect();
					dy = textR.y - textObj.userBBox.y;
					break;
				}
			}
			if (dy > 0) {
				for (RenderObj renderObj : renderObjs) {
					if (renderObj instanceof TextObj) {
						TextObj textObj = (TextObj) renderObj;
						textObj.userBBox.y += dy;
						for (int i = 1, size = textObj.getUserPtsSize(); i < size; i += 2) {
							textObj.xyUserPts[i] += dy;
						}
					}
				}
				renderer.translateCharObjs(0, dy);
			}
		} else {
			Vector<RenderObj> renderObjs = widget.getRenderObjs();
			for (RenderObj renderObj : renderObjs) {
				if (renderObj instanceof TextObj) {
					TextObj textObj = (TextObj) renderObj;
					TextRenderer renderer = (TextRenderer) widget.getRenderer();
					XYRect textR = renderer.getTextRect();
					if (textObj.xyUserPts[0] < textR.x) {
						int dx = textR.x - textObj.xyUserPts[0];
						for (int i = 0, size = textObj.getUserPtsSize(); i < size; i += 2) {
							textObj.xyUserPts[i] += dx;
						}
						renderer.translateCharObjs(dx, 0);
						break;
					}
				}
			}
		}
	}

	protected boolean scrollToField(boolean scrollToTop,
														boolean scrollToRight) {
		XYRect devR = callback.getCharRect(textPos);
		int x2 = devR.x + devR.width - 1;
		int y2 = devR.y + devR.height - 1;
		int pageNum = widget.getPageNum();
		Rect pageDevR = rv.getPageRect(pageNum,
				new XYRect(0, 0, rv.getClientWidth(), rv.getClientHeight()));
		int xOffset = 0;
		int fontHeight = callback.getFontHeight();
		int xPad = fontHeight;
		if (devR.x < pageDevR.left)
			xOffset = (devR.x - xPad) - pageDevR.left;
		else if (x2 > pageDevR.right) {
			xOffset = (x2 + xPad) - pageDevR.right;
			xOffset = Math.min(xOffset, devR.x - pageDevR.left);
		}
		if (scrollToRight) {
			XYRect widgetDevR = widget.getDevRect();
			int widgetX2 = widgetDevR.x + (widgetDevR.width - 1);
			if (widgetX2 > pageDevR.right) {
				xOffset = (widgetX2 + 10) - pageDevR.right;
				xOffset = Math.min(xOffset, (devR.x - xPad) - pageDevR.left);
			}
		}

		int yOffset = 0;
		int yPad = (fontHeight * 3) / 2;
		if (devR.y < pageDevR.top)
			yOffset = (devR.y - yPad) - pageDevR.top;
		else {
			Point visibleBottom = rv.getPagePoint(pageNum, 0, rv.getVisibleBottom() - rv.getVisibleTop());
			if (y2 > visibleBottom.y) {
				yOffset = (y2 + yPad) - visibleBottom.y;
			}
		}
		if (scrollToTop) {
			Point minOffset = rv.getPagePoint(pageNum, 0, 5);
			if (yOffset < -minOffset.y)
				yOffset = -minOffset.y;
		}

		boolean scrolled = false;
		if (xOffset != 0 || yOffset != 0) {
			pageDevR.offset(xOffset, yOffset);
			Vector<XYRect> v = new Vector<XYRect>();
			v.addElement(new XYRect(pageDevR.left, pageDevR.top, pageDevR
					.width(), pageDevR.height()));
			PageRect pageRect = new PageRect(v, 3);
			rv.ensureVisible(pageRect);
			scrolled = true;
		}
		return scrolled;
	}

	private class TextCursor {
		private TextEditor editor;
		private int luminance;
		private Handler cursorHandler = new Handler();
		private Runnable cursorTask;
		private boolean cursorOn;
		private PdfWidgetAnnot widget;
		private XYRect visDevRect;

		TextCursor(TextEditor editor) {
			this.editor = editor;
		}

		void start(int startdelay) {
			if (cursorTask == null) {
				cursorTask = new Runnable() {
					public void run() {
						invalidate(false);
						cursorHandler.postDelayed(this, 500);
					}
				};
			}
			cursorHandler.removeCallbacks(cursorTask);
			cursorHandler.postDelayed(cursorTask, startdelay);
		}

		void stop() {
			cursorHandler.removeCallbacks(cursorTask);
			cursorTask = null;
		}

		void setWidget(PdfWidgetAnnot widget) {
			this.widget = widget;
			luminance = calcLuminance();
		}

		void invalidate(boolean keyPress) {
			boolean invalidate =
					(!cursorOn && editor.isTyping()) ||
					!editor.isTyping() || keyPress;
			cursorOn = editor.isTyping() | keyPress ? true : !cursorOn;
			if (invalidate) {
				rv.invalidate();
            	if (cursorOn)
            		editor.checkKeyboardVisibility();
           }
		   editor.setTyping(false);
		}

		void calcDevRect() {
			visDevRect = callback.getCharRect(textPos == -1 ? 0 : textPos);
			if (textPos % 2 != 0)
				visDevRect.x += visDevRect.width - 1;
			visDevRect.width = 0;
			int cursorHeight = callback.getFontHeight();
			int y1 = visDevRect.y + (cursorHeight - visDevRect.height)/2;
			TextRenderer renderer = (TextRenderer) widget.getRenderer();
			XYRect clipRect = renderer.getTextRect();
			int y2 = Math.min(y1 + cursorHeight, clipRect.y + clipRect.height - 1);
			y1 = Math.max(y1, clipRect.y);
			visDevRect.y = y1;
			visDevRect.height = Math.max(0, y2 - y1);
			visDevRect.x = Math.min(visDevRect.x, clipRect.x + clipRect.width - 1);
			invalidate(false);
		}

		void draw(Canvas canvas) {
			if (editor.state != INACTIVE) {
				if (cursorOn) {
					Paint paint = new Paint();
					if (luminance < 130)
						paint.setColor(Color.LTGRAY);
					else
						paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					float scale = (float) rv.getRenderState().rc.hDevDPI / rv.getRenderState().rc.hUserDPI;
					float strokeWidth = Math.min(3.0f, 0.8f + scale);
					paint.setStrokeWidth(strokeWidth);

					int halfWidth = Math.max((int) strokeWidth / 2, 1);
					Rect cursorR = rv.getScreenRect(widget.getPageNum(), visDevRect);
					int x = cursorR.left + halfWidth;
					canvas.drawLine(x, cursorR.top, x, cursorR.bottom, paint);
				}
			}
		}

		protected int calcLuminance() {
			boolean flip = false;
			int color = widget.getFillColor().intValue();
			if (color == Color.TRANSPARENT) {
				color = widget.getForeColor().intValue();
				flip = true;
			}
			int r = (color >> 16) & 0xff;
			int g = (color >> 8) & 0xff;
			int b = color & 0xff;
			float lum = r * r * 241 / 1000 + g * g * 691 / 1000 + b * b * 68 / 1000;
			int iLum = (int) FloatMath.sqrt(lum);
	        if (flip) {										// flip light-dark
				iLum = 255 - iLum;
	        }
			return iLum;
		}
	}

}
