package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android: a sign-in or session restore that failed, with the
 * OAuth error code (e.g. "access_denied", "invalid_grant").
 */
public class LiveAuthException extends Exception {
	private final String error;

	public LiveAuthException(String error, String message) {
		super(message);
		this.error = error;
	}

	public String getError() {
		return this.error;
	}
}
