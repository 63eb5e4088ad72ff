/*
 * Pattern colour space with one component whose conversions all give black, because the pattern
 * supplies its own paint. parse reports an error and returns null for a bad array or an underlying
 * space that fails to parse. clone also clones the underlying space, so the copy holds its own
 * instance.
 */
package com.cylevex.reader.pdf;

/**
 * /Pattern or [/Pattern under]. The colour is the pattern itself, so the conversions give black;
 * an uncoloured tiling pattern takes its colour from the underlying space (null when absent).
 */
class GfxPatternColorSpace extends GfxColorSpace {

	private GfxColorSpace under;

	GfxPatternColorSpace(GfxColorSpace underA) {
		under = underA;
	}

	static GfxColorSpace parse(PDFArray arr) {
		GfxColorSpace underA = null;
		// Length 1 is plain /Pattern, length 2 adds an underlying space, and any other length is
		// rejected.
		if (arr.getLength() != 1 && arr.getLength() != 2) {
			PDFError.error(-1, "Bad Pattern color space");
			return null;
		}
		if (arr.getLength() == 2 && (underA = GfxColorSpace.parse(arr.get(1))) == null) {
			PDFError.error(-1, "Bad Pattern color space (underlying color space)");
			return null;
		}
		return new GfxPatternColorSpace(underA);
	}

	int getMode() { return csPattern; }

	int getNComps() { return 1; }

	int getGray(GfxColor color) {
		return 0;
	}

	GfxRGB getRGB(GfxColor color) {
		return new GfxRGB();
	}

	GfxCMYK getCMYK(GfxColor color) {
		GfxCMYK cmyk = new GfxCMYK();
		cmyk.k = 65536;
		return cmyk;
	}

	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	GfxColorSpace getUnder() { return under; }

	public Object clone() {
		return new GfxPatternColorSpace(under == null ? null : (GfxColorSpace)under.clone());
	}
}
