/*
 * Checked exception carrying a message about a catalog problem.
 */
package com.cylevex.reader.pdf;

public class BadCatalogException extends PDFException {
    private static final long serialVersionUID = 1L;

	BadCatalogException(String msg) {
        super(msg);
    }
}
