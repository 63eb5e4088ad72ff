/*
 * Adapts a DecryptStream to PDFStream by forwarding each call to the wrapped stream, which is
 * reset once at construction so reading starts from its beginning.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;

public class WrapDecryptStream extends PDFStream {

	DecryptStream s;
	public WrapDecryptStream(DecryptStream str)
	{
		s = str;
		s.reset();
	}
	int getLength() { return s.getLength(); }
	public int read(byte[] b, int off, int len) throws IOException {
		return s.read(b, off, len);
	}
	public PDFDict getDict() { return s.getDict(); }
	BaseStream getBaseStream() { return s.getBaseStream(); }
	int getChar() { return s.getChar(); }
	int getPos() { return s.getPos(); }
	PDFStream getUndecodedStream() { return s.getUndecodedStream(); }
	/**
	 * The last flag is not passed on; the wrapped stream's own isBinary() answers.
	 */
	boolean isBinary(boolean last) { return s.isBinary(); }
	int lookChar() { return s.lookChar(); }
	public void reset() { s.reset(); }
	void setPos(int pos, int dir) { s.setPos(pos, dir); }
}
