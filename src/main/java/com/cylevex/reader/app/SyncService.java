/*
 * Runs sync requests one at a time on the IntentService worker thread, going through every
 * registered account to either refresh its account info or upload one modified cached file. For a
 * file upload, the public fields are filled under the Cache.class lock before account.upload(this)
 * runs, so the account reads the file, its metadata and the temporary copy from this instance, and
 * broadcastProgress reads fileItem. After the upload, the file is checked again under the lock,
 * and its metadata is stored only if the upload succeeded and the file is unchanged. Otherwise
 * syncing stops for the accounts that remain. Results go out as local broadcasts.
 */
package com.cylevex.reader.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SyncService extends IntentService {
	/**
	 * Static so callers can ask through isUploading without holding an instance; it is true only
	 * while account.upload runs.
	 */
	private static boolean uploading;

	/**
	 * Valid only during a files sync; broadcastProgress dereferences it, so progress can only be
	 * sent while an upload is running.
	 */
	public FileItem fileItem;
	public Hashtable<String, String> metadata;
	public File tempFile;
	public long lastSize;

	public static final String ACTION_SYNC_SERVICE = "SyncService";
	public static final String EXTRA_SYNC_TYPE = "sync_type";
	public static final String EXTRA_TYPE_ACCOUNT_INFO = "type_account_info";
	public static final String EXTRA_TYPE_FILES = "type_files";
	public static final String EXTRA_UPLOAD_NAME = "upload_name";
	public static final String EXTRA_UPLOAD_PROGRESS = "upload_progress";

	public SyncService() {
		super(ACTION_SYNC_SERVICE);
	}

	public void broadcastProgress(int percent) {
		Intent intent = new Intent(ACTION_SYNC_SERVICE);
		intent.putExtra(EXTRA_SYNC_TYPE, EXTRA_TYPE_FILES);
		intent.putExtra(EXTRA_UPLOAD_NAME, fileItem.getName(this));
		intent.putExtra(EXTRA_UPLOAD_PROGRESS, percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean gotAccountInfo = false;
		Vector<Account> accounts = AccountManager.getInstance(this).getAccounts();
		String type = intent.getStringExtra(EXTRA_SYNC_TYPE); // We're always passed a type.
		Iterator<Account> iter = accounts.iterator();
		while (iter.hasNext()) {
			Account account = iter.next();
			boolean success;
			if (type.equals(EXTRA_TYPE_ACCOUNT_INFO)) {
				success = account.getAccountInfo(this);
				if (success) {
					AccountManager.getInstance(this).update(account);
					gotAccountInfo = true;
				}
			} else if (type.equals(EXTRA_TYPE_FILES)) {
				synchronized (Cache.class) { // Cache access is serialized on Cache.class.
					File dir = new File(account.getPath());
					fileItem = Cache.getNextModifiedFileItem(this, dir);
					if (fileItem == null) {
						// A continue or break inside the synchronized block releases the
						// Cache.class lock before the next account is tried.
						continue; // No files to upload.
					}
					tempFile = Device.getTempFile(this, fileItem.getName(this));
					if (!Device.copy(fileItem.getFile(), tempFile)) {
						continue; // Unable to create temporary file so skip this upload.
					}
					lastSize = fileItem.getFile().length(); // This will be used to verify that the file wasn't deleted or edited in the meantime.
					metadata = Cache.getMetadata(fileItem.getFile());
				}
				// The network upload runs outside the lock, so cache access by other code isn't
				// blocked during the transfer.
				uploading = true;
				success = account.upload(this); // Upload the copy, not the original.
				uploading = false;
				tempFile.delete();
				synchronized (Cache.class) { // Cache access is serialized on Cache.class.
					if (!success || !fileItem.exists() || (fileItem.getFile().length() != lastSize)) {
						// break ends the loop, so accounts after this one aren't synced in this
						// request.
						break; // Stop syncing because the upload failed or the file was edited or deleted in the meantime.
					}
					// The upload time and the size that was checked are written back, so the
					// stored metadata matches the copy that was uploaded.
					metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));
					metadata.put("lastSize", Long.toString(lastSize));
					Cache.storeMetadata(fileItem.getFile(), metadata);
				}
			}
		}
		// A single broadcast covers all accounts, and it is sent only if at least one account's
		// info was updated.
		if (gotAccountInfo) {
			Intent i = new Intent(ACTION_SYNC_SERVICE);
			i.putExtra(EXTRA_SYNC_TYPE, EXTRA_TYPE_ACCOUNT_INFO);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}

	public static boolean isUploading() {
		return uploading;
	}

	public static void syncAccountInfo(Context context) {
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra(EXTRA_SYNC_TYPE, EXTRA_TYPE_ACCOUNT_INFO);
		context.startService(intent);
	}

	public static void syncFiles(Context context) {
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra(EXTRA_SYNC_TYPE, EXTRA_TYPE_FILES);
		context.startService(intent);
	}
}
