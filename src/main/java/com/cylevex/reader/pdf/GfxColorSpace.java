/*
 * Base type for color spaces: subclasses report their component count and mode and convert a color
 * to gray, RGB or CMYK. The static parse turns a color-space name or array into the matching
 * subclass. Failed parses are reported through PDFError and return null rather than throwing. The
 * mode constants double as indexes into modeNames.
 */
package com.cylevex.reader.pdf;

abstract class GfxColorSpace 
	implements Cloneable
{
	abstract int getNComps();
	abstract int getMode();

	/*
	 * Construct a color space.  Returns null if unsuccessful.
	 */
	static GfxColorSpace parse(Object csObj) {
		GfxColorSpace cs = null;

		// get the color space
		if (csObj instanceof String && ((String)csObj).startsWith("/")) {
			// Short names G, RGB and CMYK are accepted alongside the full device names. A bare
			// Pattern name is built with a null underlying space.
			if (csObj == "/DeviceGray" || csObj == "/G") {
				cs = new GfxDeviceGrayColorSpace();
			} else if (csObj == "/DeviceRGB" || csObj == "/RGB") {
				cs = new GfxDeviceRGBColorSpace();
			} else if (csObj == "/DeviceCMYK" || csObj == "/CMYK") {
				cs = new GfxDeviceCMYKColorSpace();
			} else if (csObj == "/Pattern") {
				cs = new GfxPatternColorSpace(null);
			} else {
				PDFError.error(-1, "Bad color space '" + (String)csObj + "'");
			}
		} else if (csObj instanceof PDFArray) {
			PDFArray arr = (PDFArray)csObj;
			// The first array element names the family. Parameterized families receive the whole
			// array and may themselves return null.
			Object csName = arr.get(0);
			if (csName == "/DeviceGray" || csName == "/G") {
				cs = new GfxDeviceGrayColorSpace();
        	} else if (csName == "/DeviceRGB" || csName == "/RGB") {
        		cs = new GfxDeviceRGBColorSpace();
        	} else if (csName == "/DeviceCMYK" || csName == "/CMYK") {
        		cs = new GfxDeviceCMYKColorSpace();
        	} else if (csName == "/CalGray") {
        		cs = GfxCalGrayColorSpace.parse(arr);
        	} else if (csName == "/CalRGB") {
        		cs = GfxCalRGBColorSpace.parse(arr);
        	} else if (csName == "/Lab") {
        		cs = GfxLabColorSpace.parse(arr);
        	} else if (csName == "/ICCBased") {
        		cs = GfxICCBasedColorSpace.parse(arr);
        	} else if (csName == "/Indexed" || csName == "/I") {
        		cs = GfxIndexedColorSpace.parse(arr);
        	} else if (csName == "/Separation") {
        		cs = GfxSeparationColorSpace.parse(arr);
        	} else if (csName == "/DeviceN") {
        		cs = GfxDeviceNColorSpace.parse(arr);
        	} else if (csName == "/Pattern") {
        		cs = GfxPatternColorSpace.parse(arr);
        	} else {
        		PDFError.error(-1, "Bad color space");
        	}
		} else {
			PDFError.error(-1, "Bad color space - expected name or array");
		}
		return cs;
	}
	
	public Object clone() {
		return null;
	}

	/*
	 * Convert to gray, RGB, or CMYK.
	 */
	abstract int getGray(GfxColor color);
	abstract GfxRGB getRGB(GfxColor color);
	abstract GfxCMYK getCMYK(GfxColor color);
	
	/*
	 * Get default color for this color space.
	 */
	abstract GfxColor getDefaultColor();

	boolean isNonMarking() { return false; }

	static final int csDeviceGray = 0;
	static final int csCalGray = 1;
	static final int csDeviceRGB = 2;
	static final int csCalRGB = 3;
	static final int csDeviceCMYK = 4;
	static final int csLab = 5;
	static final int csICCBased = 6;
	static final int csIndexed = 7;
	static final int csSeparation = 8;
	static final int csDeviceN = 9;
	static final int csPattern = 10;
	static final int nModes = 11;

	static int getNumColorSpaceModes() 
	{ 
		return nModes;
	}
	/**
	 * idx must be one of the cs constants, 0 through nModes - 1; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static String getColorSpaceModeName(int idx) 
	{
		return modeNames[idx];
	}
	/**
	 * The order must match the cs constants above, since each constant is an index into this
	 * array.
	 */
	private static final String []modeNames = 
	    { "DeviceGray", "CalGray", "DeviceRGB", "CalRGB", "DeviceCMYK",
			"Lab", "ICCBased", "Indexed", "Separation", "DeviceN", "Pattern" };


	/*
	 * Clip color values to [0, 1] (65536 for the integer form).
	 */
	protected int clip01(int x) { 
		if (x < 0) {
			x = 0; 
		}
		else if (x > 65536) {
			x = 65536;
		}
		return x;
	}

	/**
	 * The double form clamps to 0.0 through 1.0; for example, -0.2 gives 0.0 and 1.3 gives 1.0.
	 */
	protected double clip01(double x) {
		if (x < 0.0) {
			x = 0.0;
		} else if (x > 1.0) {
			x = 1.0;
		}
		return x;
	}

	/**
	 * Default decoding maps every component onto 0 to 1: low 0.0 here and range 1.0 in
	 * getDefaultDecodeRange. maxImgPixel is not used by this base version.
	 */
	double[] getDefaultDecodeLow(int maxImgPixel) {
		double l[] = new double [getNComps()];
		for (int i = 0; i < getNComps(); i++)
			l[i] = 0.0;
		return l;
	}

	double[] getDefaultDecodeRange(int maxImgPixel) {
		double r[] = new double [getNComps()];
		for (int i = 0; i < getNComps(); i++)
			r[i] = 1.0;
		return r;
	}

}
