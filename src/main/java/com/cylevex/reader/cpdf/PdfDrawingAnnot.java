/*
 * Represents square, circle, polygon and polyline markup annots, built either from parameters for
 * a new annot or from an existing dictionary. Only square and circle carry a fill color and four
 * rect insets that keep the stored user rect inside the border: parsing /RD shrinks the rect,
 * writeRect grows it back on output, and updateBoundingRect resets the insets from the border
 * width when the width changes. Each setter rebuilds the render objects before marking the annot
 * dirty, and drawing and appearance output go through the inherited renderer.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

/**
* A drawing annotation (square, circle, polygon or polyline) in an /Annots array.
*/
public class PdfDrawingAnnot extends PdfMarkupAnnot
{
   /**
    * Order as used by writeRect: index 0 moves the left edge out, 3 the bottom, 2 the right and 1
    * the top; all stay zero for polygon and polyline.
    */
   private int[]    rectDiffs;
   protected PdfColor	fillColor;

  /*
   * Create annotations.
   */

   protected PdfDrawingAnnot(int type,
                             String subject,
                             Vector<?> coords,
                             int rotate,
                             int pageNum,
                             String author,
                             int strokeColor,
                             int fillColor,
                             float borderWidth,
                             PdfAnnotList annotList)
   {
      super(type, subject, coords, rotate, pageNum, author, strokeColor, borderWidth, annotList);

      rectDiffs = new int[4];

      if (subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE)
      {
         this.fillColor = new PdfColor(fillColor);
         // Each inset is half the border width times 100, truncated, e.g. width 3 gives 150 on
         // every side; fillColor stays null for polygon and polyline.
         rectDiffs[0] = rectDiffs[1] = rectDiffs[2] = rectDiffs[3] = (int) ((borderWidth * 100) / 2);
      }
   }

   protected PdfDrawingAnnot(int subtype,
                             PDFDict dict,
                             PDFRef ref,
                             int rotateAngle,
                             int pageNum,
                             PdfAnnotList annotList) throws Exception
   {
      super(subtype, dict, ref, rotateAngle, pageNum, annotList);
      parseDrawingEntries(dict);
   }

  /**
   * Only Square and Circle are supported.
   */
   public boolean isSupported()
   {
      return subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE;
   }

   public boolean isDrawing()
   {
      return true;
   }

   /*
    * Maps an annot subtype to its render type.
    */
   protected int getType(int subtype)
   {
      // Other subtypes map to UNKNOWN. getSubtype inverts only RECTANGLE and OVAL.
      return subtype == SUBTYPE_SQUARE ? RECTANGLE :
             subtype == SUBTYPE_CIRCLE ? OVAL :
             subtype == SUBTYPE_POLYGON ? (intent == INTENT_CLOUD ? CLOUD : POLYGON) :
             subtype == SUBTYPE_POLYLINE ? POLYGON_LINE :
             UNKNOWN;
   }

   protected int getSubtype(int type)
   {
      return type == RECTANGLE ? SUBTYPE_SQUARE :
             type == OVAL ? SUBTYPE_CIRCLE :
             SUBTYPE_UNKNOWN;
   }

   protected String getSubtypeName()
   {
      return subtype == SUBTYPE_SQUARE ? "Square" :
             subtype == SUBTYPE_CIRCLE ? "Circle" :
             subtype == SUBTYPE_POLYGON ? "Polygon" :
             subtype == SUBTYPE_POLYLINE ? "PolyLine" : super.getSubtypeName();
   }

   public XYRect getDevRect()
   {
      return makeScalarRect(super.getDevRect());
   }

   public PdfColor getFillColor()
   {
      return fillColor;
   }

   /**
    * Replaces any insets read from /RD with those implied by the new width.
    */
   protected void updateBoundingRect(float oldWidth, float newWidth)
   {
      if (subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE)
         rectDiffs[0] = rectDiffs[1] = rectDiffs[2] = rectDiffs[3] = (int) ((newWidth * 100) / 2);
      else
         super.updateBoundingRect(oldWidth, newWidth);
   }

   public void setForeColor(int newColor)
   {
     color = new PdfColor(newColor);
     createRenderObjs();
     setDirty(true);
   }

   public void setFillColor(int newColor)
   {
     fillColor = new PdfColor(newColor);
     createRenderObjs();
     setDirty(true);
   }

   public void setBorderWidth(float newWidth)
   {
     // updateBoundingRect needs the old width, so it runs before borderWidth is replaced;
     // createRenderObjs then draws with the new one.
     updateBoundingRect(borderWidth, newWidth);
     borderWidth = newWidth;
     createRenderObjs();
     setDirty(true);
   }

   public Vector<RenderObj> createRenderObjs(XYRect devR, int rectIndex, boolean readMode)
   {
      return renderer.renderToObjects(devR, rectIndex, readMode);
   }

   protected void parseDrawingEntries(PDFDict dict) throws Exception
   {
      // Every subtype starts with zero insets; only square and circle read /RD.
      rectDiffs = new int[4];

      if (subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE)
      {
         try
         {
            // Shrinks userRect by the insets, e.g. x 1000 with a left inset of 50 becomes 1050,
            // and writeRect adds them back. A missing or malformed /RD reads as zero insets.
            rectDiffs = parseNumericArray(dict, "/RD");
            userRect.x += rectDiffs[0];
            userRect.y += rectDiffs[3];
            userRect.width -= rectDiffs[0] + rectDiffs[2];
            userRect.height -= rectDiffs[1] + rectDiffs[3];

            if (annotList.getPdfRender().hasCTM(pageNum))
            {
               // recompute the device rect from the adjusted user rect
               XYRect devR = userToDevRect(userRect);
               assignDevRect(makeScalarRect(devR));
            }

            // Left unset if anything above in this block throws.
            fillColor = parseColor(dict, "/IC");
         }
         catch (Exception ignore)
         { }
      }
   }

   protected void writeRect(StringBuffer sb, String key, XYRect r)
   {
      sb.append(key);
      sb.append('[');
      // Undoes the shrink made when /RD was parsed, e.g. a stored x of 1050 with a left inset of
      // 50 is written as 1000.
      sb.append(intToFloatString(r.x - rectDiffs[0], 4, 100));
      sb.append(' ');
      sb.append(intToFloatString(r.y - rectDiffs[3], 4, 100));
      sb.append(' ');
      sb.append(intToFloatString(r.x + r.width + rectDiffs[2], 4, 100));
      sb.append(' ');
      sb.append(intToFloatString(r.y + r.height + rectDiffs[1], 4, 100));
      sb.append(']');
   }

   protected void writeRect(DataOutputStream dos, String key, XYRect r) throws Exception
   {
      dos.writeBytes(key);
      dos.write('[');
      dos.writeBytes(intToFloatString(r.x - rectDiffs[0], 4, 100));
      dos.write(' ');
      dos.writeBytes(intToFloatString(r.y - rectDiffs[3], 4, 100));
      dos.write(' ');
      dos.writeBytes(intToFloatString(r.x + r.width + rectDiffs[2], 4, 100));
      dos.write(' ');
      dos.writeBytes(intToFloatString(r.y + r.height + rectDiffs[1], 4, 100));
      dos.write(']');
   }

   protected void writeDictEntries(DataOutputStream dos) throws Exception
   {
      super.writeDictEntries(dos);

      // /BS is omitted for a width of 1.
      if (borderWidth != 1)
      {
         dos.writeBytes("/BS");
         dos.writeBytes("<<");
         dos.writeBytes("/W ");
         dos.writeBytes(fltToNumberString(borderWidth, 3));
         dos.writeBytes(">>");
      }

      // /RD is written from the current border width, not from the parsed insets, e.g. width 3
      // gives half of 3 on each side; it matches rectDiffs once the new-annot constructor or
      // updateBoundingRect has set them.
      if (subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE)
      {
         String halfWidth = fltToNumberString(borderWidth / 2, 3);
         dos.writeBytes("/RD");
         dos.writeBytes("[");
         dos.writeBytes(halfWidth);
         dos.write(' ');
         dos.writeBytes(halfWidth);
         dos.write(' ');
         dos.writeBytes(halfWidth);
         dos.write(' ');
         dos.writeBytes(halfWidth);
         dos.writeBytes("]");
      }
   }

   protected String createAppearanceStream()
   {
      byte[] b = renderer.renderToStream(getUserRect());
      // Bytes are decoded with the platform default charset.
      return new String(b);	
   }

   protected void writeFillColor(DataOutputStream dos) throws Exception
   {
      // Only square and circle write /IC, and only when the fill color holds a value.
      if (subtype == SUBTYPE_SQUARE || subtype == SUBTYPE_CIRCLE)
         if (fillColor.isValid())
         {
            dos.writeBytes("/IC");
            dos.writeBytes(fillColor.toPDFString());
         }
   }
}
