/*
 * Describes one text rendering setup: size, fill and stroke colors, stroke width, base transform,
 * rotation and the source GfxFont, with font traits and fill/stroke mode packed into a style
 * bitmask. makeHashCode turns such inputs into a CRC32 key, and the constructor stores whatever
 * hash the caller supplies rather than computing one.
 */
package com.cylevex.reader.render;

import com.cylevex.reader.pdf.GfxFont;

import java.util.zip.CRC32;

public class FontObj {

  public static final int FONTOBJ_BOLD = 1;
  public static final int FONTOBJ_ITALIC = 2;
  public static final int FONTOBJ_SERIF = 4;
  public static final int FONTOBJ_FIXED = 8;
  public static final int FONTOBJ_FILL = 0x10;
  public static final int FONTOBJ_STROKE = 0x20;
  /**
   * Equals FONTOBJ_FILL | FONTOBJ_STROKE, the style when both fill and stroke are set.
   */
  public static final int FONTOBJ_FILL_STROKE = 0x30;
  
  public int fontSize;
  public int color;
  public int strokeColor;
  public float strokeWidth;
  /**
   * The constructor sets only entries 0 to 3; entries 4 and 5 stay 0.
   */
  public int[] baseTransform = new int[6];
  public int rotation;
  public GfxFont gfxFont;
  public int hashCode;
  public int style;
  public boolean bUseSystemFont;
  
  /**
   * gfxFont must be non-null since its traits are read at once. style starts at 0, so a bold font
   * with fill only ends as 1 | 0x10 = 0x11.
   */
  public FontObj(int fontSize, int color, boolean bFill, boolean bStroke, int strokeColor, float strokeWidth, int baseTransformA, int baseTransformB, int baseTransformC, int baseTransformD, int rotation, GfxFont gfxFont, int hashCode) {
    
    this.fontSize = fontSize;
    this.color = color;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
    this.baseTransform[0] = baseTransformA;
    this.baseTransform[1] = baseTransformB;
    this.baseTransform[2] = baseTransformC;
    this.baseTransform[3] = baseTransformD;
    this.rotation = rotation;
    this.gfxFont = gfxFont;
    this.hashCode = hashCode;
      
    if (this.gfxFont.isBold())
      style |= FONTOBJ_BOLD;
    if (this.gfxFont.isItalic())
      style |= FONTOBJ_ITALIC;
    if (this.gfxFont.isSerif())
      style |= FONTOBJ_SERIF;
    if (this.gfxFont.isFixedWidth())
      style |= FONTOBJ_FIXED;
    if (bFill)
      style |= FONTOBJ_FILL;
    if (bStroke)
      style |= FONTOBJ_STROKE;
    
    if (this.gfxFont.getFontSrc() == GfxFont.FONTSRC_SYSTEM){
      bUseSystemFont = true;
    }
  }
  
  /**
   * Packs the inputs into 32 fixed bytes and returns their CRC32; equal inputs give equal values,
   * but different inputs can collide.
   */
  public static int makeHashCode(int fontSizeA, int colorA, boolean bFillA, boolean bStrokeA, int strokeColor, float strokeWidth, int baseTransformA, int baseTransformB, int baseTransformC, int baseTransformD, int rotationA, GfxFont gfxFontA) {
    
    CRC32 c = new CRC32();
    byte []b = new byte[32];
    
    if (gfxFontA.isBold())
      b[0] = 1;
    if (gfxFontA.isItalic())
      b[1] = 1;
    if (gfxFontA.isSerif())
      b[2] = 1;
    if (gfxFontA.isFixedWidth())
      b[3] = 1;
    
    // Only the low 16 bits of the size and the four transform entries are kept, so sizes 12 and
    // 65548 give the same bytes.
    b[4] = (byte) fontSizeA;
    b[5] = (byte) (fontSizeA >> 8);
    
    b[6] = (byte) baseTransformA;
    b[7] = (byte) (baseTransformA >> 8);
    
    b[8] = (byte) baseTransformB;
    b[9] = (byte) (baseTransformB >> 8);
    
    b[10] = (byte) baseTransformC;
    b[11] = (byte) (baseTransformC >> 8);
    
    b[12] = (byte) baseTransformD;
    b[13] = (byte) (baseTransformD >> 8);
    
    // Fill Color
    b[14] = (byte) colorA;
    b[15] = (byte) (colorA >> 8);
    b[16] = (byte) (colorA >> 16);
    b[17] = (byte) (colorA >> 24);
    
    // Font Object's Hash Code
    b[18] = (byte) gfxFontA.hashCode();
    b[19] = (byte) (gfxFontA.hashCode()>> 8);
    b[20] = (byte) (gfxFontA.hashCode()>> 16);
    b[21] = (byte) (gfxFontA.hashCode()>> 24);
    
    if (bFillA)
      b[22] = 1;
    
    if (bStrokeA)
      b[23] = 1;

    // Stroke Color
    b[24] = (byte) strokeColor;
    b[25] = (byte) (strokeColor >> 8);
    b[26] = (byte) (strokeColor >> 16);
    b[27] = (byte) (strokeColor >> 24);

    // Stroke width scaled by 100 to keep two decimal places
    int tempStrokeWidth = (int) (strokeWidth * 100);
    // The scaled width truncates; e.g. 1.5 gives 150 and 0.004 gives 0.
    b[28] = (byte) (tempStrokeWidth);
    b[29] = (byte) (tempStrokeWidth >> 8);
    b[30] = (byte) (tempStrokeWidth >> 16);
    b[31] = (byte) (tempStrokeWidth >> 24);
    
    c.update(b);
    // CRC32 yields an unsigned 32-bit value in a long; the int cast keeps its bits, so the result
    // may be negative.
    int crc32 = (int) c.getValue();
    
    return crc32;
  }
  
  public void clearGlyphCache() {
    gfxFont.clearGlyphCache();
  }
  
  public int getFontSize() {
    return fontSize;
  }

}
