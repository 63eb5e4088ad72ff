package com.cylevex.reader.fofi;

public class FoFiCourI extends FoFiFontArray {
    public FoFiCourI() {
        super("", 0xA7EC);
    }
}
