package com.cylevex.reader.fofi;

public class FoFiCour extends FoFiFontArray
{
    public FoFiCour ()
    {
        super ("", 0xa078);
    }
}
