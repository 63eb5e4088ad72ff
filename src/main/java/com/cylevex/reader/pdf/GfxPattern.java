/*
 * Picks the pattern subclass from /PatternType, read from a stream's dictionary or from a plain
 * dictionary, and hands the whole original object to that subclass's parser.
 */
package com.cylevex.reader.pdf;

/**
 * Base of the pattern types: 1 (tiling, GfxTilingPattern) and 2 (shading, GfxShadingPattern).
 */
abstract class GfxPattern implements Cloneable {

	/**
	 * The no-argument constructor leaves it 0; clone(GfxPattern) copies it into another pattern.
	 */
	private int type;

	GfxPattern(int typeA) {
		type = typeA;
	}

	GfxPattern() {
	}

	/*
	 * A tiling pattern is a stream, a shading pattern a dictionary. Returns null when the object
	 * is neither or does not parse.
	 */
	static GfxPattern parse(Object obj) {
		PDFDict dict;
		if (obj instanceof PDFStream) {
			dict = ((PDFStream)obj).getDict();
		} else if (obj instanceof PDFDict) {
			dict = (PDFDict)obj;
		} else {
			PDFError.error(-1, "Bad pattern");
			return null;
		}
		Object obj1 = dict.lookup("/PatternType");
		// Any value other than the integers 1 and 2, including a missing key, is reported and
		// gives null.
		if (obj1 instanceof Integer && (Integer)obj1 == 1) {
			return GfxTilingPattern.parse(obj);
		} else if (obj1 instanceof Integer && (Integer)obj1 == 2) {
			return GfxShadingPattern.parse2(obj);
		}
		PDFError.error(-1, "Unknown pattern type");
		return null;
	}

	int getType() { return type; }

	protected void clone(GfxPattern newObj) {
		newObj.type = type;
	}

	public abstract Object clone();
}
