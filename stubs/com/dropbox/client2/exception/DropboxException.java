package com.dropbox.client2.exception;

/**
 * Stands in for the Dropbox Core API v1 SDK (no longer served, its service retired): the base of
 * the errors that the local DropboxAPI stand-in throws.
 */
public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
