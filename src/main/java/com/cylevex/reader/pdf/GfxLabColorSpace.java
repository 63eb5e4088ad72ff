/*
 * Parses a Lab dictionary into a* and b* ranges, then clamps the components and converts L*a*b*
 * through XYZ to sRGB with the shared CalRGB helpers; gray and CMYK come from that RGB.
 */
package com.cylevex.reader.pdf;

/**
 * [/Lab dict]: L* in 0..100, a* and b* in /Range (default -100..100), converted through CIE XYZ
 * relative to the white point to sRGB. Components hold the plain values (L 50 is 50 * 65536).
 */
class GfxLabColorSpace extends GfxColorSpace {

	private double aMin = -100, aMax = 100, bMin = -100, bMax = 100;

	GfxLabColorSpace() {
	}

	static GfxColorSpace parse(PDFArray arr) {
		Object obj1 = arr.get(1);
		if (!(obj1 instanceof PDFDict)) {
			PDFError.error(-1, "Bad Lab color space");
			return null;
		}
		GfxLabColorSpace cs = new GfxLabColorSpace();
		double[] range = { cs.aMin, cs.aMax, cs.bMin, cs.bMax };
		// The array is seeded with the defaults, so a missing or wrong-length /Range leaves
		// -100..100 for both a* and b*.
		GfxCalRGBColorSpace.readNumbers(((PDFDict)obj1).lookup("/Range"), range);
		cs.aMin = range[0];
		cs.aMax = range[1];
		cs.bMin = range[2];
		cs.bMax = range[3];
		return cs;
	}

	int getMode() { return csLab; }

	int getNComps() { return 3; }

	int getGray(GfxColor color) {
		return GfxDeviceRGBColorSpace.rgbToGray(getRGB(color));
	}

	GfxRGB getRGB(GfxColor color) {
		double l = Math.max(0, Math.min(100, GfxColor.colToDbl(color.c[0])));
		double a = Math.max(aMin, Math.min(aMax, GfxColor.colToDbl(color.c[1])));
		double b = Math.max(bMin, Math.min(bMax, GfxColor.colToDbl(color.c[2])));
		// L 100 with a and b at 0 gives fy 1, so X, Y and Z are all 1, the white point, which
		// xyzToRGB maps to sRGB white.
		double fy = (l + 16) / 116;
		return GfxCalRGBColorSpace.xyzToRGB(labInv(fy + a / 500), labInv(fy), labInv(fy - b / 200));
	}

	private static double labInv(double t) {
		// Cubes t above 6/29 and is linear below it, where 108/841 is 3 * (6/29)^2; L 0 gives fy
		// 4/29 and so 0.
		return t >= 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29);
	}

	GfxCMYK getCMYK(GfxColor color) {
		return GfxDeviceRGBColorSpace.rgbToCMYK(getRGB(color));
	}

	/*
	 * L* 0 with a* and b* at 0, clipped to their ranges.
	 */
	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		// For example, a range of 10..50 makes the default a* 10.
		color.c[1] = GfxColor.dblToCol(Math.max(aMin, Math.min(aMax, 0)));
		color.c[2] = GfxColor.dblToCol(Math.max(bMin, Math.min(bMax, 0)));
		return color;
	}

	double[] getDefaultDecodeLow(int maxImgPixel) {
		return new double[] { 0, aMin, bMin };
	}

	double[] getDefaultDecodeRange(int maxImgPixel) {
		return new double[] { 100, aMax - aMin, bMax - bMin };
	}

	public Object clone() {
		GfxLabColorSpace cs = new GfxLabColorSpace();
		cs.aMin = aMin;
		cs.aMax = aMax;
		cs.bMin = bMin;
		cs.bMax = bMax;
		return cs;
	}
}
