/*
 * Holds a built-in font's metrics: its name, default base encoding, ascent, descent, bounding box,
 * flags and per-glyph widths looked up by name. It also parses a TrueType font from the bytes in
 * the supplied font array through FoFiTrueType.make.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.fofi.FoFiFontArray;
import com.cylevex.reader.fofi.FoFiTrueType;

import java.util.Hashtable;

class BuiltinFont {

	private Hashtable<String, BuiltinFontWidth> widths;

	/**
	 * Bounding box as xMin, yMin, xMax and yMax, narrowed to short.
	 */
	short[] bbox;
	short ascent;
	short descent;
	String[] defaultBaseEnc;
	String name;
	int flags;

	FoFiTrueType baseTrueTypeFont;

	BuiltinFont(String name, String[] defaultBaseEnc, int ascent, int descent, int xMin, int yMin, int xMax, int yMax,
			BuiltinFontWidth[] builtinFontWidths, int flags, FoFiFontArray fontmetrics) {
		bbox = new short[4];
		this.name = name;
		this.defaultBaseEnc = defaultBaseEnc;
		this.ascent = (short) ascent;
		this.descent = (short) descent;
		this.bbox[0] = (short) xMin;
		this.bbox[1] = (short) yMin;
		this.bbox[2] = (short) xMax;
		this.bbox[3] = (short) yMax;
		widths = new Hashtable<String, BuiltinFontWidth>(300);
		for (int i = 0; i < builtinFontWidths.length; i++) {
			// When names repeat, the later width entry replaces the earlier one.
			widths.put(builtinFontWidths[i].getName(), builtinFontWidths[i]);
		}
		this.flags = flags;

		byte[] arrByte = fontmetrics.getFont();
		this.baseTrueTypeFont = FoFiTrueType.make(arrByte, arrByte.length);
	}

	BuiltinFontWidth getWidth(String name) {
		// Returns null for a glyph name that has no width entry.
		return widths.get(name);
	}
}
