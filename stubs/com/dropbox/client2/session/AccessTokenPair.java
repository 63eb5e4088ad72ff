package com.dropbox.client2.session;

/**
 * Stands in for the Dropbox Core API v1 SDK: the access token of a linked session, issued by the
 * local sign-in service (AuthActivity).
 */
public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
