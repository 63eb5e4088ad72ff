/*
 * Callback interface for the results of account and file operations. It covers authentication,
 * downloads, deletes, folder listings and renames, and reports failures through string resource
 * ids.
 */
package com.cylevex.reader.app;

import android.content.Intent;

public interface OperationListener
{
	public void onAuthenticationSucceeded(Account account);
	public void onAuthenticationFailed(Account account, Intent errorIntent, int errorStringID);
	public void onFilesDownloaded(FileItem[] files, boolean succeeded);
	public void onFilesDeleted(FileItem[] files);
	public void onFilesListed(String folderPath, FileItem[] files, boolean succeeded);
	public void onFileRenamed(FileItem file, String newName);
	public void onFileRename(FileItem file, String newName);
	public void onOperationFailed(FileItem file, int errorStringID);
}
