/*
 * Models a straight-line annotation with optional arrowheads at either end. Its two end points are
 * kept both in scaled user space (userLineRect, read from /L) and in device space (devStartPt,
 * devEndPt), and are converted through the page renderer when it has a CTM. From these points the
 * code pads bounding rects for the stroke and arrowheads, hit-tests by distance to the segment,
 * builds the path objects drawn on screen, and writes the /BS, /L, /IT and /LE entries and an
 * appearance stream. The fields intent, lineEndings and the device points are shared by all of
 * these paths, and /L must be parsed before any end point is asked for.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

class PdfLineAnnot extends PdfDrawingAnnot
{
   /**
    * Ending codes stored in lineEndings; parseLineEndings maps /OpenArrow and /ClosedArrow to the
    * two non-zero values, and any other name to none.
    */
   protected static final int LINE_ENDING_NONE        = 0;
   protected static final int LINE_ENDING_ARROW       = 1;
   protected static final int LINE_ENDING_CLOSED_ARROW = 2;
   /**
    * Selectors passed to getDevPoint, getUserPoint and setDevPoint: START_POINT picks the start
    * point, and any other value picks the end point.
    */
   private static final int   START_POINT              = 1;
   private static final int   END_POINT                = 2;
   /**
    * Device-space end points. They are created lazily by getDevPoint or setDevPoint and afterwards
    * changed in place, so a caller holding a returned point sees later moves.
    */
   private XYPoint    devStartPt;
   private XYPoint    devEndPt;
   /**
    * End points from /L in scaled user space, stored as a rect: start is (x, y) and end is (x +
    * width, y + height), so width and height are signed deltas, not sizes.
    */
   private XYRect     userLineRect;
   /**
    * Stays null after the first constructor unless the type is ARROW, so readers either check for
    * null or only read it on the arrow path.
    */
   protected int[]      lineEndings; // [0] = start point line ending, [1] = end point

   protected PdfLineAnnot(int aType, String aSubject, Vector<?> rects, int rot, int pNum,
         String a, int colVal, float w, PdfAnnotList aList)
   {
      super(aType, aSubject, rects, rot, pNum, a, colVal, 0, w, aList);

      // type is already set by the super constructor here; other types keep lineEndings null and
      // intent untouched.
      if (type == ARROW)
         // by default if line is an arrow make it open in default direction
         setLineEndings(LINE_ENDING_ARROW, LINE_ENDING_NONE);
   }

   protected PdfLineAnnot(int type1, PDFDict dict, PDFRef ref, int rot, int pNum,
         PdfAnnotList a) throws Exception
   {
      super(type1, dict, ref, rot, pNum, a);
      // /L must be read before the end points are asked for. parseLineEndings then may set the
      // arrow intent.
      parseLinePoints(dict);
      // A missing /LE returns null, so the array is filled with two "none" values below; the arrow
      // paths can then index [0] and [1] without a null check.
      lineEndings = parseLineEndings(dict);
      if (lineEndings == null)
         lineEndings = new int[] { LINE_ENDING_NONE, LINE_ENDING_NONE };
   }

   public boolean isSupported()
   {
      return true;
   }

   protected int getType(int subtype)
   {
      // Both arrow and plain lines share one PDF subtype, so the app-level type is chosen from the
      // intent alone.
      return intent == INTENT_ARROW ? ARROW : LINE;
   }

   protected int getSubtype(int aType)
   {
      return SUBTYPE_LINE;
   }

   /**
    * @Description : Returns the name of the subtype.
    */
   protected String getSubtypeName()
   {
      return "Line";
   }

   public boolean contains(int devX, int devY, boolean forAppend)
   {
      XYRect rect;

      // A line never takes appended input, so an append hit-test always fails.
      if (forAppend)
      {
         return false;
      }
      else
      {
         // super.getDevRect() returns the padded rect stored by setDevRect, not this class's bare
         // end-point rect. It is a cheap first test before the distance check.
         rect = super.getDevRect();
         if (rect.contains(devX, devY))
         {
            // if inside rect we check if closeToLine, so we have some
            // padding
            int scalarBorderWidth = (int) ((borderWidth / 2 + 9) * SCALE_USER_TO_DEV);

            XYPoint pt1 = getDevPoint(START_POINT);
            XYPoint pt2 = getDevPoint(END_POINT);

            return closeToLine(pt1.x, pt1.y, pt2.x, pt2.y, devX, devY, scalarBorderWidth);
         }
         else
            return false;
      }
   }

   public XYRect getDevRect()
   {
      XYPoint pt1 = getDevPoint(START_POINT);
      XYPoint pt2 = getDevPoint(END_POINT);
      XYRect rect;

      // The +1 keeps the rect inclusive of both end points. For example, start (10,20) and end
      // (50,20) give a 41 by 1 rect. The width or height goes negative when the end lies left of
      // or above the start.
      rect = new XYRect(pt1.x, pt1.y, // start point
            // deal with diagonals whose width/height = 0
            pt2.x - pt1.x + 1, pt2.y - pt1.y + 1);

      return rect; // returning union rect for start and end coords
   }

   public Vector<XYRect> getDevRects()
   {
      Vector<XYRect> devR = new Vector<XYRect>(1);
      devR.addElement(getDevRect());

      return devR;
   }

   /**
    * r encodes the line rather than a box: its top-left corner is the start point and (x + width,
    * y + height) is the end point.
    */
   public void setDevRect(XYRect r)
   {
      // store the line end points, then widen the bounding rect by the arrows and padding
      XYPoint startPt = setDevPoint(START_POINT, r.x, r.y);
      XYPoint endPt = setDevPoint(END_POINT, r.x + r.width, r.y + r.height);

      XYRect devRect = new XYRect(makeScalarRect(r));

      // Arrowheads can reach outside the end-point box, so their bounds are merged in. This only
      // happens when the intent is arrow, because otherwise lineEndings may be null.
      if (intent == INTENT_ARROW)
      {
         // Arrowheads are sized by at least a width of 1, so a zero-width border still gets a
         // visible arrowhead in the bounds.
         float scalarborderWidth = Math.max(borderWidth, 1) * SCALE_USER_TO_DEV;
         int w = endPt.x - startPt.x + 1;
         int h = endPt.y - startPt.y + 1;
         XYRect aRect;
         float[] arrowPts;

         if (lineEndings[0] != LINE_ENDING_NONE)
         {
            arrowPts = calcArrow(startPt.x, startPt.y, w, h, scalarborderWidth, false);
            aRect = getArrowRect(arrowPts);
            devRect.union(aRect);
         }

         if (lineEndings[1] != LINE_ENDING_NONE)
         {
            arrowPts = calcArrow(endPt.x, endPt.y, w, h, scalarborderWidth, true);
            aRect = getArrowRect(arrowPts);
            devRect.union(aRect);
         }
      }
      // The device stroke width is truncated before halving, then 5 is added. For example, a
      // stroke of 6.4 device units gives 6 / 2 + 5 = 8, which grows the rect by 16 in each
      // dimension.
      int pad = ((int) (borderWidth * SCALE_USER_TO_DEV) / 2) + 5;

      // pad the rect on every side
      devRect.x -= pad;
      devRect.y -= pad;
      devRect.width += pad * 2;
      devRect.height += pad * 2;

      super.setDevRect(devRect);
   }

   /*********************************************************************
    * @Description : Calculate the bounding rect of the line.
    * @In: rects=only the first rectangle is used; it holds the start and end points of the line.
    **********************************************************************/
   protected XYRect calcBoundingRect(Vector<?> rects, float bW)
   {
      // Only the start arrow is added, and lineEndings is not read here. This matches the default
      // ending that the constructor sets for arrows.
      XYRect devRect = (XYRect) rects.elementAt(0);
      // Besides returning a rect, this step stores the end points in devStartPt and devEndPt as a
      // side effect.
      XYPoint startPt = setDevPoint(START_POINT, devRect.x, devRect.y);
      XYPoint endPt = setDevPoint(END_POINT, devRect.x + devRect.width, devRect.y
            + devRect.height);

      devRect = makeScalarRect(devRect);

      if (type == ARROW)
      {
         float scalarborderWidth = Math.max(borderWidth, 1) * SCALE_USER_TO_DEV;
         float[] arrowPts = calcArrow(startPt.x, startPt.y, endPt.x - startPt.x + 1,
               endPt.y - startPt.y + 1, scalarborderWidth, false);
         XYRect aRect = getArrowRect(arrowPts);
         devRect.union(aRect);
      }

      // Padding here uses the passed width bW, while the arrow size above uses the borderWidth
      // field.
      int pad = ((int) (SCALE_USER_TO_DEV * bW) / 2) + 5;

      // pad the rect on every side
      devRect.x -= pad;
      devRect.y -= pad;
      devRect.width += pad * 2;
      devRect.height += pad * 2;

      return devRect;
   }

   protected void updateBoundingRect(float oldBorderWidth, float newBorderWidth)
   {
      // getDevRect here is this class's override, so the recomputation starts from the bare
      // end-point rect before any arrows and padding are added.
      XYRect devRect = makeScalarRect(getDevRect());
      if (type == ARROW)
      {
         // Arrows and padding use the new width, so a changed border width resizes the stored
         // bounds before anything is redrawn.
         float scalarborderWidth = Math.max(newBorderWidth, 1) * SCALE_USER_TO_DEV;
         XYPoint startPt = getDevPoint(START_POINT);
         XYPoint endPt = getDevPoint(END_POINT);
         XYRect aRect;
         int width = endPt.x - startPt.x + 1;
         int height = endPt.y - startPt.y + 1;
         float[] arrowPts;

         if (lineEndings[0] != LINE_ENDING_NONE)
         {
            arrowPts = calcArrow(startPt.x, startPt.y, width, height, scalarborderWidth, false);
            aRect = getArrowRect(arrowPts);
            devRect.union(aRect);
         }

         if (lineEndings[1] != LINE_ENDING_NONE)
         {
            arrowPts = calcArrow(endPt.x, endPt.y, width, height, scalarborderWidth, true);
            aRect = getArrowRect(arrowPts);
            devRect.union(aRect);
         }
      }

      int pad = ((int) (SCALE_USER_TO_DEV * newBorderWidth) / 2) + 5;

      // pad the rect on every side
      devRect.x -= pad;
      devRect.y -= pad;
      devRect.width += pad * 2;
      devRect.height += pad * 2;

      super.setDevRect(devRect);
   }

   // compute the devStartPt and devEndPt from the userLineRect when they are not set yet
   private XYPoint getDevPoint(int type)
   {
      XYPoint pt1, pt2;

      // Only devStartPt is checked, because both points are always set together by setDevPoint
      // calls in pairs.
      if (devStartPt == null)
      {
         // Without a CTM a fresh (0,0) is returned and nothing is cached, so the next call tries
         // the conversion again.
         if (!annotList.getPdfRender().hasCTM(pageNum))
            return new XYPoint(0, 0);
         CpdfRender render = annotList.getPdfRender();
         pt1 = render.cvtScaledUserToDev(userLineRect.x, userLineRect.y, pageNum);
         pt2 = render.cvtScaledUserToDev(userLineRect.x + userLineRect.width, userLineRect.y
               + userLineRect.height, pageNum);
         setDevPoint(START_POINT, pt1.x, pt1.y);
         setDevPoint(END_POINT, pt2.x, pt2.y);

      }

      return type == START_POINT ? devStartPt : devEndPt;
   }

   private XYPoint getUserPoint(int type)
   {
      XYPoint pt;

      // With a CTM, points are taken from device space so that moves made on screen through
      // setDevRect end up in the saved /L and the appearance stream.
      if (annotList.getPdfRender().hasCTM(pageNum))
      {
         // with a CTM the user points correspond to what is shown on the screen,
         // so we take them from dev points
         XYPoint devPt = getDevPoint(type);
         pt = annotList.getPdfRender().cvtDevToScaledUser(devPt.x, devPt.y, pageNum);
      }
      else
      {
         // without a CTM we return the user points stored in userLineRect
         if (type == START_POINT)
            pt = new XYPoint(userLineRect.x, userLineRect.y);
         else
            pt = new XYPoint(userLineRect.x + userLineRect.width, userLineRect.y
                  + userLineRect.height);
      }

      return pt;
   }

   /**
    * Existing point objects are reused rather than replaced, and the returned value is the field
    * itself.
    */
   private XYPoint setDevPoint(int type, int x, int y)
   {
      XYPoint point;

      if (type == START_POINT)
      {
         if (devStartPt == null)
         {
            devStartPt = new XYPoint(x, y);
         }
         else
         {
            devStartPt.x = x;
            devStartPt.y = y;
         }
         point = devStartPt;
      }
      else
      {
         if (devEndPt == null)
         {
            devEndPt = new XYPoint(x, y);
         }
         else
         {
            devEndPt.x = x;
            devEndPt.y = y;
         }
         point = devEndPt;
      }
      return point;
   }

   protected XYPoint userToDevPoint(int pointX, int pointY)
   {
      // Unlike the other conversions in this class, this one uses the unscaled user-to-device
      // call.
      return annotList.getPdfRender().cvtUserToDev(pointX, pointY, pageNum);
   }

   public void setLineEndings(int start, int stop)
   {
      // The first constructor leaves lineEndings null for non-arrow lines, so it is allocated on
      // first use.
      if (lineEndings == null)
         lineEndings = new int[2];
      lineEndings[0] = start;
      lineEndings[1] = stop;
      // Any ending other than none gives the arrow intent, otherwise there is none.
      // writeDictEntries and createAppearanceStream only write endings for the arrow intent.
      intent = start != LINE_ENDING_NONE || stop != LINE_ENDING_NONE ? INTENT_ARROW
            : INTENT_NONE;
   }

   public Vector<RenderObj> createRenderObjs(XYRect bbox, int style, boolean selected)
   {
      Vector<RenderObj> pathObjs = new Vector<RenderObj>();
      // stroke width in device units
      float scalarBorderWidth = borderWidth * SCALE_USER_TO_DEV;

      // bbox holds the line the same way: start at the top-left and end at the inclusive
      // bottom-right, hence the -1 on the end coordinates below.
      XYRect lineRect = new XYRect(bbox);
      float startX, startY, endX, endY;
      Path path;
      PathObj pathObj;
      XYRect dbgClipRect;
      startX = lineRect.x;
      startY = lineRect.y;
      endX = lineRect.x + lineRect.width - 1;
      endY = lineRect.y + lineRect.height - 1;

      // Generate a line from startX, startY to endX, endY
      path = new Path();
      path.moveTo(startX, startY);
      path.lineTo(endX, endY);
      path.close();
      // The clip box is the line's bounds grown by half the stroke width, so the thick stroke is
      // not clipped.
      dbgClipRect = createClipBox(startX, startY, endX, endY, scalarBorderWidth / 2);
      pathObj = new PathObj(
            dbgClipRect,
            color.intValue(),
            scalarBorderWidth,
            path,
            PathObj.PATHFLAG_STYLE_STROKE,
            1,
            null,
            null,
            null);
      // Opacity is a percentage. For example, 50 becomes a fill opacity of 0.5; at 100 the default
      // opacity is left alone.
      if (opacity != 100)
      {
         pathObj.setFillOpacity(opacity / 100.0);
         pathObj.setBlendMode(0);
      }
      pathObjs.addElement(pathObj);
      PdfAnnot.DebugPathObj.addClipBox(pathObjs, dbgClipRect);

      // Endings are drawn whenever they are set, whatever the intent; the null check covers
      // non-arrow lines from the first constructor.
      if (lineEndings != null)
      {

         if (lineEndings[0] != LINE_ENDING_NONE)
         {
            // The arrow's direction comes from the full bbox width and height, while the tip sits
            // at the inclusive start corner.
            float[] arrowPts = calcArrow(startX, startY, lineRect.width, lineRect.height,
                  scalarBorderWidth, false);
            int pathFlags = PathObj.PATHFLAG_STYLE_STROKE;
            int numSegs = 2;

            path = new Path();
            path.moveTo(arrowPts[0], arrowPts[1]);
            path.lineTo(arrowPts[2], arrowPts[3]);
            path.lineTo(arrowPts[4], arrowPts[5]);
            // An open arrow is two strokes, base corner to tip to base corner. Closing it adds the
            // base as a third segment, which is what numSegs counts.
            if (lineEndings[0] == LINE_ENDING_CLOSED_ARROW)
            {
               {
                  path.close(); // close the arrow
                  numSegs = 3;
               }

            }

            float left, top, right, bottom;
            RectF pathBBox = new RectF();
            // Exact bounds of the arrow's three points give the clip box for this path object
            // alone.
            path.computeBounds(pathBBox, true);

            left = pathBBox.left;
            top = pathBBox.top;
            right = pathBBox.right;
            bottom = pathBBox.bottom;
            dbgClipRect = createClipBox(left, top, right, bottom, scalarBorderWidth / 2);
            pathObj = new PathObj(
                  dbgClipRect,
                  color.intValue(),
                  scalarBorderWidth,
                  path,
                  pathFlags,
                  numSegs,
                  null,
                  null,
                  null);

            if (opacity != 100)
            {
               pathObj.setFillOpacity(opacity / 100.0);
               pathObj.setBlendMode(0);
            }
            pathObjs.addElement(pathObj);
            PdfAnnot.DebugPathObj.addClipBox(pathObjs, dbgClipRect);

         }

         if (lineEndings[1] != LINE_ENDING_NONE)
         {
            // endPnt true makes calcArrow point the head back along the line, so it sits on the
            // line instead of past its end.
            float[] arrowPts = calcArrow(endX, endY, lineRect.width, lineRect.height,
                  scalarBorderWidth, true);
            int pathFlags = PathObj.PATHFLAG_STYLE_STROKE;
            int numSegs = 2;
            float left, top, right, bottom;

            // default open ended line list
            path = new Path();
            path.moveTo(arrowPts[0], arrowPts[1]);
            path.lineTo(arrowPts[2], arrowPts[3]);
            path.lineTo(arrowPts[4], arrowPts[5]);

            // Same closing rule as the start arrow: a closed arrow adds the base as a third
            // segment.
            if (lineEndings[1] == LINE_ENDING_CLOSED_ARROW)
            {
               {
                  path.close(); // close the arrow
                  numSegs = 3;
               }

            }
            RectF pathBBox = new RectF();
            path.computeBounds(pathBBox, true);
            left = pathBBox.left;
            top = pathBBox.top;
            right = pathBBox.right;
            bottom = pathBBox.bottom;
            dbgClipRect = createClipBox(left, top, right, bottom, scalarBorderWidth / 2);
            pathObj = new PathObj(
                  dbgClipRect,
                  color.intValue(),
                  scalarBorderWidth,
                  path,
                  pathFlags,
                  numSegs,
                  null,
                  null,
                  null);

            if (opacity != 100)
            {
               pathObj.setFillOpacity(opacity / 100.0);
               pathObj.setBlendMode(0);
            }
            pathObjs.addElement(pathObj);
            PdfAnnot.DebugPathObj.addClipBox(pathObjs, dbgClipRect);
         }
      }
      return pathObjs;
   }

   private float[] calcArrow(float startX2, float startY2, float lineW, float lineH,
         float lineWidth, boolean endPnt)
   {
      // Parameters of the arrow for calculation
      float h; // length from tip to base along the line
      float hW; // half base width
      float angle;
      float sina, cosa; // sine and cosine of the angle
      float[] arrowPts = new float[6];

      // Multiply by lineWidth to look good with big line widths
      h = 7.7942f * lineWidth;
      hW = 4.5f * lineWidth;

      // an arrow at the end point points the other way
      if (endPnt)
      {
         // Negating both distances mirrors the arrow along the line. With lineWidth 2 on a
         // horizontal line ending at (x,y), the points become (x-15.59, y+9), (x-2, y) and
         // (x-15.59, y-9).
         h = -h;
         lineWidth = -lineWidth;
      }

      // Only the ratio and signs of lineW and lineH matter, so the inclusive +1 sizes used by
      // callers barely tilt the arrow.
      angle = (float) Math.atan2(lineH, lineW); // atan2 ensures that the calculated angle
      // is between -Pi and Pi
      sina = (float) Math.sin(angle);
      cosa = (float) Math.cos(angle);

      // first base corner, tip, second base corner
      arrowPts[0] = cosa * h + -sina * hW + startX2;
      arrowPts[1] = sina * h + cosa * hW + startY2;
      arrowPts[2] = cosa * lineWidth + startX2;
      arrowPts[3] = sina * lineWidth + startY2;
      arrowPts[4] = cosa * h + -sina * -hW + startX2;
      arrowPts[5] = sina * h + -hW * cosa + startY2;

      return arrowPts;
   }

   private XYRect getArrowRect(float[] pts)
   {
      int i, x, y;
      int xMin, yMin, xMax, yMax;

      xMin = Integer.MAX_VALUE;
      yMin = Integer.MAX_VALUE;
      xMax = Integer.MIN_VALUE;
      yMax = Integer.MIN_VALUE;

      // pick max and min
      for (i = 0; i < 6;)
      {
         // Coordinates are truncated toward zero before comparison, so the rect can miss a
         // fraction of a device unit, which the later padding covers.
         x = (int) pts[i++];
         y = (int) pts[i++];
         xMin = Math.min(xMin, x);
         yMin = Math.min(yMin, y);
         xMax = Math.max(xMax, x);
         yMax = Math.max(yMax, y);
      }
      // The +1 makes the rect inclusive of the extreme points, matching getDevRect.
      return new XYRect(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
   }

   public void parseLinePoints(PDFDict dict) throws Exception
   {
      XYPoint pt1, pt2;
      // The second /L point is read as (x + width, y + height) of userLineRect.
      userLineRect = parseRect(dict, "/L");
      // Without a CTM the device points stay null until getDevPoint converts them lazily.
      if (annotList.getPdfRender().hasCTM(pageNum))
      {
         CpdfRender render = annotList.getPdfRender();
         pt1 = render.cvtScaledUserToDev(userLineRect.x, userLineRect.y, pageNum);
         pt2 = render.cvtScaledUserToDev(userLineRect.x + userLineRect.width, userLineRect.y
               + userLineRect.height, pageNum);
         setDevPoint(START_POINT, pt1.x, pt1.y);
         setDevPoint(END_POINT, pt2.x, pt2.y);
      }

   }

   @Override
   protected int parseIntent(String intentString)
   {
      // Anything other than /LineArrow, including /LineDimension, maps to INTENT_DIMENSION.
      int intent = INTENT_DIMENSION;

      if (intentString.equals("/LineArrow"))
         intent = INTENT_ARROW;
      else if (intentString.equals("/LineDimension"))
         intent = INTENT_DIMENSION;
      else
         intent = INTENT_DIMENSION;
      return intent;
   }

   protected int[] parseLineEndings(PDFDict dict) throws Exception
   {
      Object obj;
      String name;
      int[] endings = null;
      // Only a PDFArray is read; any other /LE value is ignored like a missing one.
      obj = dict.lookup("/LE");
      // A missing /LE leaves the endings null and the intent unchanged. An array whose length is
      // not 2, or an entry that is not a name, throws. Unknown names are kept as no ending, and
      // intent still becomes INTENT_ARROW even if both are unknown.
      if (obj instanceof PDFArray)
      {
         PDFArray arr = (PDFArray) obj;
         int len = arr.getLength();

         if (len != 2)
            throw new Exception("Bad line ending array for annotation");
         else
            endings = new int[2];

         // start and end points
         for (int i = 0; i < 2; i++)
         {
            // Index 0 is the ending at the start point and index 1 the ending at the end point.
            obj = arr.get(i);
            if (obj instanceof String)
            {
               name = (String) obj;
               if ((name.equals("/OpenArrow")))
                  endings[i] = LINE_ENDING_ARROW;
               else if ((name.equals("/ClosedArrow")))
                  endings[i] = LINE_ENDING_CLOSED_ARROW;
               else
                  // no other way is drawn.
                  endings[i] = LINE_ENDING_NONE;
            }
            else
               throw new Exception("Bad line ending for annotation");
         }

         // set intent for lines that have some endings
         intent = INTENT_ARROW;
      }

      return endings;
   }

   protected void writeDictEntries(DataOutputStream out) throws Exception
   {
      XYPoint pt1, pt2;
      super.writeDictEntries(out);

      // write border width entry
      if (borderWidth != 1)
      {
         out.writeBytes("/BS<<");
         out.writeBytes("/W ");
         out.writeBytes(fltToNumberString(borderWidth, 3));
         out.writeBytes(">>");
      }

      // With a CTM these user points are converted back from the current device points, so
      // on-screen moves are saved.
      pt1 = getUserPoint(START_POINT);
      pt2 = getUserPoint(END_POINT);
      out.writeBytes("/L[");
      // scalar=100
      out.writeBytes(intToFloatString(pt1.x, 4, 100));
      out.writeByte(' ');
      out.writeBytes(intToFloatString(pt1.y, 4, 100));
      out.writeByte(' ');
      out.writeBytes(intToFloatString(pt2.x, 4, 100));
      out.writeByte(' ');
      out.writeBytes(intToFloatString(pt2.y, 4, 100));
      out.writeByte(']');

      // Endings are written only for the arrow intent. Name objects need no separator, so /LE
      // comes out as, for example, [/OpenArrow/None].
      if (intent == INTENT_ARROW)
      {
         out.writeBytes("/IT/LineArrow");
         out.writeBytes("/LE[");
         for (int i = 0; i < 2; i++)
         {
            if (lineEndings[i] == LINE_ENDING_ARROW)
               out.writeBytes("/OpenArrow");
            else if (lineEndings[i] == LINE_ENDING_CLOSED_ARROW)
               out.writeBytes("/ClosedArrow");
            else
               out.writeBytes("/None");
         }
         out.writeByte(']');
      }
   }

   protected String createAppearanceStream()
   {
      XYPoint userStartPt, userEndPt;
      StringBuffer buf = new StringBuffer();
      float startX, startY, endX, endY;
      // The stream uses standard PDF operators: RG sets the stroke color, w the line width, gs the
      // graphics state, m and l build the path, and S strokes it.
      if (color.isValid())
      {
         buf.append(color.toString());
         buf.append(" RG\n");
      }
      buf.append(borderWidth);
      buf.append(" w\n");
      // /R0 is assumed to be the graphics-state resource that carries the opacity.
      if (opacity != 100)
         buf.append("/R0 gs\n");

      userStartPt = getUserPoint(START_POINT);
      userEndPt = getUserPoint(END_POINT);

      startX = userStartPt.x;
      startY = userStartPt.y;
      endX = userEndPt.x;
      endY = userEndPt.y;

      buf.append(intToFloatString(userStartPt.x, 4, 100));
      buf.append(' ');
      buf.append(intToFloatString(userStartPt.y, 4, 100));
      buf.append(" m\n");
      buf.append(intToFloatString(userEndPt.x, 4, 100));
      buf.append(' ');
      buf.append(intToFloatString(userEndPt.y, 4, 100));
      buf.append(" l\n");
      buf.append("S\n");

      if (intent == INTENT_ARROW)
      {
         // A width of at least 1 keeps the arrowheads visible for zero-width borders, the same
         // rule used for the bounds.
         float lineWidth = Math.max(borderWidth, 1);
         // line endings
         float userLineW = (userEndPt.x - userStartPt.x) / 100.0f;
         float userLineH = (userEndPt.y - userStartPt.y) / 100.0f;
         float[] userArrowPts;

         if (lineEndings[0] != LINE_ENDING_NONE)
         {
            // Each ending becomes a three-point polyline, moved to its first base corner and drawn
            // through the tip to the other corner, then stroked on its own.
            userArrowPts = calcArrow(startX / 100.0f, startY / 100.0f, userLineW, userLineH,
                  lineWidth, false);
            buf.append(fltToFloatString(userArrowPts[0], 4));
            buf.append(' ');
            buf.append(fltToFloatString(userArrowPts[1], 4));
            buf.append(" m\n");
            for (int i = 2; i < userArrowPts.length; i += 2)
            {
               buf.append(fltToFloatString(userArrowPts[i], 4));
               buf.append(' ');
               buf.append(fltToFloatString(userArrowPts[i + 1], 4));
               buf.append(" l\n");
            }
            buf.append("S\n");
         }
         if (lineEndings[1] != LINE_ENDING_NONE)
         {
            userArrowPts = calcArrow(endX / 100.0f, endY / 100.0f, userLineW, userLineH, lineWidth,
                  true);
            buf.append(fltToFloatString(userArrowPts[0], 4));
            buf.append(' ');
            buf.append(fltToFloatString(userArrowPts[1], 4));
            buf.append(" m\n");
            for (int i = 2; i < userArrowPts.length; i += 2)
            {
               buf.append(fltToFloatString(userArrowPts[i], 4));
               buf.append(' ');
               buf.append(fltToFloatString(userArrowPts[i + 1], 4));
               buf.append(" l\n");
            }
            buf.append("S\n");
         }
      }
      return buf.toString();
   }

   private boolean closeToLine(float startX, float startY, float endX, float endY,
         float devX, float devY, float delta)
   {
      // The click point is projected onto the segment, the projection is clamped to the segment's
      // ends, and squared distances are compared so no square root is needed.
      float vX = endX - startX;
      float vY = endY - startY;
      float pX, pY, uC, distSq;
      float uDiv = vX * vX + vY * vY;

      // if start and end are the same point, measure from the start point
      if (vX == 0 && vY == 0)
      {
         pX = startX;
         pY = startY;
      }
      else
      {
         // uC is the projection's position along the segment, 0 at the start and 1 at the end. For
         // start (0,0), end (10,0) and click (5,3), uC = 50 / 100 = 0.5, so the nearest point is
         // (5,0).
         uC = ((devX - startX) * vX + (devY - startY) * vY) / uDiv;
         // Outside 0..1 the nearest point is an end point. A click at (15,0) gives uC = 1.5, which
         // picks (10,0).
         if (uC < 0)
         {
            pX = startX;
            pY = startY;
         }
         else if (uC > 1)
         {
            pX = endX;
            pY = endY;
         }
         else
         {
            pX = startX + uC * vX;
            pY = startY + uC * vY;
         }
      }

      // get square of distance from line
      distSq = (pX - devX) * (pX - devX) + (pY - devY) * (pY - devY);

      // Continuing the example with delta 4: (5,3) gives 9 < 16 and hits, while (15,0) gives 25
      // and misses.
      return distSq < (delta * delta);
   }
}
