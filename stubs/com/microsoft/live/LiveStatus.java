package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android (never served as a jar; its service retired): the state
 * that a sign-in ends in.
 */
public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
