/*
 * Holds an RGB color with 8 bits per channel plus alpha, built from components between 0 and 1 or
 * from a packed ARGB int, and formats it as space-separated operands, a gray value, a hex string
 * or a bracketed PDF array. A packed 0 means no color and is kept by storing INVALID in alpha,
 * which isValid, isGrayscale and intValue test.
 */
package com.cylevex.reader.cpdf;

/**
* An RGB color with alpha, as used by PDF annotations.
*/

public class PdfColor
{
   private int red;
   private int green;
   private int blue;

   private int alpha;
   private static final int INVALID = Integer.MAX_VALUE;

   /**
    * Components are scaled to 0–255 and rounded half up, e.g. 0.5 gives 127.5 + 0.5 = 128; alpha
    * is opaque and inputs are not clamped.
    */
   PdfColor(double  redValue, double greenValue, double blueValue)
   {
     alpha = 255;
     red = (int) ((redValue * 255) + .5);
     green = (int) ((greenValue * 255) + .5);
     blue = (int) ((blueValue * 255) + .5);
   }

   PdfColor(int color)
   {
     // Only exactly 0 means no color; any other value is unpacked with alpha in the top byte, e.g.
     // 0x80FF0000 gives alpha 128 and red 255.
     if (color == 0)	// no color
         alpha = INVALID;
     else
     {
       alpha = color>>24 & 0xff;
       red = color>>16 & 0xff;
       green = color >> 8 & 0xff;
       blue = color & 0xff;
     }
   }

   public int intValue()
   {
     // Repacks in the same layout; an invalid color gives 0, the constructor's no-color input.
     return (alpha == INVALID ? 0 : 
              alpha<<24 | red<<16 | green<<8 | blue);
   }

  /**
   * Returns false for a color that was created without a value.
   */
   boolean isValid()
   {
      return alpha != INVALID;
   }

   boolean isGrayscale()
   {
     return alpha != INVALID && red == green && green == blue;
   }

   public String toString()
   {
     StringBuffer sb = new StringBuffer();
     sb.append(PdfUtils.intToNumberStr(red, 10, 255));
     sb.append(' ');
     sb.append(PdfUtils.intToNumberStr(green, 10, 255));
     sb.append(' ');
     sb.append(PdfUtils.intToNumberStr(blue, 10, 255));
     return sb.toString();
   }

   String toGrayString()
   {
     return PdfUtils.intToNumberStr(red, 10, 255);
   }

   String toHexString()
   {
     StringBuffer sb = new StringBuffer();

     // Each channel is padded to two digits, e.g. red 10 gives "0A".
     if (red < 0x10)
        sb.append('0');
     sb.append(Integer.toHexString(red).toUpperCase());

     if (green < 0x10)
        sb.append('0');
     sb.append(Integer.toHexString(green).toUpperCase());

     if (blue < 0x10)
        sb.append('0');
     sb.append(Integer.toHexString(blue).toUpperCase());

     return sb.toString();
   }

   String toPDFString()
   {
     StringBuffer sb = new StringBuffer();
     sb.append('[');
     sb.append(PdfUtils.intToFloatStr(red, 10, 255));
     sb.append(' ');
     sb.append(PdfUtils.intToFloatStr(green, 10, 255));
     sb.append(' ');
     sb.append(PdfUtils.intToFloatStr(blue, 10, 255));
     sb.append(']');
     return sb.toString();
   }
}
