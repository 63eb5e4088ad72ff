package com.dropbox.client2.exception;

import java.io.IOException;

/**
 * Stands in for the Dropbox Core API v1 SDK: reading or writing the local folder that stands for
 * the service failed (the SDK's "connection failed").
 */
public class DropboxIOException extends DropboxException {
	public DropboxIOException(IOException cause) {
		super(cause);
	}
}
