/*
 * Holds activity request codes, an error extra key and an error result code.
 */
package com.cylevex.reader.app;

public class Constants {
	
	public static final int REQUEST_ACCOUNT = 10001;
    public static final int REQUEST_SETTINGS = 10002;
    
    static public final String EXTRA_ERROR = "error";
	public static final int RESULT_ERROR=1;

}
