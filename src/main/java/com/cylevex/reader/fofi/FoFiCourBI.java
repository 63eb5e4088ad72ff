package com.cylevex.reader.fofi;

public class FoFiCourBI extends FoFiFontArray {

    private static final int uncompressedSize  = 47112;
    private static final String string =
        "";

    public FoFiCourBI() {
        super(string, uncompressedSize);
    }
}
