package com.dropbox.client2;

/**
 * Stands in for the Dropbox Core API v1 SDK: told of the bytes moved so far by getFile and by an
 * upload, after each chunk.
 */
public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
