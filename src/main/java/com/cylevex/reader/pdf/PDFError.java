/*
 * Prints engine errors to standard error, with the stream offset when there is one, and prints
 * nothing when the global parameters ask for quiet. A static flag is also kept here for the UI to
 * read and reset.
 */
package com.cylevex.reader.pdf;

/**
 * Error reporting of the PDF engine. Messages go to System.err unless GlobalParams says errQuiet.
 */
public class PDFError {
	/**
	 * Set when a document names a security handler other than /Standard; the UI reads and clears
	 * it when opening fails with EncryptedException.
	 */
	public static boolean nonStandardSecurityHandler = false;

	/**
	 * pos is a stream offset, or -1 when there is none.
	 */
	public static void error(int pos, String msg) {
		// GlobalParams.obj can be null, and then every message is printed.
		GlobalParams params = GlobalParams.obj;
		if (params != null && params.getErrQuiet()) {
			return;
		}
		// For example, error(120, "x") prints "Error (120): x", and error(-1, "x") prints "Error:
		// x".
		if (pos >= 0) {
			System.err.println("Error (" + pos + "): " + msg);
		} else {
			System.err.println("Error: " + msg);
		}
	}
}
