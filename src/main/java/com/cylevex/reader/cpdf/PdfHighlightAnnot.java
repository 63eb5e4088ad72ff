package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.util.Vector;

/**
 * Represents a highlight annotation.  This class is not intended to
 * be directly instantiated.
 * @see PdfAnnot
 */

class PdfHighlightAnnot extends PdfTextMarkupAnnot {
  /**
   * A Form XObject Appearance Stream.
   * @see #appearanceRefs
   */
  protected static String HIGHLIGHT_APPEARANCE_FORM = (
      "/R0 gs\n" +  // apply the multiply blend mode
      "/RRForm Do\n"
      );

  /**
   * A Form XObject Appearance Stream referred to by the above
   * @see #appearanceRefs
   */
  protected static String HIGHLIGHT_APPEARANCE_RRFORM = (
      "/Form Do\n"
      );

  /**
   *  This constructs an instance of a Highlight annotation.
   *  @param subject the subject of the annotation
   *  @param rects  contains the rectangles that make up this annotation.
   *  @param pageNum page number this annotation is on.
   *  @param author  this is who created the annotation
   *  @param fillColor this is the color of the annotation.
   *  @param strokeWidth this is the stroke width of the annotation.
   *  @param annotList the list of annotations of which this is a member
   */
  protected PdfHighlightAnnot(int annotType, String subject,
                              Vector<?> rects, Vector<Integer> wModeList,
                              int rotation, int pageNum, String author,
                              int fillColor, float strokeWidth,
                              PdfAnnotList annotList) {
    // Same arguments as the text-markup base class. wModeList gives the writing mode of each rect.
    super(annotType, subject, rects, wModeList, rotation, pageNum, author,
          fillColor, strokeWidth, annotList);
  }

  protected PdfHighlightAnnot(int subtype, PDFDict dict, PDFRef ref,
                              int rotation, int pageNum, PdfAnnotList annotList)
      throws Exception {
    super(subtype, dict, ref, rotation, pageNum, annotList);
    type = HIGHLIGHT;
  }

  /**
   * Mark this annotation as dirty (or not)
   * @param f specifies if this annotation is dirty or not.
   */
  @Override
  public void setDirty(boolean f) {
    // The appearance must be regenerated, so drop the old form
    // object refs (if they exist).
    appearanceRefs.removeFormObjectRefs();
    super.setDirty(f);
  }

  /**
   * Map a subtype to one of the annotation type values.
   **/
  @Override
  protected int getType(int subtype) {
    return HIGHLIGHT;
  }

  /**
   * Map a type to one of the annotation subtype values.
   **/
  @Override
  protected int getSubtype(int annotType) {
    return SUBTYPE_HIGHLIGHT;
  }

  /**
   * @return the string "Highlight"
   */
  @Override
  protected String getSubtypeName() {
    return "Highlight";
  }

  /**
   * get the devRect this annotations occupies on the view.
   * This is the bounding box of the quad points.
   * @return the device rectangle of this annotation.
   */
  @Override
  public XYRect getDevRect() {
    // Computed lazily as the union of the quad points. Without a CTM for the page, an empty rect
    // is returned and nothing is stored, so a later call tries again.
    if (!hasDevRect()) {
      if (annotList.getPdfRender().hasCTM(pageNum) == false) {
        return(new XYRect());
      }
      int x1 = Integer.MAX_VALUE;
      int y1 = Integer.MAX_VALUE;
      int x2 = Integer.MIN_VALUE;
      int y2 = Integer.MIN_VALUE;

      Vector<XYRect> qp = getQuadPoints();
      int numRects = qp.size();
      for (int i = 0; i < numRects; i++) {
        XYRect r = qp.elementAt(i);
        if (x1 > r.x) {
          x1 = r.x;
        }
        if (y1 > r.y) {
          y1 = r.y;
        }
        if (x2 < r.x + r.width) {
          x2 = r.x + r.width;
        }
        if (y2 < r.y + r.height) {
          y2 = r.y + r.height;
        }
      }
      // Width and height are inclusive, hence the +1. Rects (10,20,30,5) and (5,26,20,5) give
      // x1=5, y1=20, x2=40, y2=31, so userR is (5,20,36,12).
      XYRect userR = new XYRect(x1, y1, x2 - x1 + 1, y2 - y1 +1);
      XYRect devR = userToDevRect(userR);
      assignDevRect(devR);
    }
    return(super.getDevRect());
  }


  @Override
  protected XYRect devToUserRect(XYRect devR) {
    // Only the annotation's own device rect is expanded. This keeps the curved end caps, which
    // extend past the quad points, inside the resulting user rect.
    XYRect rect;
    if (devR.equals(getDevRect())) {
      XYRect r = expandDevRect(devR);
      rect = super.devToUserRect(r);
    } else {
      rect = super.devToUserRect(devR);
    }
    return(rect);
  }

  /**
   * Pads by a quarter of the thickest line. Horizontal lines pad x by maxHeight/4 and vertical
   * lines (wMode 1) pad y by maxWidth/4. Bit 1 of textDir marks horizontal lines and bit 2 marks
   * vertical ones. Heights 12 and 16 give an xPad of 4, so a width of 100 becomes 108, shifted
   * left by 4. A null wModes means every line is horizontal.
   */
  protected XYRect expandDevRect(XYRect devR) {
    Vector<XYRect> devRs = getDevRects();
    int numRects = devRs.size();
    int maxWidth = Integer.MIN_VALUE;
    int maxHeight = Integer.MIN_VALUE;
    int width = 0;
    int height = 0;
    int textDir = 0;
    for (int i = 0; i < numRects; i++) {
      XYRect tempRect = devRs.elementAt(i);
      int wMode;
      if (wModes == null) {
        wMode = 0;
      } else {
        wMode = wModes.elementAt(i);
      }
      if (wMode == 1) {
        width = tempRect.width;
        textDir |= 2;
      } else {
        height = tempRect.height;
        textDir |= 1;
      }
      maxWidth = Math.max(maxWidth, width);
      maxHeight = Math.max(maxHeight, height);
    }
    int xPad = 0;
    int yPad = 0;
    if ((textDir & 1) != 0) {
      xPad = maxHeight/4;
    }
    if ((textDir & 2) != 0) {
      yPad = maxWidth/4;
    }
    return(new XYRect(devR.x - xPad, devR.y - yPad,
                      devR.width + xPad*2, devR.height + yPad*2));
  }

  /**
   * Create the RenderObj's that will be used to draw the fill
   * for this annotation.  These are placed on the PageObj
   * of the page on which this annotation resides.
   * @return Vector of RenderObj
   */
  @Override
  public Vector<RenderObj> createRenderObjs(XYRect userRect, int rectIndex, boolean readMode) {
    Vector<RenderObj> pathObjs = new Vector<>();
    XYRect clipBox;
    XYRect scalarRect = userRect;
    float x1 = scalarRect.x;
    float y1 = scalarRect.y;
    // x2 and y2 are the last pixel inside the rect, not one past it.
    float x2 = scalarRect.x + scalarRect.width - 1;
    float y2 = scalarRect.y + scalarRect.height - 1;
    PathObj pathObj;
    Path path = new Path();
    int wMode = 0;
    // Read mode always draws horizontally, whatever the stored writing mode.
    if (!readMode && (wModes != null)) {
      wMode = wModes.elementAt(rectIndex);
    }
    int pathFlags = PathObj.PATHFLAG_STYLE_FILL;
    float strokeWidth = 1f;
    int xOffset;
    int yOffset;

    if ((wMode != 0) && !readMode) {  // vertical
      xOffset = scalarRect.width/4;
      yOffset = scalarRect.width/4;
      clipBox = createClipBox(scalarRect.x - xOffset, scalarRect.y - yOffset,
                              scalarRect.x + scalarRect.width + xOffset*2,
                              scalarRect.y + scalarRect.height + yOffset*2,
                              strokeWidth/2f);
      path.moveTo(x1, y1);
      path.cubicTo(x1 + xOffset, y1 - yOffset,
                   x2 - xOffset, y1 - yOffset,
                   x2, y1);
      path.lineTo(x2, y2);
      path.cubicTo(x2 - xOffset, y2 + yOffset,
                   x1 + xOffset, y2 + yOffset,
                   x1, y2);
      path.lineTo(x1, y1);
    } else { // horiz
      // The caps bulge by a quarter of the line thickness. For rect (0,0,40,12), xOffset is 3, so
      // the right cap curves out to x=42 between (39,0) and (39,11).
      xOffset = scalarRect.height/4;
      yOffset = scalarRect.height/4;
      clipBox = createClipBox(scalarRect.x - xOffset, scalarRect.y - yOffset,
                              scalarRect.x + scalarRect.width + xOffset*2,
                              scalarRect.y + scalarRect.height + yOffset*2,
                              strokeWidth/2f);
      path.moveTo(x1, y1);
      path.lineTo(x2, y1);
      path.cubicTo(x2 + xOffset, y1 + yOffset,
                   x2 + xOffset, y2 - yOffset,
                   x2, y2);
      path.lineTo(x1, y2);
      path.cubicTo(x1 - xOffset, y2 - yOffset,
                   x1 - xOffset, y1 + yOffset,
                   x1, y1);
    }
    path.close();
    pathObj = new PathObj(clipBox,
                          color.intValue(), strokeWidth,
                          path, pathFlags,
                          8, null, null, null);
    pathObj.setBlendMode(1);
    // Opacity is a percentage, so 50 becomes a fill opacity of 0.5. Any value other than 100 also
    // switches the blend mode from 1 to 0.
    if (opacity != 100) {
      pathObj.setFillOpacity(opacity/(double)100);
      pathObj.setBlendMode(0);
    }
    pathObjs.addElement(pathObj);
    PdfAnnot.DebugPathObj.addClipBox(pathObjs, clipBox);
    return(pathObjs);
  }

  /**
   * Return the specified Object bytes to be written to the PDF file.
   * @param index the appearance stream index, or 0 for the appearance
   *              form and 1 for the RRForm.
   **/
  @Override
  public byte[]writeSubObject(int index)
      throws Exception {
    // The stream ref always gets the content stream. The two form objects are written only while
    // STATE_NEW is set. Any other case yields an empty array.
    if (appearanceRefs.isStreamRef(index)) {
      return(writeAppearanceStream(getUserRect()));
    }
    if ((state & STATE_NEW) != 0) {
      if (index == 0) {
        return(writeAppearanceForm().getBytes());
      } else if (index == 1) {
        return(writeAppearanceRRForm().getBytes());
      }
    }
    return(new byte[0]);
  }

  /**
   * The outer form draws RRForm under graphics state R0, which is defined here with the multiply
   * blend mode. /BBox is the user rect moved to the origin.
   */
  public String writeAppearanceForm() {
    StringBuffer sb = new StringBuffer();
    PDFRef ref = appearanceRefs.getRootRef();
    sb.append(ref.getNum());
    sb.append(' ');
    sb.append(ref.getGen());
    sb.append(" obj\n");
    sb.append("<<");
    sb.append("/Type/XObject");
    sb.append("/Subtype/Form");
    sb.append("/FormType 1");
    sb.append("/Matrix[1.0 0.0 0.0 1.0 0.0 0.0]");
    sb.append("/Resources");
    sb.append("<<");
    sb.append("/XObject");
    sb.append("<<");
    sb.append("/RRForm ");
    sb.append(appearanceRefs.getRRFormRef());
    sb.append(">>");
    sb.append("/ProcSet[/PDF]");
    sb.append("/ExtGState");
    sb.append("<<");
    sb.append("/R0");
    sb.append("<<");
    sb.append("/BM/Multiply");
    sb.append("/AIS false");
    sb.append("/Type/ExtGState");
    sb.append(">>");
    sb.append(">>");
    sb.append(">>");
    XYRect userRect = getUserRect();
    userRect.x = 0;
    userRect.y = 0;
    writeRect(sb, "/BBox", userRect);
    sb.append("/Length ");
    // HIGHLIGHT_APPEARANCE_FORM is 18 ASCII characters, so /Length is 17. The final newline before
    // endstream is not counted as stream data.
    sb.append(HIGHLIGHT_APPEARANCE_FORM.length() - 1);   // drop the trailing newline
    sb.append(">>");
    sb.append("stream\n");
    sb.append(HIGHLIGHT_APPEARANCE_FORM);
    sb.append("endstream\n");
    sb.append("endobj\n");
    return(sb.toString());
  }

  /**
   * Wraps the fill stream in a transparency group, which the outer form then draws with multiply
   * blending.
   */
  public String writeAppearanceRRForm() {
    StringBuffer sb = new StringBuffer();
    PDFRef ref = appearanceRefs.getRRFormRef();
    sb.append(ref.getNum());
    sb.append(' ');
    sb.append(ref.getGen());
    sb.append(" obj\n");
    sb.append("<<");
    sb.append("/Type/XObject");
    sb.append("/Subtype/Form");
    sb.append("/FormType 1");
    sb.append("/Matrix[1.0 0.0 0.0 1.0 0.0 0.0]");
    sb.append("/Group");
    sb.append("<<");
    sb.append("/S/Transparency");
    sb.append(">>");
    sb.append("/Resources");
    sb.append("<<");
    sb.append("/XObject");
    sb.append("<<");
    sb.append("/Form ");
    sb.append(appearanceRefs.getStreamRef());
    sb.append(">>");
    sb.append("/ProcSet[/PDF]");
    sb.append(">>");
    XYRect userRect = getUserRect();
    userRect.x = 0;
    userRect.y = 0;
    writeRect(sb, "/BBox", userRect);
    sb.append("/Length ");
    // "/Form Do\n" is 9 characters, so /Length is 8.
    sb.append(HIGHLIGHT_APPEARANCE_RRFORM.length() - 1);   // drop the trailing newline
    sb.append(">>");
    sb.append("stream\n");
    sb.append(HIGHLIGHT_APPEARANCE_RRFORM);
    sb.append("endstream\n");
    sb.append("endobj\n");
    return(sb.toString());
  }

  @Override
  protected String createAppearanceStream() {
    // Each quad becomes one filled shape with curved caps, offset by a quarter of its thickness.
    // The fill colour is set only when it is valid.
    StringBuffer sb = new StringBuffer();
    Vector<XYRect> userRs = getQuadPoints();
    int size = userRs.size();

    if (color.isValid()) {
      sb.append(color.toString());
      sb.append(" rg\n");
    }
    sb.append("0.9568");
    sb.append(" w\n");
    for (int i = 0; i < size; i++) {
      XYRect rect = userRs.elementAt(i);
      int wMode;
      if (wModes == null) {
        wMode = 0;
      } else {
        wMode = wModes.elementAt(i);
      }
      int dir = getTextBaseline(wMode);

      int x1 = rect.x;
      int y1 = rect.y;
      int x2 = rect.x + rect.width;
      int y2 = rect.y + rect.height;
      int offset;
      // Baselines 2 and 3 are treated as vertical, so the thickness is the width. All other
      // baselines use the height.
      if ((dir == 2) || (dir == 3)) {
        offset = rect.width/4;
      } else {
        offset = rect.height/4;
      }
      String xBegin = intToFloatString(x1, 4, 100);
      String yBegin = intToFloatString(y1, 4, 100);
      String xEnd = intToFloatString(x2, 4, 100);
      String yEnd = intToFloatString(y2, 4, 100);
      // For rect (0,0,40,12) with offset 3: move to (0,0), curve via (-3,3) and (-3,9) to (0,12),
      // line to (40,12), then curve via (43,9) and (43,3) back to (40,0).
      if ((dir == 0) || (dir == 1)) {
        sb.append(xBegin);
        sb.append(' ');
        sb.append(yBegin);
        sb.append(" m\n");
        sb.append(intToFloatString((x1 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y1 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((x1 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y2 - offset), 4, 100));
        sb.append(' ');
        sb.append(xBegin);
        sb.append(' ');
        sb.append(yEnd);
        sb.append(" c\n");
        sb.append(xEnd);
        sb.append(' ');
        sb.append(yEnd);
        sb.append(" l\n");
        sb.append(intToFloatString((x2 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y2 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((x2 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y1 + offset), 4, 100));
        sb.append(' ');
        sb.append(xEnd);
        sb.append(' ');
        sb.append(yBegin);
        sb.append(" c\n");
      } else {  // vertical text
        sb.append(xEnd);
        sb.append(' ');
        sb.append(yBegin);
        sb.append(" m\n");
        sb.append(intToFloatString((x2 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y1 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((x1 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y1 - offset), 4, 100));
        sb.append(' ');
        sb.append(xBegin);
        sb.append(' ');
        sb.append(yBegin);
        sb.append(" c\n");
        sb.append(xBegin);
        sb.append(' ');
        sb.append(yEnd);
        sb.append(" l\n");
        sb.append(intToFloatString((x1 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y2 + offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((x2 - offset), 4, 100));
        sb.append(' ');
        sb.append(intToFloatString((y2 + offset), 4, 100));
        sb.append(' ');
        sb.append(xEnd);
        sb.append(' ');
        sb.append(yEnd);
        sb.append(" c\n");
      }
      // f closes each subpath implicitly, so there is no explicit close operator.
      sb.append("f\n");
    }
    return(sb.toString());
  }
}
