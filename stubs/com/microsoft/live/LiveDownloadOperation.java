package com.microsoft.live;

import java.io.InputStream;

/**
 * Stands in for the Live SDK for Android: a download, whose content is read from getStream().
 */
public class LiveDownloadOperation {
	private final InputStream stream;

	LiveDownloadOperation(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getStream() {
		return this.stream;
	}
}
