/*
 * Encodes each Unicode value as two big-endian UCS-2 bytes and reports itself as a Unicode
 * encoding; values above 0xFFFF get no bytes.
 */
package com.cylevex.reader.pdf;

class UCS2UnicodeMap extends UnicodeMap
{
	UCS2UnicodeMap() {
		super("UCS-2");
	}
	boolean isUnicode() {return true;}

	/**
	 * Two bytes, high byte first, e.g. 0x20AC gives 20 AC. Values above 0xFFFF yield an empty
	 * array.
	 */
	byte[] mapUnicode(int u) {
		if (u <= 0xffff)
			return new byte[] {(byte) (u >> 8), (byte) u};
		else
			return new byte[]{};
	}
}
