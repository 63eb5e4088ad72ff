/*
 * Implements a free-text annotation whose text is laid out and drawn by a TextBoxRenderer, which
 * it reaches by casting the inherited renderer. One constructor builds a new box from colors and a
 * font size, then enlarges the rect to fit one line. The other reads /DA, /DS, /Q, /C and /RD from
 * a parsed dictionary. Each editing or style setter rewrites the stored state, rebuilds the render
 * objects and marks the annotation dirty. Caret positions are doubled character indices: positions
 * 2k-1 and 2k both mean the gap before character k. Saving writes the dictionary entries, a
 * resource list and the font refs of fonts the reader created and has marked dirty.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class PdfTextBoxAnnot extends PdfMarkupAnnot
{
	// Fields
	public static final int FILL_COLOR = 1;

	public static final int BORDER_COLOR = 2;

	public static final int TEXT_COLOR = 3;

	/**
	 * Inner text area in device space, inset from the annotation rect or read from /RD.
	 */
	private XYRect textRect;

	private PdfColor textColor;

	private PdfColor fillColor;

	private float fontSize;

	/**
	 * Horizontal alignment, one of the ALIGN_LEFT/CENTER/RIGHT values, written as /Q.
	 */
	private int quadding;

	private String fontName;

	/**
	 * Line spacing, written to /DA divided by 100 as the TL operand.
	 */
	private int leading;

	/**
	 * True only while replaceChars rebuilds render objects, which lets allowAutoResize grow the
	 * box during typing.
	 */
	private boolean inserting;

	protected static final int ALIGN_LEFT = 0;

	protected static final int ALIGN_CENTER = 1;

	protected static final int ALIGN_RIGHT = 2;
	
	protected static final int ALIGN_TOP = 0;

	/**
	 * The vertical values lie above the 0 to 2 range of the horizontal ones.
	 */
	protected static final int ALIGN_MIDDLE = 16;
	
	protected static final int ALIGN_BOTTOM = 32;

	// Methods
	protected PdfTextBoxAnnot(int type, String subject, Vector<?> rects, int rotate, int pageNum, String author, int color, int fillColor,
			float fontSize, float width, PdfAnnotList annotList)
	{
		super(type, subject, rects, rotate, pageNum, author, color, width, annotList);
		subtype = SUBTYPE_FREETEXT;

		// Taken from the rect as passed in, before setMinRectSize may enlarge it.
		textRect = getTextRect();

		setDefaults();

		this.textColor = new PdfColor(color);
		// Besides the text color, this derives opacity from the alpha byte of color.
		this.setForeColor(color);
		this.fillColor = new PdfColor(fillColor);
		this.fontSize = fontSize;

		getRenderer().setDefaultFont();
		// Runs after the default font is set because the minimum size depends on that font's
		// height.
		setMinRectSize();
	}

	protected PdfTextBoxAnnot(int subtype, PDFDict dict, PDFRef ref, int rotate, int pageNum, PdfAnnotList annotList) throws Exception
	{
		super(subtype, dict, ref, rotate, pageNum, annotList);
		parseFreeTextEntries(dict);
		// The font is set after parsing so the renderer sees the parsed font name and size.
		getRenderer().setDefaultFont();
	}

	TextBoxRenderer getRenderer()
	{
		return (TextBoxRenderer) renderer;
	}

	/**
	 * Passing true leaves every font's dirty flag as it is.
	 */
	public void setDirty(boolean b)
	{
		// make sure we only clear fonts created by the reader
		if (!b) {
			// Only reader-created fonts are cleared; other fonts keep their dirty state.
			for (BaseFont font : getRenderer().getFonts()) {
				if (font.getSource() == BaseFont.SOURCE_USER) {
					font.setDirty(false);
				}
			}
		}
		super.setDirty(b);
	}

	public boolean isSupported()
	{
		// Callout and typewriter intents, as assigned by parseIntent, are not supported.
		return (intent != INTENT_TYPEWRITER) && (intent != INTENT_CALLOUT);
	}

	public boolean allowAutoResize()
	{
		return inserting;
	}

	protected int getType(int subtype)
	{
		// Maps intent to an annotation type: typewriter and callout have their own types, anything
		// else is a text box.
		return (intent == INTENT_TYPEWRITER) ? TYPEWRITTEN_TEXT : (intent == INTENT_CALLOUT) ? CALLOUT : TEXT_BOX;
	}

	protected int getSubtype(int type)
	{
		return SUBTYPE_FREETEXT;
	}

	protected String getSubtypeName()
	{
		return "FreeText";
	}

	private void setMinRectSize()
	{
		// make sure rect is big enough to contain initial text
		XYRect devR = getDevRect();
		// One font height plus four border widths, so the text rect (inset two widths per side)
		// can hold a line; for example, height 14 and border 1.5 give 14 + 6 = 20, so a 10x30 rect
		// becomes 20x30.
		int minSize = getRenderer().getFont().getFontHeight() + Math.round(getDevBorderWidthF() * 4);
		devR.width = Math.max(devR.width, minSize);
		devR.height = Math.max(devR.height, minSize);
		assignDevRect(devR);
	}

	public XYRect getTextRect()
	{
		// Inner rect in which text will be displayed and edited
		XYRect devR = getDevRect();
		// With border 1 and a 100-wide rect, pad is 2 and the inner width is 96.
		int pad = Math.round(getDevBorderWidthF() * 2);
		return new XYRect(devR.x + pad, devR.y + pad, devR.width - 2 * pad, devR.height - 2 * pad);
	}
	
	public PdfColor getFillColor()
	{
		return fillColor;
	}

	public PdfColor getTextColor()
	{
		return textColor;
	}

	public float getFontSize()
	{
		return fontSize;
	}

	public int getHorzAlignment()
	{
		return quadding;
	}

	public String getDefaultFontName()
	{
		return fontName;
	}

	public void setBorderWidth(float newWidth)
	{
		borderWidth = newWidth;
		createRenderObjs();
		setDirty(true);
	}

	public void setForeColor(int newColor)
	{
		textColor = new PdfColor(newColor);
		// Alpha maps to 0 to 100 by integer division; for example, alpha 0x80 gives 128*100/255 =
		// 50.
		opacity = ((newColor >> 24) & 0xff) * 100 / 0xff;
		super.setForeColor(newColor);		
	}

	public void setFillColor(int newColor)
	{
		fillColor = new PdfColor(newColor);
		createRenderObjs();
		setDirty(true);
	}

	public void setLineSpacing(int lineSpacing)
	{
		leading = lineSpacing;
		createRenderObjs();
		setDirty(true);
	}

	public void setFontSize(float fontSize)
	{
		this.fontSize = fontSize;
		// The renderer's font size is updated before rebuilding so the new objects use it.
		getRenderer().setFontSize(fontSize);
		createRenderObjs();
		
		// Sets the dirty bit and notifies the list directly instead of going through setDirty.
		state |= STATE_DIRTY;
		annotList.markAnnotsModified();
	}

	public int insertChar(char c, int pos)
	{
		StringBuffer sb = new StringBuffer(getContents());
		// Maps the caret position to a character index: pos 0 gives 0, pos 1 and 2 give 1, pos 3
		// and 4 give 2.
		int index = (pos + 1) / 2;
		sb.insert(index, c);
		setContents(sb.toString());
		createRenderObjs();
		setDirty(true);
		// Advances two positions, past the inserted character.
		return pos + 2;
	}

	public int replaceChars(int start, int count, String s)
	{
		StringBuffer sb = new StringBuffer(getContents());
		// start and count are character indices, not caret positions.
		sb.replace(start, start + count, s);
		setContents(sb.toString());
		
		inserting = true;
		createRenderObjs();
		inserting = false;
		setDirty(true);
		
		// Next charObj position. Adjust -1 to 0.
		int pos = 2 * (start + s.length()) - 1;
		if (pos == -1)
			pos = 0;
		return pos;
	}

	public ArrayList<BaseFont> getFonts()
	{
		return getRenderer().getFonts();
	}
	
	public int getNumFontRefs()
	{
		// Applies the same filter as getFontRefs, so the count equals the length of the array it
		// returns, or 0 when it returns null.
		int count = 0;
		for (BaseFont font : getRenderer().getFonts()) {
			if ((font.getSource() == BaseFont.SOURCE_USER) && (font.isDirty())) {
				count += font.getNumRefs();
			}
		}
		return count;
	}

	public PDFRef[] getFontRefs()
	{
		ArrayList<PDFRef> refs = new ArrayList<PDFRef>();
		for (BaseFont font : getRenderer().getFonts()) {
			// make sure we only save fonts created by the reader
			if ((font.getSource() == BaseFont.SOURCE_USER) && (font.isDirty())) {
				for (int j = 0; j < font.getNumRefs(); ++j){
					refs.add(font.getRef(j));
				}
			}
		}
		// No matching refs yields null rather than an empty array.
		if (refs.isEmpty()) {
			return null;
		} else {
			PDFRef[] a = new PDFRef[refs.size()];          
			return refs.toArray(a);
		}
	}

	public void setFontRefs(PDFRef[] refs)
	{
		// Null clears the refs of reader-created fonts and marks them dirty so they are written
		// again.
		if (refs == null) {
			// reset fonts created by the reader
			for (BaseFont font : getRenderer().getFonts()) {
				// make sure we only reset fonts created by the reader
				if (font.getSource() == BaseFont.SOURCE_USER) {
					font.clearRefs();
					font.setDirty(true);
				}
			}
		} else {
			// refs are consumed in the order getFontRefs produced them, and the array must hold at
			// least as many entries as the matching fonts' counts or indexing goes past its end.
			int index = 0;
			for (BaseFont font : getRenderer().getFonts()) {
				// make sure we only reset fonts created by the reader
				if ((font.getSource() == BaseFont.SOURCE_USER) && (font.isDirty())) {
					// The count is read once, before any ref is added to this font.
					int num = font.getNumRefs();
					for (int j = 0; j < num; ++j) {
						font.addRef(refs[index++]);
					}
				}
			}		
		}
	}

	// Renders
	public void addRenderObj(RenderObj renderObj)
	{
		super.addRenderObj(renderObj);

		// All FreeText annotation text objs use the renderer font
		if (renderObj instanceof TextObj) {
			FontObj fontObj = ((TextObj) renderObj).fontObj;
			getRenderer().addFont(fontObj);
		}
	}

	public Vector<RenderObj> createRenderObjs(XYRect devR, int rectIndex, boolean readMode)
	{
		// Delegates layout to the renderer for the given device rect.
		return renderer.renderToObjects(devR, rectIndex, readMode);
	}

	protected void updateRenderObjsColor()
	{
		// Color is baked into the rendered objects, so a color change rebuilds them all.
		createRenderObjs();
	}

	public int getFontHeight()
	{
		return getRenderer().getFont().getFontHeight();
	}

	public int getCharObjPos(int x, int y)
	{
		return getRenderer().getCharObjPos(x, y);
	}

	public XYRect getCharObjRect(int pos)
	{
		return getRenderer().getCharObjRect(pos);
	}

	/**
	 * An even position marks the left edge of the character object and an odd one marks its right
	 * edge; either way the result is one pixel wide.
	 */
	public XYRect getCharRect(int pos)
	{
		XYRect devR = getRenderer().getCharObjRect(pos);
		// Replace width with 1 for cursor display
		return ((pos % 2) == 0) ? new XYRect(devR.x, devR.y, 1, devR.height) : new XYRect(devR.x + devR.width, devR.y, 1, devR.height);
	}
	
	protected String foreColorKeyword()
	{
		// No foreground color keyword is written, because text color is carried by /DA.
		return null;
	}

	protected void parseFreeTextEntries(PDFDict dict)
	{
		// Parse dictionary entries
		Object daObj = dict.lookup("/DA");
		if (daObj instanceof PDFString) {
			String defTextAppearance = ((PDFString) daObj).getString();
			DefaultAppearance da = new DefaultAppearance();
			da.parse(defTextAppearance);
			// Each /DA component overrides the current value only when present; the text color
			// also becomes the annotation color as the same object.
			if (da.getFontName() != null)
				fontName = da.getFontName();
			if (da.getTextColor() != null)
				color = textColor = da.getTextColor();
			if (da.getFontSize() != null)
				fontSize = da.getFontSize();
			if (da.getLeading() != null)
				leading = da.getLeading();
		}
		
		Object styleObj = dict.lookup("/DS");
		if (styleObj instanceof PDFString) {
			String defTextStyle = ((PDFString) styleObj).getString();
			parseDefaultStyle(defTextStyle);
		}
		
		Object quadObj = dict.lookup("/Q");
		// /Q is taken only when it parsed as an Integer.
		if (quadObj instanceof Integer) {
			quadding = ((Integer)quadObj).intValue();
		}
		
		fillColor = parseColor(dict, "/C");
		
		try {
			// /RD is converted to device space; if any step throws, the inset rect derived from
			// the border width is used.
			textRect = parseRect(dict, "/RD");
			textRect = userToDevRect(textRect);
			textRect = makeScalarRect(textRect);
		} catch (Exception e)
		{
			textRect = getTextRect();
		}
		
		// Fills whatever the dictionary left null or zero.
		setDefaults();
	}

	protected void parseDefaultStyle(String style)
	{
		// Hook for subclasses
	}

	protected int parseIntent(String s)
	{
		// Unknown intents fall back to free text. Only the typewriter name is matched case-insensitively.
		return s.equals("/FreeText") ? INTENT_FREETEXT : s.equals("/FreeTextCallout") ? INTENT_CALLOUT
				: s.equalsIgnoreCase("/FreeTextTypeWriter") ? INTENT_TYPEWRITER : INTENT_FREETEXT;
	}

	protected void writeDictEntries(DataOutputStream dos) throws Exception
	{
		// The base entries come first, then the entries specific to free text.
		super.writeDictEntries(dos);

		dos.writeBytes("/DA");
		ectx.writePdfString(createTextAppearance(), dos);

		// A width of 1 is left out of the output.
		if (borderWidth != 1f) {
			dos.writeBytes("/BS<<");
			dos.writeBytes("/W ");
			dos.writeBytes(fltToNumberString(borderWidth, 3));
			dos.writeBytes(">>");
		}
		
		// Left quadding is the PDF default and is omitted.
		if (quadding != ALIGN_LEFT) {
			dos.writeBytes("/Q ");
			dos.writeBytes(Integer.toString(quadding));
		}
		
		dos.writeBytes("/DS");
		ectx.writePdfString(createTextStyle(), dos);
		
		// Zero rotation is not written.
		if (rotate != 0) {
			dos.writeBytes("/Rotate ");
			dos.writeBytes(Integer.toString(rotate));
		}
	}

	protected String getResourceList()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/ProcSet[/PDF");
		// Empty contents give "/ProcSet[/PDF]"; otherwise /Text is added and each renderer font
		// appears as a resource name followed by its ref.
		if (getContents().length() != 0) {
			sb.append("/Text]");
			sb.append("/Font<<");
			for (BaseFont font : getRenderer().getFonts()) {
				sb.append('/');
				sb.append(font.getRsrcName());
				sb.append(' ');
				sb.append(font.getRef().toString());
			}
			sb.append(">>");
		} else {
			sb.append(']');
		}
		return sb.toString();
	}

	protected String createAppearanceStream()
	{
		byte[] b = renderer.renderToStream(getUserRect());
		// The bytes are decoded with the platform default charset.
		return new String(b);
	}

	protected void writeForeColor(DataOutputStream dos) throws Exception
	{
		// no-op		
	}

	protected void writeFillColor(DataOutputStream dos) throws Exception
	{
		if (fillColor.isValid()) {
			dos.writeBytes("/C");
			dos.writeBytes(fillColor.toPDFString());
		}
	}

	private String createTextAppearance()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(PdfUtils.formatColorOp(textColor, false));
		// Zero leading is omitted; 1500 yields " 15.0 TL".
		if (leading != 0) {
			sb.append(' ');
			sb.append(leading / 100f);
			sb.append(" TL");
		}
		sb.append(" /");
		sb.append(getRenderer().getDefaultFont().getRsrcName());
		sb.append(' ');
		// The resource name must match the name listed by getResourceList.
		sb.append(fltToNumberString(fontSize, 2));
		sb.append(" Tf");
		return sb.toString();
	}
	
	private String createTextStyle()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("font: ");
		sb.append(getRenderer().getDefaultFont().getBaseFontName());
		sb.append(' ');
		// The float is appended as is, so a size of 12 prints as "12.0pt".
		sb.append(fontSize);
		sb.append("pt");
		sb.append("; text-align:");
		// Any quadding other than center or right is written as left.
		sb.append((quadding == ALIGN_CENTER) ? "center" : (quadding == ALIGN_RIGHT) ? "right" : "left");
		sb.append("; color:#");
		sb.append(textColor.toHexString());
		return sb.toString();
	}
	
	/**
	 * Missing values become opaque black text, a color shared with the text color, opaque white
	 * fill, 12 pt and Helvetica.
	 */
	private void setDefaults()
	{
		if (textColor == null)
			textColor = new PdfColor(0xff000000);
		if (color == null)
			color = textColor;
		if (fillColor == null)
			fillColor = new PdfColor(0xffffffff);
		if (quadding == ALIGN_LEFT)
			quadding = ALIGN_LEFT;
		
		if (fontSize == 0)
		{
			fontSize = 12.0f;
		}
			
		if (fontName == null)
		{
			fontName = "Helvetica";
		}
	}
}
