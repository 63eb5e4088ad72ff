/*
 * Represents a DeviceN colour space. parse builds it from a PDF array of colorant names, an
 * alternate space and a tint function. Each conversion pushes a colour's components through the
 * tint function into the alternate space, then hands the result to that space. At most 32
 * colorants are kept, which matches the fixed 32-entry buffers used in the conversions. clone also
 * clones the names, the alternate space and the function, so the copy and the original do not
 * share them.
 */
package com.cylevex.reader.pdf;

class GfxDeviceNColorSpace extends GfxColorSpace {
  
  int nComps;
  String[] names;
  private GfxColorSpace alt;
  private Function func;
  private boolean nonMarking;
  
  GfxDeviceNColorSpace(int nCompsA, String[] namesA,
                              GfxColorSpace altA, Function funcA, boolean nonMarkingA) {
    nComps = nCompsA;
    names = namesA;
    alt = altA;
    func = funcA;
    nonMarking = nonMarkingA;
  }
  
  /**
   * Expects [/DeviceN names alternate tintTransform] with an optional fifth entry, which is not
   * read here. Null is returned for any other length, a non-array names entry, a non-name
   * colorant, an unparsable alternate space or a null tint function.
   */
  static GfxColorSpace parse(PDFArray arr) {
    if (arr.getLength() != 4 && arr.getLength() != 5) {
      PDFError.error(-1, "Bad DeviceN color space");
      return null;
    }
    int n = 0;
    Object obj1 = arr.get(1);
    if (obj1 instanceof PDFArray) {
      n = ((PDFArray)obj1).getLength();
      if (n > 32) {
        PDFError.error(-1, "DeviceN color space with too many ("+n+" > 32) components");
        // Only the first 32 names are read, so a 40-name array gives a 32-component space after
        // the error is logged.
        n = 32;
      }
      String[] namesA = new String[n];
      // The space is non-marking only if every name is None; an empty names array also leaves it
      // true.
      boolean nonMarkingA = true;
      for (int i = 0; i < n; ++i) {
        Object obj2 = ((PDFArray)obj1).get(i);
        if (obj2 instanceof String && ((String)obj2).startsWith("/")) {
          namesA[i] = ((String)obj2).substring(1);
        } else {
          PDFError.error(-1, "Bad DeviceN color space (names)");
          return null;
        }
        if (!namesA[i].equals("None")) {
          nonMarkingA = false;
        }
      }
      
      GfxColorSpace alternate = GfxColorSpace.parse(arr.get(2));
      if (alternate == null) {
        PDFError.error(-1, "Bad DeviceN color space (alternate color space)");
        return null;
      }
      
      Function tintFunc = Function.parse(arr.get(3));
      if (tintFunc == null) {
        return null;
      }
      return new GfxDeviceNColorSpace(n, namesA, alternate, tintFunc, nonMarkingA);
      
    } else {
      PDFError.error(-1, "Bad DeviceN color space (names)");
      return null;
    }
  }
  
  int getMode() { return csDeviceN; }
  
  /**
   * Each input component becomes a double and the tint function fills y. The first alt.getNComps()
   * outputs become the alternate colour that alt converts. getRGB and getCMYK follow the same
   * steps.
   */
  int getGray(GfxColor color) {
    double x[] = new double[32];
    double y[] = new double[32];
    for (int i = 0; i < nComps; ++i) {
      x[i] = GfxColor.colToDbl(color.c[i]);
    }
    func.transform(x, y);
    GfxColor color2 = new GfxColor();
    for (int i = 0; i < alt.getNComps(); ++i) {
      color2.c[i] = GfxColor.dblToCol(y[i]);
    }
    return alt.getGray(color2);
  }
  
  GfxRGB getRGB(GfxColor color) {
    double[] x = new double[32];
    double[] y = new double[32];
    for (int i = 0; i < nComps; ++i) {
      x[i] = GfxColor.colToDbl(color.c[i]);
    }
    func.transform(x, y);
    GfxColor color2 = new GfxColor();
    for (int i = 0; i < alt.getNComps(); ++i) {
      color2.c[i] = GfxColor.dblToCol(y[i]);
    }
    return alt.getRGB(color2);
  }
  
  GfxCMYK getCMYK(GfxColor color) {
    double x[] = new double[32];
    double y[] = new double[32];
    for (int i = 0; i < nComps; ++i) {
      x[i] = GfxColor.colToDbl(color.c[i]);
    }
    func.transform(x, y);
    GfxColor color2 = new GfxColor();
    for (int i = 0; i < alt.getNComps(); ++i) {
      color2.c[i] = GfxColor.dblToCol(y[i]);
    }
    return alt.getCMYK(color2);
  }
  
  int getNComps() { return nComps; }
  
  /**
   * Each of the nComps components starts at the raw value 65536; components past nComps keep
   * whatever GfxColor's constructor gives them.
   */
  GfxColor getDefaultColor() {
    GfxColor color = new GfxColor();
    for (int i = 0; i < nComps; ++i) {
      color.c[i] = 65536;
    }
    return color;
  }
  
  boolean isNonMarking() { return nonMarking; }
  
  String getColorantName(int i) { return names[i]; }
  
  GfxColorSpace getAlt() { return alt; }
  
  Function getTintTransformFunc() { return func; }

  /**
   * Leaves every field unset; clone fills them in.
   */
  GfxDeviceNColorSpace() {
  }
  public Object clone() {
    GfxDeviceNColorSpace newObj = new GfxDeviceNColorSpace();
    newObj.nComps = nComps;
    newObj.names = names.clone();
    newObj.alt = (GfxColorSpace)alt.clone();
    newObj.func = (Function)func.clone();
    newObj.nonMarking = nonMarking;
    return newObj;
  }
};
