/*
 * Parses an Indexed array into a base space, a clamped high index and a byte table. Each colour is
 * resolved by mapping its index to a base colour and then asking the base space for gray, RGB or
 * CMYK. Clone clones the base and copies the table.
 */
package com.cylevex.reader.pdf;

/**
 * [/Indexed base hival lookup]: the one component is an index 0..hival into a table of base colours,
 * each stored as base-nComps bytes that scale to the base space's default decode ranges.
 */
class GfxIndexedColorSpace extends GfxColorSpace {

	private GfxColorSpace base;
	private int indexHigh;
	private byte[] lookup;

	GfxIndexedColorSpace() {
	}

	/*
	 * The lookup table is a string or a stream; a short one leaves the missing entries 0.
	 */
	static GfxColorSpace parse(PDFArray arr) {
		if (arr.getLength() != 4) {
			PDFError.error(-1, "Bad Indexed color space");
			return null;
		}
		GfxIndexedColorSpace cs = new GfxIndexedColorSpace();
		if ((cs.base = GfxColorSpace.parse(arr.get(1))) == null) {
			PDFError.error(-1, "Bad Indexed color space (base color space)");
			return null;
		}
		Object obj1 = arr.get(2);
		if (!(obj1 instanceof Integer)) {
			PDFError.error(-1, "Bad Indexed color space (hival)");
			return null;
		}
		// hival is forced into 0..255, so the table holds (hival + 1) * base-component bytes, for
		// example 768 bytes for 256 RGB entries.
		cs.indexHigh = Math.max(0, Math.min(255, (Integer)obj1));
		int size = (cs.indexHigh + 1) * cs.base.getNComps();
		cs.lookup = new byte[size];
		obj1 = arr.get(3);
		if (obj1 instanceof PDFStream) {
			PDFStream str = (PDFStream)obj1;
			str.reset();
			int c;
			// Reading stops at size or at the end of the stream, so bytes past size are never
			// read.
			for (int i = 0; i < size && (c = str.getChar()) != -1; ++i) {
				cs.lookup[i] = (byte)c;
			}
			str.close();
		} else if (obj1 instanceof PDFString) {
			String s = ((PDFString)obj1).getString();
			for (int i = 0; i < size && i < s.length(); ++i) {
				// Each char keeps only its low 8 bits.
				cs.lookup[i] = (byte)s.charAt(i);
			}
		} else {
			PDFError.error(-1, "Bad Indexed color space (lookup table)");
			return null;
		}
		return cs;
	}

	int getMode() { return csIndexed; }

	int getNComps() { return 1; }

	/*
	 * The base colour of the entry that color.c[0] (an index, not a 0..1 value) selects.
	 */
	private GfxColor mapColorToBase(GfxColor color) {
		int n = base.getNComps();
		// The component is a plain index in fixed point, so index 3 is 196608; adding 0.5 rounds
		// it, and the result is then clamped to the table.
		int idx = (int)(GfxColor.colToDbl(color.c[0]) + 0.5);
		idx = Math.max(0, Math.min(indexHigh, idx));
		double[] low = base.getDefaultDecodeLow(indexHigh);
		double[] range = base.getDefaultDecodeRange(indexHigh);
		GfxColor baseColor = new GfxColor();
		for (int k = 0; k < n; ++k) {
			// Each byte scales into the base decode range: byte 255 with low 0 and range 1 gives
			// 65536, and with a Lab base, byte 128 for L gives about 50.2.
			baseColor.c[k] = GfxColor.dblToCol(low[k] + (lookup[idx * n + k] & 0xff) / 255.0 * range[k]);
		}
		return baseColor;
	}

	int getGray(GfxColor color) {
		return base.getGray(mapColorToBase(color));
	}

	GfxRGB getRGB(GfxColor color) {
		return base.getRGB(mapColorToBase(color));
	}

	GfxCMYK getCMYK(GfxColor color) {
		return base.getCMYK(mapColorToBase(color));
	}

	/*
	 * Entry 0.
	 */
	GfxColor getDefaultColor() {
		return new GfxColor();
	}

	/*
	 * Image samples are indices: they decode to 0..maxImgPixel, not 0..1.
	 */
	double[] getDefaultDecodeLow(int maxImgPixel) {
		return new double[] { 0 };
	}

	double[] getDefaultDecodeRange(int maxImgPixel) {
		return new double[] { maxImgPixel };
	}

	GfxColorSpace getBase() { return base; }

	int getIndexHigh() { return indexHigh; }

	byte[] getLookup() { return lookup; }

	public Object clone() {
		GfxIndexedColorSpace cs = new GfxIndexedColorSpace();
		cs.base = (GfxColorSpace)base.clone();
		cs.indexHigh = indexHigh;
		cs.lookup = lookup.clone();
		return cs;
	}
}
