/*
 * Renders list-box choice fields by laying out item text through the inherited text renderer,
 * then, when the field has no dropdown and has selected values, scrolling the items so the last
 * selection shows and adding highlight bars behind selected items. There are two outputs.
 * renderToObjects builds on-screen PathObj highlights, while renderHighlightsStream and
 * renderTextColor write PDF content-stream operators for the appearance. Both highlight walks stay
 * one item behind, so each selected item's bar can reach halfway toward its previous and next
 * neighbours.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

class ChoiceRenderer extends TextRenderer {

	ChoiceRenderer(PdfWidgetAnnot widget) {
		super(widget);
		// Overrides whatever alignment the superclass constructor set, so items are always laid
		// out flush left.
		align = ALIGN_LEFT;
	}

	@Override
	public XYRect getCharObjRect(int pos) {
		// Every character position maps to the whole widget device rectangle, so no per-character
		// box is given.
		return widget.getDevRect();
	}

	@Override
	public Vector<RenderObj> renderToObjects(XYRect devR, int rectIndex,
			boolean readMode) {
		// Layout comes from the text renderer first, and everything below adjusts and extends that
		// same list in place.
		Vector<RenderObj> ros = super.renderToObjects(devR, rectIndex, readMode);
		if (widget.getField().hasDropDown())	// simple list box if no dropdown
			return ros;
		String selected[] = PdfUtils.getFieldValues(widget.getField());
		if (selected == null)
			return ros;
		// selTop is the top of the first selected item and selBot the bottom of the last, with 0
		// in selTop meaning none found yet. itemTops keeps each object's top by index and leaves 0
		// for objects that are not text.
		int selTop = 0, selBot = 0;
		int itemTops[] = new int[ros.size()];
		for (int i = 0; i < ros.size(); i++) {
			RenderObj ro = ros.elementAt(i);
			if (ro instanceof TextObj) {
				TextObj textObj = (TextObj) ro;
				itemTops[i] = textObj.userBBox.y;
				for (int j = 0; j < selected.length; j++) {
					// An item counts as selected when its text equals any selected value.
					if (isItem(textObj, selected[j])) {
						if (selTop == 0)
							selTop = textObj.userBBox.y;
						selBot = textObj.userBBox.y + textObj.userBBox.height;
						break;
					}
				}
			}
		}
		XYRect textR = getTextRect();
		int textBot = textR.y + textR.height;
		int yAdj = 0;
		// Example: with textR.y 10 and height 40 (textBot 50), item tops 10, 25, 40, 55 and a
		// selection from 40 to 70, the span 30 fits. The first top with top + 40 >= 70 is 40, so
		// yAdj = 10 - 40 = -30 and all items move up 30.
		if (selBot > textBot) {	// need to scroll to show last selection
			if (selBot - selTop <= textR.height) {	// scroll to show top item
				for (int i = 0; i < itemTops.length; i++) {
					if (itemTops[i] + textR.height >= selBot) {
						yAdj = textR.y - itemTops[i];
						break;
					}
				}
				
			} else {								// scroll to show first sel.
				yAdj = textR.y - selTop;
			}
		}
		TextObj textObj = null, lastTextObj = null;
		int lastTextObjIndex = 0;
		// This second pass applies the scroll and lags one item behind. textObj is the item being
		// judged, lastTextObj the one before it and nextTextObj the one after, so a highlight can
		// reach halfway to each neighbour.
		for (int i = 0; i < ros.size(); i++) {
			RenderObj ro = ros.elementAt(i);
			if (ro instanceof TextObj) {
				TextObj nextTextObj = (TextObj) ro;
				if (yAdj != 0) {	// shift to show last selection
					nextTextObj.userBBox.y+=yAdj;
					int numPts = nextTextObj.getUserPtsSize();
					// The point array holds x,y pairs, so the odd indexes are the y values that
					// need the shift.
					for (int j = 1; j < numPts; j+=2) {
						nextTextObj.xyUserPts[j] += yAdj;
					}
				}
				// Only items that overlap the visible text area after the shift get a highlight.
				if ((textObj != null) && (textObj.userBBox.y < textBot) &&
					(textObj.userBBox.y + textObj.userBBox.height > textR.y)) {
					// Draw highlighted text if a selection
					for (int j = 0; j < selected.length; j++) {
						if (isItem(textObj, selected[j])) {
							// Make text white for contrast with highlight
							textObj.color = 0xFFFFFFFF;
							PathObj pathObj = 
								renderHighlightObjects(textObj, lastTextObj, nextTextObj);
							// Inserting at textObj's index puts the highlight before its text so
							// the text draws on top. i is bumped because the insertion moved the
							// current object one slot later.
							ros.insertElementAt(pathObj, lastTextObjIndex);
							i++;
							break;
						}
					}
				}
				lastTextObj = textObj;
				textObj = nextTextObj;
				lastTextObjIndex = i;
				
			}
		}
		// The last item has no successor, so it is handled here with a null next object and its
		// bar ends at its own bottom.
		if ((textObj != null) && (textObj.userBBox.y < textBot) &&
				(textObj.userBBox.y + textObj.userBBox.height > textR.y)) {
				// Draw highlighted text if a selection
				for (int j = 0; j < selected.length; j++) {
					if (isItem(textObj, selected[j])) {
						// Make text white for contrast with highlight
						textObj.color = 0xFFFFFFFF;
						PathObj pathObj = 
							renderHighlightObjects(textObj, lastTextObj, null);
						ros.insertElementAt(pathObj, lastTextObjIndex);
						break;
					}
				}
		}
		return ros;
	}
	
	@Override
	public int getLineSpacing() {	// text-based line spacing
		// Example: a 12-point font gives (int)(12 * 1.156) = 13.
		return (int)(font.getFontObj().fontSize * getLeading());
	}

	@Override
	protected float getLeading() {	// default leading for choice fields
		return 1.156f;
	}

	/**
	 * Example with a 1.5 device border width: beveled or inset gives round(4.5) = 5, and other
	 * styles give round(3.0) = 3.
	 */
	@Override
	protected int getHorzTextPad() {
		// Beveled and inset borders pad three border widths instead of two.
		if (widget.getBorderStyle() == PdfAnnot.BS_INSET ||
				widget.getBorderStyle() == PdfAnnot.BS_BEVELED)
			return (Math.round(widget.getDevBorderWidthF() * 3));
		else
			return (Math.round(widget.getDevBorderWidthF() * 2));
	}
	
	@Override
	protected int getVertTextPad() {
		// Vertical padding is two border widths for beveled and inset styles and one integer
		// device width otherwise.
		if (widget.getBorderStyle() == PdfAnnot.BS_INSET ||
				widget.getBorderStyle() == PdfAnnot.BS_BEVELED)
			return (Math.round(widget.getDevBorderWidthF() * 2));
		else
			return (widget.getDevBorderWidth());
	}

	@Override
	protected void renderHighlightsStream(DataOutputStream dos) throws Exception {
		if (widget.getField().hasDropDown())	// simple list box if no dropdown
			return;
		String selected[] = PdfUtils.getFieldValues(widget.getField());
		if (selected == null)
			return;
		// Walks the widget's stored render objects with the same one-behind pattern as
		// renderToObjects, writing one filled rectangle for each visible selected item.
		Vector<RenderObj> renderObjs = widget.getRenderObjs();
		boolean firstHighlight = true;
		XYRect fieldR = getTextRect();
		int fieldTop = fieldR.y;
		// fieldBot is the last row inside the text area (inclusive), unlike textBot in
		// renderToObjects.
		int fieldBot = fieldR.y + (fieldR.height - 1);
		TextObj textObj = null, lastTextObj = null;
		for (RenderObj ro : renderObjs) {
			if (ro instanceof TextObj) {
				TextObj nextTextObj = (TextObj) ro;
				if ((textObj != null) && (textObj.userBBox.y < fieldBot) &&
					(textObj.userBBox.y + textObj.userBBox.height > fieldTop)) {
					// Draw highlighted text if a selection
					if (isSelectedItem(textObj, selected)) {
						// The fill colour operator is written once, before the first rectangle,
						// and stays in effect for the rest.
						if (firstHighlight) {
							dos.writeBytes("0.2 0.6 1 rg\n");
							firstHighlight = false;
						}
						appendHighlightStream(textObj, lastTextObj, nextTextObj, dos);
					}
				}
				lastTextObj = textObj;
				textObj = nextTextObj;
			}
		}
		// The last item is checked for selection before visibility; if it is unselected, nothing
		// more is written.
		if (textObj == null || !isSelectedItem(textObj, selected))
			return;
		if ((textObj.userBBox.y < fieldBot) &&
			(textObj.userBBox.y + textObj.userBBox.height > fieldTop)) {
			if (firstHighlight) {
				dos.writeBytes("0.2 0.6 1 rg\n");
			}
			appendHighlightStream(textObj, lastTextObj, null, dos);
		}
	}

	private void appendHighlightStream(TextObj textObj,
			TextObj lastTextObj, TextObj nextTextObj, DataOutputStream dos)
			throws Exception {
		CpdfRender pdfRender = widget.annotList.getPdfRender();
		XYRect fieldR = getTextRect();
		int highlightTop, highlightBot;
		
		// Example: text at y 20 with height 12 ends at 32. With the next item at y 36 the bottom
		// becomes (36 + 32) / 2 = 34, then it is clamped to the field's last row.
		highlightBot = textObj.userBBox.y + textObj.userBBox.height;
		if (nextTextObj != null)
			highlightBot = (nextTextObj.userBBox.y + highlightBot) / 2;
		highlightBot = Math.min(highlightBot, fieldR.y + (fieldR.height - 1));
		// userPt1 is the bottom-left device corner, widened left by the border width and converted
		// to page user space.
		XYPoint userPt1 = 
			pdfRender.cvtDevToScaledUser(fieldR.x - widget.getDevBorderWidth(), 
							highlightBot, widget.getPageNum());

		// Without a previous item, the top sits one extra-leading gap (line spacing minus font
		// height) above the text. With one, it is the midpoint between the previous item's last
		// row and that raised top. Example: y 20, spacing 13 and font height 12 give 19, and a
		// previous item at y 4 with height 12 gives (4 + 11 + 19) / 2 = 17.
		highlightTop = 
			textObj.userBBox.y - (getLineSpacing() - getFontHeight());
		if (lastTextObj != null)
			highlightTop = (lastTextObj.userBBox.y + 
							(lastTextObj.userBBox.height - 1) + 
							highlightTop) / 2;
		highlightTop = Math.max(highlightTop, fieldR.y);
		XYPoint userPt2 = 
			pdfRender.cvtDevToScaledUser(fieldR.x + (fieldR.width - 1) + 
											widget.getDevBorderWidth(), 
							highlightTop, widget.getPageNum());
		
		// Coordinates are written relative to the widget's user rectangle. For 90 and for -90 or
		// 270 rotation the x and y roles swap, and all sizes are inclusive with +1.
		XYRect r = widget.getUserRect();
		if (widget.rotate == 90) {
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt1.y - r.y), 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((r.x + r.width) - userPt1.x, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt2.y - userPt1.y) + 1, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt1.x - userPt2.x) + 1, 4, 100));
		} else if (widget.rotate == -90 || widget.rotate == 270) {
			dos.writeBytes(PdfWidgetAnnot.intToNumberString((r.y + r.height) - userPt1.y, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString(userPt1.x - r.x, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt2.y - userPt1.y) + 1, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt1.x - userPt2.x) + 1, 4, 100));
		} else {
			dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt1.x - r.x), 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt1.y - r.y), 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt2.x - userPt1.x) + 1, 4, 100));
	        dos.write(' ');
	        dos.writeBytes(PdfWidgetAnnot.intToNumberString((userPt2.y - userPt1.y) + 1, 4, 100));
		}
        // Closes the rectangle operator and fills it with the current fill colour.
        dos.writeBytes(" re\n");
        dos.writeBytes("f\n");
	}

	@Override
	protected int renderTextColor(TextObj textObj, int curTextColor,
			DataOutputStream dos) throws Exception {
		if (widget.getField().hasDropDown())	// simple list box if no dropdown
			return curTextColor;
		String selected[] = PdfUtils.getFieldValues(widget.getField());
		if (selected == null)
			return curTextColor;
		// Returns the colour now in effect so the caller can skip writing an operator when
		// consecutive items share one. Selected items switch to gray 1 (white), and the rest
		// switch to the widget text colour.
		int textColor = widget.getTextColor().intValue();
		if (isSelectedItem(textObj, selected)) {
			if (curTextColor != 0xFFFFFFFF) {
				dos.writeBytes("1 g\n");
				curTextColor = 0xFFFFFFFF;
			}
		} else if (curTextColor != textColor) {
			dos.writeBytes(PdfUtils.renderColorOp(new PdfColor(textColor), false));
			dos.write('\n');
			curTextColor = textColor;
		}
		return curTextColor;
	}

	/**
	 * True when the item's text matches any selected value; an empty array gives false.
	 */
	private boolean isSelectedItem(TextObj textObj, String []selected) {
		boolean isSelected = false;
		for (int j = 0; j < selected.length; j++) {
			if (isItem(textObj, selected[j])) {
				isSelected = true;
				break;
			}
		}
		return isSelected;
	}

	// The text buffer is longer than the text it holds, and a line ended by the list's newline
	// keeps that newline as a trailing space.
	private static boolean isItem(TextObj textObj, String value) {
		String text = new String(textObj.text, 0, textObj.textArraySize);
		return text.equals(value) || text.equals(value + " ");
	}
	
	private PathObj renderHighlightObjects(TextObj textObj, 
			TextObj lastTextObj, TextObj nextTextObj) {
		XYRect fieldR = getTextRect();
		XYRect textRect = textObj.userBBox;
		int left = fieldR.x - widget.getDevBorderWidth();
		int right = fieldR.x + (fieldR.width - 1) + widget.getDevBorderWidth();
		int highlightTop, highlightBot;
		
		// Unlike the stream version, with a neighbour the top is the midpoint rounded up between
		// the previous item's last row and this item's own top. Example: y 20 after an item at y 4
		// with height 12 gives (20 + 15 + 1) / 2 = 18.
		highlightTop = 
			textRect.y - (getLineSpacing() - getFontHeight());
		if (lastTextObj != null)
			highlightTop = (textRect.y + 
							(lastTextObj.userBBox.y + (lastTextObj.userBBox.height - 1)) + 1) / 2;
		highlightTop = Math.max(highlightTop, fieldR.y);
		highlightBot = textRect.y + textRect.height;
		if (nextTextObj != null)
			highlightBot = (nextTextObj.userBBox.y + highlightBot + 1) / 2;
		highlightBot = Math.min(highlightBot, fieldR.y + (fieldR.height - 1));

		// Highlight rectangle spanning the field width
		Path path = new Path();
		path.moveTo(left, highlightTop);
		path.lineTo(left, highlightBot);
		path.lineTo(right, highlightBot);
		path.lineTo(right, highlightTop);
		path.lineTo(left, highlightTop);
		path.close();
			
		// The clip box covers the same rectangle as the path.
		XYRect clipBox =
			PdfUtils.createClipBox(left, highlightTop,
									right, highlightBot, 0);

		PathObj pathObj = 
			new PathObj( 
				clipBox,
				0xFF3399FF,			// fill color			
				0.0f,
				path,
				PathObj.PATHFLAG_STYLE_FILL,	// fill path
				4,
				null,
				null,
				null);
		// Opacity is a percentage, so 50 gives a fill opacity of 0.5.
		if (widget.getOpacity() != 100) {
			pathObj.setFillOpacity(widget.getOpacity() / 100.0);
			pathObj.setBlendMode(0);
		}

		return pathObj;
	}

}
