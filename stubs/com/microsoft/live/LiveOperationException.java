package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android: a request that the service refused; the message is the
 * answer's {"error": {"code", "message"}} object.
 */
public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}
}
