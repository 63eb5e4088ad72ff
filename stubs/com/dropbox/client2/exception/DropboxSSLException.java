package com.dropbox.client2.exception;

import java.io.IOException;

/**
 * Stands in for the Dropbox Core API v1 SDK: an SSL failure. The local stand-in has no network and
 * never throws it; the app catches it apart from other I/O errors.
 */
public class DropboxSSLException extends DropboxIOException {
	public DropboxSSLException(IOException cause) {
		super(cause);
	}
}
