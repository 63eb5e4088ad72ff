package com.cylevex.reader.pdf;

/**
 * PDF file is damaged and couldn't be repaired
 */
public class DamagedException extends PDFException {
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor is package-private, so only this package throws it, always with a fixed
	 * message.
	 */
	DamagedException(){
		super("PDF file is damaged and couldn't be repaired");
	}

}
