/*
 * Parses a CalGray array into a gamma, then maps the single component to gray, RGB or CMYK, all
 * from one computed sRGB gray.
 */
package com.cylevex.reader.pdf;

/**
 * [/CalGray dict]: A^Gamma is the luminance relative to the white point, shown as the sRGB gray
 * of that luminance. WhitePoint and BlackPoint do not change a gray, so they are not kept.
 */
class GfxCalGrayColorSpace extends GfxColorSpace {

	/**
	 * Stays 1, a linear ramp, when /Gamma is missing or is not a number.
	 */
	private double gamma = 1;

	GfxCalGrayColorSpace() {
	}

	static GfxColorSpace parse(PDFArray arr) {
		Object obj1 = arr.get(1);
		if (!(obj1 instanceof PDFDict)) {
			PDFError.error(-1, "Bad CalGray color space");
			return null;
		}
		GfxCalGrayColorSpace cs = new GfxCalGrayColorSpace();
		Object obj2 = ((PDFDict)obj1).lookup("/Gamma");
		if (obj2 instanceof Number) {
			cs.gamma = ((Number)obj2).doubleValue();
		}
		return cs;
	}

	int getMode() { return csCalGray; }

	int getNComps() { return 1; }

	/**
	 * The clipped component raised to gamma gives linear luminance, which sRGBGamma encodes. The
	 * added half step rounds dblToCol's truncation, so 0.5 with gamma 1 gives about 0.735 * 65536.
	 */
	int getGray(GfxColor color) {
		double y = Math.pow(clip01(GfxColor.colToDbl(color.c[0])), gamma);
		return GfxColor.dblToCol(GfxCalRGBColorSpace.sRGBGamma(y) + 0.5 / 65536);
	}

	GfxRGB getRGB(GfxColor color) {
		GfxRGB rgb = new GfxRGB();
		rgb.r = rgb.g = rgb.b = getGray(color);
		return rgb;
	}

	GfxCMYK getCMYK(GfxColor color) {
		GfxCMYK cmyk = new GfxCMYK();
		// Gray maps to black ink only, and c, m and y stay 0.
		cmyk.k = 65536 - getGray(color);
		return cmyk;
	}

	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	public Object clone() {
		GfxCalGrayColorSpace cs = new GfxCalGrayColorSpace();
		cs.gamma = gamma;
		return cs;
	}
}
