package com.dropbox.client2.session;

/**
 * Stands in for the Dropbox Core API v1 SDK: a session that DropboxAPI works with. The app asks
 * for access to the whole Dropbox.
 */
public interface Session {
	/**
	 * Has only DROPBOX, whereas the SDK's AccessType also offers APP_FOLDER.
	 */
	enum AccessType {
		DROPBOX
	}

	AccessTokenPair getAccessTokenPair();
}
