/*
 * Lays out a form widget's display text into per-line TextObj runs and per-character CharObj
 * boxes, draws comb separators, and writes the matching text portion of an appearance stream.
 * renderToObjects drives layout. It rebuilds combSegments through renderCombObjs when comb borders
 * apply, then renderTextObjs refills charObjs and returns one TextObj per line. renderToStream
 * later calls renderAppearanceStream, which reads the widget's render objects and, through
 * renderBorders, the same combSegments. The font field can be replaced during auto-sizing, so
 * sizes read after layout reflect the last pass. getCharObjRect and getCharObjPos convert between
 * caret positions (two per character) and charObjs geometry.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;
import android.util.Pair;

import com.cylevex.reader.blocker.CharObj;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.GfxFont;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Class to render the text portion of field appearance streams.
 */
public class TextRenderer extends WidgetRenderer {
  /* Alignment constants */
  protected static final int ALIGN_LEFT = 0;
  /**
   * Horizontal values (1, 2) and vertical values (16, 32) use separate bits, so
   * adjustHorzAlignment and adjustVertAlignment can each test their own bit in the one align
   * value.
   */
  protected static final int ALIGN_CENTER = 1;
  protected static final int ALIGN_RIGHT = 2;
  protected static final int ALIGN_TOP = 0;  // synonym for ALIGN_LEFT
  protected static final int ALIGN_MIDDLE = 16;
  protected static final int ALIGN_BOTTOM = 32;

  /**
   * Current font; renderTextObjs replaces it with a smaller one on each auto-size retry, so later
   * calls see the last size chosen.
   */
  protected PdfFont font;
  /** font size is computed from the text rect */
  protected boolean autoFontSizing;
  /**
   * When set, text that runs below the text rect grows the widget's device rect through
   * resizeAnnot instead of being clipped or shrunk.
   */
  protected boolean allowAnnotResize;
  /**
   * Bit set built from the ALIGN_* constants, taken from the field's quadding.
   */
  protected int align; // alignment
  /**
   * One CharObj per laid-out character in text order, linked by addChar; emptied at the start of
   * every layout pass in renderTextObjs.
   */
  protected Vector<CharObj> charObjs = new Vector<CharObj>();
  /**
   * Device-space comb divider endpoints, two entries per divider (top then bottom), relative to
   * the clip rect's inner corner; recreated on each renderToObjects call that draws comb lines.
   */
  protected List<Pair<Float,Float>> combSegments;

  TextRenderer(PdfWidgetAnnot widget) {
    super(widget);
    // A quadding of -1 is treated as unset and falls back to left alignment.
    int align = widget.getField().getQuadding();
    if (align==-1)
      align = ALIGN_LEFT;
    this.align = align;
    float fontPts = widget.getFontSize();
    // A stored size of 0 turns on auto-sizing; the no-argument calcAutoFontSize does not read
    // font, so it can run before font is assigned here.
    if (fontPts==0.0f) {
      this.autoFontSizing = true;
      fontPts = calcAutoFontSize();
    }
    this.font = createFont(widget.getFontName(),fontPts,widget.getTextColor().intValue());
  }

  /**
   * Create a (new) PdfFont object. If passed font name is current,
   * a font object is not created, and the GfxFont object of the
   * current font is shared.
   * @param fontName font resource name
   */
  PdfFont createFont(String fontName, float fontSize, int textColor) {
    // Looks up a GfxFont in order: reuse the current font's if the resource name matches, else the
    // render font cache, else the form's font resources; if none is found the PdfFont is built
    // from the name alone.
    ParseObject.ParseIndirect drEltObj;
    GfxFont gfxFont = null;
    PdfFont newPdfFont;
    CpdfRender pdfRender = widget.annotList.getPdfRender();
    if (font!=null && font.getShortName().equals(fontName))
    {
      gfxFont = font.fontObj.gfxFont;
    }
    else
    {
      FontObj fontObj = pdfRender.fontObjCacheGet(fontName);
      if (fontObj!=null)
        gfxFont = fontObj.gfxFont;
      else {
        drEltObj = widget.findFormFontResource(fontName);
        if (drEltObj!=null) {
          PDFRef fontSpecRef = (PDFRef)drEltObj.getXpdfObj();
          gfxFont = PdfFont.makeGfxFont(widget.xref, fontSpecRef, fontName);
        }
      }
    }
    newPdfFont = (gfxFont!=null)
        ? PdfFont.createInstance(gfxFont, fontSize, textColor, pdfRender)
        : PdfFont.createInstance(fontName, fontSize, textColor, pdfRender);
    return newPdfFont;
  }

  /**
   * Replace current font object with one at the auto-computed font size.
   */
  public void recalcFontSize() {
    // Sizes from the text rect only, not from the rendered text, so this is the starting size
    // before renderTextObjs shrinks it further.
    font =  createFont(widget.getFontName(), calcAutoFontSize(),
                       widget.getTextColor().intValue());
  }

  @Override
  protected float calcAutoFontSize() {
    // Example: if the text rect scales to height 20 and width 100 user units, the candidate is 14;
    // for a comb field with max length 10 the per-cell width is 10, which is under 20, so the size
    // becomes 7.5.
    float autoSize;
    XYRect textR = getTextRect();
    autoSize = textR.height * PdfUtils.SCALE_DEV_TO_USER;
    float widthCalcSize = textR.width * PdfUtils.SCALE_DEV_TO_USER;
    // The 4-point floor applies only to the height-based candidate; the width-based branch below
    // can go lower.
    float candidateSize = autoSize * 0.7f;
    if (candidateSize<4.0f)
      candidateSize = 4.0f;
    PdfField field = widget.getField();
    // Comb fields size by one cell's width, since each cell holds a single character.
    if (field.isCombField())
      widthCalcSize /= field.getMaxLength();
    if (widthCalcSize < autoSize)
      candidateSize = widthCalcSize * 0.75f;
    autoSize = candidateSize;
    // A choice field or the multiline flag caps the result at 12.
    if ((field.getType()==PdfField.TYPE_CHOICE || field.flagIsSet(PdfField.FLAG_MULTILINE))
         && autoSize>12.0f) // default combo size
      autoSize = 12.0f;
    return autoSize;
  }

  /**
   * Proportional rescale of the current size. Example: size 12 with a 90-unit rect and 120 units
   * drawn gives 9.
   */
  protected float calcAutoFontSize(int fRectDim, int fontDrawnDim) {
    return ((font.size*fRectDim)/(float)fontDrawnDim);
  }

  public int getFontHeight() {
    return font.getFontHeight();
  }
  public int getLineSpacing() {
    return font.getLineSpacing(0);
  }
  protected float getLeading() {
    // renderAppearanceStream adds (leading - 1) times the ascent as extra space above the
    // baseline, so 1.2 adds 20% of the ascent.
    return 1.2f;
  }

  /** Get the resource name of the current font. */
  @Override
  String getFontRsrcName() {
      return this.font.fontObj.gfxFont.rsrcName;
  }

  void setAllowGrow(boolean allowAnnotResize) {
    this.allowAnnotResize = allowAnnotResize;
  }

  /** Gets the rect within which the text will rendered. */
  public XYRect getTextRect() { //DEVICE units
    // Insets the device rect by the pads on each side. Example: a 100x30 rect with pads of 3 gives
    // a 94x24 rect offset by 3.
    XYRect r          = widget.getDevRect();
    int    xPad       = getHorzTextPad();
    int    yPad       = getVertTextPad();
    return new XYRect(r.x + xPad, r.y + yPad, r.width - 2*xPad, r.height - 2*yPad);
  }

  /**
   * Get the location rect of the character at a given display pos.
   * Used for the selection cursor.
   * xBegin is set for desired x pos of cursor.
   */
  public XYRect getCharObjRect(int pos) {
    // Positions count two per character: pos/2 selects the character. An odd pos on a newline
    // moves to the start of the next line at the first character's x. A pos past the end places a
    // 1-wide caret after the last character. Example: pos 5 selects character 2.
    Vector<CharObj> chObjs = getCharObjs();
    XYRect r;
    if (chObjs.size()==0) { // Empty
      XYRect textR    = getTextRect();
      PdfField field  = widget.getField();
      // When multiline is set and comb is clear, the cursor sits at the top. Otherwise it is
      // vertically centered, and comb fields put it mid-cell.
      if (!field.flagIsSet(PdfField.FLAG_COMB) && !field.flagIsClear(PdfField.FLAG_MULTILINE)) {
        int lineX = textR.x;
        if ((align & ALIGN_CENTER)!=0)
          lineX = textR.x + textR.width/2;
        else if ((align & ALIGN_RIGHT)!=0)
          lineX = textR.x + textR.width;
        r = new XYRect(lineX, textR.y, 1, font.getFontObj().fontSize);
      } else {
        int lineX = textR.x;
        if (field.isCombField()) {
          XYRect boxR         = widget.getDevRect();
          float  borderWidthF = widget.getDevBorderWidthF();
          int    nPositions   = widget.getField().getMaxLength();
          // Centers the caret in the first comb cell. Example: box width 100, border 2 and max
          // length 7 give cells of 14, so x moves by 7.
          lineX = (int)(lineX + ((boxR.width-borderWidthF)/nPositions)/2f);
        }
        else if ((align & ALIGN_CENTER)!=0)
          lineX = textR.x + textR.width/2;
        else if ((align & ALIGN_RIGHT)!=0)
          lineX = textR.x + textR.width;
        int height = font.getFontHeight();
        int lineY = textR.y + (textR.height - height)/2;
        r = new XYRect(lineX, lineY, 1, height);
      }
    } 
    else {
      int x, y, width, height;
      int i = pos/2; // If filled, ignore the NA positions
      if (i < chObjs.size()) { 
        CharObj chObj    = chObjs.elementAt(i);
        TextObj textObj  = chObj.textObj;
        height = textObj.userBBox.height;
        if (chObj.unicodeValue == '\n' && pos%2!=0) { // goto l/h of next line
          // The first character's xBegin stands in for the left edge of every line.
          CharObj previous = chObjs.elementAt(0);
          y = textObj.userBBox.y;
          y = y + getLineSpacing();
          x = previous.xBegin;
          width = 1;
        } 
        else { // goto upper half of char (maybe)
          y = textObj.userBBox.y;
          x = chObj.xBegin;
          width = (chObj.xEnd-chObj.xBegin) + 1;
        }
      } 
      else { // Goto the end of the current text
        CharObj chObj = chObjs.elementAt(chObjs.size()-1);
        TextObj textObj = chObj.textObj;
        y      = textObj.userBBox.y;
        width  = 1;
        height = textObj.userBBox.height;
        if (chObj.unicodeValue == '\n') { // At the start of next line
          CharObj previous = chObjs.elementAt(0);
          x = previous.xBegin;
          y = y + getLineSpacing();
        } 
        else // At the end of last line
          x = chObj.xEnd;
      }
      r = new XYRect(x,y,width,height);    
    }
    return r;
  }

  /**
   * Returns 2n (the end) when there are no characters or both coordinates are Integer.MAX_VALUE.
   * Otherwise it scans characters in order, skipping lines that end above the point unless the
   * field is single-line. It returns 0 above the first line and an odd position between lines.
   * Left of a character it returns 2i, or the odd slot after the previous character when that is
   * nearer on the same line.
   */
  public int getCharObjPos(int lastX, int lastY) {
    Vector<CharObj> chObjs  = null;
    
    int             pos     = 0;
    boolean singleLineField = isSingleLineField();

    chObjs = getCharObjs();
    int n = chObjs.size();
    pos = n*2; // Ignore N/A positions in filled field 
    if (n>0 && (lastX!=Integer.MAX_VALUE || lastY!=Integer.MAX_VALUE)) {
      CharObj previous = null;
      for (int i=0;i<n;i++) {
        CharObj charObj = chObjs.elementAt(i);
        if (lastY <= charObj.yEnd || singleLineField) { // be careful with this criteria
          if (lastY < charObj.yBegin && !singleLineField) {
            if (previous==null)
              return 0; // before the first char obj
            else if (lastY<previous.yEnd && previous.yEnd < charObj.yBegin)
              return (i-1)*2+1; // Between char objs lines
          }
          if (lastX <= charObj.xBegin) {
            pos = i*2;
            if (previous!=null && previous.unicodeValue!='\n') { // Between char objs in same line
              if ((lastX-previous.xEnd)<(charObj.xBegin-lastX) && lastY<=previous.yEnd)
                pos = (i-1)*2+1;
            }
            break;
          }
          // Inside a character, the nearer half picks the side. Example: xBegin 10, xEnd 20 and
          // lastX 17 give 7 > 3, so pos is 2i+1.
          if (lastX<=charObj.xEnd) {
            pos = i*2;
            if ((lastX-charObj.xBegin)>(charObj.xEnd-lastX))
              pos += 1;
            break;
          }
          // A point right of a line's last visible character lands on the line's newline.
          if (charObj.unicodeValue=='\n') {
            pos = i*2;
            break;
          }
        }
        previous = charObj;
      }
    }
    return pos;
  }

  /**
   * Single-line means the multiline flag is clear. With do-not-scroll set, the box is also
   * single-line when fewer than two font heights fit. Example: height 30 with font height 18 gives
   * 1 row.
   */
  private boolean isSingleLineField() {
    boolean   singleLineField  = false;
    if (widget.getField().flagIsClear(PdfField.FLAG_MULTILINE)) {
      singleLineField = true;
    } else if (widget.getField().flagIsSet(PdfField.FLAG_DONOTSCROLL)) {
      XYRect boundBox = widget.getDevRect();
      // With do-not-scroll set, a box shorter than two font heights counts as single-line.
      int    nRows    = boundBox.height / font.getFontHeight();
      if (nRows<2)
        singleLineField = true;
    }
    return singleLineField;
  }

  /**
   * Moves every character box and its baseline by the same offset; used for vertical alignment of
   * all lines at once.
   */
  public void translateCharObjs(int dx, int dy) {
    Vector<CharObj> chObjs = getCharObjs();
    for (CharObj charObj : chObjs) {
      charObj.xBegin += dx;
      charObj.yBegin += dy;
      charObj.xEnd   += dx;
      charObj.yEnd   += dy;
      charObj.baseline += dy;
    }
  }

  /**
   * Shifts only indices from to from+n-1; callers pass the tail of charObjs that belongs to the
   * line just laid out.
   */
  protected void translateCharObjs(int from, int n, int dx, int dy) {
    Vector<CharObj> chObjs = getCharObjs();
    int to = from + n;
    for (int i=from;i<to;i++) {
      CharObj charObj = chObjs.elementAt(i);
      charObj.xBegin += dx;
      charObj.yBegin += dy;
      charObj.xEnd   += dx;
      charObj.yEnd   += dy;
      charObj.baseline += dy;
    }
  }

  @Override
  public Vector<RenderObj> renderToObjects(XYRect clipRect, int rectIndex, boolean readMode) {
    // Comb dividers are drawn only with a valid fore color and a solid, dashed or no-border style.
    // combSegments is reset before each build, so renderBorders never repeats an earlier pass's
    // lines.
    Vector<RenderObj> ros = super.renderToObjects(clipRect, rectIndex, readMode);
    PdfColor aColor = widget.getForeColor();
    if (widget.getField().isCombField() && aColor.isValid()) {
      int borderStyle = widget.getBorderStyle();
      if (borderStyle==PdfAnnot.BS_SOLID ||
          borderStyle==PdfAnnot.BS_DASHED || 
          borderStyle==PdfAnnot.BS_NONE) {
        combSegments = new ArrayList<Pair<Float,Float>>();
        Vector<RenderObj> combRos = renderCombObjs(clipRect, rectIndex);
        for (RenderObj ro : combRos)
          ros.addElement(ro);
      }
    }
    if (widget.getDisplayText()!=null) {
      Vector<TextObj> textObjs = renderTextObjs();
      for (TextObj to : textObjs)
        ros.addElement(to);
    }
    return ros;
  }

  /**
   * Set the stream contents for an appearance stream.
   */
  @Override
  public byte[] renderToStream(XYRect whRect) {
    // Any exception drops the partial output and returns null, so callers must handle a null
    // stream.
    byte[] stream = null;
    DataOutputStream dos;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      renderAppearanceStream(dos);
      dos.flush();
      dos.close();
      stream = baos.toByteArray();
    } catch (Exception e) {
    }
    return stream;
  }

  /**
   * Splits the inner width into maxLength cells and draws maxLength-1 vertical dividers, inset by
   * half the border width. Example: clip width 100, border 2 and max length 5 give dx 19.6, so the
   * first line is at clip.x + 1 + 19.6. It adds to combSegments, which renderToObjects creates
   * first.
   */
  protected Vector<RenderObj> renderCombObjs(XYRect clipRect, int rectIndex) {
    float  dx, borderWidthF;
    Vector<RenderObj> ros = new Vector<RenderObj>();
    borderWidthF        = widget.getDevBorderWidthF();
    float halfBorderWidthF = borderWidthF/2f;
    float minX = clipRect.x + halfBorderWidthF;
    float minY = clipRect.y + halfBorderWidthF;
    float maxX = clipRect.x + clipRect.width-1 - halfBorderWidthF;
    float maxY = clipRect.y + clipRect.height-1 - halfBorderWidthF;
    XYRect rect0 = PdfUtils.createClipBox(clipRect.x, clipRect.y, 
        maxX, maxY, halfBorderWidthF);
    int borderColor    = widget.getForeColor().intValue();
    int nPositions      = widget.getField().getMaxLength();
    dx                 = (clipRect.width-borderWidthF)/nPositions;
    float x = minX;
    for (int i=0;i<nPositions-1;i++) {
      x += dx;
      Path p = new Path();
      p.moveTo(x,minY);
      p.lineTo(x,maxY);
      p.close();
      PathObj pathObj = new PathObj(rect0, borderColor, borderWidthF, p, 
          PathObj.PATHFLAG_STYLE_STROKE, 1, null, null, null);
      ros.addElement(pathObj);
      float offx = clipRect.x + halfBorderWidthF;
      float offy = clipRect.y + halfBorderWidthF;
      combSegments.add(new Pair(x-offx, minY-offy));
      combSegments.add(new Pair(x-offx, maxY-offy));
    }
    return ros;
  }

  protected Vector<TextObj> renderTextObjs() {
    Vector<TextObj> textObjs = new Vector<TextObj>();
    String  text = widget.getDisplayText();
    if (text==null)
      return textObjs; // empty list
    // Glyph codes are indexed in step with text.charAt, so the mapping is expected to yield one
    // code per character.
    char[] glyphBuf = font.mapToCharCode(text, true);
    int    n0 = glyphBuf.length;
    char[] uvBuf = new char[n0];
    char[] gvBuf = new char[n0];
    int[]  xBuf  = new int[n0];
    boolean done = false;
    boolean multiLine;
    // Choice fields lay out like multiline fields and may wrap.
    if ((widget.getField().flagIsSet(PdfField.FLAG_MULTILINE)) || 
        widget.getField().getType()==PdfField.TYPE_CHOICE)
      multiLine = true;
    else
      multiLine = false;
    boolean combField     = widget.getField().isCombField();
    int     textColor   = widget.getTextColor().intValue();
    // Comb cell widths subtract the border only when a border color is valid.
    float   borderWidth = widget.getForeColor().isValid() 
      ? widget.getDevBorderWidthF() : 0f;
    XYRect textR = getTextRect();
    int fromIdx, toIdx, idx;
    // Each pass lays out the whole text; with auto-sizing, an overflowing pass shrinks the font
    // and sets done false to run again.
    while (!done) {
      done=true;
      // Clearing here keeps charObjs consistent with the final pass only.
      charObjs.removeAllElements();
      float[] widths = font.getGlyphWidths(glyphBuf, 0, n0);
      // The missing-glyph width is computed lazily, once per pass, the first time a zero width is
      // seen.
      float missingWidth = -1f;
      float x;
      int y;
      int fontHeight = font.getFontHeight();
      int lineSpacing = getLineSpacing();
      if (multiLine && !widget.getField().hasDropDown())
        // A multi line field is always top aligned
        y = textR.y + (lineSpacing-fontHeight);
      else
        // Other fields are vertically centered
        y = textR.y + (textR.height - fontHeight)/2;

      // Assumes the baseline is ascent above topY.
      int baseline = y + font.getAscent() + (lineSpacing-fontHeight);

      // deltaY tracks the bottom of the current line and is compared with bottomY to detect
      // vertical overflow.
      int deltaY = y + fontHeight;
      int rightX = textR.x + (textR.width-1);
      int bottomY = textR.y + (textR.height-1);
      if (deltaY>bottomY) {
        if (allowAnnotResize) {
          bottomY = resizeAnnot(deltaY, bottomY);
        } else if (!autoFontSizing && widget.getField().getType()==PdfField.TYPE_TEXT) {
          if (widget.getFormatType() == PdfField.FORMAT_DEFAULT) {
            // A single-line text field that cannot grow or auto-size keeps its baseline inside the
            // rect: the lowest of bottomY, the line bottom and top plus ascent.
            baseline = java.lang.Math.min(java.lang.Math.min(bottomY, deltaY), textR.y + font.getAscent());
          }
        }
      } else if (baseline > deltaY && widget.getField().getType()==PdfField.TYPE_TEXT) {
          // Keeps the baseline from falling below the line's bottom, but not above top plus
          // ascent.
          baseline = java.lang.Math.max(deltaY, textR.y + font.getAscent());        
      }
      XYRect textClipR = getTextRect();
      
      // Starts with zero width; finish sets the real extent once the line's characters are added.
      XYRect textObjR = new XYRect(textR.x, y, 0, font.getFontHeight());
      TextObj textObj = new TextObj(textObjR, font.getFontObj());
      textObj.color = textColor;
      int opacity = widget.getOpacity();
      if (opacity!=100) {
        textObj.setFillOpacity(opacity/100.0);
        textObj.setBlendMode(0);        
      }
      textObj.setUserClipBox(textClipR); 
      fromIdx  = idx = 0;
      x = textR.x;
      toIdx = -1;
      XYRect devR = widget.getDevRect();
      // Comb fields center each char within its cell
      float combPad = 0f;
      float cellWidth = 0f;
      if (combField) {
        cellWidth = (devR.width-borderWidth) / widget.getField().getMaxLength();
        // The first comb cell starts half a border in from the left edge.
        x += borderWidth/2f;
      }
      while (idx<n0) {
        boolean endLine = false;
        char uvValue = text.charAt(idx);
        float width = widths[idx];
        if (width==0) {
          if (missingWidth==-1)
            missingWidth = font.getMissingCharWidth(widths);
          width = missingWidth;
        }
        if (combField) {
          // Pads on both sides center a glyph in its cell, so x advances by exactly one cell.
          // Example: cell 14, glyph 6, pad 4, advance 4+6+4 = 14.
          combPad = (cellWidth - width)/2f;
          x += combPad;
        }
        uvBuf[idx] = uvValue;
        gvBuf[idx] = font.mapToCharCode(uvValue);
        xBuf[idx]  = (int)(0.5f + x);

        //***** process spaces/empty lines
        if (uvValue=='\n') {
          // A newline forces a break, and the break point includes the newline itself.
          endLine = true;
          toIdx   = idx; // All before chars
        } else if (uvValue==' ')
          toIdx = idx;
        // Wraps when this character would pass the rect's right edge; ignored below for
        // single-line fields.
        if (x+width>rightX)
          endLine = true;
        if (!multiLine)
          endLine = false;

        // Requiring idx > 0 stops a break before the very first character unless it is a newline.
        if (endLine && (idx>0 || uvValue=='\n')) { // line break requested
          if (toIdx==-1)
            toIdx = Math.max(idx-1, fromIdx);
          for (int i=fromIdx;i<=toIdx;i++) {
            if (uvBuf[i] == '\n') {
              // A newline is drawn as a space but recorded as a zero-width CharObj, keeping text
              // objects and charObjs one-to-one for alignment.
              textObj.addChar(' ', ' ', xBuf[i], baseline);
              addChar(xBuf[i], y, 0, fontHeight, uvBuf[i], gvBuf[i], textObj);
            } else {
              float curW = widths[i];
              if (curW==0)
                curW = missingWidth;
              textObj.addChar(uvBuf[i], gvBuf[i], xBuf[i], baseline);
              addChar(xBuf[i], y, (int)(0.5f+curW), fontHeight, uvBuf[i], gvBuf[i], textObj);
            }
          }
          if (uvBuf[toIdx]==' ')
            x = xBuf[toIdx];
          textObj.finish((int)(1.0f+x),(int)(0.5f+font.size)+y);
          textObjs.addElement(textObj);
          // Must run right after this line's characters are added, because adjustHorzAlignment
          // shifts the tail of charObjs.
          adjustHorzAlignment(textObj, textR, x);
          x = textR.x;
          // Characters after the break point that were already measured are laid out again from
          // the next line's left edge.
          fromIdx      = idx   = toIdx+1; // may be empty line
          baseline    += lineSpacing;
          y           += lineSpacing;
          deltaY      += lineSpacing;
          if (deltaY>bottomY && allowAnnotResize) {
            bottomY = resizeAnnot(deltaY, bottomY);
            textClipR = getTextRect();
          }
          textObjR = new XYRect(textR.x, y, 0, font.getFontHeight());
          textObj  = new TextObj(textObjR, font.getFontObj());
          textObj.color = textColor;
          textObj.setUserClipBox(textClipR);
          if (opacity!=100) {
            textObj.setFillOpacity(opacity/100.0);
            textObj.setBlendMode(0);        
          }
          toIdx       = -1;
        } else {
          x += width;
          idx++;
          if (combField && idx < n0)
            x += combPad;
        }
      }
      // Flushes the last line, which ended without a break.
      if (fromIdx<n0) { // remaining chars in curr line currently being gen'd
        if (deltaY>bottomY && allowAnnotResize) {
          bottomY = resizeAnnot(deltaY, bottomY);
          textClipR = getTextRect();
          textObj.setUserClipBox(textClipR);
        }
        toIdx = n0-1;
        for (int i=fromIdx;i<=toIdx;i++) {
          if (uvBuf[i] == '\n') {
            textObj.addChar(' ', ' ', xBuf[i], baseline);
            addChar(xBuf[i], y, 0, fontHeight, uvBuf[i], gvBuf[i], textObj);
          } else {
            float curW = widths[i];
            if (curW==0)
              curW = missingWidth;
            textObj.addChar(uvBuf[i], gvBuf[i], xBuf[i], baseline);
            addChar(xBuf[i], y, (int)(0.5f+curW), fontHeight, uvBuf[i], gvBuf[i], textObj);
          }
        }
        textObj.finish((int)(1.0f+x),(int)(0.5f+font.size)+y);
        textObjs.addElement(textObj);
        adjustHorzAlignment(textObj, textR, x);
      }
      // deltaY here is the bottom of the last line.
      adjustVertAlignment(textObjs, textR, deltaY);
      if (autoFontSizing) {
        //**** Shrink the font and retry if the text overflows the rect
        textObjR  = textObj.userBBox;
        // Only the last line's right edge is tested for width overflow.
        int rightObjX  = textObjR.x + (textObjR.width-1);
        if (rightObjX > rightX) {
          textObjs.removeAllElements();
          // Example: a 90-wide rect with a 120-wide line at size 12 retries at 9.
          float candidateSize = calcAutoFontSize(textR.width, 
                                                 textObjR.width);
          this.font = createFont(widget.getFontName(), candidateSize, textColor);
          done = false;
        } else if (deltaY>bottomY) {
          textObjs.removeAllElements();
          // Shrinks by the ratio of rect height to needed height. Example: height 40 with 10
          // overflow turns 12 into 9.6.
          float candidateSize = calcAutoFontSize(textR.height, 
                                                 textR.height + (deltaY-bottomY));
          this.font = createFont(widget.getFontName(), candidateSize, textColor);
          done = false;
        }
      }
    }
    return textObjs;
  }

  protected int getHorzTextPad() {
    int result;
    int border = widget.getBorderStyle();
    // Beveled and inset borders double the pad. Border width 2 gives 3 normally and 6 for these
    // styles.
    if (border==PdfAnnot.BS_INSET || border==PdfAnnot.BS_BEVELED) 
      result = Math.round(1.5f * widget.getDevBorderWidthF()*2);
    else
      result = widget.getForeColor().isValid()
           ? Math.round(1.5f * widget.getDevBorderWidthF())
           : 0;
    return result;
  }
  protected int getVertTextPad() {
    int result;
    int border = widget.getBorderStyle();
    // Same formula as getHorzTextPad, doubled for border style codes 4 and 3 compared directly.
    if (border==4 || border==3) 
      result = Math.round(1.5f * widget.getDevBorderWidthF()*2);
    else
      result = widget.getForeColor().isValid()
           ? Math.round(1.5f * widget.getDevBorderWidthF())
           : 0;
    return result;
  }
  
  protected void adjustHorzAlignment(TextObj textObj, XYRect textR, float textWidth) {
    if ((align & ALIGN_CENTER)!=0) {
      // textWidth is the line's end x, so subtracting textR.x gives its width. Example: textR.x
      // 10, width 100 and end 70 give width 60, so center shifts by 20 and right by 40.
      int subclassWidth = (int)(textWidth + 0.5f) - textR.x;
      int deltaX = (textR.width - subclassWidth) /2;
      int n = textObj.getUserPtsSize();
      int[] xyUserPts = textObj.xyUserPts;
      for (int i=0;i<n;i+=2)
        xyUserPts[i] += deltaX;
      // xyUserPts holds x,y pairs, so half the count is the number of characters added for this
      // line.
      n /= 2; // Now number of char objs
      int from = charObjs.size() - n;
      translateCharObjs(from, n, deltaX, 0);
    } else if ((align & ALIGN_RIGHT)!=0) {
      int subclassWidth = (int)(textWidth + 0.5f) - textR.x;
      int deltaX = textR.width - subclassWidth;
      int n = textObj.getUserPtsSize();
      int[] xyUserPts = textObj.xyUserPts;
      for (int i=0;i<n;i+=2)
        xyUserPts[i] += deltaX;
      n /= 2; // Now number of char objs
      int from = charObjs.size() - n;
      translateCharObjs(from, n, deltaX, 0);
    }
  }

  protected void adjustVertAlignment(Vector<TextObj> textObjs, XYRect textR, float textHeight) {
    if ((align & ALIGN_MIDDLE)!=0) {
      // Centers one ascent, not the full block of lines, inside the text rect. Example: height 30
      // and ascent 10 shift every line down by 10.
      int subclassHeight = font.getAscent();
      int deltaY = (textR.height - subclassHeight)/2;
      for (TextObj textObj : textObjs) {
        int n = textObj.getUserPtsSize();
        int[] xyUserPts = textObj.xyUserPts;
        // Shift y coordinates only
        for (int i=1;i<n;i+=2)
          xyUserPts[i] += deltaY;
      }
      translateCharObjs(0, deltaY);
    }
  }

  /**
   * Resize annot to accommodate the text to be displayed.
   * Return curr (supposed) bottom text Y.
   */
  private int resizeAnnot(int candidateY, int textBottom) {
    // Grows the device rect by the overflow. Example: bottom 50 and candidate 58 add 8; the
    // candidate becomes the new bottom.
    int extraHeight = candidateY - textBottom;
    XYRect devR = widget.getDevRect();
    devR.height += extraHeight;
    widget.assignDevRect(devR);
    return candidateY;
  }

  public Vector<CharObj> getCharObjs() {
    // A null list asks the widget to rebuild its render objects, which is expected to refill it,
    // with an empty vector as the fallback.
    if (charObjs==null) {
      widget.createRenderObjs();
      if (charObjs==null)
        charObjs = new Vector<CharObj>();
    }
    return charObjs;
  }

  private void addChar(int xLHS, int yLHS, int width, int height, char uvValue, char gvValue, TextObj textObj) {
    // The box runs from the top-left to the bottom-right, and the baseline is set to the box's
    // bottom.
    CharObj charObj = new CharObj(xLHS,yLHS,xLHS+width,yLHS+height,yLHS+height,
                                uvValue, gvValue, textObj);
    if (!charObjs.isEmpty()) {
      CharObj previous = charObjs.lastElement();
      charObj.prevChar = previous;
      if (previous!=null) {
        previous.nextChar = charObj;
        // index continues from the previous character; the first character keeps CharObj's default
        // index.
        charObj.index = previous.index+1;
      }
    }
    charObjs.add(charObj);
  }

  // writes only the part of Xform stream contents that draws text.
  @Override
  protected RenderAppearanceResult renderAppearanceStream(DataOutputStream dos) 
  throws Exception {
    // Emits borders, then a /Tx marked-content block that saves state, clips to the rect inset by
    // the border width, adds highlights, sets the text color and font, and writes each line. userR
    // values are divided by 100 to get user units. For 90 and 270 degree rotation, width and
    // height swap in the clip rect.
    RenderAppearanceResult result = new RenderAppearanceResult();
    result.fontName = widget.getFontName();

    renderBorders(dos);
    dos.writeBytes("/Tx BMC\n");
    dos.writeBytes("q\n");
    float borderWidth = widget.getUserBorderWidth();
    XYRect userR = widget.getUserRect();
    int rotate = widget.rotate;
    dos.writeBytes(PdfUtils.fltToNumberStr(borderWidth,4));
    dos.write(' ');
    dos.writeBytes(PdfUtils.fltToNumberStr(borderWidth,4));
    dos.write(' ');
    if (rotate==0) {
      dos.writeBytes(PdfUtils.fltToNumberStr((userR.width/100f)- 2*borderWidth, 4));
      dos.write(' ');
      dos.writeBytes(PdfUtils.fltToNumberStr(userR.height/100f-2*borderWidth, 4));
    } else {
      dos.writeBytes(PdfUtils.fltToNumberStr(userR.height/100f-2*borderWidth, 4));
      dos.write(' ');
      dos.writeBytes(PdfUtils.fltToNumberStr(userR.width/100f - 2*borderWidth, 4));
    }
    dos.writeBytes(" re\n");
    dos.writeBytes("W\n");
    dos.writeBytes("n\n");
    renderHighlightsStream(dos);
    int curTextColor = widget.getTextColor().intValue();
    dos.writeBytes(PdfUtils.renderColorOp(widget.getTextColor(), false));
    dos.write('\n');
    dos.writeBytes("BT\n");
    dos.writeBytes("/");
    dos.writeBytes(result.fontName);
    dos.write(' ');
    dos.writeBytes(PdfWidgetAnnot.fltToNumberString(font.size,2));
    dos.writeBytes(" Tf\n");
    int ascent = font.getAscent();
    // Example: ascent 10 with leading 1.2 adds 2 units of spacing above the baseline.
    int extraSpacing = (int)(ascent * (getLeading()-1));
    XYPoint userPt;
    int userX, userY;
    int prevX, prevY;
    // Td moves are relative, so prevX/prevY start at the rect corner that matches the rotation and
    // then follow each line's origin.
    if (rotate==90) { // page rotated by 90, widget rot is 90
      prevX = userR.x + userR.width;
      prevY = userR.y;
    } else if (rotate==270 || rotate==-90) {
      prevX = userR.x;
      prevY = userR.y + userR.height;
    } else {
      prevX = userR.x;
      prevY = userR.y;
    }
    RenderObj obj;
    TextObj textObj;
    String str;
    Vector<RenderObj> renderObjs = widget.getRenderObjs();
    int n = renderObjs.size();
    for (int i=0;i<n;i++) {
      obj = renderObjs.elementAt(i);
      if (obj instanceof TextObj) {
        textObj = (TextObj)obj;
        float height = textObj.userBBox.height * PdfUtils.SCALE_DEV_TO_USER * 100f;
        str = new String(textObj.getStringBuffer());
        str = PdfUtils.encodeText(str, font.getFontObj(), false); // Includes parens
        if (combSegments!=null && combSegments.size()>0) {
          // Comb field: each char is positioned separately
          int[] xyPts = textObj.getXYUserPts();
          // Each char is encoded on its own. Only the first Td carries the vertical centering
          // offset. Later Td values are x deltas from the previous char.
          String plain = new String(textObj.getStringBuffer());
          // lastX starts at 0, so the first Td is the first character's offset from the line's
          // left.
          float lastX = 0;
          float charY = 0;
          if (widget.rotate!=0)
            charY = (userR.width - height)/2f;
          else
            charY = (userR.height - height)/2f;
          for (int ic=0; ic<xyPts.length/2; ic++) {
            float ix = xyPts[ic*2];
            float x = (ix - textObj.userBBox.x) * PdfUtils.SCALE_DEV_TO_USER * 100f;
            int dx = (int)(x - lastX);
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(dx, 4, 100));
            dos.write(' ');
            dos.writeBytes(PdfWidgetAnnot.intToNumberString((int)charY, 4, 100));
            dos.writeBytes(" Td\n");
            dos.writeBytes(PdfUtils.encodeText(plain.substring(ic, ic+1), font.getFontObj(), false));
            dos.writeBytes(" Tj\n");
            lastX = x;
            // Only the first Td carries the vertical offset; later ones move along x only.
            charY = 0f;
          }
        } else {
          curTextColor = renderTextColor(textObj, curTextColor, dos);
          int baseline = textObj.userBBox.y + ascent + extraSpacing;
          // If the extra leading would put the baseline below the line box, it falls back to top
          // plus ascent.
          if (baseline>(textObj.userBBox.y + textObj.userBBox.height))
            baseline = textObj.userBBox.y + ascent;
          userPt  = widget.annotList.getPdfRender().
          cvtDevToScaledUser(textObj.xyUserPts[0], baseline, 
                                               widget.getPageNum());
          userX   = userPt.x;
          userY   = userPt.y;
          if (rotate==90) {
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(userY - prevY, 4, 100));
            dos.write(' ');
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(prevX - userX, 4, 100));
          } else if (rotate==270 || rotate==-90) {
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(prevY - userY, 4, 100));
            dos.write(' ');
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(userX - prevX, 4, 100));
          } else {
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(userX - prevX, 4, 100));
            dos.write(' ');
            dos.writeBytes(PdfWidgetAnnot.intToNumberString(userY - prevY, 4, 100));
          }
          dos.writeBytes(" Td\n");
          dos.writeBytes(str);
          dos.writeBytes(" Tj\n");
          prevX = userX;
          prevY = userY;
        }
      }
    }
    dos.writeBytes("ET\n");
    dos.writeBytes("Q\n");
    dos.writeBytes("EMC\n");
    return result;
  }

  @Override
  protected void renderBorders(DataOutputStream dos) throws Exception {
    // 1. Superclass handles the regular border and fill.
    super.renderBorders(dos);
    // 2. Comb separator lines, stored as start/end point pairs.
    float borderWidth = widget.getUserBorderWidth();
    PdfColor borderColor = widget.getForeColor();
    // Entries are read in pairs, top then bottom of one divider. Each becomes a move to the bottom
    // point and a line to the top, and one final s closes and strokes them all. Points are scaled
    // by 100 into the integer form intToNumberString receives elsewhere in this class.
    if (combSegments!=null && combSegments.size()>0 && 
        (borderWidth>0.0f && borderColor.isValid())) {
      Iterator<Pair<Float,Float>> iter = combSegments.iterator();
      while (iter.hasNext()) {
        Pair<Float,Float> startPt = iter.next();
        float x1 = startPt.first;
        float y1 = startPt.second;
        Pair<Float,Float> endPt = iter.next();
        float y2 = endPt.second;
        int x1i = (int)(PdfUtils.SCALE_DEV_TO_USER * x1 * 100f);
        int y1i = (int)(PdfUtils.SCALE_DEV_TO_USER * y1 * 100f);
        int y2i = (int)(PdfUtils.SCALE_DEV_TO_USER * y2 * 100f);
        dos.writeBytes(String.format("%s %s m\n", PdfWidgetAnnot.intToNumberString(x1i, 4, 100),
            PdfWidgetAnnot.intToNumberString(y2i, 4, 100)));
        dos.writeBytes(String.format("%s %s l\n", PdfWidgetAnnot.intToNumberString(x1i, 4, 100),
            PdfWidgetAnnot.intToNumberString(y1i, 4, 100)));
      }
      dos.writeBytes("s\n");
    }
  }

  protected int renderTextColor(TextObj textObj, int curTextColor, DataOutputStream dos) 
  throws Exception
  {
    // The default keeps the current color and writes nothing; subclasses can override it to emit a
    // color change per line.
    return curTextColor;
  }

  protected void renderHighlightsStream(DataOutputStream dos) throws Exception {
    // default is to do nothing
  }
}
