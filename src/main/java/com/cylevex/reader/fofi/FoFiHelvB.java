package com.cylevex.reader.fofi;

public class FoFiHelvB  extends FoFiFontArray
{
	private static final int uncompressedSize = 23592;
    private static final String string = "";

    public FoFiHelvB() {
        super("", 0x5c28);
    }
}
