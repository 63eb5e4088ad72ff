package com.microsoft.live;

/**
 * Stands in for the Live SDK for Android: what LiveConnectClient.upload does with a file of the
 * same name (the app always replaces it).
 */
public enum OverwriteOption {
	Overwrite
}
