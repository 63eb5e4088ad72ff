package com.cylevex.reader.fofi;

public class FoFiDing extends FoFiFontArray {
	public FoFiDing() {
		super("", 0x8EE4);
	}
}
