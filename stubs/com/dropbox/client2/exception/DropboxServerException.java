package com.dropbox.client2.exception;

/**
 * Stands in for the Dropbox Core API v1 SDK: the service answered with an HTTP error status, kept
 * in error (304 unchanged list, 403 target exists, 404 not found).
 */
public class DropboxServerException extends DropboxException {
	public int error;

	public DropboxServerException(int error) {
		super("status " + error);
		this.error = error;
	}
}
