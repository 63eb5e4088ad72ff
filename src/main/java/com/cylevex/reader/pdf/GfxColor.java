/*
 * Provides fixed-point colour helpers and a 32-slot component array that is zero on creation;
 * clone copies the array.
 */
package com.cylevex.reader.pdf;

/**
 * A colour in some colour space: one component per entry, in fixed point with 65536 = 1.0.
 */
class GfxColor implements Cloneable {
	int[] c = new int[32];

	static int dblToCol(double x) {
		// Truncates, so callers that want rounding add half a step first.
		return (int)(x * 65536.0);
	}

	static double colToDbl(int x) {
		return x / 65536.0;
	}

	/*
	 * 0..65536 -> 0..255, rounded.
	 */
	static int colToByte(int x) {
		// Computes (x * 255 + 32768) >> 16, so 65536 gives 255 and 32768 gives 128.
		return ((x << 8) - x + 0x8000) >> 16;
	}

	public Object clone() {
		GfxColor newObj = new GfxColor();
		newObj.c = c.clone();
		return newObj;
	}
}
