package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stands in for UserRecoverableAuthException of Google Play services (not served as a jar): the
 * intent starts the activity in which the user gives consent.
 */
public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return new Intent(intent);
	}
}
