/*
 * Pairs a glyph name with a width; both are set once by the constructor and only read back through
 * the getters.
 */
package com.cylevex.reader.pdf;

/**
 * The advance width of one glyph of a built-in font, in 1/1000 em.
 */
class BuiltinFontWidth {

	private String name;
	private int width;

	BuiltinFontWidth(String name, int width) {
		this.name = name;
		this.width = width;
	}

	String getName() {
		return name;
	}

	int getWidth() {
		return width;
	}
}
