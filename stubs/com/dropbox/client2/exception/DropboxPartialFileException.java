package com.dropbox.client2.exception;

/**
 * Stands in for the Dropbox Core API v1 SDK: a transfer stopped part way, because the upload was
 * aborted or the download's output was closed.
 */
public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException(long bytes) {
		super("transfer stopped after " + bytes + " bytes");
	}
}
