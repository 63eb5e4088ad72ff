/*
 * Encodes a Unicode code point as UTF-8 bytes and reports itself as a Unicode map.
 */
package com.cylevex.reader.pdf;

class UTF8UnicodeMap extends UnicodeMap
{
	UTF8UnicodeMap() {
		super("UTF-8");
	}
	boolean isUnicode() {return true;}

	/**
	 * Picks 1 to 4 bytes by range. For example, 0xE9 gives 0xC3 0xA9, and code points above
	 * 0x10FFFF yield an empty array.
	 */
	byte[] mapUnicode(int u) {
		if (u <= 0x7f)
			return new byte[] {(byte) u};
		else if (u <= 0x7ff)
			return new byte[] {(byte) (0xc0 + (u >> 6)),
					   (byte) (0x80 + (u & 0x3f))};
		else if (u <= 0xffff)
			return new byte[] {(byte)(0xe0 + (u >> 12)),
					   (byte)(0x80 + ((u >> 6) & 0x3f)),
					   (byte)(0x80 + (u & 0x3f))};
		else if (u <= 0x10ffff)
			return new byte[] {(byte)(0xf0 + (u >> 18)),
					   (byte)(0x80 + ((u >> 12) & 0x3f)),
					   (byte)(0x80 + ((u >> 6) & 0x3f)),
					   (byte)(0x80 + (u & 0x3f))};
		else
			return new byte[]{};
	}
};
