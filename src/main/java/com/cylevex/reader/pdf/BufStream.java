/*
 * Buffers the whole wrapped stream in memory and serves bytes from the array. Because reset fills
 * buf and the read methods index into it, reset must run before any read. Afterwards the wrapped
 * stream is closed and positions are offsets from start.
 */
package com.cylevex.reader.pdf;

import java.io.ByteArrayOutputStream;

class BufStream extends FilterStream {
	byte[] buf;
	int bufPtr;
	int bufEnd;
	int start;
	int length;

	BufStream(PDFStream strA) {
		super(strA);
		start = 0;
		// Until reset runs, length is what the wrapped stream reports, and reset replaces it with
		// the buffered size.
		length = str.getLength();
		bufEnd = start + length;
	}

	public void reset() {
		int ch;
		bufPtr = 0;
		str.reset();
		buf = null;
		// File and decrypt streams supply their data through readFully, and any other stream is
		// copied byte by byte until -1.
		if (str instanceof FileStream) {
			buf = ((FileStream) str).readFully();
		} else if (str instanceof DecryptStream) {
			buf = ((DecryptStream) str).readFully();
		} else {
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			while ((ch = str.getChar()) != -1) {
				os.write((byte) ch);
			}
			buf = os.toByteArray();
		}
		str.close();
		length = buf.length;
		bufEnd = start + length;
	}

	public void close() {
		buf = null;
	}

	int getPos() {
		return bufPtr - start;
	}

	void setPos(int pos, int dir) {
		// The direction argument is ignored, so pos is always an offset from start.
		bufPtr = start + pos;
	}

	int getChar() {
		return (bufPtr >= bufEnd) ? -1 : (buf[bufPtr++] & 0xFF);
	}

	int lookChar() {
		return (bufPtr >= bufEnd) ? -1 : (buf[bufPtr] & 0xFF);
	}

	/**
	 * Peeks idx bytes ahead without moving: with bufPtr at 10 and bufEnd at 12, lookChar(1) reads
	 * buf[11] and lookChar(2) returns -1.
	 */
	int lookChar(int idx) {
		return (bufPtr + idx >= bufEnd) ? -1 : (buf[bufPtr + idx] & 0xFF);
	}

	void skipChars(int numChars) {
		bufPtr += numChars;
	}

	boolean isBinary(boolean last) {
		// The wrapped stream is asked with last set to true.
		return str.isBinary(true);
	}
}
