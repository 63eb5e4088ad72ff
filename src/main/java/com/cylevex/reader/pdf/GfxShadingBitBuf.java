/*
 * Bit reader for mesh shading data. getBits builds each field most significant bit first from
 * bytes pulled one at a time, and flushBits realigns to a byte boundary.
 */
package com.cylevex.reader.pdf;

/**
 * Reads the packed big-endian bit fields of a mesh shading stream (types 4 to 7).
 */
class GfxShadingBitBuf {
	private PDFStream str;
	private int bitBuf;
	private int nBits;

	GfxShadingBitBuf(PDFStream strA) {
		str = strA;
		str.reset();
	}

	/*
	 * The next n bits (n <= 32), or null when the stream ends first.
	 */
	Long getBits(int n) {
		long x = 0;
		while (n > 0) {
			if (nBits == 0) {
				int c = str.getChar();
				if (c == -1) {
					return null;
				}
				bitBuf = c & 0xff;
				nBits = 8;
			}
			int k = Math.min(n, nBits);
			// Takes the top k unread bits of the byte. For example, n=3 with bitBuf 0xB4 and nBits
			// 8 gives 101 = 5 and leaves 5 bits.
			x = (x << k) | ((bitBuf >> (nBits - k)) & ((1 << k) - 1));
			nBits -= k;
			n -= k;
		}
		return x;
	}

	/*
	 * Drops the rest of the current byte.
	 */
	void flushBits() {
		nBits = 0;
	}

	void close() {
		str.close();
	}
}
