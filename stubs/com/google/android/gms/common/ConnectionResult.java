package com.google.android.gms.common;

/**
 * Stands in for ConnectionResult of Google Play services (not served as a jar): the two status
 * codes that GoogleDrive compares with.
 */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
