/*
 * Unchecked, so stream methods can throw it without declaring it.
 */
package com.cylevex.reader.pdf;

/**
 * An operation that the stream does not support was called on it.
 */
class InternalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	InternalException(String message) {
		super(message);
	}
}
