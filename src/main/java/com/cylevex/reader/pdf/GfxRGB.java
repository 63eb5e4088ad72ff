/*
 * Plain holder that getRGB conversions return; a newly made one is 0,0,0, which is black.
 */
package com.cylevex.reader.pdf;

/**
 * An RGB colour; each component is fixed point, 0..65536.
 */
class GfxRGB {
	int r, g, b;
}
