package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Stands in for UserRecoverableAuthIOException of google-api-client-android (whose jar needs Play
 * services at run time): consent is needed; the intent starts the consent activity.
 */
public class UserRecoverableAuthIOException extends GoogleAuthIOException
{
	public UserRecoverableAuthIOException(UserRecoverableAuthException cause) {
		super(cause);
	}

	public Intent getIntent() {
		return ((UserRecoverableAuthException) getCause()).getIntent();
	}
}
