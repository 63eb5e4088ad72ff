/*
 * A plain holder for a colour's four ink values, filled field by field.
 */
package com.cylevex.reader.pdf;

/**
 * A CMYK colour; each component is fixed point, 0..65536.
 */
class GfxCMYK {
	int c, m, y, k;
}
