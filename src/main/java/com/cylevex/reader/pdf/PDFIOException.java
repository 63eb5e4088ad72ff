/*
 * A RuntimeException with a message only; its constructor is package-private, so only engine code
 * throws it.
 */
package com.cylevex.reader.pdf;

/**
 * A read of the document file failed. Unchecked, since stream reads declare no exception.
 */
public class PDFIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	PDFIOException(String message) {
		super(message);
	}
}
