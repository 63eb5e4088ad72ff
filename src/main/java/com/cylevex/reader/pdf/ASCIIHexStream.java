/*
 * Decodes ASCII hex text from the wrapped stream into bytes, two hex digits per byte, skipping
 * whitespace and stopping at '>'. lookChar decodes one byte into buf and keeps returning it while
 * buf is not -1. getChar returns that byte and clears buf, so the next call decodes a new pair.
 */
package com.cylevex.reader.pdf;

class ASCIIHexStream extends FilterStream {
	private int buf;
	private boolean eof;

	ASCIIHexStream(PDFStream strA) {
		super(strA);
		buf = -1;
		eof = false;
	}

	public void reset() {
		str.reset();
		buf = -1;
		eof = false;
	}

	int getChar() {
		int c = lookChar();
		buf = -1;
		return c;
	}

	int lookChar() {
		int result, c1, c2, x1, x2, x;
		if (buf != -1) {
			result = buf;
			return result;
		}
		if (eof) {
			buf = -1;
			result = buf;
			return result;
		}
		do {
			c1 = str.getChar();
		} while (Lexer.isSpace(c1));
		// A '>' where the first digit should be ends the data with no byte.
		if (c1 == '>') {
			eof = true;
			buf = -1;
			result = buf;
			return result;
		}
		do {
			c2 = str.getChar();
		} while (Lexer.isSpace(c2));
		// An odd digit count is padded, so "A>" decodes to 0xA0.
		if (c2 == '>') {
			eof = true;
			c2 = '0';
		}
		if (c1 >= '0' && c1 <= '9') {
			x1 = c1 - '0';
		} else if (c1 >= 'A' && c1 <= 'F') {
			x1 = c1 - 'A' + 10;
		} else if (c1 >= 'a' && c1 <= 'f') {
			x1 = c1 - 'a' + 10;
		} else if (c1 == -1) {
			eof = true;
			x1 = 0;
		} else {
			// Illegal characters are reported and count as digit 0, so decoding goes on.
			PDFError.error(getPos(), "Illegal character '" + (char) c1 + "' in ASCIIHex stream");
			x1 = 0;
		}
		if (c2 >= '0' && c2 <= '9') {
			x2 = c2 - '0';
		} else if (c2 >= 'A' && c2 <= 'F') {
			x2 = c2 - 'A' + 10;
		} else if (c2 >= 'a' && c2 <= 'f') {
			x2 = c2 - 'a' + 10;
		} else if (c2 == -1) {
			eof = true;
			// When the input ends after one digit, both digits become 0, so the last byte is 0.
			x1 = 0;
			x2 = 0;
		} else {
			PDFError.error(getPos(), "Illegal character '" + (char) c2 + "' in ASCIIHex stream");
			x2 = 0;
		}
		x = ((x1 << 4) + x2) & 0xff;
		buf = x;
		result = buf;
		return result;
	}

	String getPSFilter(int psLevel, String indent) {
		String s;
		if (psLevel < 2) {
			return null;
		}
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		s += indent + "/ASCIIHexDecode filter\n";
		return s;
	}

	boolean isBinary(boolean last) {
		return str.isBinary(false);
	}
}
