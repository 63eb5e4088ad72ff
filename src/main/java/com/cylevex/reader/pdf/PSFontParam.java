/*
 * A plain holder whose four fields are set once in the constructor.
 */
package com.cylevex.reader.pdf;

/**
 * One psFont or psFont16 setting: the PostScript font used for a PDF font name (or, for 16-bit
 * fonts, a collection) and writing mode.
 */
class PSFontParam {
  String pdfFontName;
  int wMode;
  String psFontName;
  String encoding;

  PSFontParam(String pdfFontNameA, int wModeA, String psFontNameA, String encodingA) {
    pdfFontName = pdfFontNameA;
    wMode = wModeA;
    psFontName = psFontNameA;
    encoding = encodingA;
  }
}
