/*
 * Keeps an ink annotation's strokes in two forms and converts between them through the page's
 * CpdfRender. Device points are used for hit testing, moving and drawing; integer hundredths of
 * user units are used for the PDF file. Strokes read from a file stay in userPaths until
 * getDevPaths finds a page CTM. After that, devPaths is the working copy, and getUserPaths
 * rebuilds the saved points from it. The screen path and the written appearance stream use the
 * same midpoint smoothing: quadratic on screen, and the equivalent cubic in the PDF.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;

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

/**
 * An ink (freehand) annotation: one or more strokes, each a list of points. Strokes drawn with
 * the pencil arrive in device coordinates (devPaths); strokes read from /InkList are kept in
 * scaled user coordinates (userPaths, hundredths) until the page CTM allows converting them. The
 * device rect stored by the superclass is the bounds of all points, padded on every side.
 */
class PdfInkAnnot extends PdfDrawingAnnot
{
   /**
    * For strokes read from a file this stays null until the first getDevPaths call that has a CTM.
    * setDevRect edits these points in place.
    */
   private Vector<Vector<XYPoint>> devPaths;
   private Vector<int[]>           userPaths;  // x y x y ... per stroke, from /InkList

   /**
    * @param rects one Vector<XYPoint> per stroke, in device coordinates; the points are copied
    */
   protected PdfInkAnnot(int aType, String aSubject, Vector<?> rects, int rot, int pNum,
         String a, int colVal, float w, PdfAnnotList aList)
   {
      super(aType, aSubject, rects, rot, pNum, a, colVal, 0, w, aList);

      devPaths = new Vector<Vector<XYPoint>>();
      // Each point is copied, so setDevRect, which moves points in place, leaves the caller's
      // vectors untouched.
      for (int i = 0; i < rects.size(); i++)
      {
         Vector<?> stroke = (Vector<?>) rects.elementAt(i);
         Vector<XYPoint> pts = new Vector<XYPoint>(stroke.size());
         for (int j = 0; j < stroke.size(); j++)
            pts.addElement(new XYPoint((XYPoint) stroke.elementAt(j)));
         devPaths.addElement(pts);
      }
   }

   protected PdfInkAnnot(int type1, PDFDict dict, PDFRef ref, int rot, int pNum,
         PdfAnnotList a) throws Exception
   {
      super(type1, dict, ref, rot, pNum, a);
      // devPaths stays null here; the conversion waits for getDevPaths.
      parseInkList(dict);
   }

   public boolean isSupported()
   {
      return true;
   }

   protected int getType(int subtype)
   {
      return PENCIL;
   }

   protected int getSubtype(int aType)
   {
      return SUBTYPE_INK;
   }

   protected String getSubtypeName()
   {
      return "Ink";
   }

   public PdfColor getFillColor()
   {
      return new PdfColor(0);
   }

   /**
    * Runs from PdfAnnot's constructor, before this class's fields are set, so it only uses its
    * arguments.
    */
   protected XYRect calcBoundingRect(Vector<?> rects, float bW)
   {
      return paddedBounds(rects, bW);
   }

   // Bounds of all points, padded by half the stroke width plus 5 on every side. With width 1 the
   // pad is 7, so the 6x6 loop that a tap leaves becomes 20x20.
   private static XYRect paddedBounds(Vector<?> paths, float bW)
   {
      int xMin = Integer.MAX_VALUE;
      int yMin = Integer.MAX_VALUE;
      int xMax = Integer.MIN_VALUE;
      int yMax = Integer.MIN_VALUE;

      for (int i = 0; i < paths.size(); i++)
      {
         Vector<?> stroke = (Vector<?>) paths.elementAt(i);
         for (int j = 0; j < stroke.size(); j++)
         {
            XYPoint pt = (XYPoint) stroke.elementAt(j);
            xMin = Math.min(xMin, pt.x);
            yMin = Math.min(yMin, pt.y);
            xMax = Math.max(xMax, pt.x);
            yMax = Math.max(yMax, pt.y);
         }
      }
      // Example with a pad of 7: points spanning x 100 to 140 give a rect at x 93 with width 54.
      int pad = getPad(bW);
      return new XYRect(xMin - pad, yMin - pad, xMax - xMin + pad * 2, yMax - yMin + pad * 2);
   }

   private static int getPad(float bW)
   {
      // The product is truncated to int before halving, so the pad is a whole number of device
      // units.
      return ((int) (SCALE_USER_TO_DEV * bW) / 2) + 5;
   }

   /**
    * Moves and scales every point from the current box to r, as the selection handles drag or
    * resize it. The padding stays the same, so the points map from inner box to inner box.
    */
   public void setDevRect(XYRect r)
   {
      // Converting first means parsed strokes move too. Without a CTM the list is empty and only
      // the rect changes.
      Vector<Vector<XYPoint>> paths = getDevPaths();
      XYRect oldR = getDevRect();
      XYRect newR = makeScalarRect(r);
      int pad = getPad(borderWidth);
      // These are the box sizes without padding. Example with a pad of 7: an old rect at x 0 with
      // width 40 and a new rect at x 100 with width 66 give inner widths 26 and 52. A point at x
      // 20 has dx 13, which scales to 26, so the point lands at 100 + 7 + 26 = 133.
      int oldW = oldR.width - pad * 2;
      int oldH = oldR.height - pad * 2;
      int newW = newR.width - pad * 2;
      int newH = newR.height - pad * 2;

      for (int i = 0; i < paths.size(); i++)
      {
         Vector<XYPoint> stroke = paths.elementAt(i);
         for (int j = 0; j < stroke.size(); j++)
         {
            XYPoint pt = stroke.elementAt(j);
            int dx = pt.x - (oldR.x + pad);
            int dy = pt.y - (oldR.y + pad);
            // A stroke with no width or no height leaves that offset unscaled rather than dividing
            // by zero. The long product keeps large offsets times large sizes from overflowing
            // int.
            if (oldW > 0)
               dx = (int) ((long) dx * newW / oldW);
            if (oldH > 0)
               dy = (int) ((long) dy * newH / oldH);
            pt.x = newR.x + pad + dx;
            pt.y = newR.y + pad + dy;
         }
      }
      // newR, not r, is stored, so the box matches what the points were scaled to.
      super.setDevRect(newR);
   }

   /**
    * A new width only changes the padding; the strokes stay where they are.
    */
   protected void updateBoundingRect(float oldBorderWidth, float newBorderWidth)
   {
      Vector<Vector<XYPoint>> paths = getDevPaths();
      // An empty list means there is no CTM yet or there are no strokes; the old rect is kept in
      // that case.
      if (!paths.isEmpty())
         super.setDevRect(paddedBounds(paths, newBorderWidth));
   }

   public boolean contains(int devX, int devY, boolean forAppend)
   {
      if (forAppend)
         return false;
      if (!getDevRect().contains(devX, devY))
         return false;

      // Inside the box only a tap near a stroke counts, so taps through the empty interior reach
      // the annotations underneath.
      float delta = (borderWidth / 2 + 9) * SCALE_USER_TO_DEV;
      // A tap counts when it lies within delta of a segment: half the stroke width plus 9 user
      // units, scaled to device units.
      Vector<Vector<XYPoint>> paths = getDevPaths();
      for (int i = 0; i < paths.size(); i++)
      {
         Vector<XYPoint> stroke = paths.elementAt(i);
         XYPoint prev = null;
         for (int j = 0; j < stroke.size(); j++)
         {
            XYPoint pt = stroke.elementAt(j);
            // A stroke's first point is tested as a zero-length segment, so a one-point stroke is
            // hit near its dot.
            if (closeToSegment(prev != null ? prev : pt, pt, devX, devY, delta))
               return true;
            prev = pt;
         }
      }
      return false;
   }

   private static boolean closeToSegment(XYPoint p1, XYPoint p2, float x, float y, float delta)
   {
      float vX = p2.x - p1.x;
      float vY = p2.y - p1.y;
      float pX = p1.x;
      float pY = p1.y;
      float uDiv = vX * vX + vY * vY;

      // the nearest point of the segment, or its start when it has no length
      if (uDiv != 0)
      {
         // u is where the tap projects onto the segment, as a fraction of its length, clamped to
         // 0..1. Example: p1 (0,0), p2 (10,0) and a tap at (4,3) give u = 40/100 = 0.4. The
         // nearest point is (4,0), and the squared distance 9 is compared with delta squared.
         float u = Math.max(0, Math.min(1, ((x - p1.x) * vX + (y - p1.y) * vY) / uDiv));
         pX += u * vX;
         pY += u * vY;
      }
      return (pX - x) * (pX - x) + (pY - y) * (pY - y) < delta * delta;
   }

   /**
    * All strokes as one stroked path, smoothed as the pencil draws them: a quadratic curve from
    * each point to the midpoint of the next, then a line to the last point.
    */
   public Vector<RenderObj> createRenderObjs(XYRect bbox, int ordinal, boolean readMode)
   {
      Vector<RenderObj> pathObjs = new Vector<RenderObj>();
      Vector<Vector<XYPoint>> paths = getDevPaths();
      Path path = new Path();
      int numSegs = 0;

      for (int i = 0; i < paths.size(); i++)
      {
         Vector<XYPoint> stroke = paths.elementAt(i);
         if (stroke.isEmpty())
            continue;
         XYPoint pt1 = stroke.elementAt(0);
         // Each stroke starts a new subpath, so strokes are not joined to each other.
         path.moveTo(pt1.x, pt1.y);
         for (int j = 1; j < stroke.size(); j++)
         {
            XYPoint pt2 = stroke.elementAt(j);
            // Example with points A, B and C: moveTo A, a quad with control A to the midpoint of
            // AB, a quad with control B to the midpoint of BC, then the lineTo below reaches C.
            path.quadTo(pt1.x, pt1.y, (pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f);
            pt1 = pt2;
         }
         path.lineTo(pt1.x, pt1.y);
         // This counts points, not curves, for each stroke.
         numSegs += stroke.size();
      }

      // The stroke width is scaled from user units to device units.
      PathObj pathObj = new PathObj(new XYRect(bbox), color.intValue(), borderWidth * SCALE_USER_TO_DEV,
            path, PathObj.PATHFLAG_STYLE_STROKE | PathObj.PATHFLAG_STROKE_ROUNDED, numSegs, null, null,
            null);
      if (opacity != 100)
      {
         // opacity is a percentage, so 50 becomes a fill opacity of 0.5.
         pathObj.setFillOpacity(opacity / 100.0);
         pathObj.setBlendMode(0);
      }
      pathObjs.addElement(pathObj);
      return pathObjs;
   }

   // Device points, converted from the /InkList points once the page CTM exists. Without a CTM
   // there is nothing to show yet and an empty list is returned.
   private Vector<Vector<XYPoint>> getDevPaths()
   {
      if (devPaths == null)
      {
         CpdfRender render = annotList.getPdfRender();
         // Nothing is cached while the CTM is missing, so a later call converts once the CTM
         // exists.
         if (!render.hasCTM(pageNum))
            return new Vector<Vector<XYPoint>>();
         devPaths = new Vector<Vector<XYPoint>>(userPaths.size());
         for (int i = 0; i < userPaths.size(); i++)
         {
            int[] u = userPaths.elementAt(i);
            Vector<XYPoint> pts = new Vector<XYPoint>(u.length / 2);
            // Only pairs are read; an odd trailing coordinate is dropped.
            for (int j = 0; j + 1 < u.length; j += 2)
               pts.addElement(render.cvtScaledUserToDev(u[j], u[j + 1], pageNum));
            devPaths.addElement(pts);
         }
      }
      return devPaths;
   }

   // Scaled user points (hundredths), from the device points when the page CTM exists, as
   // PdfLineAnnot does, so moved strokes are written where they are shown.
   private Vector<int[]> getUserPaths()
   {
      CpdfRender render = annotList.getPdfRender();
      // Without a CTM the strokes were never converted, so the parsed values are written
      // unchanged.
      if (!render.hasCTM(pageNum))
         return userPaths;

      Vector<Vector<XYPoint>> paths = getDevPaths();
      Vector<int[]> result = new Vector<int[]>(paths.size());
      for (int i = 0; i < paths.size(); i++)
      {
         Vector<XYPoint> stroke = paths.elementAt(i);
         int[] u = new int[stroke.size() * 2];
         for (int j = 0; j < stroke.size(); j++)
         {
            XYPoint pt = stroke.elementAt(j);
            XYPoint userPt = render.cvtDevToScaledUser(pt.x, pt.y, pageNum);
            u[j * 2] = userPt.x;
            u[j * 2 + 1] = userPt.y;
         }
         result.addElement(u);
      }
      return result;
   }

   /**
    * /InkList is an array of strokes, each an array of alternating x and y user coordinates.
    * Anything else throws, and the annotation is skipped.
    */
   protected void parseInkList(PDFDict dict) throws Exception
   {
      Object obj = dict.lookup("/InkList");
      if (!(obj instanceof PDFArray))
         throw new Exception("Bad ink list for annotation");
      PDFArray list = (PDFArray) obj;
      userPaths = new Vector<int[]>(list.getLength());
      for (int i = 0; i < list.getLength(); i++)
      {
         obj = list.get(i);
         if (!(obj instanceof PDFArray))
            throw new Exception("Bad ink list for annotation");
         PDFArray stroke = (PDFArray) obj;
         int[] u = new int[stroke.getLength()];
         for (int j = 0; j < u.length; j++)
         {
            obj = stroke.get(j);
            if (!(obj instanceof Number))
               throw new Exception("Bad ink list for annotation");
            // The value is rounded to hundredths: 12.345 gives 1234.5 + 0.5, which truncates to
            // 1235.
            u[j] = (int) (100 * ((Number) obj).doubleValue() + 0.5);
         }
         userPaths.addElement(u);
      }
   }

   protected void writeDictEntries(DataOutputStream out) throws Exception
   {
      // /BS comes from PdfDrawingAnnot
      super.writeDictEntries(out);

      Vector<int[]> paths = getUserPaths();
      // This writes /InkList[[x y x y ...][...]], one bracketed array per stroke, with single
      // spaces between numbers and nothing between arrays.
      out.writeBytes("/InkList[");
      for (int i = 0; i < paths.size(); i++)
      {
         int[] u = paths.elementAt(i);
         out.writeByte('[');
         for (int j = 0; j < u.length; j++)
         {
            if (j > 0)
               out.writeByte(' ');
            out.writeBytes(intToFloatString(u[j], 4, 100));
         }
         out.writeByte(']');
      }
      out.writeByte(']');
   }

   /**
    * The strokes in user coordinates, round capped and joined. Each quadratic segment of the
    * on-screen path becomes the cubic with the same shape: control points two thirds of the way
    * from each end to the quadratic's control point.
    */
   protected String createAppearanceStream()
   {
      StringBuffer buf = new StringBuffer();
      if (color.isValid())
      {
         // The stroke colour is set with the RG operator, then the line width with w.
         buf.append(color.toString());
         buf.append(" RG\n");
      }
      buf.append(borderWidth);
      buf.append(" w\n");
      // Round line caps (1 J) and round line joins (1 j) match PATHFLAG_STROKE_ROUNDED on screen.
      buf.append("1 J 1 j\n");
      // When opacity is not 100, this selects the graphics state named /R0 from the stream's
      // resources.
      if (opacity != 100)
         buf.append("/R0 gs\n");

      Vector<int[]> paths = getUserPaths();
      for (int i = 0; i < paths.size(); i++)
      {
         int[] u = paths.elementAt(i);
         // A stroke needs at least one point.
         if (u.length < 2)
            continue;
         float x0 = u[0] / 100.0f;
         float y0 = u[1] / 100.0f;
         appendPoint(buf, x0, y0, " m\n");
         // the start of the next segment: the midpoint reached by the previous one
         float sX = x0;
         float sY = y0;
         for (int j = 2; j + 1 < u.length; j += 2)
         {
            float x1 = u[j] / 100.0f;
            float y1 = u[j + 1] / 100.0f;
            float mX = (x0 + x1) / 2;
            float mY = (y0 + y1) / 2;
            // Example: a start s of (0,0), a control point of (3,0) and a next point of (3,6) give
            // a midpoint of (3,3). The curve is then 2 0, 3 1, 3 3 c.
            appendPoint(buf, sX + (x0 - sX) * 2 / 3, sY + (y0 - sY) * 2 / 3, " ");
            appendPoint(buf, mX + (x0 - mX) * 2 / 3, mY + (y0 - mY) * 2 / 3, " ");
            appendPoint(buf, mX, mY, " c\n");
            sX = mX;
            sY = mY;
            x0 = x1;
            y0 = y1;
         }
         // The stroke ends with a straight line to its last point, as lineTo does on screen.
         appendPoint(buf, x0, y0, " l\n");
      }
      // One S strokes every subpath at once.
      buf.append("S\n");
      return buf.toString();
   }

   private static void appendPoint(StringBuffer buf, float x, float y, String op)
   {
      buf.append(fltToFloatString(x, 4));
      buf.append(' ');
      buf.append(fltToFloatString(y, 4));
      buf.append(op);
   }
}
