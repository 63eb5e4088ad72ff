/*
 * Maps the app's option bits onto android.util.Base64 flags, always without line wrapping.
 */
package com.cylevex.reader.app;

import java.io.IOException;

/**
 * Base64 for the values that the app joins with '|' before storing them (paths, names, ids).
 * The output never holds '|' or a line break. With URL_SAFE the alphabet uses '-' and '_' in
 * place of '+' and '/', and decode must be given the same option that encodeBytes was given.
 */
public class Base64
{
	/**
	 * Option bit tested in flags; Box passes the literal 16 for it.
	 */
	public static final int URL_SAFE = 16;

	public static String encodeBytes(byte[] source, int options) throws IOException {
		return android.util.Base64.encodeToString(source, flags(options));
	}

	/**
	 * Throws IOException when s is not Base64 in the alphabet that options select.
	 */
	public static byte[] decode(String s, int options) throws IOException {
		try {
			return android.util.Base64.decode(s, flags(options));
		} catch (IllegalArgumentException e) {
			// Bad input surfaces as IOException carrying the platform exception's message.
			throw new IOException(e.getMessage());
		}
	}

	private static int flags(int options) {
		int flags = android.util.Base64.NO_WRAP;
		if ((options & URL_SAFE) != 0)
			flags |= android.util.Base64.URL_SAFE;
		return flags;
	}
}
