/*
 * Uses its one component directly as gray, copies it to r, g and b for RGB, and turns it into
 * black ink for CMYK.
 */
package com.cylevex.reader.pdf;

class GfxDeviceGrayColorSpace extends GfxColorSpace {

	GfxDeviceGrayColorSpace() {
	}

	int getMode() { return csDeviceGray; }

	int getNComps() { return 1; }

	int getGray(GfxColor color) {
		return clip01(color.c[0]);
	}

	GfxRGB getRGB(GfxColor color) {
		GfxRGB rgb = new GfxRGB();
		rgb.r = rgb.g = rgb.b = clip01(color.c[0]);
		return rgb;
	}

	GfxCMYK getCMYK(GfxColor color) {
		GfxCMYK cmyk = new GfxCMYK();
		// White 65536 gives k 0, and black 0 gives k 65536.
		cmyk.k = clip01(65536 - color.c[0]);
		return cmyk;
	}

	/*
	 * Black.
	 */
	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	public Object clone() {
		return new GfxDeviceGrayColorSpace();
	}
}
