package com.cylevex.reader.fofi;

public class FoFiHelvBI extends FoFiFontArray {
    private final static int uncompressedSize = 25224;
    private final static String string = "";

    public FoFiHelvBI() {
        super(string, uncompressedSize);
    }
}
