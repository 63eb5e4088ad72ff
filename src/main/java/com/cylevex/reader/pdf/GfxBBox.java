/*
 * Holds four float corners as plain fields; clone builds a new box with the same values, so the
 * two never share state.
 */
package com.cylevex.reader.pdf;

/**
 * A rectangle in the space of its owner (a shading's /BBox), corners (x0, y0) and (x1, y1).
 */
class GfxBBox implements Cloneable {
	float x0, y0, x1, y1;

	GfxBBox(float x0A, float y0A, float x1A, float y1A) {
		x0 = x0A;
		y0 = y0A;
		x1 = x1A;
		y1 = y1A;
	}

	public Object clone() {
		return new GfxBBox(x0, y0, x1, y1);
	}
}
