/*
 * Rebuilds a compressed font held as a string, two bytes per character, and inflates it into a
 * byte array of the stated uncompressed size.
 */
package com.cylevex.reader.fofi;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class FoFiFontArray {
	int uncompressedSize;
	String fontString;

	public FoFiFontArray(String aFontString, int uncompressedSize) {
		super();
		fontString = aFontString;
		this.uncompressedSize = uncompressedSize;
	}

	public byte[] getFont() {
		int i;
		int k;
		int l;
		int m;
		byte buffer[];
		char[] font;
		byte[] uncompbuffer;

		font = fontString.toCharArray();

		// convert the font from characters to bytes, high byte first

		m = font.length;
		buffer = new byte[m * 2];
		k = 0;
		for (i = 0; i < m; i++) {
			l = font[i];
			// A char such as 0x1234 yields the bytes 0x12 then 0x34.
			buffer[k++] = (byte) (l >>> 8);
			buffer[k++] = (byte) (l & 0xff);
		}
		// inflate the compressed font data
		Inflater i1 = new Inflater();
		i1.setInput(buffer, 0, buffer.length);
		uncompbuffer = new byte[uncompressedSize];
		try {
			i1.inflate(uncompbuffer);
		} catch (DataFormatException e) {
			// Malformed deflate data yields null instead of a font.
			uncompbuffer = null;
		}
		i1.end();

		return uncompbuffer;
	}

}
