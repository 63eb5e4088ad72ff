/*
 * Connects the reader's account model to Dropbox through the Dropbox Core API client, with each
 * instance holding a DropboxAPI built by init on an AndroidAuthSession that is either already
 * linked with stored tokens or not yet linked. Linking takes two steps: startAuthentication opens
 * the Dropbox login, and resumeAuthentication finishes it and runs AuthTask to load account
 * details. Listing, downloading, deleting and renaming each start a SerialAsyncTask that calls the
 * API in the background and mirrors the result into the local Cache. Each task then reports
 * success, or an error string resource, to the OperationListener. Upload and account refresh
 * instead run synchronously on the SyncService caller's thread.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxSSLException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Token persistence depends on toString and the String[] constructor agreeing on field positions,
 * so changing the base serialization's field count shifts the indexes used here.
 */
public class Dropbox extends Account {
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Null for a new account until resumeAuthentication stores the pair that the finished session
	 * returns.
	 */
	private AccessTokenPair tokens;
	private DropboxAPI<AndroidAuthSession> api;
	/**
	 * Kept in a field so the upload progress callback can abort the transfer that is running.
	 */
	private DropboxAPI.UploadRequest request;

	/**
	 * Builds a session without access tokens, so the user must authenticate before the API has
	 * credentials.
	 */
	public Dropbox(Context ctx, String path) {
		super(ctx, path);
		this.accountName = ctx.getString(R.string.cer_account_dropbox);
		this.init(null, null);
	}

	/**
	 * params[6] and params[7] hold the Base64 token key and secret that toString appends; if
	 * decoding throws, init is skipped and api stays null.
	 */
	public Dropbox(Context ctx, String[] params) {// from string
		super(ctx, params);
		try {
			String key = new String(Base64.decode(params[6], 16));
			String secret = new String(Base64.decode(params[7], 16));
			this.init(key, secret);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(Context ctx, FileItem[] fileItems, OperationListener operationListener) {
		DeleteTask task = new DeleteTask(ctx, fileItems, operationListener);
		task.execute();
	}

	@Override
	public void download(Context ctx, FileItem[] fileItems, boolean openAfterDownload, OperationListener operationListener) {
		DownloadTask task = new DownloadTask(ctx, fileItems, openAfterDownload, operationListener);
		task.execute();
	}

	@Override
	public boolean getAccountInfo(final SyncService syncService) {
		boolean changed = false;

		try {
			DropboxAPI.Account info = this.api.accountInfo();

			// store updated data in object
			if (this.userName == null || !this.userName.equalsIgnoreCase(info.displayName)) {
				this.userName = info.displayName;
				changed = true;
			}
			// quotaNormal is kept as the used quota and quota as the total.
			if (this.quotaUsed != info.quotaNormal) {
				this.quotaUsed = info.quotaNormal;
				changed = true;
			}
			if (this.quotaTotal != info.quota) {
				this.quotaTotal = info.quota;
				changed = true;
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return changed;
	}

	@Override
	public int getType() {
		return FileItem.TYPE_DROPBOX;
	}

	/**
	 * A linked session is built only when both key and secret are non-null; otherwise tokens is
	 * cleared and the session starts unlinked. The DROPBOX access type gives access to the whole
	 * Dropbox rather than an app folder.
	 */
	private void init(String key, String secret) {
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		if (key != null && secret != null) {
			this.tokens = new AccessTokenPair(key, secret);
			session = new AndroidAuthSession(appKeys, Session.AccessType.DROPBOX, this.tokens);
		} else {
			this.tokens = null;
			session = new AndroidAuthSession(appKeys, Session.AccessType.DROPBOX);
		}
		this.api = new DropboxAPI<AndroidAuthSession>(session);
	}

	@Override
	public void list(String dir, OperationListener operationListener) {
		ListTask task = new ListTask(dir, operationListener);
		task.execute();
	}

	@Override
	public void remove(OperationListener operationListener) {
		// The session is unlinked before the base class removes the account.
		this.api.getSession().unlink();
		super.remove(operationListener);
	}

	@Override
	public void rename(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
		RenameTask task = new RenameTask(ctx, fileItem, newPath, operationListener);
		task.execute();
	}

	/**
	 * Called when the user comes back from the Dropbox login. Only if the session reports success
	 * is authentication finished and the token pair kept for toString; otherwise nothing happens
	 * and the listener is not called.
	 */
	@Override
	public void resumeAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
		AndroidAuthSession session = this.api.getSession();

		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				this.tokens = session.getAccessTokenPair();

				AuthTask task = new Dropbox.AuthTask(activity, operationListener);
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the login with the account's stored context, not the passed activity, and returns
	 * false if starting throws; completion arrives through resumeAuthentication.
	 */
	@Override
	public boolean startAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
		boolean started = false;

		try {
			this.api.getSession().startAuthentication(this.ctx);
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return started;
	}

	@Override
	public String toString() {
		String account;

		account = super.toString();
		try {
			// The key and secret become two more "|" fields after the base serialization, in the
			// order the String[] constructor reads them back.
			account += "|" + Base64.encodeBytes(this.tokens.key.getBytes(), 16);
			account += "|" + Base64.encodeBytes(this.tokens.secret.getBytes(), 16);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return account;
	}

	/**
	 * Sends syncService.tempFile to the item's remote path, passing the cached "rev" as the parent
	 * revision. The new revision is stored and true returned only when the server answers with an
	 * entry; every caught failure is logged and leaves the result false.
	 */
	@Override
	public boolean upload(final SyncService syncService) {
		boolean changed = false;
		DropboxAPI.Entry response = null;
		BufferedInputStream bis = null;

		try {
			syncService.broadcastProgress(0);
			bis = new BufferedInputStream(new FileInputStream(syncService.tempFile));

			// upload file
			String path = this.getRemotePath(syncService.fileItem.getPath());
			this.request = this.api.putFileRequest(path, bis, syncService.tempFile.length(), syncService.metadata.get("rev"), new ProgressListener() {
				@Override
				public void onProgress(long bytes, long total) {
					// Progress is reported only while the local file still exists at the size
					// recorded in lastSize; once the user changes or removes it, the upload is
					// aborted so an outdated copy is not sent. Example: 512 of 2048 bytes sent
					// broadcasts 25.
					if (syncService.fileItem.exists() && syncService.fileItem.getFile().length() == syncService.lastSize) {
						syncService.broadcastProgress((int) (100 * bytes / total));
					} else {
						Dropbox.this.request.abort();
					}
				}
			});
			response = this.request.upload();
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
		} catch (DropboxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Sent in finally, so listeners see 100 whether or not the upload succeeded.
			syncService.broadcastProgress(100);
		}

		// store received revision in metadata
		if (response != null) {
			syncService.metadata.put("rev", response.rev);
			changed = true;
		}
		return changed;
	}

	/**
	 * Loads account details after login behind an indeterminate dialog; err stays 0 on success and
	 * otherwise holds the string resource of the failure.
	 */
	private class AuthTask extends SerialAsyncTask<Void, Void, Void> {
		private Activity activity;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		private int err;

		public AuthTask(Activity activity, OperationListener operationListener) {
			super();
			this.activity = activity;
			this.operationListener = operationListener;
		}

		@Override
		protected void onPreExecute() {
			this.dlg = new ProgressDialog(this.activity);
			this.dlg.setIndeterminate(true);
			this.dlg.setMessage(this.activity.getString(R.string.cer_misc_please_wait));
			this.dlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DropboxAPI.Account account = Dropbox.this.api.accountInfo();
				Dropbox.this.userName = account.displayName;
				Dropbox.this.quotaUsed = account.quotaNormal;
				Dropbox.this.quotaTotal = account.quota;
			} catch (DropboxSSLException e) {
				this.err = R.string.cer_err_ssl_exception;
				e.printStackTrace();
			} catch (DropboxIOException e) {
				this.err = R.string.cer_err_connection_failed;
				e.printStackTrace();
			} catch (DropboxUnlinkedException e) {
				// Not logged, because this case leads to a new login rather than an error report.
				this.err = R.string.cer_err_authorization_required;
			} catch (Exception e) {
				this.err = R.string.cer_err_operation_failed;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dlg.dismiss();
			if (this.operationListener != null) {
				if (this.err == 0) {
					this.operationListener.onAuthenticationSucceeded(Dropbox.this);
				} else if (this.err == R.string.cer_err_authorization_required) {
					// An unlinked session restarts the login instead of reporting failure to the
					// listener.
					Dropbox.this.startAuthentication(this.activity, null, this.operationListener);
				} else {
					this.operationListener.onAuthenticationFailed(Dropbox.this, null, this.err);
				}
			}
		}
	}

	/**
	 * Deletes each item on Dropbox and then in the cache, in array order. The first exception ends
	 * the loop, so earlier items stay deleted, later ones are not touched, and the listener gets
	 * an error.
	 */
	private class DeleteTask extends SerialAsyncTask<Void, Void, Void> {
		private Context ctx;
		private FileItem[] fileItems;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		private int err;

		public DeleteTask(Context ctx, FileItem[] fileItems, OperationListener operationListener) {
			super();
			this.ctx = ctx;
			this.fileItems = fileItems;
			this.operationListener = operationListener;
		}

		@Override
		protected void onPreExecute() {
			this.dlg = new ProgressDialog(this.ctx);
			this.dlg.setCancelable(false);
			this.dlg.setCanceledOnTouchOutside(false);
			this.dlg.setIndeterminate(true);
			this.dlg.setMessage(this.ctx.getString(R.string.cer_misc_please_wait));
			this.dlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int i = 0; i < this.fileItems.length && this.err == 0; i++) {
					FileItem fileItem = this.fileItems[i];

					// delete on Dropbox
					String path = Dropbox.this.getRemotePath(fileItem.getPath());
					// The remote delete comes first; if it throws, the cached copy of that item is
					// kept.
					Dropbox.this.api.delete(path);

					// delete in cache
					File file = fileItem.getFile();
					if (file.exists()) {
						// Folders are removed recursively; a plain file also loses its metadata
						// file.
						if (file.isDirectory()) {
							Device.deleteDirectory(file);
						} else {
							file.delete();
							File metaFile = Cache.getMetadataFile(file);
							if (metaFile.exists()) {
								metaFile.delete();
							}
						}
					}
				}
			} catch (DropboxIOException e) {
				this.err = R.string.cer_err_connection_failed;
				e.printStackTrace();
			} catch (DropboxUnlinkedException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (DropboxException e) {
				this.err = R.string.cer_err_operation_failed;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dlg.dismiss();
			if (this.operationListener != null) {
				if (this.err == 0) {
					this.operationListener.onFilesDeleted(this.fileItems);
				} else if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Dropbox.this, null, this.err);
				} else {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}
	}

	/**
	 * Downloads items into the cache behind a cancellable percentage dialog. Each file is written
	 * to a temp file and moved into place only if the task was not cancelled. bytesTotal starts as
	 * the sum of the listed sizes and is corrected to each file's real size when its transfer
	 * begins.
	 */
	private class DownloadTask extends SerialAsyncTask<Void, Void, Void> {
		private Context ctx;
		private FileItem[] fileItems;
		private int fileIndex;
		private boolean openAfterDownload;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		private long bytesDownloaded;
		private long bytesLast;
		private long bytesTotal;
		private int err;
		private FileOutputStream fos;

		public DownloadTask(Context ctx, FileItem[] fileItems, boolean openAfterDownload, OperationListener operationListener) {
			super();
			this.ctx = ctx;
			this.fileItems = fileItems;
			this.openAfterDownload = openAfterDownload;
			this.operationListener = operationListener;
			for (int i = 0; i < fileItems.length; i++) {
				this.bytesTotal += fileItems[i].getSize();
			}
		}

		@Override
		protected void onCancelled() {
			this.dlg.dismiss();
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (DownloadTask.this.fos != null) {
						try {
							DownloadTask.this.fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							DownloadTask.this.fos = null;
						}
					}
				}
			}).start();
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dlg.dismiss();
			if (this.operationListener != null) {
				if (this.err == 0) {
					this.operationListener.onFilesDownloaded(this.fileItems, this.openAfterDownload);
				} else if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Dropbox.this, null, this.err);
				} else {
					FileItem fileItem = null;
					// Only a download meant to open a file passes its first item along with the
					// error.
					if (this.openAfterDownload) {
						fileItem = this.fileItems[0];
					}
					this.operationListener.onOperationFailed(fileItem, this.err);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			this.dlg = new ProgressDialog(this.ctx);
			// setProgressNumberFormat exists from Honeycomb on; null hides the count text and
			// leaves only the percentage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dlg.setProgressNumberFormat(null);
			}
			this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dlg.setCancelable(true);
			this.dlg.setCanceledOnTouchOutside(false);
			// Stays indeterminate until onProgressUpdate sees the first downloaded bytes.
			this.dlg.setIndeterminate(true);
			this.dlg.setProgress(0);
			this.dlg.setMax(100);
			this.dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.ctx.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// cancel(false) does not interrupt the worker; the download loop and the
					// post-transfer steps check isCancelled instead.
					DownloadTask.this.cancel(false);
				}
			});
			// Called directly so the dialog already shows the first file's name when it appears.
			this.onProgressUpdate();
			this.dlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (this.openAfterDownload) {
				// Only for opening is the cache pruned, using the expected total size of the
				// items.
				Cache.prune(this.ctx, this.bytesTotal);
			}

			for (int i = 0; i < this.fileItems.length && this.err == 0 && !this.isCancelled(); i++) {
				this.fileIndex = i;
				FileItem fileItem = this.fileItems[i];
				File file = fileItem.getFile();
				File tempFile = Cache.getTempFile(file);
				try {
					Hashtable<String, String> metadata = Cache.getMetadata(file);
					metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));

					boolean download = false;
					String path = Dropbox.this.getRemotePath(fileItem.getPath());
					// Three cases: an uncached file is downloaded unless Dropbox marks it deleted;
					// a cached file with local changes is kept as is; an unchanged cached file is
					// downloaded only when the remote rev differs from the stored one.
					if (!file.exists()) {
						DropboxAPI.Entry info = Dropbox.this.api.metadata(path, 1, null, false, null);
						if (info.isDeleted) {
							if (this.openAfterDownload) {
								// Returning here still runs finally, so the temp file is removed;
								// the message depends on whether the file was to be opened.
								this.err = R.string.cer_err_open_unavailable;
								return null;
							} else {
								this.err = R.string.cer_err_download_unavailable;
								return null;
							}
						}
						download = true;
					} else if (Cache.isModified(file)) {
						download = false;
					} else {
						try {
							DropboxAPI.Entry info = Dropbox.this.api.metadata(path, 1, null, false, null);
							if (info.isDeleted) {
								if (this.openAfterDownload) {
									this.err = R.string.cer_err_open_unavailable;
									return null;
								} else {
									this.err = R.string.cer_err_download_unavailable;
									return null;
								}
							}
							String rev = metadata.get("rev");
							if (!info.rev.equalsIgnoreCase(rev)) {
								download = true;
							}
						} catch (DropboxIOException e) {
							// A connection failure while checking an already cached file keeps
							// that copy instead of failing the task.
							download = false;
						}
					}

					if (download) {
						File parent = fileItem.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						// Reset for each file because the callback reports cumulative bytes for
						// the current file only.
						this.bytesLast = 0;
						this.fos = new FileOutputStream(tempFile);
						DropboxAPI.DropboxFileInfo info = Dropbox.this.api.getFile(path, null, this.fos, new ProgressListener() {
							@Override
							public void onProgress(long bytes, long total) {
								// On the first callback the listed size is replaced by the real
								// total: listed 1000 and actual 1200 raise bytesTotal by 200.
								// bytesDownloaded grows by the change since the last callback, so
								// callbacks at 300 then 800 add 300 then 500.
								if (DownloadTask.this.bytesLast == 0) {
									DownloadTask.this.bytesTotal += (total - fileItem.getSize());
								}
								DownloadTask.this.bytesDownloaded += (bytes - DownloadTask.this.bytesLast);
								DownloadTask.this.bytesLast = bytes;
								DownloadTask.this.publishProgress();
							}
						});
						// After cancellation the earlier cached file is left untouched, and the
						// new revision and size are recorded only for a completed transfer.
						if (!this.isCancelled()) {
							tempFile.renameTo(file);// only copy final result back
							metadata.put("rev", info.getMetadata().rev);
							metadata.put("lastSize", Long.toString(file.length()));
						}
					} else {// no download needed
						// A file that needs no transfer counts as fully downloaded, so the
						// percentage can still reach 100.
						this.bytesDownloaded += fileItem.getSize();
						this.publishProgress();
					}

					// Metadata, including the new lastAccessed time, is saved only when the task
					// was not cancelled.
					if (!this.isCancelled()) {
						Cache.storeMetadata(file, metadata);
					}
				} catch (DropboxPartialFileException e) {
					if (!this.isCancelled()) {// suppress when cancelled
						this.err = R.string.cer_err_operation_failed;
						e.printStackTrace();
					}
				} catch (DropboxIOException e) {
					this.err = R.string.cer_err_connection_failed;
					e.printStackTrace();
				} catch (DropboxUnlinkedException e) {
					this.err = R.string.cer_err_authorization_required;
				} catch (DropboxException e) {
					this.err = R.string.cer_err_operation_failed;
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					this.err = R.string.cer_err_operation_failed;
					e.printStackTrace();
				} finally {
					// After a successful rename the temp file no longer exists, so this only
					// removes partial or abandoned data.
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			this.fileItems[this.fileIndex].getName(this.ctx);

			// update dialog
			String format;
			// For the second of three files, fileIndex 1 gives %2 = 2 and %3 = 3.
			if (this.fileItems.length > 1) {
				format = Utils.replace(this.ctx, R.string.cer_misc_downloading_multiple, "%1", this.fileItems[this.fileIndex].getName(this.ctx));
				format = Utils.replace(format, "%2", Integer.toString(this.fileIndex + 1));
				format = Utils.replace(format, "%3", Integer.toString(this.fileItems.length));
			} else {
				format = Utils.replace(this.ctx, R.string.cer_misc_downloading_one, "%1", this.fileItems[this.fileIndex].getName(this.ctx));
			}
			if (this.bytesDownloaded > 0 && this.dlg.isIndeterminate()) {
				this.dlg.setIndeterminate(false);
			}
			this.dlg.setMessage(format);
			// Guarded because bytesTotal is 0 when every listed size is 0; 300 of 1200 bytes sets
			// the bar to 25.
			if (this.bytesTotal > 0) {
				this.dlg.setProgress((int) (100 * this.bytesDownloaded / this.bytesTotal));
			}
		}
	}

	/**
	 * Lists a remote folder in two passes. The cached list is published at once, then Dropbox is
	 * asked for the folder, and the folders and PDF files are sorted, stored in the cache and
	 * returned. The cached hash goes with the request, so an unchanged folder answers 304 and the
	 * cached list is returned without an error.
	 */
	private class ListTask extends SerialAsyncTask<Void, FileItem[], FileItem[]> {
		private String dir;
		private OperationListener operationListener;

		private int err;

		public ListTask(String dir, OperationListener operationListener) {
			super();
			this.dir = dir;
			this.operationListener = operationListener;
		}

		@Override
		protected FileItem[] doInBackground(Void... params) {
			// read file list from cache
			File dir = new File(this.dir);
			FileItem[] fileItems = Cache.getFileList(Dropbox.this.ctx, dir);
			this.publishProgress(fileItems);

			try {
				String path = Dropbox.this.getRemotePath(this.dir);
				String hash = Cache.getFileListHash(dir);

				// compose web request
				DropboxAPI.Entry entry = Dropbox.this.api.metadata(path, 0, hash, true, null);
				ArrayList<DropboxAPI.Entry> list = new ArrayList<DropboxAPI.Entry>();
				for (DropboxAPI.Entry data : entry.contents) {
					// Deleted entries are dropped, and only folders and names ending in ".pdf" in
					// any letter case are kept.
					if (!data.isDeleted && (data.isDir || data.fileName().toLowerCase().endsWith(".pdf"))) {
						list.add(data);
					}
				}
				DropboxAPI.Entry[] files = list.toArray(new DropboxAPI.Entry[list.size()]);

				// sort file list
				Arrays.sort(files, new Comparator<DropboxAPI.Entry>() {
					@Override
					public int compare(DropboxAPI.Entry lhs, DropboxAPI.Entry rhs) {
						// Folders come before files. Two PDFs compare without their extension, so
						// "a.pdf" sorts before "a b.pdf", while comparing full names would put "a
						// b.pdf" first because a space sorts before a dot.
						boolean bLhsIsDir = lhs.isDir;
						boolean bRhsIsDir = rhs.isDir;
						if (bLhsIsDir && !bRhsIsDir) {
							return -1;
						} else if (!bLhsIsDir && bRhsIsDir) {
							return 1;
						} else {
							if (lhs.fileName().toLowerCase().endsWith(".pdf") && rhs.fileName().toLowerCase().endsWith(".pdf")) {
								int extLen = ".pdf".length();
								String lhsFileName = lhs.fileName().substring(0, lhs.fileName().length() - extLen);
								String rhsFileName = rhs.fileName().substring(0, rhs.fileName().length() - extLen);
								return lhsFileName.compareToIgnoreCase(rhsFileName);
							} else {
								return lhs.fileName().compareToIgnoreCase(rhs.fileName());
							}
						}
					}
				});

				// Slot 0 is reserved for the up entry, which has an unknown date and size.
				fileItems = new FileItem[files.length + 1];
				fileItems[0] = new FileItem(Dropbox.this.ctx.getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP);
				for (int i = 0; i < files.length; i++) {
					DropboxAPI.Entry file = files[i];
					// Folders get an unknown size.
					fileItems[i + 1] = new FileItem(Dropbox.this.getCachePath(file.path), RESTUtility.parseDate(file.modified).getTime(),
							file.isDir ? FileItem.SIZE_UNKNOWN : file.bytes, file.isDir ? FileItem.TYPE_DIR : FileItem.TYPE_FILE);
				}

				// update cache
				Cache.prune(Dropbox.this.ctx, dir, fileItems);// remove outdated files
				// The hash Dropbox returned is stored with the list, so the next request can send
				// it.
				Cache.storeFileList(Dropbox.this.ctx, dir, entry.hash, null, fileItems);
			} catch (DropboxServerException e) {
				if (e.error != 304) {// 304: cached list is still current
					this.err = R.string.cer_err_connection_status;
					e.printStackTrace();
				}
			} catch (DropboxUnlinkedException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (DropboxException e) {
				this.err = R.string.cer_err_connection_status;
				e.printStackTrace();
			}
			// After any failure this is still the cached list from the first pass, so the listener
			// always gets data.
			return fileItems;
		}

		@Override
		protected void onPostExecute(FileItem[] fileItems) {
			if (this.operationListener != null) {
				// The final list is flagged true and the early cached one false; the error, if
				// any, is reported after the list.
				this.operationListener.onFilesListed(this.dir, fileItems, true);
				if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Dropbox.this, null, this.err);
				} else if (this.err != 0) {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}

		@Override
		protected void onProgressUpdate(FileItem[]... fileItems) {
			// update file list
			this.operationListener.onFilesListed(this.dir, fileItems[0], false);
		}
	}

	/**
	 * Moves an item on Dropbox and then renames its cached copy. For a file, the metadata is
	 * rewritten under the new name with the rev Dropbox returned and a fresh lastAccessed time.
	 */
	private class RenameTask extends SerialAsyncTask<Void, Void, Void> {
		private Context ctx;
		private FileItem fileItem;
		private String newPath;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		private int err;

		public RenameTask(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
			super();
			this.ctx = ctx;
			this.fileItem = fileItem;
			this.newPath = newPath;
			this.operationListener = operationListener;
		}

		@Override
		protected void onPreExecute() {
			this.dlg = new ProgressDialog(this.ctx);
			this.dlg.setCancelable(false);
			this.dlg.setCanceledOnTouchOutside(false);
			this.dlg.setIndeterminate(true);
			this.dlg.setMessage(this.ctx.getString(R.string.cer_misc_please_wait));
			this.dlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// rename file on Dropbox
				String srcPath = Dropbox.this.getRemotePath(this.fileItem.getPath());
				String dstPath = Dropbox.this.getRemotePath(this.newPath);
				DropboxAPI.Entry entry = Dropbox.this.api.move(srcPath, dstPath);

				// rename file in cache
				if (entry != null) {
					File file = this.fileItem.getFile();
					if (file.exists()) {
						File newFile = new File(this.newPath);
						file.renameTo(newFile);// rename file in cache
						if (newFile.isFile()) {
							Hashtable<String, String> metadata = Cache.getMetadata(file);// read old
							File metaFile = Cache.getMetadataFile(file);// delete old
							metaFile.delete();
							metadata.put("rev", entry.rev);
							metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));
							Cache.storeMetadata(newFile, metadata);// store new
						}
					}
				}
			} catch (DropboxIOException e) {
				this.err = R.string.cer_err_connection_failed;
				e.printStackTrace();
			} catch (DropboxUnlinkedException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (DropboxException e) {
				// Failures other than connection loss or unlinking are reported with the
				// rename-specific message.
				this.err = R.string.cer_err_rename_failed;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dlg.dismiss();
			if (this.operationListener != null) {
				if (this.err == 0) {
					this.operationListener.onFileRenamed(this.fileItem, this.newPath);
				} else if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Dropbox.this, null, this.err);
				} else {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}
	}
}
