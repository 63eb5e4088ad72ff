package com.dropbox.client2.session;

/**
 * Stands in for the Dropbox Core API v1 SDK: the app's key and secret, which the local stand-in
 * does not need.
 */
public class AppKeyPair {
	public AppKeyPair(String key, String secret) {
	}
}
