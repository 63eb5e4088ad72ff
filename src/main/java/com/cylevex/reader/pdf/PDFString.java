/*
 * Holds a PDF string as raw bytes, one char per byte, and writes it back in literal syntax with
 * escapes.
 */
package com.cylevex.reader.pdf;

/**
 * A PDF string. It keeps the raw bytes, one char (0..255) per byte; callers decode the text
 * (UTF-16BE with a byte order mark, otherwise PDFDocEncoding) themselves.
 */
public class PDFString {
	private String s;

	public PDFString(String s) {
		this.s = s;
	}

	PDFString(StringBuffer s) {
		this.s = s.toString();
	}

	public String getString() {
		return s;
	}

	/**
	 * The string as a PDF literal: (a\(b\)) with backslash, parentheses and line ends escaped.
	 */
	public String toString() {
		// The extra 2 are for the parentheses; escapes can still grow the builder.
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('(');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '(':
			case ')':
			case '\\':
				sb.append('\\').append(c);
				break;
			// \r and \n become two-character escapes, which keeps the literal on one line; every
			// other byte is copied as it is.
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			default:
				sb.append(c);
			}
		}
		sb.append(')');
		return sb.toString();
	}
}
