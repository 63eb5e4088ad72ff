package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android: a signed-in session, holding the token that the local
 * sign-in service issued.
 */
public class LiveConnectSession {
	final String token;

	LiveConnectSession(String token) {
		this.token = token;
	}
}
