package com.cylevex.reader.fofi;

/**
 * Font data holder with the expected uncompressed size of the font data.
 */
public class FoFiTimeI extends FoFiFontArray {

	private static final int uncompressedSize=27072;
	private static final String string="";

	public FoFiTimeI() {
		super(string, uncompressedSize);
	}
}
