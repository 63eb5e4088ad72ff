/*
 * Passes its three components through as RGB and supplies the static gray and CMYK conversions
 * that the calibrated, Lab and CMYK-from-RGB paths reuse.
 */
package com.cylevex.reader.pdf;

class GfxDeviceRGBColorSpace extends GfxColorSpace {

	GfxDeviceRGBColorSpace() {
	}

	int getMode() { return csDeviceRGB; }

	int getNComps() { return 3; }

	int getGray(GfxColor color) {
		return rgbToGray(getRGB(color));
	}

	GfxRGB getRGB(GfxColor color) {
		GfxRGB rgb = new GfxRGB();
		rgb.r = clip01(color.c[0]);
		rgb.g = clip01(color.c[1]);
		rgb.b = clip01(color.c[2]);
		return rgb;
	}

	GfxCMYK getCMYK(GfxColor color) {
		return rgbToCMYK(getRGB(color));
	}

	static int rgbToGray(GfxRGB rgb) {
		// Weights 0.3, 0.59 and 0.11, with a half added for rounding, so white 65536 stays 65536.
		return (int)(0.3 * rgb.r + 0.59 * rgb.g + 0.11 * rgb.b + 0.5);
	}

	/*
	 * Naive conversion with full black generation and undercolour removal; the colour
	 * spaces that convert through RGB use it too.
	 */
	static GfxCMYK rgbToCMYK(GfxRGB rgb) {
		GfxCMYK cmyk = new GfxCMYK();
		int c = 65536 - rgb.r;
		int m = 65536 - rgb.g;
		int y = 65536 - rgb.b;
		// The part common to all three becomes black: mid gray 32768 on every channel gives c, m
		// and y 0 and k 32768.
		int k = Math.min(c, Math.min(m, y));
		cmyk.c = c - k;
		cmyk.m = m - k;
		cmyk.y = y - k;
		cmyk.k = k;
		return cmyk;
	}

	/*
	 * Black.
	 */
	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	public Object clone() {
		return new GfxDeviceRGBColorSpace();
	}
}
