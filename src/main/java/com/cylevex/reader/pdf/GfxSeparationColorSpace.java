/*
 * Separation colour space. parse checks the four-element array, strips the slash from the colorant
 * name, and requires both the alternate space and the tint function to parse, returning null
 * otherwise. Each conversion runs the single tint through the function, builds an alternate-space
 * colour and hands it to that space. clone clones the alternate space and the function, so the
 * copy does not share them.
 */
package com.cylevex.reader.pdf;

/**
 * [/Separation name alt tintTransform]: one tint component, shown by running the tint function and
 * converting its outputs in the alternate space. The colorant None marks nothing.
 */
class GfxSeparationColorSpace extends GfxColorSpace {

	private String name;
	private GfxColorSpace alt;
	private Function func;
	private boolean nonMarking;

	GfxSeparationColorSpace() {
	}

	static GfxColorSpace parse(PDFArray arr) {
		if (arr.getLength() != 4) {
			PDFError.error(-1, "Bad Separation color space");
			return null;
		}
		GfxSeparationColorSpace cs = new GfxSeparationColorSpace();
		Object obj1 = arr.get(1);
		if (!(obj1 instanceof String && ((String)obj1).startsWith("/"))) {
			PDFError.error(-1, "Bad Separation color space (name)");
			return null;
		}
		cs.name = ((String)obj1).substring(1);
		// Only the exact colorant name None is non-marking, and the flag is set once, here.
		cs.nonMarking = cs.name.equals("None");
		if ((cs.alt = GfxColorSpace.parse(arr.get(2))) == null) {
			PDFError.error(-1, "Bad Separation color space (alternate color space)");
			return null;
		}
		if ((cs.func = Function.parse(arr.get(3))) == null) {
			// Function.parse failing returns null without a further message from this method.
			return null;
		}
		return cs;
	}

	int getMode() { return csSeparation; }

	int getNComps() { return 1; }

	private GfxColor mapColorToAlt(GfxColor color) {
		double[] x = new double[1];
		// Room for up to 32 outputs; only the first alt.getNComps() become components of the new
		// colour, for example three for an RGB alternate.
		double[] y = new double[32];
		// The fixed-point tint goes into the function as a double, and each output comes back in
		// fixed point.
		x[0] = GfxColor.colToDbl(color.c[0]);
		func.transform(x, y);
		GfxColor color2 = new GfxColor();
		for (int i = 0; i < alt.getNComps(); ++i) {
			color2.c[i] = GfxColor.dblToCol(y[i]);
		}
		return color2;
	}

	int getGray(GfxColor color) {
		return alt.getGray(mapColorToAlt(color));
	}

	GfxRGB getRGB(GfxColor color) {
		return alt.getRGB(mapColorToAlt(color));
	}

	GfxCMYK getCMYK(GfxColor color) {
		return alt.getCMYK(mapColorToAlt(color));
	}

	/*
	 * Full tint.
	 */
	GfxColor getDefaultColor() {
		GfxColor color = new GfxColor();
		color.c[0] = 65536;
		return color;
	}

	boolean isNonMarking() { return nonMarking; }

	GfxColorSpace getAlt() { return alt; }

	Function getFunc() { return func; }

	public Object clone() {
		GfxSeparationColorSpace cs = new GfxSeparationColorSpace();
		cs.name = name;
		cs.alt = (GfxColorSpace)alt.clone();
		cs.func = (Function)func.clone();
		cs.nonMarking = nonMarking;
		return cs;
	}
}
