package com.dropbox.client2.exception;

/**
 * Stands in for the Dropbox Core API v1 SDK: the session holds no access token, or one that the
 * local sign-in service did not issue (or no longer knows).
 */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("session not linked");
	}
}
