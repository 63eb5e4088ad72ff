/*
 * Inflates a Flate-compressed PDF stream with java.util.zip.Inflater: fillBuf pulls compressed
 * bytes from the underlying stream into inBuf and inflates them into outBuf, from which
 * getRawChar, lookRawChar and read serve bytes. When a valid predictor exists, getChar and
 * lookChar go through it instead; it is constructed with this stream as its source. The inflater
 * only exists after reset, so reads before the first reset, or after close, return -1.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//------------------------------------------------------------------------
// FlateStream
//------------------------------------------------------------------------

/**
 * Flate decoder with a predictor, made by addFilters when /DecodeParms has a /Predictor other
 * than 1 (FastFlateStream covers the rest). getChar/lookChar give the bytes after the predictor;
 * read() and getRawChar() give the inflated bytes before it, since XRef undoes the PNG predictor
 * of xref streams itself with pred.getPredLine() as the previous row.
 */
public class FlateStream extends FilterStream {
	private static final int bufSize = 4096;

	// null when there is no predictor or its parameters are invalid
	StreamPredictor pred;
	private int predictor;
	private int columns;
	private int colors;
	private int bits;
	private Inflater inflater;
	private byte[] inBuf = new byte[bufSize];
	private byte[] outBuf = new byte[bufSize];
	private int outPtr;
	private int outEnd;
	private boolean eof;

	FlateStream(PDFStream str, int predictor, int columns, int colors, int bits) {
		super(str);
		this.predictor = predictor;
		this.columns = columns;
		this.colors = colors;
		this.bits = bits;
		makePredictor();
	}

	private void makePredictor() {
		pred = null;
		if (predictor != 1) {
			pred = new StreamPredictor(this, predictor, columns, colors, bits);
			// Invalid predictor parameters fall back to plain inflated bytes.
			if (!pred.isOk()) {
				pred = null;
			}
		}
	}

	/**
	 * Starts inflating again from the beginning, with a fresh predictor row.
	 */
	public void reset() {
		str.reset();
		if (inflater != null) {
			// End releases the resources of the old inflater before it is replaced.
			inflater.end();
		}
		inflater = new Inflater();
		outPtr = outEnd = 0;
		eof = false;
		// A new predictor is made so no previous-row state carries over from an earlier pass.
		makePredictor();
	}

	public void close() {
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
		super.close();
	}

	int getChar() {
		return pred != null ? pred.getChar() : getRawChar();
	}

	int lookChar() {
		return pred != null ? pred.lookChar() : lookRawChar();
	}

	int getRawChar() {
		return (outPtr < outEnd || fillBuf()) ? (outBuf[outPtr++] & 0xff) : -1;
	}

	private int lookRawChar() {
		return (outPtr < outEnd || fillBuf()) ? (outBuf[outPtr] & 0xff) : -1;
	}

	/**
	 * Inflated bytes, before the predictor. Reads until len bytes are stored or the data ends;
	 * returns the count, or -1 when nothing could be read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len && (outPtr < outEnd || fillBuf())) {
			int k = Math.min(len - n, outEnd - outPtr);
			System.arraycopy(outBuf, outPtr, b, off + n, k);
			outPtr += k;
			n += k;
		}
		// A request for zero bytes returns 0; -1 comes only when more was asked and nothing could
		// be read.
		return (n == 0 && len > 0) ? -1 : n;
	}

	/**
	 * Inflates the next piece into outBuf, feeding the inflater from str as it asks for input.
	 */
	private boolean fillBuf() {
		if (eof || inflater == null) {
			return false;
		}
		outPtr = outEnd = 0;
		try {
			while (true) {
				if (inflater.needsInput()) {
					int n = str.read(inBuf, 0, inBuf.length);
					// No more compressed input counts as the end of the data.
					if (n <= 0) {
						eof = true;
						return false;
					}
					inflater.setInput(inBuf, 0, n);
				}
				// inflate may return 0 while it needs more input; the loop then feeds it again.
				int n = inflater.inflate(outBuf);
				if (n > 0) {
					outEnd = n;
					return true;
				}
				// A stream that asks for a preset dictionary is treated as ended, since none is
				// ever supplied.
				if (inflater.finished() || inflater.needsDictionary()) {
					eof = true;
					return false;
				}
			}
		} catch (DataFormatException e) {
			PDFError.error(getPos(), "Bad flate stream: " + e.getMessage());
		} catch (IOException e) {
			PDFError.error(getPos(), "Flate stream read error: " + e.getMessage());
		}
		// After an error is reported, eof makes later reads return -1 without retrying.
		eof = true;
		return false;
	}

	String getPSFilter(int psLevel, String indent) {
		String s;
		// No PostScript filter is produced below level 3 or when a predictor is in use; the caller
		// gets null.
		if (psLevel < 3 || pred != null) {
			return null;
		}
		if ((s = str.getPSFilter(psLevel, indent)) == null) {
			return null;
		}
		return s + indent + "<< >> /FlateDecode filter\n";
	}

	boolean isBinary(boolean last) {
		return str.isBinary(true);
	}
}
