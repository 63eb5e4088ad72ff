package com.cylevex.reader.fofi;

/**
 * Embedded font held as a string, together with its uncompressed size.
 */
public class FoFiHelvI extends FoFiFontArray
{

    private static final int uncompressedSize = 25208;

    private static final String string = "";

    public FoFiHelvI()
    {
        super(string, uncompressedSize);
    }
}
