package com.cylevex.reader.fofi;

public class FoFiTimeBI extends FoFiFontArray {

    public FoFiTimeBI() {
        super("", 0x69E0);
    }

}
