package com.google.api.client.googleapis.extensions.android.gms.auth;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

/**
 * Stands in for GoogleAuthIOException of google-api-client-android (whose jar needs Play services
 * at run time): a GoogleAuthException carried as an IOException out of a request.
 */
public class GoogleAuthIOException extends IOException
{
	public GoogleAuthIOException(GoogleAuthException cause) {
		super(cause);
	}
}
