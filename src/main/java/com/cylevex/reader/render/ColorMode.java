/*
 * Holds a background and foreground ARGB color pair, with preset pairs for normal, night and sepia
 * display; the no-argument constructor gives black on white.
 */
package com.cylevex.reader.render;

public class ColorMode {

  public static final int NORMAL_BACK_COLOR = 0xffffffff;
  public static final int NORMAL_FORE_COLOR = 0xff000000;

  public static final int NIGHT_BACK_COLOR = 0xff000000;
  public static final int NIGHT_FORE_COLOR = 0xffcccccc;

  public static final int SEPIA_BACK_COLOR = 0xffe9d8ba;
  public static final int SEPIA_FORE_COLOR = 0xff5a4129;

  public int backColor;
  public int foreColor;
  
  public ColorMode() {
    this.backColor = NORMAL_BACK_COLOR;
    this.foreColor = NORMAL_FORE_COLOR;
  }
  
  public ColorMode(int backColor, int foreColor) {
    this.backColor = backColor;
    this.foreColor = foreColor;
  }
  
  /**
   * Two modes are equal when both background and foreground colors match.
   */
  public boolean equals(Object obj) {
    return (((ColorMode)obj).backColor == this.backColor) && (((ColorMode)obj).foreColor == this.foreColor); 
  }
}
