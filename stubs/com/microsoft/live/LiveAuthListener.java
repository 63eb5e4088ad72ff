package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android: told on the main thread how a sign-in ended.
 */
public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
