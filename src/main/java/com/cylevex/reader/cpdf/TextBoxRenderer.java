/*
 * Lays out a text-box annotation's contents as wrapped TextObj lines and per-character CharObj
 * boxes, and writes the same text into a PDF appearance stream. renderToObjects calls
 * renderTextObjs, which splits the contents into font spans by character set and renders each span
 * with renderTextString; appendToTextObj and addChar record the laid-out characters. The spans
 * pick fonts through makeFontSpan, which reuses or grows the shared fonts list. charObjs is
 * cleared at every layout and refilled in text order; getCharObjRect and getCharObjPos use it to
 * convert between caret positions and device coordinates. renderAppearanceStream writes rotation,
 * clip box and text operators, matching each TextObj to an entry in fonts by its FontObj hash
 * code.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylevex.reader.blocker.CharObj;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFDocEncoding;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class TextBoxRenderer extends DrawingRenderer {

    /**
     * A run of contents that uses one font; start is inclusive and end exclusive, both char
     * indices into the annotation's contents.
     */
    private class FontSpan {
        BaseFont font;
        int start;
        int end;

        FontSpan(BaseFont font, int start, int end) {
            this.font = font;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Character-set classes from getCharSet; they choose a span's font resource name and encoding.
     */
    protected static final int CS_NONE = 0;
    protected static final int CS_LATIN = 1;
    protected static final int CS_KOREAN = 2;
    protected static final int CS_JAPANESE = 3;
    protected static final int CS_CJKHAN = 4;
    protected static final int CS_OTHER = 5;

    BaseFont defaultFont;
    /**
     * Laid-out characters in text order, linked by prevChar/nextChar; a caret position is twice a
     * char's index, plus one for the gap after it.
     */
    protected Vector<CharObj> charObjs = new Vector<CharObj>();
    /**
     * Fonts already created for spans; makeFontSpan reuses entries by resource name and
     * renderTextObjsStream matches TextObjs against them.
     */
    protected ArrayList<BaseFont> fonts = new ArrayList<BaseFont>();

    TextBoxRenderer(PdfAnnot annot) {
        super(annot);
    }

    /**
     * Builds the Latin fallback font from the annot's default font name, size and text colour;
     * makeFontSpan uses it for CS_LATIN spans.
     */
    void setDefaultFont() {
        PdfTextBoxAnnot tbA = (PdfTextBoxAnnot)annot;
        defaultFont = BaseFont.getInstance(tbA.getDefaultFontName(),
                                           getFontSize(),
                                           tbA.getTextColor().intValue(),
                                           annot.getPageNum(),
                                           annot.annotList.getPdfRender());
    }

    BaseFont addFont(FontObj fontObj) {
        CpdfRender pdfRender = annot.annotList.getPdfRender();
        return BaseFont.getInstance(fontObj, pdfRender);
    }

    ArrayList<BaseFont> getFonts() {
        return fonts;
    }

    float getFontSize() {
        return ((PdfTextBoxAnnot)annot).getFontSize();
    }

    /**
     * Rebuilds every span font at the new size, keeping name and encoding and taking the current
     * text colour. defaultFont is rebuilt as well.
     */
    void setFontSize(float fontSize) {
        if (!fonts.isEmpty()) {
            ArrayList<BaseFont> newFonts = new ArrayList<BaseFont>();
            int textcolor = ((PdfTextBoxAnnot)annot).getTextColor().intValue();
            CpdfRender pdfRender = annot.annotList.getPdfRender();
            for (BaseFont font : fonts) {
                BaseFont newFont = BaseFont.getInstance(font.name,
                                                        fontSize,
                                                        textcolor,
                                                        font.encoding,
                                                        pdfRender);
                newFonts.add(newFont);
            }    
            // The list is replaced rather than edited, so makeFontSpan's reuse-by-name lookup
            // finds the rebuilt fonts from now on.
            fonts = newFonts;
        }
        defaultFont = BaseFont.getInstance(defaultFont.name,
                                           fontSize,
                                           ((PdfTextBoxAnnot)annot).getTextColor().intValue(),
                                           defaultFont.encoding,
                                           annot.annotList.getPdfRender());
    }

    /**
     * The first span font stands for the box as a whole; before any span exists, defaultFont is
     * used.
     */
    BaseFont getFont() {
        return fonts.isEmpty()? defaultFont : fonts.get(0);
    }

    BaseFont getDefaultFont() {
        return defaultFont;
    }

    public XYRect getTextRect() {
        return ((PdfTextBoxAnnot)annot).getTextRect();
    }

    /**
     * Maps a caret position to a rectangle: an even charPos selects the char at charPos/2, and an
     * odd one selects the gap after it. For example, charPos 5 is the gap after char 2.
     */
    public XYRect getCharObjRect(int charPos) {
        Vector<CharObj> cObjs = getCharObjs();

        XYRect savedRect;
        if (cObjs.size() == 0) {
            savedRect = getTextRect();
            int textX = savedRect.x;
            // Empty text puts a 1-unit caret one font height tall at the left edge, centre or
            // right edge of the text rect.
            if (((PdfTextBoxAnnot)annot).getHorzAlignment() == PdfTextBoxAnnot.ALIGN_CENTER) {
                textX = savedRect.x + savedRect.width / 2;
            } else if (((PdfTextBoxAnnot)annot).getHorzAlignment() == PdfTextBoxAnnot.ALIGN_RIGHT) {
                textX = savedRect.x + savedRect.width;
            }
            savedRect = new XYRect(textX, savedRect.y, 1, getFont().getFontHeight());
        } else {
            // A position after a newline is drawn at the start of the next line: at the first
            // char's x, one line spacing below the newline's row, with a 1-unit width.
            int cIndex = charPos / 2;
            if (cIndex < cObjs.size()) {
                CharObj cObj = cObjs.elementAt(cIndex);
                TextObj tObj = cObj.textObj;
                int height = tObj.userBBox.height;
                if ((cObj.unicodeValue == '\n') && (charPos % 2 != 0)) {
                    CharObj fObj = cObjs.elementAt(0);
                    int lineSpacing = getFont().getLineSpacing(0);
                    savedRect = new XYRect(fObj.xBegin,
                                           tObj.userBBox.y + lineSpacing,
                                           1, height);
                } else {
                    // A position before a char covers that char's whole box; xEnd is inclusive,
                    // hence the +1.
                    savedRect = new XYRect(cObj.xBegin,
                                           tObj.userBBox.y,
                                           (cObj.xEnd - cObj.xBegin + 1), height);

                }
            } else {
                // Positions past the last char become a 1-unit caret after the last char, or the
                // start of the next line if the last char is a newline.
                CharObj cObj = cObjs.elementAt(cObjs.size() - 1);
                TextObj tObj = cObj.textObj;
                int height = tObj.userBBox.height;
                if (cObj.unicodeValue == '\n') {
                    CharObj fObj = cObjs.elementAt(0);
                    int lineSpacing = getFont().getLineSpacing(0);
                    savedRect = new XYRect(fObj.xBegin,
                                           tObj.userBBox.y + lineSpacing,
                                           1, height);
                } else {
                    savedRect = new XYRect(cObj.xEnd,
                                           tObj.userBBox.y,
                                           1, height);
                }
            }
        }
        return savedRect;
    }

    /**
     * Converts a device point to a caret position, using the same index*2 / index*2+1 scheme that
     * getCharObjRect reads. An empty list gives 0, and an x or y of Integer.MAX_VALUE gives the
     * end of the text.
     */
    public int getCharObjPos(int x, int y) {
        Vector<CharObj>cObjs = getCharObjs();

        int len;
        if (cObjs.size() == 0) {
            len = 0;
        } else if ((x == Integer.MAX_VALUE) || (y == Integer.MAX_VALUE)) {
            len = cObjs.size() * 2;
        } else {
            // find leftmost CharObj on line closest to y
            CharObj cObj = findFirstCharObj(cObjs, y);

            int ry = cObj.yBegin;

            len = -1;
            CharObj prevCObj = null;
            // Only characters on the chosen line, those sharing its yBegin, are visited, following
            // the nextChar links.
            for (; (cObj != null) && (cObj.yBegin == ry); cObj = cObj.nextChar) {
                // The point lies left of this char, so the caret goes before it. If the previous
                // char on the line is closer, the caret goes after that char instead. Example:
                // prev.xEnd 40, xBegin 50, x 43 gives 3 < 7, so the caret goes after prev.
                if (x <= cObj.xBegin) {
                    len = cObj.index * 2;
                    if ((prevCObj                      != null) &&
                        (prevCObj.unicodeValue         != '\n') &&
                        ((x - prevCObj.xEnd)           < (cObj.xBegin - x))) {
                        len = ((cObj.index - 1) * 2) + 1;
                    }
                    break;
                } else if (x <= cObj.xEnd) {
                    len = cObj.index * 2;
                    if ((x - cObj.xBegin) > (cObj.xEnd - x)) {
                        len++;
                    }
                    break;
                } else if (cObj.unicodeValue == '\n') {
                    len = cObj.index * 2;
                    break;
                }
                prevCObj = cObj;
            }
            // The point is right of every char on the line and no newline ended it, so the caret
            // goes after the last char visited.
            if (len == -1) {
                len = (prevCObj.index * 2) + 1;
            }
        }

        return len;
    }

    /**
     * Returns the first char of the line nearest to y. The scan assumes lines come top to bottom,
     * and it stops as soon as the distance starts growing.
     */
    public CharObj findFirstCharObj(Vector<CharObj> cObjs, int y) {
        CharObj cObj = null;

        int ry = 0;
        int diff = Integer.MAX_VALUE;

        for (CharObj co : cObjs) {
            // After a char is accepted, the following chars with the same yEnd are on the same
            // line, so they are skipped and only each line's first char is compared.
            if (ry == co.yEnd) {
                continue;
            }
            int newDiff;
            if (y <= co.yBegin) {
                newDiff = (co.yBegin - y);
            } else if (y >= co.yEnd) {
                newDiff = (y - co.yEnd);
            } else {
                newDiff = Math.min((y - co.yBegin), (co.yEnd - y));
            }
            // Equal distances do not stop the scan, so on a tie the lower line wins.
            if (newDiff > diff) {
                break;
            }
            diff = newDiff;
            cObj = co;
            ry = co.yEnd;
        }

        return cObj;
    }

    @Override
    public Vector<RenderObj> renderToObjects(XYRect clipRect, int page, boolean isRendered) {
        // need to rerender every time
        Vector<TextObj> textObjs = renderTextObjs();

        // Text is laid out first because renderTextString can grow the annotation; the base
        // drawing then uses the updated device rect.
        Vector<RenderObj> ros = super.renderToObjects(annot.getDevRect(), page, isRendered);
        for (RenderObj ro : textObjs) {
            ros.addElement(ro);
        }
        return ros;
    }

    /**
     * Lays out the contents span by span, sharing one pen position textPt so that each span
     * continues where the previous one ended.
     */
    protected Vector<TextObj> renderTextObjs() {
        Vector<TextObj> textObjs = new Vector<TextObj>();

        // need to rerender every time
        charObjs.removeAllElements();

        String contents = annot.getContents();
        if (contents.length() != 0) {

            ArrayList<FontSpan> spanList = makeFontSpans(contents);

            XYRect r = getTextRect();

            PointF textPt = new PointF(r.x, r.y);

            BaseFont font;
            for(FontSpan fs : spanList) {
                font = fs.font;
                String str = contents.substring(fs.start, fs.end);
                renderTextString(str, font, textPt, textObjs);
            }
        }
        return textObjs;
    }

    /**
     * Splits the contents wherever the character set changes, but only when Korean, Japanese or
     * CJK characters occur. Otherwise the whole string is a single CS_OTHER span if any char needs
     * Unicode, or a single CS_LATIN span. Example: "ab" followed by two Hiragana chars gives [0,2)
     * Latin and [2,4) Japanese.
     */
    protected ArrayList<FontSpan> makeFontSpans (String contents) {
        ArrayList<FontSpan> spanList = new ArrayList<FontSpan>();

        FontSpan fs;
        if (hasCJKChars(contents) || hasKoreanChars(contents) || hasJapaneseChars(contents)) {
            int cs1 = getCharSet(contents, 0);

            int start = 0;
            int len = contents.length();
            for(int i = 0;i < len;i++) {
                // TODO will have to rewrite to handle the pair of UTF16 codes in a UTF32 character
                // in case it crosses a boundary
                int cs2 = getCharSet(contents, i);
                if (cs2 != cs1) {
                    FontSpan span = makeFontSpan(cs1, start, i);
                    spanList.add(span);
                    cs1 = cs2;
                    start = i;
                }
            }
            fs = makeFontSpan(cs1, start, len);
            spanList.add(fs);
        } else if (hasUnicodeChars(contents)) {
            fs = makeFontSpan(CS_OTHER, 0, contents.length());
            spanList.add(fs);
        } else {
            fs = makeFontSpan(CS_LATIN, 0, contents.length());
            spanList.add(fs);
        }
        return spanList;
    }

    /**
     * Reuses a listed font whose resource name matches the character set's name. Otherwise Latin
     * gets defaultFont, and every other set gets a fallback font with the set's CMap encoding; the
     * new font is appended to fonts.
     */
    protected FontSpan makeFontSpan(int cs, int startPos, int endPos) {
        String rsrcName = getFontRsrcName(cs);
        FontSpan fs;

        for (BaseFont font : fonts) {
            if (font.getRsrcName().equals(rsrcName)) {
                fs = new FontSpan(font, startPos, endPos);
                return fs;
            }
        }

        BaseFont font;
        PdfTextBoxAnnot ta= (PdfTextBoxAnnot)annot;
        if (cs == CS_LATIN) {
            font = defaultFont;
        } else {
            String name = "DroidSansFallback";
            float size = getFontSize();
            int textColor = ta.getTextColor().intValue();
            String encoding = getFontEncoding(cs);
            font = BaseFont.getInstance(name, size, textColor, encoding, ta.annotList.getPdfRender());
        }
        fonts.add(font);

        fs = new FontSpan(font, startPos, endPos);

        return fs;
    }

    /**
     * Korean, Japanese and CJK tests come before isUnicodeChar, because those code points would
     * also count as Unicode.
     */
    private int getCharSet(String contents, int pos) {
        int charSet;
        int c = contents.codePointAt(pos); // TODO variable width UTF16 encoding presents
                                      // problems if c is outside BMP
        if (isKoreanChar(c)) {
            charSet = CS_KOREAN;
        } else if (isJapaneseChar(c)) {
            charSet = CS_JAPANESE;
        } else if (isCJKChar(c)) {
            charSet = CS_CJKHAN;
        } else if (isUnicodeChar(c)) {
            charSet = CS_OTHER;
        } else {
            charSet = CS_LATIN;
        }
        return charSet;
    }

    /**
     * Every set other than Latin and Korean maps to the JIS resource name, so Japanese, Han and
     * other Unicode text share one font entry.
     */
    private String getFontRsrcName(int cs) {
        String encoding;
        if (cs == CS_LATIN) {
            encoding = "Helv";
        } else if (cs == CS_KOREAN) {
            encoding = "DroidSansFallback-UniKS-UCS2-H";
        } else {
            encoding = "DroidSansFallback-UniJIS-UCS2-H";
        }
        return encoding;
    }

    private String getFontEncoding(int cs) {
        String encoding;
        if (cs == CS_KOREAN) {
            encoding = "UniKS-UCS2-H";
        } else if (cs == CS_JAPANESE) {
            encoding = "UniJIS-UCS2-H";
        } else if (cs == CS_CJKHAN) {
            encoding = "UniJIS-UCS2-H";
        } else if (cs == CS_OTHER) {
            encoding = "UniJIS-UCS2-H";
        } else {
            encoding = "WinAnsiEncoding";
        }
        return encoding;
    }

    private boolean isKoreanChar(int c) {
        if (((c >= 0x1100) && (c <= 0x11ff)) || // Korean jamo
            ((c >= 0x3130) && (c <= 0x318f)) || // compatibility jamo
            ((c >= 0xac00) && (c <= 0xd7a3)))   // Hangul Syllables
        {
            return true;
        }
        return false;
    }

    private boolean isJapaneseChar(int c) {
        if (((c >= 0x3040) && (c <= 0x309f)) || // Hiragana
            ((c >= 0x30a0) && (c <= 0x30ff)))   // Katakana
        {
            return true;
        }
        return false;
    }

    private boolean isCJKChar(int c) {
        if (((c >= 0x4e00) && (c <= 0x9fff)))   // CJK Unified Ideographs
        {
            return true;
        }
        return false;
    }

    /**
     * Returns false for code points that a single-byte encoding can show: control codes below
     * 0x18, printable ASCII, 0xa1..0xff, and any value that PDFDocEncoding.enc holds at 0x18..0x1f
     * or 0x80..0xa0. Everything else counts as needing Unicode.
     */
    private boolean isUnicodeChar(int c) {
        // chars below 0x18, printable ASCII, Latin-1 from 0xa1 and chars
        // that PDFDocEncoding maps are not treated as unicode
        if (c < 0x18) {
            return false;
        }
        if (((c >= 0x20) && (c <= 0x7e)) ||
            ((c >= 0xa1) && (c <= 0xff))) {
            return false;
        }
        for (int i = 0x18;i < 0x20;i++) {
            if (c == PDFDocEncoding.enc[i]) {
                return false;
            }
        }
        for (int i = 0x80;i < 0xa1;i++) {
            if (c == PDFDocEncoding.enc[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean hasCJKChars(String contents) {
        int len = contents.length();
        for (int i = 0;i < len;i++) {
            int c = contents.codePointAt(i);
            if (isCJKChar(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasKoreanChars(String contents) {
        int len = contents.length();
        for (int i = 0;i < len;i++) {
            int c = contents.codePointAt(i);
            if (isKoreanChar(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasJapaneseChars(String contents) {
        int len = contents.length();
        for (int i = 0;i < len;i++) {
            int c = contents.codePointAt(i);
            if (isJapaneseChar(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnicodeChars(String contents) {
        int len = contents.length();
        for (int i = 0;i < len;i++) {
            int c = contents.codePointAt(i);
            if (isUnicodeChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps one span into lines inside the text rect, adds a TextObj per line to textObjs, and
     * leaves textPt at the pen position after the last char.
     */
    protected void renderTextString(String str,
                                    BaseFont font,
                                    PointF textPt,
                                    Vector<TextObj> textObjs)
    {
        PdfTextBoxAnnot ta= (PdfTextBoxAnnot)annot;
        float charX = 0;
        int charY = 0;
        {
            // charCodes is indexed in step with str, so the loop below can use one pos for both.
            char[] charCodes = font.mapToCharCode(str, true);

            int len = charCodes.length;

            int[] charXPositions = new int[len];
    
            // get text rect settings
            XYRect rect = getTextRect();
    
            // get text color
            int textColor = ta.getTextColor().intValue();
    
            // a span that continues earlier text does not wrap at its first char
            boolean newPara = (textObjs.size() > 0);

            boolean rerender = true;
            while (rerender) {
                rerender = false;
                charX = textPt.x;
                charY = (int)textPt.y;
                int bottomY = charY + font.getFontHeight();
    
                float[] charWidths = font.getGlyphWidths(charCodes, 0, len);
    
                float missingWidth = -1.0f;
                int fontHeight = font.getFontHeight();
                int lineSpacing = font.getLineSpacing(0);
                int baseline = charY + font.getAscent();
    
                int rightX = rect.x + rect.width - 1;
                int bottomY2 = rect.y + rect.height - 1;
                // The first line already runs below the text rect; when auto-resize is allowed,
                // the annotation is grown so the line fits.
                if ((bottomY > bottomY2) && (ta.allowAutoResize())) {
                    bottomY2 = resizeAnnot(bottomY, bottomY2);
                    rect = getTextRect();
                }
    
                XYRect textRect = new XYRect((int)charX, charY, 0, fontHeight);
                TextObj curTextObj = new TextObj(textRect, font.getFontObj());
                curTextObj.color = textColor;
                renderOpacity(curTextObj);
                curTextObj.setUserClipBox(rect);
    
                int pos = 0;
                int startPos = 0;
                int breakPos = -1;
                while (pos < len) {
                    // assume the char will fit
                    boolean oneLineOnly = false;
    
                    char c = str.charAt(pos);
    
                    float cw = charWidths[pos];
                    // Zero-width glyphs take the font's missing width, computed once per pass.
                    if (cw == 0.0f) {
                        if (missingWidth == -1.0f) {
                            missingWidth = font.getMissingWidth(charWidths);
                        }
                        cw = missingWidth;
                    }
    
                    charXPositions[pos] = (int)(charX + 0.5f);
    
                    // breakPos remembers the last space or newline, so a wrap can break at a word
                    // boundary and keep the break char on the ending line.
                    if (c == '\n') {
                        oneLineOnly = true;
                        breakPos = pos;
                        // always break at explicit newline
                    } else if (c == ' ') {
                        breakPos = pos;
                    }
    
                    // Overflow is tested against the last pixel column. Example: rect.x 0, width
                    // 25 and 10-unit chars on "ab cd" put the space at 20, and 30 > 24 triggers a
                    // wrap, giving line "ab " and then "cd".
                    if ((charX + cw) > rightX) {
                        oneLineOnly = true;
                    }
    
                    if (oneLineOnly && (!newPara || (c == '\n'))) {
        
                        if (breakPos == -1) {
                            // no break point -- wrap before the current char,
                            // keeping at least one char on the line
                            breakPos = Math.max(pos - 1, startPos);
                        }
    
                        // Chars startPos..breakPos inclusive go on the finished line.
                        appendToTextObj(str, startPos, breakPos + 1, font, charCodes,
                                        charWidths, charXPositions, charY, baseline,
                                        curTextObj);
                        textObjs.addElement(curTextObj);
    
                        // reset charX,Y for next textObj
                        // be careful about horz alignment TODO
                        charX = rect.x;
                        baseline += lineSpacing;
                        charY += lineSpacing;
                        bottomY += lineSpacing;
                        if ((bottomY > bottomY2) && (ta.allowAutoResize())) {
                            bottomY2 = resizeAnnot(bottomY, bottomY2);
                            rect = getTextRect();
                        }
    
                        XYRect textRect2 = new XYRect((int)charX, charY, 0, font.getFontHeight());
                        curTextObj = new TextObj(textRect2, font.getFontObj());
                        curTextObj.color = textColor;
                        curTextObj.setUserClipBox(rect);
                        renderOpacity(curTextObj);
                        startPos = breakPos + 1;
                        breakPos = -1;
                        // Scanning restarts after the break char, so chars measured on the old
                        // line are measured again at their new positions.
                        pos = startPos;
                    } else {
                        charX += cw;
                        pos++;
                    }
                    newPara = false;
                }
                // The last partial line is flushed, and its clip box is updated if the annotation
                // had to grow.
                if (startPos < len) {
                    if ((bottomY > bottomY2) && (ta.allowAutoResize())) {
                        resizeAnnot(bottomY, bottomY2);
                        rect = getTextRect();
                        curTextObj.setUserClipBox(rect);
                    }
                    appendToTextObj(str, startPos, len, font, charCodes,
                                    charWidths, charXPositions, charY, baseline,
                                    curTextObj);
                    textObjs.addElement(curTextObj);
                }
            }
        }
        textPt.set(charX, charY);
    }

    protected int calcInitialTop(XYRect r) {
        return r.y;
    }

    /**
     * Adds chars [startPos, endPos) to textObj at their precomputed x positions and records a
     * CharObj for each. It then closes the TextObj at the right edge of the last char and the font
     * size below charTop.
     */
    protected void appendToTextObj(String str,
                                   int startPos, int endPos,
                                   BaseFont font,
                                   char[] charCodes, float[] charWidths,
                                   int[] charXPositions,
                                   int charTop, int charBaseline,
                                   TextObj textObj)
    {
        int fontHeight = font.getFontHeight();
        for (int pos = startPos;pos < endPos;pos++) {
            char c = str.charAt(pos);
            char charCode;
            if (c != '\n') {
                charCode = charCodes[pos];
                textObj.addChar(c, charCode, charXPositions[pos], charBaseline);

                float charWidth = charWidths[pos];
                if (charWidth == 0.0f) {
                    charWidth = font.getMissingWidth(charWidths);
                }
                int dx = (int)(charWidth + 0.5f);
                int x = charXPositions[pos];
                addChar(c, x, charTop, dx, fontHeight, charCode, textObj);
            } else {
                // A newline is drawn as a space in the TextObj, but its CharObj keeps the newline
                // with zero width; caret code uses that to find line ends.
                textObj.addChar(' ', ' ', charXPositions[pos], charBaseline);
                addChar(c, charXPositions[pos], charTop, 0, fontHeight, charCodes[pos], textObj);
            }
        }

        float charWidth = charWidths[endPos-1];
        if (charWidth == 0.0f) {
            charWidth = font.getMissingWidth(charWidths);
        }
        int dx = (int)charWidth;
        // The end x is the last char's x plus its truncated width, plus one. Example: x 100 and
        // width 7.6 give 108.
        int x = charXPositions[endPos-1] + dx + 1;
        int y = (int)(font.getSize() + 0.5f);

        textObj.finish(x, charTop + y);
    }

    /**
     * Grows the device rect by the overflow and returns the new bottom limit. Example: bottomY 130
     * against limit 119 adds 11 to the height and returns 130.
     */
    private int resizeAnnot(int bottomY, int bottomY2) {
        int dy = bottomY - bottomY2;
        XYRect r = annot.getDevRect();
        r.height += dy;
        annot.assignDevRect(r);
        return bottomY;
    }

    public Vector<CharObj> getCharObjs() {
        // lay out the annot if it has contents but no char objects yet
        if ((charObjs.size() == 0) && (annot.getContents().length() > 0)) {
            annot.createRenderObjs();
            if (charObjs == null) {
                charObjs = new Vector<CharObj>();
            }
        }
        return charObjs;
    }

    private void addChar(char c,
                         int x, int y, int dx, int dy,
                         char unicodeVal,
                         TextObj textObj)
    {
        // The box spans x..x+dx and y..y+dy. The new char is linked after the current last char,
        // and its index is one more than that char's index.
        CharObj cObj = new CharObj(x, y, x+dx, y+dy, y+dy, c, unicodeVal, textObj);
        if (!charObjs.isEmpty()) {
            CharObj cObj2 = charObjs.lastElement();
            cObj.prevChar = cObj2;
            if (cObj2 != null) {
                cObj2.nextChar = cObj;
                cObj.index = cObj2.index + 1;
            }
        }
        charObjs.add(cObj);
    }

    @Override
    protected void renderAppearanceStream(DataOutputStream docOS) throws Exception {
        super.renderAppearanceStream(docOS);

        // The q/Q pair keeps the rotation and clip from affecting operators that come after this
        // appearance.
        docOS.writeBytes("q\n");

        renderCTM(docOS);

        XYRect userR = annot.getUserRect();
        // The user rect is held in hundredths of a point, so dividing by 100 gives PDF points.
        RectF rf = new RectF((float)userR.x / 100.0f,
                             (float)userR.y / 100.0f,
                             (float)(userR.x + userR.width - 1) / 100.0f,
                             (float)(userR.y + userR.height - 1) / 100.0f);

        Matrix matrix = new Matrix();

        // we need to undo the annot's rotation when rendering its clip bbox
        float rotate = annot.getRotate();
        // The same inverse-rotation matrix is passed on to renderTextObjsStream to place text
        // positions.
        matrix.postRotate(-rotate);
        // bbox is in score (i.e, 100ths of a point) units
        matrix.mapRect(rf);

        renderClipBox(rf, docOS);

        // set text color (default to black)
        // set defaults that should occur before ap entries which might override them
        docOS.writeBytes("0 g\n");
        docOS.writeBytes("0 G\n");
        // set defaults that should occur before ap entries which might override them
        docOS.writeBytes("1 w\n");
        String contents = annot.getContents();
        // BT/ET are written only when there is text, so an empty box gives no empty text object.
        if (contents.length() > 0) {
            docOS.writeBytes("BT\n");
            renderTextObjsStream(matrix, docOS);
            docOS.writeBytes("ET\n");
        }

        docOS.writeBytes("Q\n");
    }

    /**
     * Text box appearance streams write no opacity operators.
     */
    @Override
    protected void renderOpacity(DataOutputStream docOS) throws Exception {
    }

    /**
     * Writes Tf, colour, Td and Tj operators for each TextObj in the annot's render objects. Font
     * and colour operators appear only when they change.
     */
    protected void renderTextObjsStream(Matrix matrix, DataOutputStream docOS)
            throws Exception {
        BaseFont curFont = null;
        int textColor = 0xff000000;
        int pageNum = annot.getPageNum();
        int baseLine = 0;
        float[] pts = new float[2];
        int tdx = 0;
        int tdy = 0;

        for (RenderObj ro : annot.getRenderObjs()) {
            if (ro instanceof TextObj) {
                TextObj textObj = (TextObj)ro;
                int hashCode= textObj.fontObj.hashCode;
                for (BaseFont font : fonts) {
                    FontObj fontObj = font.getFontObj();

                    if (hashCode == fontObj.hashCode) {
                        if (curFont != font) {
                            curFont = renderFont(font, docOS);
                            // TextObj boxes are measured from the top of the line, so the ascent
                            // is kept and added to y to reach the baseline.
                            baseLine = curFont.getAscent();
                        }
                        break;
                    }
                }
                
                if (textColor != textObj.getColor()) {
                    textColor = renderTextColor(textObj.getColor(), docOS);
                }

                int textY = textObj.userBBox.y;
                textY += baseLine;

                // convert dev coords back to user space coords
                // then convert to appearance stream space coords
                int textX = textObj.userBBox.x;
                // The point goes from device space to scaled user space, and then through the
                // inverse rotation into appearance-stream space.
                XYPoint userR = annot.annotList.getPdfRender().cvtDevToScaledUser(textX, textY, pageNum);

                pts[0] = userR.x;
                pts[1] = userR.y;

                matrix.mapPoints(pts);

                textX = (int)pts[0];
                textY = (int)pts[1];

                // Td moves relative to the previous line start, so the previous absolute point is
                // subtracted. Example: text at 7200,50000 after 7200,51200 writes 0 and -1200.
                docOS.writeBytes(PdfUtils.intToNumberStr(textX - tdx, 4, 100));
                docOS.write(' ');
                docOS.writeBytes(PdfUtils.intToNumberStr(textY - tdy, 4, 100));
                docOS.writeBytes(" Td\n");

                tdx = textX;
                tdy = textY;

                String str = new String(textObj.getStringBuffer());
                docOS.writeBytes(PdfUtils.encodeText(str, curFont.getFontObj(), false));
                docOS.writeBytes(" Tj\n");
            }
        }
    }

    /**
     * Writes the inverse of the annot's rotation as a cm matrix; any rotation other than 90, 180
     * or 270 gives the identity.
     */
    void renderCTM(DataOutputStream docOS) throws Exception {
        // apply inverse of rotation matrix
        int rotate = annot.getRotate();
        if (rotate == 90) {
            docOS.writeBytes("0 1 -1 0 0 0 cm\n");
        } else if (rotate == 180) {
            docOS.writeBytes("-1 0 0 -1 0 0 cm\n");
        } else if (rotate == 270) {
            docOS.writeBytes("0 -1 1 0 0 0 cm\n");
        } else {
            docOS.writeBytes("1 0 0 1 0 0 cm\n");
        }
    }

    /**
     * Clips to the rect inset by twice the border width on each side, so width and height shrink
     * by four border widths. Example: left 10, width 100 and border 1 give 12 and 96. The "re W n"
     * sequence sets the clip without painting.
     */
    void renderClipBox(RectF rf, DataOutputStream docOS) throws Exception {
        float bw = annot.getUserBorderWidth();
        docOS.writeBytes(PdfUtils.fltToNumberStr(rf.left + (2 * bw), 4));
        docOS.write(' ');
        docOS.writeBytes(PdfUtils.fltToNumberStr(rf.top + (2 * bw), 4));
        docOS.write(' ');
        docOS.writeBytes(PdfUtils.fltToNumberStr(rf.width() - (4 * bw), 4));
        docOS.write(' ');
        docOS.writeBytes(PdfUtils.fltToNumberStr(rf.height() - (4 * bw), 4));
        docOS.writeBytes(" re\n");
        docOS.writeBytes("W\n");
        docOS.writeBytes("n\n");
    }

    /**
     * Writes "/name size Tf" and returns the font so the caller can track the current font.
     */
    protected BaseFont renderFont(BaseFont font, DataOutputStream docOS)
            throws Exception {
        docOS.writeBytes("/");
        docOS.writeBytes(font.getRsrcName());
        docOS.write(' ');
        docOS.writeBytes(PdfUtils.fltToNumberStr(font.getSize(), 2));
        docOS.writeBytes(" Tf\n");
        return font;
    }

    /**
     * Returns the colour just written so the caller can skip repeats.
     */
    protected int renderTextColor(int textColor, DataOutputStream docOS)
            throws Exception {
        PdfColor pColor = new PdfColor(textColor);
        docOS.writeBytes(PdfUtils.renderColorOp(pColor, false));
        docOS.write('\n');
        return textColor;
    }
}
