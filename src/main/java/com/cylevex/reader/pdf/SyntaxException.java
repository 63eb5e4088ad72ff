/*
 * Checked exception that only carries a caller-supplied error message.
 */
package com.cylevex.reader.pdf;

class SyntaxException extends Exception {
	private static final long serialVersionUID = 1L;

	SyntaxException(String errorMessage) {
		super(errorMessage);
	}
}
