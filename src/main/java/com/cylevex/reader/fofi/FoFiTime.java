package com.cylevex.reader.fofi;

public class FoFiTime extends FoFiFontArray{
	private static final int uncompressedSize = 25872; 
	private static final String string = "";

	public FoFiTime() {
		super(string, uncompressedSize);
	}
}
