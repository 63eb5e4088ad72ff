package com.cylevex.reader.fofi;

public class FoFiHelv extends FoFiFontArray
{

    public FoFiHelv()
    {
        super("", 0x5d4c);
    }
}
