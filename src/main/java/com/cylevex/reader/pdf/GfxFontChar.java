/*
 * A plain record filled for each character, holding its code, the bytes it used, its Unicode
 * values and its metrics; only the first uLen entries of u are meaningful.
 */
package com.cylevex.reader.pdf;

/**
 * One character decoded from a shown string by GfxFont.getNextChar.
 */
class GfxFontChar {
	int code;			// char code, or CID for CID fonts
	int n;				// bytes consumed
	int[] u = new int[8];	// Unicode values
	int uLen;			// number of values in u
	float dx, dy;		// advance, 1/1000 text space units
	float originX, originY;	// vertical-mode origin, 1/1000 text space units
}
