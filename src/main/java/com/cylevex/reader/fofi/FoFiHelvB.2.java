package com.cylevex.reader.fofi;

public class FoFiHelvB extends FoFiFontArray {
    public FoFiHelvB() {
        super("", 0x5c28);
    }
}
