package com.cylevex.reader.fofi;

public class FoFiSymb extends FoFiFontArray {

	private final static String string = "";

	/**
	 * size of original stream before compression
	 */
	final private static int uncompressedSize = 21344;

	public FoFiSymb() {
		super(string, uncompressedSize);
	}
}
