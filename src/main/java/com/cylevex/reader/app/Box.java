/*
 * Implements the Account operations against Box. Each of list, download, delete and rename starts
 * a SerialAsyncTask whose background step talks to the server through request or send, and whose
 * onPostExecute reports to the OperationListener, sending AuthException to onAuthenticationFailed
 * and other failures to onOperationFailed. All requests share the two token fields: send renews
 * them through the synchronized renewTokens on a 401, and the new pair is saved through
 * AccountManager. The tasks mirror server changes in the local cache through Cache, keeping each
 * folder's list and each file's metadata (sha1, lastAccessed, lastSize) so that downloads can skip
 * unchanged files. Sign-in runs in order: startAuthentication opens the sign-in activity, its
 * result reaches resumeAuthentication, and AuthTask confirms the tokens by fetching the user.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account backed by the Box content API v2, spoken over plain HTTP. Every address is relative to
 * the base URL stored in the preference KEY_API_URL (Box's is "https://api.box.com/"). Sign-in is
 * the activity answering ACTION_SIGN_IN, which returns the access and refresh tokens as extras;
 * both are saved with the account as fields 6 and 7.
 */
public class Box extends Account {
	public static final String KEY_API_URL = "cer_box_api_url";
	public static final String ACTION_SIGN_IN = "com.cylevex.reader.action.BOX_SIGN_IN";
	public static final String EXTRA_CLIENT_ID = "client_id";
	public static final String EXTRA_CLIENT_SECRET = "client_secret";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	private static final String ROOT_ID = "0";
	private String accessToken;
	private String refreshToken;

	/**
	 * Marks failures that need the user to sign in again, as distinct from connection errors.
	 */
	private class AuthException extends Exception {}

	/**
	 * An answer with an HTTP error status other than 401.
	 */
	private static class StatusException extends IOException {
		/**
		 * Read by DownloadTask to tell a trashed file (404) from other errors.
		 */
		private int status;

		public StatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	public Box(Context ctx, String path) {
		super(ctx, path);
		// User name and quota stay unset until AuthTask or getAccountInfo fetches them.
		this.accountName = ctx.getString(R.string.cer_account_box);
	}

	/**
	 * Rebuilds a saved account. Fields 6 and 7 hold the tokens, Base64-encoded with option 16
	 * (URL_SAFE) as toString writes them.
	 */
	public Box(Context ctx, String[] values) {
		super(ctx, values);
		// Split drops trailing empty fields, so a token that was never set may be missing.
		try {
			if (values.length > 6 && values[6].length() > 0) {
				this.accessToken = new String(Base64.decode(values[6], 16));
			}
			if (values.length > 7 && values[7].length() > 0) {
				this.refreshToken = new String(Base64.decode(values[7], 16));
			}
		} catch (IOException e) {
			// A field that fails to decode leaves its token null.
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
	public boolean getAccountInfo(SyncService syncService) {
		// Returns true only when login, used space or total space differ from the stored values.
		// Any failure returns false with the fields untouched, since request throws before any
		// field is read.
		boolean changed = false;
		try {
			JSONObject user = this.request("GET", "2.0/users/me", null, null, null, null);
			String login = user.optString("login");
			// Login names are compared ignoring case.
			if (this.userName == null || !this.userName.equalsIgnoreCase(login)) {
				this.userName = login;
				changed = true;
			}
			if (this.quotaUsed != user.optLong("space_used")) {
				this.quotaUsed = user.optLong("space_used");
				changed = true;
			}
			if (this.quotaTotal != user.optLong("space_amount")) {
				this.quotaTotal = user.optLong("space_amount");
				changed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changed;
	}

	@Override
	public int getType() {
		return FileItem.TYPE_BOX;
	}

	@Override
	public void list(String dir, OperationListener operationListener) {
		ListTask task = new ListTask(dir, operationListener);
		task.execute();
	}

	@Override
	public void rename(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
		RenameTask task = new RenameTask(ctx, fileItem, newPath, operationListener);
		task.execute();
	}

	@Override
	public void resumeAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
		// An extra missing from the intent leaves its token null. With no refresh token, a refused
		// request cannot be renewed, so AuthTask ends in a new sign-in.
		this.accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
		this.refreshToken = intent.getStringExtra(EXTRA_REFRESH_TOKEN);
		AuthTask task = new AuthTask(activity, operationListener);
		task.execute();
	}

	/**
	 * The sign-in activity answers HomeScreen.onActivityResult with the request code
	 * REQUEST_ACCOUNT, which resumes the authentication with the returned data.
	 */
	@Override
	public boolean startAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
		// Returns false when the sign-in activity cannot be started, for instance when no activity
		// answers ACTION_SIGN_IN.
		boolean started = false;
		try {
			Intent signIn = new Intent(ACTION_SIGN_IN);
			signIn.putExtra(EXTRA_CLIENT_ID, CLIENT_ID);
			signIn.putExtra(EXTRA_CLIENT_SECRET, CLIENT_SECRET);
			activity.startActivityForResult(signIn, Constants.REQUEST_ACCOUNT);
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return started;
	}

	@Override
	public String toString() {
		// A null token is written as an empty field, which the String[] constructor skips, so it
		// reads back as null.
		String account = super.toString();
		try {
			// Adds the two tokens as extra "|" fields, read back by the String[] constructor.
			account += "|" + (this.accessToken == null ? "" : Base64.encodeBytes(this.accessToken.getBytes(), 16));
			account += "|" + (this.refreshToken == null ? "" : Base64.encodeBytes(this.refreshToken.getBytes(), 16));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return account;
	}

	/**
	 * Uploads the copy as a new version of the remote file and keeps the new sha1 in the metadata.
	 */
	@Override
	public boolean upload(SyncService syncService) {
		boolean changed = false;
		try {
			// The upload reports no partial progress, only -1 before it and 100 after.
			syncService.broadcastProgress(-1);
			String boundary = "----" + Long.toHexString(System.currentTimeMillis());
			// The body is head, then the temp file's bytes, then tail: head opens the single form
			// part named filename, with the file's name and a PDF type, and tail closes the
			// boundary.
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\""
					+ syncService.fileItem.getName(syncService) + "\"\r\nContent-Type: application/pdf\r\n\r\n";
			String tail = "\r\n--" + boundary + "--\r\n";
			JSONObject result = this.request("POST", "2.0/files/" + syncService.fileItem.getId() + "/content",
					"multipart/form-data; boundary=" + boundary, head.getBytes("UTF-8"), syncService.tempFile, tail.getBytes("UTF-8"));
			// The stored sha1 now matches the server's, so a later DownloadTask sees no remote
			// change and does not fetch the file back.
			JSONObject entry = result.getJSONArray("entries").getJSONObject(0);
			syncService.metadata.put("sha1", entry.optString("sha1"));
			changed = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Always ends the progress at 100, also on failure.
			syncService.broadcastProgress(100);
		}
		return changed;
	}

	private String getApiUrl() {
		return Prefs.getSharedPreferences(this.ctx).getString(KEY_API_URL, "");
	}

	/**
	 * Sends one request with the access token: the body is head, then the file's bytes, then tail,
	 * each of them optional. A refused token is renewed once through the refresh token and the
	 * request sent again. Returns the connection of an answer below 400; a 401 that renewing does
	 * not cure throws AuthException, any other error status StatusException.
	 */
	private HttpURLConnection send(String method, String path, String contentType, byte[] head, File file, byte[] tail) throws AuthException, IOException {
		// At most two passes run, and the second only after renewTokens cured a 401 on the first.
		// The token is copied first so that renewTokens can tell whether another task has already
		// replaced it.
		for (int attempt = 0;; attempt++) {
			String token = this.accessToken;
			HttpURLConnection conn = (HttpURLConnection) new URL(this.getApiUrl() + path).openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Authorization", "Bearer " + token);
			if (contentType != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// The body length is known beforehand, so fixed-length streaming sends the body
				// without holding the whole file in memory.
				long length = (head == null ? 0 : head.length) + (file == null ? 0 : file.length()) + (tail == null ? 0 : tail.length);
				conn.setFixedLengthStreamingMode((int) length);
				OutputStream os = conn.getOutputStream();
				if (head != null) {
					os.write(head);
				}
				if (file != null) {
					InputStream is = new FileInputStream(file);
					try {
						copy(is, os);
					} finally {
						is.close();
					}
				}
				if (tail != null) {
					os.write(tail);
				}
				// Closing the stream ends the body before the status is read.
				os.close();
			}
			// For requests without a body, asking for the status is what sends the request.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// The refused connection is dropped before a retry opens a fresh one.
				conn.disconnect();
				if (attempt == 0 && this.renewTokens(token)) {
					continue;
				}
				throw new AuthException();
			}
			if (status >= 400) {
				conn.disconnect();
				throw new StatusException(status);
			}
			// The caller owns the open connection and must disconnect it; request does so, and
			// DownloadTask does after reading the content.
			return conn;
		}
	}

	/**
	 * Like send, with the answer read as JSON; an empty answer gives an empty object.
	 */
	private JSONObject request(String method, String path, String contentType, byte[] head, File file, byte[] tail) throws AuthException, IOException, JSONException {
		HttpURLConnection conn = this.send(method, path, contentType, head, file, tail);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A 204 answer has no body to read, so the buffer stays empty and an empty object is
			// returned; DeleteTask and RenameTask ignore the result.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
				InputStream is = conn.getInputStream();
				copy(is, bos);
				is.close();
			}
			return bos.size() == 0 ? new JSONObject() : new JSONObject(bos.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Trades the refresh token for a new pair and saves the account with it. When another task has
	 * renewed the refused token meanwhile, the current one is simply tried again. Returns false
	 * when there is no refresh token or it is refused.
	 */
	private synchronized boolean renewTokens(String refused) throws IOException {
		// Because the method is synchronized, tasks refused with the same token renew only once.
		// If two tasks are refused with token A, the first renews to B; the second then finds B
		// unequal to A and returns true at once to retry with B.
		if (this.accessToken != null && !this.accessToken.equals(refused)) {
			return true;
		}
		if (this.refreshToken == null) {
			return false;
		}
		// Form post to the token endpoint with the refresh token and the client id and secret.
		HttpURLConnection conn = (HttpURLConnection) new URL(this.getApiUrl() + "oauth2/token").openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(this.refreshToken, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8") + "&client_secret=" + URLEncoder.encode(CLIENT_SECRET, "UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.getBytes("UTF-8"));
			os.close();
			// Any status but 200 means the refresh token was not accepted, and send then throws
			// AuthException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			copy(is, bos);
			is.close();
			JSONObject tokens = new JSONObject(bos.toString("UTF-8"));
			// The answer must hold both keys; a missing one throws JSONException and the method
			// returns false.
			this.accessToken = tokens.getString("access_token");
			this.refreshToken = tokens.getString("refresh_token");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			conn.disconnect();
		}
		// Saving happens only after success, outside the try, so the saved account carries the new
		// pair.
		AccountManager.getInstance(this.ctx).update(this);
		return true;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		// Copies to end of stream in 16 KiB chunks; neither stream is closed here.
		byte[] bytes = new byte[0x4000];
		int len;
		while ((len = is.read(bytes)) >= 0) {
			os.write(bytes, 0, len);
		}
	}

	/**
	 * Box writes times as "2013-05-01T10:00:00-07:00"; the colon of the zone offset is dropped so
	 * that the pattern's "Z" reads it.
	 */
	private static long parseDate(String date) throws Exception {
		// A new formatter is made per call, so no SimpleDateFormat instance, which is not
		// thread-safe, is ever shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Index 22 is the offset's colon in the full-length form, so the text needs at least 23
		// characters; shorter text throws, and ListTask's catch turns that into an error.
		Date d = sdf.parse(date.substring(0, 22) + date.substring(23));
		return d.getTime();
	}

	/**
	 * Confirms fresh tokens by fetching the user in the background, storing login and quota
	 * without comparing them to old values, then reports on the UI thread.
	 */
	private class AuthTask extends SerialAsyncTask<Void, Void, Void> {
		private Activity activity;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		/**
		 * 0 means success; otherwise it holds the string resource of the error message, as in the
		 * other tasks.
		 */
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
				JSONObject user = Box.this.request("GET", "2.0/users/me", null, null, null, null);
				Box.this.userName = user.optString("login");
				Box.this.quotaUsed = user.optLong("space_used");
				Box.this.quotaTotal = user.optLong("space_amount");
			} catch (AuthException e) {
				// A 401 that renewal could not cure.
				this.err = R.string.cer_err_authorization_required;
			} catch (IOException e) {
				// StatusException is an IOException, so here an HTTP error status counts as a
				// connection failure, while other exceptions, such as JSON errors, count as a
				// failed operation.
				this.err = R.string.cer_err_connection_failed;
				e.printStackTrace();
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
					// The fetched user has already been stored in the account's fields by this
					// point.
					this.operationListener.onAuthenticationSucceeded(Box.this);
				} else if (this.err == R.string.cer_err_authorization_required) {
					// Refused tokens restart the sign-in instead of reporting a failure.
					Box.this.startAuthentication(this.activity, null, this.operationListener);
				} else {
					this.operationListener.onAuthenticationFailed(Box.this, null, this.err);
				}
			}
		}
	}

	/**
	 * Deletes the selected items on the server one at a time, then their cached copies, behind a
	 * dialog the user cannot dismiss.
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
				// Stops at the first error; items deleted before it stay deleted.
				for (int i = 0; i < this.fileItems.length && this.err == 0; i++) {
					FileItem fileItem = this.fileItems[i];

					// Folders go with their contents. Box keeps deleted items in its trash.
					if (fileItem.isDirectory()) {
						// recursive=true lets Box delete a folder that is not empty.
						Box.this.request("DELETE", "2.0/folders/" + fileItem.getId() + "?recursive=true", null, null, null, null);
					} else {
						Box.this.request("DELETE", "2.0/files/" + fileItem.getId(), null, null, null, null);
					}

					// The local copy is removed only after the server delete succeeded, because
					// request throws otherwise.
					File file = fileItem.getFile();
					if (file.exists()) {
						if (file.isDirectory()) {
							Device.deleteDirectory(file);
						} else {
							file.delete();
							// A cached file's metadata lives in a separate file that is removed
							// with it.
							File metaFile = Cache.getMetadataFile(file);
							if (metaFile.exists()) {
								metaFile.delete();
							}
						}
					}
				}
			} catch (AuthException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (StatusException e) {
				// Unlike in AuthTask, an HTTP error status here counts as a failed operation and
				// any other exception as a connection failure; StatusException must be caught
				// before Exception to keep that split.
				this.err = R.string.cer_err_operation_failed;
				e.printStackTrace();
			} catch (Exception e) {
				this.err = R.string.cer_err_connection_failed;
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
					this.operationListener.onAuthenticationFailed(Box.this, null, this.err);
				} else {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}
	}

	/**
	 * Brings the cached copies of the items up to date behind a cancellable percentage dialog,
	 * skipping files whose copy already matches the server, then reports them as downloaded, to be
	 * opened if asked.
	 */
	private class DownloadTask extends SerialAsyncTask<Void, Void, Void> {
		private Context ctx;
		private FileItem[] fileItems;
		/**
		 * Index of the item being handled; the background loop writes it and onProgressUpdate
		 * reads it for the message.
		 */
		private int fileIndex;
		private boolean openAfterDownload;
		private OperationListener operationListener;

		private ProgressDialog dlg;
		private long bytesDownloaded;
		/**
		 * Sum of the listed sizes, fixed at construction; the percentage is bytesDownloaded
		 * measured against it.
		 */
		private long bytesTotal;
		private int err;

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
		}

		@Override
		protected void onPostExecute(Void result) {
			this.dlg.dismiss();
			if (this.operationListener != null) {
				if (this.err == 0) {
					this.operationListener.onFilesDownloaded(this.fileItems, this.openAfterDownload);
				} else if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Box.this, null, this.err);
				} else {
					// When the file was to be opened, the failure names the first item.
					this.operationListener.onOperationFailed(this.openAfterDownload ? this.fileItems[0] : null, this.err);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			this.dlg = new ProgressDialog(this.ctx);
			// setProgressNumberFormat exists from Honeycomb on; null hides the byte count text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.dlg.setProgressNumberFormat(null);
			}
			this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dlg.setCancelable(true);
			this.dlg.setCanceledOnTouchOutside(false);
			// Stays indeterminate until the first bytes arrive; onProgressUpdate then switches the
			// dialog to the percentage.
			this.dlg.setIndeterminate(true);
			this.dlg.setProgress(0);
			this.dlg.setMax(100);
			this.dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.ctx.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// The copy loop polls isCancelled between reads.
					DownloadTask.this.cancel(false);
				}
			});
			// Sets the message for item 0 before the dialog is shown.
			this.onProgressUpdate();
			this.dlg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (this.openAfterDownload) {
				Cache.prune(this.ctx, this.bytesTotal);
			}

			// The loop ends at the first error or on cancel; items already handled keep their
			// updated copies and metadata.
			for (int i = 0; i < this.fileItems.length && this.err == 0 && !this.isCancelled(); i++) {
				this.fileIndex = i;
				FileItem fileItem = this.fileItems[i];
				File file = fileItem.getFile();
				File tempFile = Cache.getTempFile(file);
				try {
					Hashtable<String, String> metadata = Cache.getMetadata(file);
					// lastAccessed is updated even when nothing is fetched, and it is saved with
					// the rest at the end of the iteration.
					metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));

					// A missing copy is fetched; a locally modified copy is kept, since local edits
					// win; an unmodified copy is fetched again when the remote sha1 differs. The
					// remote file must still carry the listed name and parent folder. A check that
					// fails for other reasons keeps an existing copy.
					boolean download = !file.exists();
					JSONObject info = null;
					// The server check is skipped only for an existing copy with local changes.
					if (download || !Cache.isModified(file)) {
						boolean gone = false;
						try {
							info = Box.this.request("GET", "2.0/files/" + fileItem.getId() + "?fields=name,parent,sha1", null, null, null, null);
						} catch (StatusException e) {
							// A trashed file answers 404.
							gone = e.status == HttpURLConnection.HTTP_NOT_FOUND;
							if (!gone && download) {
								throw e;
							}
						} catch (Exception e) {
							// For an existing copy, a failed check is ignored and info stays null,
							// which keeps the copy.
							if (download) {
								throw e;
							}
						}
						// A renamed or moved file has another name or parent than the cached list
						// says.
						if (gone || (info != null && (!info.optString("name").equalsIgnoreCase(fileItem.getName(this.ctx))
								|| !info.getJSONObject("parent").optString("id").equals(Cache.getFileListId(fileItem.getParentFile()))))) {
							// The item no longer matches the server, so the error names opening or
							// downloading, as asked, and the loop stops.
							this.err = this.openAfterDownload ? R.string.cer_err_open_unavailable : R.string.cer_err_download_unavailable;
							break;
						}
						// A copy without a stored sha1 compares against null, which never matches,
						// so it is fetched again; case is ignored.
						if (info != null && !info.optString("sha1").equalsIgnoreCase(metadata.get("sha1"))) {
							download = true;
						}
					}

					if (download) {
						File parent = fileItem.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						// The download goes to a temp file that replaces the cached copy only if
						// the task was not cancelled; finally removes any leftover.
						HttpURLConnection conn = Box.this.send("GET", "2.0/files/" + fileItem.getId() + "/content", null, null, null, null);
						InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
							byte[] bytes = new byte[0x4000];
							int len;
							// Cancel is checked before each 16 KiB read; after a cancel, the
							// finally below deletes the partial temp file.
							while (!this.isCancelled() && (len = is.read(bytes)) >= 0) {
								bos.write(bytes, 0, len);
								this.bytesDownloaded += len;
								this.publishProgress();
							}
							bos.flush();
							// Flushing and syncing the descriptor put the bytes on disk before the
							// rename makes them the cached copy.
							fos.getFD().sync();
						} finally {
							bos.close();
							is.close();
							conn.disconnect();
						}
						if (!this.isCancelled()) {
							// info is never null here: with no copy a failed check throws, and an
							// existing copy is downloaded only when info gave a different sha1.
							tempFile.renameTo(file);
							metadata.put("sha1", info.optString("sha1"));
							metadata.put("lastSize", Long.toString(file.length()));
						}
					} else {
						// Skipped files count as downloaded so the percentage still reaches 100.
						this.bytesDownloaded += fileItem.getSize();
						this.publishProgress();
					}

					if (!this.isCancelled()) {
						Cache.storeMetadata(file, metadata);
					}
				} catch (AuthException e) {
					this.err = R.string.cer_err_authorization_required;
				} catch (Exception e) {
					// Errors that arise once the task is cancelled are not reported.
					if (!this.isCancelled()) {
						this.err = R.string.cer_err_connection_failed;
						e.printStackTrace();
					}
				} finally {
					// Also runs after success, where the rename has already moved the temp file
					// away, and after any failure or cancel.
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			String format;
			if (this.fileItems.length > 1) {
				// Placeholders: %1 is the file name, %2 the one-based index and %3 the item count.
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
			if (this.bytesTotal > 0) {
				// Example: 3 MB done of 12 MB total gives 100 * 3 / 12 = 25, with the product
				// taken as a long before dividing. With bytesTotal 0 the bar is left alone,
				// avoiding a division by zero.
				this.dlg.setProgress((int) (100 * this.bytesDownloaded / this.bytesTotal));
			}
		}
	}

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
			File dir = new File(this.dir);
			// The cached list is shown first, then replaced once the server answers.
			FileItem[] fileItems = Cache.getFileList(Box.this.ctx, dir);
			// Reaches onProgressUpdate, which passes the cached list on as not final.
			this.publishProgress(fileItems);

			try {
				String path = Box.this.getRemotePath(this.dir);
				// The root folder has Box's fixed id; any other folder's id comes from the cache.
				String folderId = path.equals(DIR_ROOT) ? ROOT_ID : Cache.getParentFileId(Box.this.ctx, dir);

				// Box hands out at most 1000 entries a page; pages are fetched until all are in.
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				int total = 0;
				// The first page is always fetched. Example: a total of 2500 fetches offsets 0,
				// 1000 and 2000, while an empty folder makes one request.
				for (int offset = 0; offset == 0 || offset < total; offset += 1000) {
					JSONObject page = Box.this.request("GET", "2.0/folders/" + folderId + "/items?fields=name,size,modified_at&limit=1000&offset=" + offset,
							null, null, null, null);
					// The count is read again from each page; a missing count reads 0 and ends the
					// loop after the first page.
					total = page.optInt("total_count");
					// The .pdf test below ignores case; entries of any other type are dropped.
					JSONArray entries = page.getJSONArray("entries");
					for (int i = 0; i < entries.length(); i++) {
						JSONObject entry = entries.getJSONObject(i);
						// Only folders and PDF files are listed.
						if (entry.optString("type").equals("folder")
								|| (entry.optString("type").equals("file") && entry.optString("name").toLowerCase().endsWith(".pdf"))) {
							list.add(entry);
						}
					}
				}
				JSONObject[] files = list.toArray(new JSONObject[list.size()]);

				// Folders first, then names ignoring case, PDFs compared without their extension.
				Arrays.sort(files, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						boolean bLhsIsDir = lhs.optString("type").equals("folder");
						boolean bRhsIsDir = rhs.optString("type").equals("folder");
						if (bLhsIsDir && !bRhsIsDir) {
							return -1;
						} else if (!bLhsIsDir && bRhsIsDir) {
							return 1;
						} else {
							String lhsFileName = lhs.optString("name");
							String rhsFileName = rhs.optString("name");
							// The extension is stripped only when both names are PDFs, so
							// "Report.pdf" sorts before "Report 2.pdf", just as "Report" sorts
							// before "Report 2".
							if (lhsFileName.toLowerCase().endsWith(".pdf") && rhsFileName.toLowerCase().endsWith(".pdf")) {
								int extLen = ".pdf".length();
								lhsFileName = lhsFileName.substring(0, lhsFileName.length() - extLen);
								rhsFileName = rhsFileName.substring(0, rhsFileName.length() - extLen);
							}
							return lhsFileName.compareToIgnoreCase(rhsFileName);
						}
					}
				});

				// Slot 0 is reserved for the up entry, which has an unknown date and size.
				fileItems = new FileItem[files.length + 1];
				fileItems[0] = new FileItem(Box.this.ctx.getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP);
				// Child paths are built from the remote path with a single separator, then mapped
				// to cache paths by getCachePath.
				String parent = path.endsWith(File.separator) ? path : path + File.separator;
				for (int i = 0; i < files.length; i++) {
					JSONObject file = files[i];
					boolean isDir = file.optString("type").equals("folder");
					// Folders get SIZE_UNKNOWN. Every entry keeps its Box id, which delete, rename
					// and download put in their request paths.
					fileItems[i + 1] = new FileItem(Box.this.getCachePath(parent + file.optString("name")), parseDate(file.optString("modified_at")),
							isDir ? FileItem.SIZE_UNKNOWN : file.optLong("size"), isDir ? FileItem.TYPE_DIR : FileItem.TYPE_FILE, file.optString("id"), null);
				}

				// The folder id is kept as the list id; downloads compare it with a file's parent.
				Cache.prune(Box.this.ctx, dir, fileItems);
				// The fresh list replaces the cached one only when every page and date was read.
				Cache.storeFileList(Box.this.ctx, dir, null, folderId, fileItems);
			} catch (AuthException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (Exception e) {
				// Any other failure, including HTTP error statuses and unreadable dates, is
				// reported as a connection status error.
				this.err = R.string.cer_err_connection_status;
				e.printStackTrace();
			}
			// On any error the cached list read at the start is returned.
			return fileItems;
		}

		@Override
		protected void onPostExecute(FileItem[] fileItems) {
			if (this.operationListener != null) {
				// The listener always receives a final list, even on error; the error follows.
				this.operationListener.onFilesListed(this.dir, fileItems, true);
				// Authorization failures go to onAuthenticationFailed, other errors to
				// onOperationFailed.
				if (this.err == R.string.cer_err_authorization_required) {
					this.operationListener.onAuthenticationFailed(Box.this, null, this.err);
				} else if (this.err != 0) {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}

		@Override
		protected void onProgressUpdate(FileItem[]... fileItems) {
			// Interim lists are flagged as not final.
			this.operationListener.onFilesListed(this.dir, fileItems[0], false);
		}
	}

	/**
	 * Renames an item on the server by its id, then renames the cached copy and moves its metadata
	 * to the new name.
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
				// The id stays; only the name after the last "/" changes.
				JSONObject body = new JSONObject();
				// Example: a newPath ending in /Docs/New.pdf sends the name New.pdf; a path
				// without '/' is sent whole, since lastIndexOf gives -1.
				body.put("name", this.newPath.substring(this.newPath.lastIndexOf("/") + 1));
				// The JSON body goes as request's head bytes, with no file and no tail.
				Box.this.request("PUT", (this.fileItem.isDirectory() ? "2.0/folders/" : "2.0/files/") + this.fileItem.getId(), "application/json",
						body.toString().getBytes("UTF-8"), null, null);

				File file = this.fileItem.getFile();
				// The server rename has succeeded at this point; a missing cached copy needs no
				// local change.
				if (file.exists()) {
					File newFile = new File(this.newPath);
					file.renameTo(newFile);
					// Only files have metadata to move; it is read before its file is deleted.
					if (newFile.isFile()) {
						Hashtable<String, String> metadata = Cache.getMetadata(file);
						Cache.getMetadataFile(file).delete();
						metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));
						Cache.storeMetadata(newFile, metadata);
					}
				}
			} catch (AuthException e) {
				this.err = R.string.cer_err_authorization_required;
			} catch (StatusException e) {
				// 409: the name is taken in that folder.
				this.err = R.string.cer_err_rename_failed;
				e.printStackTrace();
			} catch (Exception e) {
				this.err = R.string.cer_err_connection_failed;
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
					this.operationListener.onAuthenticationFailed(Box.this, null, this.err);
				} else {
					this.operationListener.onOperationFailed(null, this.err);
				}
			}
		}
	}
}
