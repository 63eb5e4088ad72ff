package com.cylevex.reader.fofi;

public class FoFiTimeB extends FoFiFontArray {


	public FoFiTimeB()
	{
		super( "", 0x65A8 );
	}
	

}
