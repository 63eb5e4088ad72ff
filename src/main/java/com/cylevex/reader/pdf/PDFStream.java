/*
 * The abstract base of every byte source and decoder. Subclasses supply byte access, positioning
 * and their base stream; getNextStream() links a filter to the stream it reads. addFilters()
 * builds the decoder chain from a stream dictionary through makeFilter(). getLength() and the read
 * helpers are built on those primitives.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;

/**
 * A stream of bytes: a base stream (file, memory, embedded) or a chain of filters over one.
 * getChar/lookChar return 0..255, or -1 at the end of data.
 */
public abstract class PDFStream {

	public abstract void reset();

	public void close() {
	}

	abstract int getChar();

	abstract int lookChar();

	/**
	 * The next byte before any predictor; filters with a StreamPredictor override it.
	 */
	int getRawChar() {
		return getChar();
	}

	/**
	 * Reads until len bytes are stored or the data ends. Returns the count, or -1 when nothing
	 * could be read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// Example: with 3 bytes left, read(b, 0, 10) stores 3 and returns 3, and the next call
		// returns -1.
		int n = 0;
		int c;
		while (n < len && (c = getChar()) != -1) {
			b[off + n++] = (byte) c;
		}
		// A request for 0 bytes returns 0, not -1, even at the end of data.
		return (n == 0 && len > 0) ? -1 : n;
	}

	public abstract PDFDict getDict();

	/**
	 * The size of the input, as far as it is known.
	 */
	int getLength() {
		// Walks the filter chain inward until a stream that overrides this method; a stream with
		// no inner stream and no override reports 0.
		PDFStream next = getNextStream();
		return next != null ? next.getLength() : 0;
	}

	public PDFStream getNextStream() {
		return null;
	}

	String getPSFilter(int psLevel, String indent) {
		return null;
	}

	abstract int getPos();

	abstract void setPos(int pos, int dir);

	abstract PDFStream getUndecodedStream();

	abstract BaseStream getBaseStream();

	boolean isBinary(boolean last) {
		return last;
	}

	boolean isBinary() {
		return isBinary(true);
	}

	/**
	 * Wraps this stream in the decoders that /Filter (or /F) names, in order, with the matching
	 * /DecodeParms (or /DP). Without a filter the stream itself is returned.
	 */
	PDFStream addFilters(PDFDict dict) {
		PDFStream str = this;
		Object filter = dict.lookup("/Filter");
		if (filter == null) {
			// The short keys /F and /DP are read only when the long keys are absent.
			filter = dict.lookup("/F");
		}
		Object params = dict.lookup("/DecodeParms");
		if (params == null) {
			params = dict.lookup("/DP");
		}
		// One name gives one filter; in an array, the first name becomes the innermost decoder and
		// each later one wraps the result.
		if (filter instanceof String) {
			str = makeFilter((String) filter, str, params);
		} else if (filter instanceof PDFArray) {
			PDFArray filters = (PDFArray) filter;
			for (int i = 0; i < filters.getLength(); i++) {
				Object name = filters.get(i);
				// Parameters are paired with filters by index; a non-array /DecodeParms is ignored
				// for an array of filters.
				Object parm = params instanceof PDFArray ? ((PDFArray) params).get(i) : null;
				if (name instanceof String) {
					str = makeFilter((String) name, str, parm);
				} else {
					PDFError.error(getPos(), "Bad filter name");
					// Any filters after this one still wrap the EOFStream.
					str = new EOFStream(str);
				}
			}
		} else if (filter != null) {
			// A /Filter of any other type is logged, and the stream is returned undecoded.
			PDFError.error(getPos(), "Bad 'Filter' attribute in stream");
		}
		return str;
	}

	private PDFStream makeFilter(String name, PDFStream str, Object params) {
		// Parameters that are not a dictionary mean every intParam() call returns its default.
		PDFDict parms = params instanceof PDFDict ? (PDFDict) params : null;
		// Compared with ==, which works because names are interned; a name string that is not
		// interned falls through to "Unknown filter".
		if (name == "/ASCIIHexDecode" || name == "/AHx") {
			return new ASCIIHexStream(str);
		} else if (name == "/ASCII85Decode" || name == "/A85") {
			return new ASCII85Stream(str);
		} else if (name == "/LZWDecode" || name == "/LZW") {
			return new LZWStream(str, intParam(parms, "/Predictor", 1), intParam(parms, "/Columns", 1),
					intParam(parms, "/Colors", 1), intParam(parms, "/BitsPerComponent", 8),
					intParam(parms, "/EarlyChange", 1));
		} else if (name == "/FlateDecode" || name == "/Fl") {
			int predictor = intParam(parms, "/Predictor", 1);
			int columns = intParam(parms, "/Columns", 1);
			int colors = intParam(parms, "/Colors", 1);
			int bits = intParam(parms, "/BitsPerComponent", 8);
			// FastFlateStream has no predictor; a predicted stream needs FlateStream.
			if (predictor == 1) {
				return new FastFlateStream(str, predictor, columns, colors, bits);
			}
			return new FlateStream(str, predictor, columns, colors, bits);
		} else if (name == "/DCTDecode" || name == "/DCT") {
			// -1 stands for an absent /ColorTransform.
			return new DCTStream(str, intParam(parms, "/ColorTransform", -1));
		}
		PDFError.error(getPos(), "Unknown filter '" + name + "'");
		return new EOFStream(str);
	}

	private static int intParam(PDFDict parms, String key, int def) {
		Object obj = parms != null ? parms.lookup(key) : null;
		// Only Integer values count; a real such as 12.0 gives the default.
		return obj instanceof Integer ? ((Integer) obj).intValue() : def;
	}
}
