/*
 * Provides one shared marker for an unparsable object, printed as null.
 */
package com.cylevex.reader.pdf;

/**
 * Sentinel value for an object that could not be parsed (a bad stream, a lexer error).
 */
final class ErrorObj {
	static final ErrorObj error = new ErrorObj();

	private ErrorObj() {
	}

	public String toString() {
		return "null";
	}
}
