/*
 * A checked exception with a message only; its constructor is protected, so only subclasses create
 * it.
 */
package com.cylevex.reader.pdf;

/**
 * Base of the checked exceptions thrown while a document is opened.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	protected PDFException(String message) {
		super(message);
	}
}
