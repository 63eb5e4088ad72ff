package com.cylevex.reader.pdf;

/**
 * PDF file is encrypted and password is incorrect or not given
 */
public class EncryptedException extends PDFException {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown both when a password is missing and when it is wrong, and the message does not tell
     * them apart.
     */
    EncryptedException(){
		super("PDF file is encrypted and password is incorrect or not given");
	}
}
