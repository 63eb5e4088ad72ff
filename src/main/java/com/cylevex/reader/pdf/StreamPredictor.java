/*
 * Reverses TIFF or PNG row prediction over the raw bytes of a stream. The constructor checks the
 * parameters and sizes two row buffers. getChar() and lookChar() serve bytes from the current row
 * and call getNextLine() when it runs out. getNextLine() reads one row and undoes it with
 * undoPNG() or undoTIFF(), using the previous row kept in upLine.
 */
package com.cylevex.reader.pdf;

/**
 * Undoes a TIFF (2) or PNG (10..15) predictor row by row over the raw bytes of str
 * (str.getRawChar()). predLine holds the current row with index 0 = the first byte of the row;
 * XRef decodes predicted xref streams itself and uses it as its previous-row buffer.
 */
class StreamPredictor {
	private PDFStream str;
	private int predictor;
	private int width;
	private int nComps;
	private int nBits;
	private int pixBytes;
	private int rowBytes;
	private int[] predLine;
	private int[] upLine;
	private int lineLen;
	private int predIdx;
	private boolean ok;

	StreamPredictor(PDFStream str, int predictor, int width, int nComps, int nBits) {
		this.str = str;
		this.predictor = predictor;
		this.width = width;
		this.nComps = nComps;
		this.nBits = nBits;
		ok = false;
		// Bad parameters leave ok false and predLine null, so callers must check isOk() before
		// reading. The last test keeps width * nComps * nBits from overflowing an int.
		if ((predictor != 2 && (predictor < 10 || predictor > 15)) || width <= 0 || nComps <= 0
				|| nComps > 32 || (nBits != 1 && nBits != 2 && nBits != 4 && nBits != 8 && nBits != 16)
				|| width >= Integer.MAX_VALUE / nComps / nBits) {
			return;
		}
		// Rounded up to whole bytes: RGB at 8 bits gives 3, and 1-bit gray gives 1. rowBytes works
		// the same way, so a width of 10 at 1 bit gives 2.
		pixBytes = (nComps * nBits + 7) >> 3;
		rowBytes = (int) (((long) width * nComps * nBits + 7) >> 3);
		predLine = new int[rowBytes];
		upLine = new int[rowBytes];
		lineLen = 0;
		predIdx = 0;
		ok = true;
	}

	boolean isOk() {
		return ok;
	}

	int getPredictorValue() {
		return predictor;
	}

	int[] getPredLine() {
		return predLine;
	}

	int getChar() {
		if (predIdx >= lineLen && !getNextLine()) {
			return -1;
		}
		return predLine[predIdx++];
	}

	int lookChar() {
		if (predIdx >= lineLen && !getNextLine()) {
			return -1;
		}
		return predLine[predIdx];
	}

	/**
	 * Decodes the next row into predLine. A row cut short by the end of data keeps the bytes that
	 * arrived; no bytes at all gives false.
	 */
	private boolean getNextLine() {
		int tag = 0;
		// PNG rows start with a tag byte that picks the filter for that row; TIFF rows have none.
		if (predictor >= 10) {
			tag = str.getRawChar();
			if (tag == -1) {
				return false;
			}
		}
		// The row about to be replaced becomes the up row; for the first row, upLine holds the
		// zeros of a new array.
		System.arraycopy(predLine, 0, upLine, 0, rowBytes);
		int n = 0;
		int c;
		while (n < rowBytes && (c = str.getRawChar()) != -1) {
			predLine[n++] = c;
		}
		if (n == 0) {
			return false;
		}
		if (predictor >= 10) {
			undoPNG(tag, n);
		} else {
			undoTIFF(n);
		}
		lineLen = n;
		predIdx = 0;
		return true;
	}

	private void undoPNG(int tag, int n) {
		for (int i = 0; i < n; i++) {
			// left is the byte one pixel back in the row already decoded, or 0 within the first
			// pixel.
			int left = i >= pixBytes ? predLine[i - pixBytes] : 0;
			int up = upLine[i];
			int value = predLine[i];
			switch (tag) {
			case 1: // Sub
				value += left;
				break;
			case 2: // Up
				value += up;
				break;
			case 3: // Average
				// Example: left 200 and up 101 add (301 >> 1) = 150.
				value += (left + up) >> 1;
				break;
			case 4: { // Paeth
				int upLeft = i >= pixBytes ? upLine[i - pixBytes] : 0;
				int p = left + up - upLeft;
				int pa = Math.abs(p - left);
				int pb = Math.abs(p - up);
				int pc = Math.abs(p - upLeft);
				// On a tie the order is left, then up, then upLeft.
				value += (pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upLeft);
				break;
			}
			default: // None
				break;
			}
			// Wraps the sum modulo 256: 250 + 10 gives 4.
			predLine[i] = value & 0xff;
		}
	}

	/**
	 * Each component is the difference to the same component of the pixel on its left.
	 */
	private void undoTIFF(int n) {
		// With 8 bits, each byte is one component; other depths, 16 bits among them, go through
		// the bit loop.
		if (nBits == 8) {
			for (int i = nComps; i < n; i++) {
				predLine[i] = (predLine[i] + predLine[i - nComps]) & 0xff;
			}
			return;
		}
		int mask = (1 << nBits) - 1;
		int[] left = new int[nComps];
		int inBuf = 0, inBits = 0, inIdx = 0;
		int outBuf = 0, outBits = 0, outIdx = 0;
		for (int i = 0; i < width * nComps; i++) {
			while (inBits < nBits && inIdx < n) {
				inBuf = (inBuf << 8) | predLine[inIdx++];
				inBits += 8;
			}
			if (inBits < nBits) {
				break;
			}
			// Example: 4-bit gray byte 0x12 at the row start gives 1, then 1 + 2 = 3, so the byte
			// becomes 0x13.
			int comp = ((inBuf >> (inBits - nBits)) + left[i % nComps]) & mask;
			inBits -= nBits;
			inBuf &= (1 << inBits) - 1;
			left[i % nComps] = comp;
			outBuf = (outBuf << nBits) | comp;
			outBits += nBits;
			while (outBits >= 8) {
				predLine[outIdx++] = (outBuf >> (outBits - 8)) & 0xff;
				outBits -= 8;
				outBuf &= (1 << outBits) - 1;
			}
		}
		// Leftover bits are padded with zeros on the right to fill the last byte.
		if (outBits > 0 && outIdx < n) {
			predLine[outIdx] = (outBuf << (8 - outBits)) & 0xff;
		}
	}
}
