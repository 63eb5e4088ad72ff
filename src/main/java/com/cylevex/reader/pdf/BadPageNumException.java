/*
 * Checked exception whose message is always "Invalid page number".
 */
package com.cylevex.reader.pdf;

public class BadPageNumException extends PDFException {
    private static final long serialVersionUID = 1L;

	public BadPageNumException() {
        super("Invalid page number");
    }
}
