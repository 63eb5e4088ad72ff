/*
 * Maps four ink components to gray, RGB and CMYK by plain arithmetic, with no calibration.
 */
package com.cylevex.reader.pdf;

class GfxDeviceCMYKColorSpace extends GfxColorSpace {

	GfxDeviceCMYKColorSpace() {
	}

	int getMode() { return csDeviceCMYK; }

	int getNComps() { return 4; }

	int getGray(GfxColor color) {
		// Weighted ink coverage and then black are subtracted from white, and the extra half
		// rounds the truncating cast; full black alone gives 0 and no ink gives 65536.
		return clip01((int)(65536.5 - 0.3 * color.c[0] - 0.59 * color.c[1] - 0.11 * color.c[2]) - color.c[3]);
	}

	/*
	 * Each ink takes its share of the black away from its complementary primary.
	 */
	GfxRGB getRGB(GfxColor color) {
		GfxRGB rgb = new GfxRGB();
		int k = clip01(color.c[3]);
		// For example, c 0 with k 32768 leaves red at 32768.
		rgb.r = clip01(65536 - clip01(color.c[0]) - k);
		rgb.g = clip01(65536 - clip01(color.c[1]) - k);
		rgb.b = clip01(65536 - clip01(color.c[2]) - k);
		return rgb;
	}

	GfxCMYK getCMYK(GfxColor color) {
		GfxCMYK cmyk = new GfxCMYK();
		cmyk.c = clip01(color.c[0]);
		cmyk.m = clip01(color.c[1]);
		cmyk.y = clip01(color.c[2]);
		cmyk.k = clip01(color.c[3]);
		return cmyk;
	}

	/*
	 * Full black ink, no colour.
	 */
	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		color.c[3] = 65536;
		return color;
	}

	public Object clone() {
		return new GfxDeviceCMYKColorSpace();
	}
}
