package com.cylevex.reader.fofi;

public class FoFiCourB extends FoFiFontArray {
	public FoFiCourB() {
		super("", 0xB020);
	}
}
