/*
 * Base for streams whose bytes are held directly rather than decoded from another stream. Such a
 * stream reports itself as both its base and its undecoded stream, adds no PostScript filter text,
 * and offers getLine for reading text lines on top of getChar and lookChar.
 */
package com.cylevex.reader.pdf;

/**
 * A stream that holds data itself rather than decoding another stream: the file, a memory buffer
 * or data embedded in another stream. It is its own base and undecoded stream.
 */
public abstract class BaseStream extends PDFStream {
	private PDFDict dict;

	BaseStream(PDFDict dict) {
		this.dict = dict;
	}

	abstract PDFStream makeSubStream(int start, boolean limited, int length, PDFDict dict);

	abstract int getStart();

	abstract void moveStart(int delta);

	/**
	 * Reads one line into buf, ending at \n, \r or \r\n. The line ending is consumed but not
	 * stored, and characters past buf.length are dropped. Returns the number stored, or -1 at the
	 * end of data.
	 */
	int getLine(char[] buf) {
		if (lookChar() == -1) {
			return -1;
		}
		int count = 0;
		int c;
		// Example: for "ab\r\ncd" the first call stores "ab", returns 2 and leaves the stream at
		// 'c'. An empty line returns 0, which is distinct from -1.
		while ((c = getChar()) != -1 && c != '\n') {
			if (c == '\r') {
				if (lookChar() == '\n') {
					getChar();
				}
				break;
			}
			if (count < buf.length) {
				buf[count++] = (char) c;
			}
		}
		return count;
	}

	public PDFDict getDict() {
		return dict;
	}

	BaseStream getBaseStream() {
		return this;
	}

	PDFStream getUndecodedStream() {
		return this;
	}

	String getPSFilter(int psLevel, String indent) {
		return "";
	}
}
