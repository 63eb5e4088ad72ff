/*
 * Parses a CalRGB dictionary into a white point, gamma and matrix, then maps A, B and C to sRGB;
 * gray and CMYK are derived from that RGB. Each array keeps its default unless a full-length
 * number array replaces it. The static readNumbers, xyzToRGB and sRGBGamma are shared with the
 * CalGray and Lab spaces.
 */
package com.cylevex.reader.pdf;

/**
 * [/CalRGB dict]: A, B and C go through Gamma and Matrix to CIE XYZ, which is adapted from the
 * WhitePoint to D65 and converted to sRGB. BlackPoint is not used.
 */
class GfxCalRGBColorSpace extends GfxColorSpace {

	private double[] whitePoint = { 1, 1, 1 };
	private double[] gamma = { 1, 1, 1 };
	/**
	 * Column order: entries 0..2 are the X, Y and Z of A, 3..5 those of B, and 6..8 those of C.
	 */
	private double[] mat = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	GfxCalRGBColorSpace() {
	}

	static GfxColorSpace parse(PDFArray arr) {
		Object obj1 = arr.get(1);
		if (!(obj1 instanceof PDFDict)) {
			PDFError.error(-1, "Bad CalRGB color space");
			return null;
		}
		PDFDict dict = (PDFDict)obj1;
		GfxCalRGBColorSpace cs = new GfxCalRGBColorSpace();
		readNumbers(dict.lookup("/WhitePoint"), cs.whitePoint);
		readNumbers(dict.lookup("/Gamma"), cs.gamma);
		readNumbers(dict.lookup("/Matrix"), cs.mat);
		return cs;
	}

	/*
	 * Fills vals from a number array of the same length; anything else keeps the defaults.
	 */
	static void readNumbers(Object obj, double[] vals) {
		// A length mismatch leaves every default in place, while a single non-number entry keeps
		// only its own default.
		if (obj instanceof PDFArray && ((PDFArray)obj).getLength() == vals.length) {
			for (int i = 0; i < vals.length; ++i) {
				Object obj2 = ((PDFArray)obj).get(i);
				if (obj2 instanceof Number) {
					vals[i] = ((Number)obj2).doubleValue();
				}
			}
		}
	}

	int getMode() { return csCalRGB; }

	int getNComps() { return 3; }

	int getGray(GfxColor color) {
		return GfxDeviceRGBColorSpace.rgbToGray(getRGB(color));
	}

	GfxRGB getRGB(GfxColor color) {
		double a = Math.pow(clip01(GfxColor.colToDbl(color.c[0])), gamma[0]);
		double b = Math.pow(clip01(GfxColor.colToDbl(color.c[1])), gamma[1]);
		double c = Math.pow(clip01(GfxColor.colToDbl(color.c[2])), gamma[2]);
		// Dividing by the white point makes white come out as 1,1,1; with the defaults, A=B=C=1
		// gives XYZ 1,1,1 and sRGB of about 1,1,1.
		return xyzToRGB((mat[0] * a + mat[3] * b + mat[6] * c) / whitePoint[0],
						(mat[1] * a + mat[4] * b + mat[7] * c) / whitePoint[1],
						(mat[2] * a + mat[5] * b + mat[8] * c) / whitePoint[2]);
	}

	GfxCMYK getCMYK(GfxColor color) {
		return GfxDeviceRGBColorSpace.rgbToCMYK(getRGB(color));
	}

	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	/*
	 * CIE XYZ relative to the white point (white = 1,1,1) -> sRGB, scaling to the D65 white.
	 */
	static GfxRGB xyzToRGB(double x, double y, double z) {
		// Scaling X and Z by the D65 white turns the relative 1,1,1 into D65 XYZ before the sRGB
		// matrix is applied.
		x *= 0.9505;
		z *= 1.089;
		GfxRGB rgb = new GfxRGB();
		// sRGBGamma clips each channel, and the half step rounds dblToCol's truncation.
		rgb.r = GfxColor.dblToCol(sRGBGamma(3.2406 * x - 1.5372 * y - 0.4986 * z) + 0.5 / 65536);
		rgb.g = GfxColor.dblToCol(sRGBGamma(-0.9689 * x + 1.8758 * y + 0.0415 * z) + 0.5 / 65536);
		rgb.b = GfxColor.dblToCol(sRGBGamma(0.0557 * x - 0.2040 * y + 1.0570 * z) + 0.5 / 65536);
		return rgb;
	}

	/*
	 * Linear light -> sRGB value, both clipped to [0, 1].
	 */
	static double sRGBGamma(double v) {
		// Below the threshold the curve is linear; above it, 0.5 for example becomes 1.055 *
		// 0.5^(1/2.4) - 0.055, about 0.735.
		if (v <= 0.0031308) {
			return v < 0 ? 0 : 12.92 * v;
		}
		return v >= 1 ? 1 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
	}

	public Object clone() {
		GfxCalRGBColorSpace cs = new GfxCalRGBColorSpace();
		cs.whitePoint = whitePoint.clone();
		cs.gamma = gamma.clone();
		cs.mat = mat.clone();
		return cs;
	}
}
