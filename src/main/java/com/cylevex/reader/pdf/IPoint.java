/*
 * Returned by GfxState.transform and transformDelta, with coordinates truncated toward zero.
 */
package com.cylevex.reader.pdf;

/**
 * A point in whole device pixels.
 */
class IPoint {
	int x, y;

	IPoint(int xA, int yA) {
		x = xA;
		y = yA;
	}
}
