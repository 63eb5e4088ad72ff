/*
 * Presents a FastFlateStream as a PDFStream whose decoded data is pulled fully into memory on
 * first use. The first getLength, read or getDict call runs inflate, which drains the wrapped
 * stream and rewrites /Length in a private dictionary copy. Later reads come from that array,
 * while position and character calls still go to the wrapped stream.
 */
package com.cylevex.reader.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WrapFastFlateStream extends PDFStream {

	FastFlateStream s;
	PDFDict dict;
	byte[] streamData;
	ByteArrayInputStream bais;
	
	public WrapFastFlateStream(FastFlateStream str)
	{
		s = str;
		// Copies the entries into a new dictionary so the /Length rewrite in inflate leaves the
		// wrapped stream's dictionary untouched.
		dict = new PDFDict(s.getDict().getXRef());
		for (Object key:s.getDict().keySet())
			dict.put(key, s.getDict().get(key));
	}
	
	/**
	 * On IOException, streamData stays null, so getLength and read report 0 and the next call
	 * tries again.
	 */
	private void inflate() {
		try{
			byte[] buf = new byte[64];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			s.reset();
			while (true){
				int len = s.read(buf, 0, buf.length);
				if (len <= 0)
					break;
				baos.write(buf, 0, len);
			}
			baos.flush();
			baos.close();
			streamData = new byte[baos.size()];
			System.arraycopy(baos.toByteArray(), 0, streamData, 0, baos.size());
			bais = new ByteArrayInputStream(streamData);
			dict.put("/Length", streamData.length);
		}catch (IOException e){
		}
	}

	int getLength() { 
		if (streamData == null) 
			inflate();
		return (streamData == null ? 0:streamData.length); 
	}
	public int read(byte[] b, int off, int len) throws IOException {
		if (streamData == null)
			inflate();
		return (streamData == null ? 0:bais.read(b, off, len));
	}
	public PDFDict getDict() { 
		if (streamData == null) 
			inflate();
		return dict; 
	}
	BaseStream getBaseStream() { return s.getBaseStream(); }
	int getChar() { return s.getChar(); }
	int getPos() { return s.getPos(); }
	PDFStream getUndecodedStream() { return s.getUndecodedStream(); }
	boolean isBinary(boolean last) { return s.isBinary(); }
	int lookChar() { return s.lookChar(); }
	/**
	 * Also rewinds the in-memory copy to its start, since a ByteArrayInputStream's default mark is
	 * position 0.
	 */
	public void reset() { s.reset(); if (bais != null) bais.reset(); }
	void setPos(int pos, int dir) { s.setPos(pos, dir); }
}
