/*
 * Decodes ASCII base-85 text from the wrapped stream into bytes, turning each group of five digits
 * into four bytes and 'z' into four zero bytes. lookChar fills the four-byte outBuf one group at a
 * time, and getChar returns the same byte and then advances outBufPtr. Decoding stops at '~' or at
 * the end of the input, after which both methods return -1.
 */
package com.cylevex.reader.pdf;

class ASCII85Stream extends FilterStream {
	private int[] inBuf;
	private int[] outBuf;
	private int outBufPtr;
	private int outBufLen;
	private boolean eof;

	ASCII85Stream(PDFStream strA) {
		super(strA);
		inBuf = new int[5];
		outBuf = new int[4];
		outBufPtr = 0;
		outBufLen = 0;
		eof = false;
	}

	public void reset() {
		str.reset();
		// Emptying the output buffer makes the next lookChar decode a fresh group from the
		// restarted input.
		outBufPtr = outBufLen = 0;
		eof = false;
	}

	int getChar() {
		int c = lookChar();
		++outBufPtr;
		return c;
	}

	int lookChar() {
		int k, t, result;
		result = -1;
		// A new group is decoded only once every byte of the previous one has been handed out.
		if (outBufPtr >= outBufLen) {
			if (eof)
				return result;
			outBufPtr = 0;
			do {
				inBuf[0] = str.getChar();
			} while (Lexer.isSpace(inBuf[0]));
			if (inBuf[0] == '~' || inBuf[0] == -1) {
				eof = true;
				outBufLen = 0;
				return result;
			}
			if (inBuf[0] == 'z') {
				outBuf[3] = outBuf[2] = outBuf[1] = outBuf[0] = 0;
				outBufLen = 4;
			} else {
				for (k = 1; k < 5; ++k) {
					do {
						inBuf[k] = str.getChar();
					} while (Lexer.isSpace(inBuf[k]));
					if (inBuf[k] == '~' || inBuf[k] == -1) {
						break;
					}
				}
				// A partial group of k digits yields k-1 bytes: for example, three digits and then
				// '~' leave k at 3, so two bytes are output, while a full group leaves k at 5 and
				// gives four.
				outBufLen = k - 1;
				if (k < 5 && (inBuf[k] == '~' || inBuf[k] == -1)) {
					// The terminator and the positions after it are filled with 'u', which counts as
					// digit 84.
					for (; k < 5; ++k) {
						inBuf[k] = 'u';
					}
					eof = true;
				}
				t = 0;
				for (k = 0; k < 5; ++k) {
					// The int wraps modulo 2^32, so for a valid group the low 32 bits still hold
					// the unsigned group value that the next loop splits into bytes.
					t = t * 85 + (inBuf[k] - 33);
				}
				// The bytes are stored most significant first.
				for (k = 3; k >= 0; --k) {
					outBuf[k] = t & 0xff;
					t >>>= 8;
				}
			}
		}
		result = outBuf[outBufPtr];
		return result;
	}

	String getPSFilter(int psLevel, String indent) {
		String s;
		if (psLevel < 2) {
			return null;
		}
		// A null result means there is no PostScript filter chain, either because the level is
		// below 2 or because the wrapped stream has none.
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		s += indent + "/ASCII85Decode filter\n";
		return s;
	}

	boolean isBinary(boolean last) {
		// The wrapped stream is asked with last set to false.
		return str.isBinary(false);
	}
}
