package com.google.android.gms.auth;

/**
 * Stands in for GoogleAuthException of Google Play services (not served as a jar).
 */
public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message) {
		super(message);
	}
}
