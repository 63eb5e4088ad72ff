/*
 * Connects the app's Account model to a cloud drive through the Live SDK. LiveAuthClient handles
 * interactive login and silent session restore, and a lazily built LiveConnectClient, reached
 * through getClient, serves every remote call. Listing, download, delete and rename each run as a
 * SerialAsyncTask: the background step talks to the remote service and updates the local Cache,
 * then the result goes to the OperationListener, with AuthException reported through
 * onAuthenticationFailed and other errors through onOperationFailed. getAccountInfo and upload run
 * synchronously on the calling thread for SyncService. The connect field is state shared by all of
 * these; startAuthentication replaces it and getClient fills it when it is null.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OverwriteOption;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftSkyDrive extends Account {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * The same scope list goes to login and to initialize in getClient, so a restored session asks
     * for exactly the permissions that were granted at login.
     */
    private static final Iterable<String> scopes = Arrays.asList("wl.emails", "wl.offline_access", "wl.skydrive_update");
    
    /**
     * Created once per instance in init; it is used for login, logout and silent session restore.
     */
    private LiveAuthClient auth;
    /**
     * Null until a login succeeds or getClient restores a session; after that every remote call
     * reuses this client.
     */
    private LiveConnectClient connect;

    /**
     * Thrown only by getClient when no session can be obtained; callers catch it apart from other
     * exceptions so the tasks can report cer_err_authorization_required rather than a connection
     * error.
     */
    private class AuthException extends Exception {}

    /**
     * Used for a newly added account; the display name comes from a string resource, while the
     * values constructor keeps whatever super(ctx, values) restores.
     */
    public MicrosoftSkyDrive(Context ctx, String path) {
        super(ctx, path);
        this.accountName = ctx.getString(R.string.cer_account_microsoft_skydrive);
        init(ctx);
    }

    public MicrosoftSkyDrive(Context ctx, String values[]) {
        super(ctx, values);
        init(ctx);
    }

    /**
     * The application context is passed so the auth client keeps no reference to the supplied
     * context, which may be an Activity.
     */
    private void init(Context ctx) {
        auth = new LiveAuthClient(ctx.getApplicationContext(), CLIENT_ID);
    }

    @Override
    public int getType() {
        return FileItem.TYPE_MICROSOFT_SKYDRIVE;
    }

    @Override
    public boolean startAuthentication(final Activity activity, Intent intent, final OperationListener operationListener) {

        // Logging out first makes login start from an empty session rather than reusing one cached
        // by the SDK.
        auth.logout(null);
        
        auth.login(activity, scopes, new LiveAuthListener() {
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                // On success connect is replaced with a client for the new session, so later
                // getClient calls return it without calling initialize.
                if (status == LiveStatus.CONNECTED) {
                    connect = new LiveConnectClient(session);
                    operationListener.onAuthenticationSucceeded(MicrosoftSkyDrive.this);
                }
                else {
                    // The session is cleared on failure so getClient cannot silently restore a
                    // half-finished login.
                    auth.logout(null);
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, null, R.string.cer_err_connection_failed);
                }
            }

            public void onAuthError(LiveAuthException exception, Object userState) {
                auth.logout(null);
                // A user cancelling or denying access is not reported as a failure
                if ((exception.getError() == null || !exception.getError().equals("access_denied")) &&
                    (exception.getMessage() == null || !exception.getMessage().equals("The user cancelled the login operation.")))
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, null, R.string.cer_err_connection_failed);
            }
        });
        // Returns before login finishes; the outcome arrives later through the listener callbacks
        // above.
        return true;
    }

    @Override
    public void resumeAuthentication(final Activity activity, Intent intent, final OperationListener operationListener) {
    }

    @Override
    public void remove(OperationListener operationListener) {
        // The base class removes the account first, then the SDK session is cleared so the account
        // cannot be restored by getClient afterwards.
        super.remove(operationListener);
        auth.logout(null);
    }

    @Override
    public boolean getAccountInfo(SyncService syncService) {
        // True only when userName, quotaTotal or quotaUsed actually changed, so the caller can
        // tell whether there is anything new to save.
        boolean updated = false;
        try {
            LiveConnectClient client = getClient();

            JSONObject result = client.get("me").getResult();
            // The quota request is made only when the profile request succeeded; an error response
            // leaves the stored fields as they were.
            if (!result.has("error")) {
                String userName = result.optJSONObject("emails").optString("account");
                if (this.userName == null || !this.userName.equalsIgnoreCase(userName)) {
                    this.userName = userName;
                    updated = true;
                }

                result = client.get("me/skydrive/quota").getResult();
                if (!result.has("error")) {
                    // optLong falls back to 0 when a field is missing, so a reply without "quota"
                    // sets quotaTotal to 0.
                    long quota = result.optLong("quota", 0);
                    if (this.quotaTotal != quota) {
                        this.quotaTotal = quota;
                        updated = true;
                    }

                    // Used space is derived from the new total minus the available space, e.g.
                    // quota 5,000,000,000 and available 3,200,000,000 give quotaUsed
                    // 1,800,000,000.
                    quota = this.quotaTotal - result.optLong("available", 0);
                    if (this.quotaUsed != quota) {
                        this.quotaUsed = quota;
                        updated = true;
                    }
                }
            }
        }
        catch(AuthException ae) {
            ae.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return updated;
    }

    @Override
    public boolean upload(SyncService syncService) {
        boolean ret = false;
        try {
            // -1 is broadcast before the transfer and 100 in the finally block, so listeners get a
            // final update whether the upload succeeds or fails.
            syncService.broadcastProgress(-1);
            LiveConnectClient client = getClient();
            File folder = syncService.fileItem.getParentFile();
            // The target folder id is read from Cache rather than fetched; ListTask stores the id
            // each folder was listed under through storeFileList.
            String folderId = Cache.getFileListId(folder);
            // An existing remote file with the same name is replaced rather than causing a
            // conflict error.
            client.upload(folderId, syncService.fileItem.getName(syncService), syncService.tempFile, OverwriteOption.Overwrite);
            ret = true;
        }
        catch(AuthException ae) {
            ae.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            syncService.broadcastProgress(100);
        }
        return ret;
    }

    @Override
    public void list(String path, OperationListener operationListener) {
        // Returns at once; results reach the listener from ListTask's progress and completion
        // callbacks.
        ListTask task = new ListTask(path, operationListener);
        task.execute();
    }

    /**
     * Publishes the cached listing as interim progress, then replaces it with the remote listing
     * and refreshes the cache.
     */
    private class ListTask extends SerialAsyncTask<Void, FileItem[], FileItem[]> {

        private Intent intent;
        private String dir;
        private OperationListener operationListener;
        /**
         * 0 means success; any other value is a string resource id that onPostExecute reports.
         */
        private int err;

        public ListTask(String dir, OperationListener operationListener) {
            this.dir = dir;
            this.operationListener = operationListener;
        }

        @Override
        protected FileItem[] doInBackground(Void... params) {
            File folder = new File(dir);
            // If the remote request fails, this cached list is what doInBackground returns, so the
            // screen keeps showing the last known contents.
            FileItem[] list = Cache.getFileList(ctx, folder); 
            FileItem[][] progressUpdates = new FileItem[][] {
                list
            };
            // Delivered to onProgressUpdate on the UI thread before any network call, so the
            // cached entries appear at once.
            publishProgress(progressUpdates);
            try {
                String remotePath = getRemotePath(dir);
                LiveConnectClient client = getClient();
                String id;
                // The root folder's id comes from the me/skydrive request; any other folder's id
                // is taken from the cache entry written when its parent was listed.
                if (remotePath.equalsIgnoreCase("/")) {
                    JSONObject result = client.get("me/skydrive").getResult();
                    if (result.has("error")) {
                        err = R.string.cer_err_connection_status;
                        return list;
                    }
                    id = result.optString("id");
                }
                else {
                    id = Cache.getParentFileId(ctx, folder);
                }

                // Requests the children of the resolved folder id; only the "data" array of the
                // reply is read.
                JSONObject result = client.get(id + "/files").getResult();
                if (!result.has("error")) {
                    ArrayList<JSONObject> listing = new ArrayList<JSONObject>();
                    JSONArray files = result.optJSONArray("data");
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject jo = files.optJSONObject(i);
                        String name = jo.optString("name");
                        String type = jo.optString("type");
                        // Keeps folders, and files whose name ends in .pdf in any letter case;
                        // every other entry is dropped from the listing.
                        if ((type.equals("file") && name.toLowerCase().endsWith(".pdf")) ||
                            type.equals("folder")) {
                            listing.add(jo);
                        }
                    }
                    
                    JSONObject[] v = listing.toArray(new JSONObject[listing.size()]);
                    // Folders sort before files, then names compare in lower case. When both names
                    // end in .pdf the extension is stripped first, so "a.pdf" sorts before "a
                    // b.pdf" ("a" vs "a b"), whereas the full strings would put "a b.pdf" first
                    // because ' ' is lower than '.'.
                    Arrays.sort(v, new Comparator<JSONObject>() {
                        public int compare(JSONObject jo1, JSONObject jo2) {
                            int ret = 0;
                            boolean isDir1 = jo1.optString("type").equals("folder");
                            boolean isDir2 = jo2.optString("type").equals("folder");
                            if (isDir1 && !isDir2)
                                ret = -1;
                            else if (!isDir1 && isDir2)
                                ret = +1;
                            else {
                                String name1 = jo1.optString("name").toLowerCase();
                                String name2 = jo2.optString("name").toLowerCase();
                                if (name1.endsWith(".pdf") && name2.endsWith(".pdf")) {
                                    int extension_length = ".pdf".length();
                                    name1 = name1.substring(0, name1.length() - extension_length);
                                    name2 = name2.substring(0, name2.length() - extension_length);
                                    ret = name1.compareTo(name2);
                                }
                                else
                                    ret = name1.compareTo(name2);
                            }
                            return ret;
                        }
                    });

                    // Slot 0 is reserved for the "up" entry, so the array is one longer than the
                    // sorted remote entries.
                    list = new FileItem[v.length + 1];
                    list[0] = new FileItem(ctx.getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP);
                    for (int i = 0; i < v.length; i++) {
                        JSONObject jo = v[i];
                        boolean isDir = jo.optString("type").equals("folder");

                        // Each entry's remote path is the listed path plus its name, e.g. "/Books"
                        // and "x.pdf" give "/Books/x.pdf", which getCachePath maps to a local
                        // path.
                        String entryName = remotePath;
                        if (!entryName.endsWith(File.separator))
                            entryName += File.separator;
                        entryName += jo.optString("name");

                        // The pattern expects a numeric zone such as +0000; a timestamp that does
                        // not parse throws into the generic catch below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date date = sdf.parse(jo.optString("updated_time"));
                        list[i + 1] = new FileItem(getCachePath(entryName), date.getTime(), isDir ? FileItem.SIZE_UNKNOWN : jo.optLong("size"), isDir ? FileItem.TYPE_DIR : FileItem.TYPE_FILE, jo.optString("id"), null);
                    }
                    // Pruning happens before the new list is stored with this folder's id; the
                    // stored id is what later uploads, downloads and sub-folder listings look up.
                    Cache.prune(ctx, folder, list);
                    Cache.storeFileList(ctx, folder, null, id, list);
                }
                else 
                    err = R.string.cer_err_connection_status;
            }
            catch(AuthException ae) {
                // Kept apart from other errors so onPostExecute asks the listener to authenticate
                // again instead of reporting a plain failure.
                err = R.string.cer_err_authorization_required;
            }
            catch(Exception e) {
                err = R.string.cer_err_connection_status;
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(FileItem[] result) {
            if (operationListener != null) {
                // The listing is delivered with the final flag set even when err is set, followed
                // by the error callback.
                operationListener.onFilesListed(dir, result, true);
                if (err == R.string.cer_err_authorization_required) {
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, intent, err);
                }
                else if (err != 0) {
                    operationListener.onOperationFailed(null, err);
                }
            }
        }

        @Override
        protected void onProgressUpdate(FileItem[]... progress) {
            FileItem[] list = progress[0];
            // Passing false marks this listing as interim; the final one follows from
            // onPostExecute.
            operationListener.onFilesListed(dir, list, false);
        }
    }

    @Override
    public void download(Context ctx, FileItem[] fileItems, boolean open, OperationListener operationListener) {
        DownloadTask task = new DownloadTask(ctx, fileItems, open, operationListener);
        task.execute();
    }

    /**
     * Downloads each item into a temporary file and renames it over the cached file only when the
     * download was not cancelled; a progress dialog shows the current item and the overall byte
     * percentage.
     */
    private class DownloadTask extends SerialAsyncTask<Void, Void, Void> {

        private Context ctx;
        private FileItem[] fileItems;
        private boolean open;
        private OperationListener operationListener;
        private int err;

        private ProgressDialog dlg;
        private int fileIndex;
        private long bytesTotal;
        private long bytesDownloaded;

        private InputStream is;
        private FileOutputStream fos;
        private BufferedOutputStream bos;

        public DownloadTask(Context ctx, FileItem[] fileItems, boolean open, OperationListener operationListener) {
            this.ctx = ctx;
            this.fileItems = fileItems;
            this.open = open;
            this.operationListener = operationListener;

            // The total is the sum of the items' reported sizes and is the denominator of the
            // progress percentage.
            for (int i = 0; i < fileItems.length; i++)
                this.bytesTotal += fileItems[i].getSize();
        }

        @Override
        protected void onPreExecute() {
            this.dlg = new ProgressDialog(this.ctx);
            // setProgressNumberFormat exists only from API 11 on; passing null hides the count
            // text so only the percentage is shown.
            if (Build.VERSION.SDK_INT >= 11)
                this.dlg.setProgressNumberFormat(null);
            this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.dlg.setCancelable(true);
            this.dlg.setCanceledOnTouchOutside(false);
            this.dlg.setIndeterminate(true);
            this.dlg.setProgress(0);
            this.dlg.setMax(100);
            this.dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, this.ctx.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(false) does not interrupt the thread; doInBackground polls
                    // isCancelled between items and between buffer reads.
                    DownloadTask.this.cancel(false);
                }
            });
            // Called directly to set the first message (item 0) before the dialog is shown.
            this.onProgressUpdate();
            this.dlg.show();
        }

        protected Void doInBackground(Void... v) {
            
            // Only when opening is Cache.prune called, and it is given the total size of all items
            // before any download starts.
            if (open)
                Cache.prune(this.ctx, this.bytesTotal);

            // The loop stops at the first error or cancellation, leaving later items untouched.
            for (int i = 0; i < fileItems.length && this.err == 0 && !this.isCancelled(); i++) {
                this.fileIndex = i;
                FileItem fi = fileItems[i];
                File folder = fi.getParentFile();
                File file = fi.getFile();
                File tempFile = Cache.getTempFile(file);
                try {
                    Hashtable<String, String> metaData = Cache.getMetadata(file);
                    // lastAccessed is updated in memory here but saved only at the end of the
                    // item, and only if the task was not cancelled.
                    metaData.put("lastAccessed", Long.toString(System.currentTimeMillis()));

                    boolean download = false;
                    // With no local copy, the remote item must still have the cached name and
                    // parent folder id; otherwise the item counts as unavailable and the whole
                    // loop stops.
                    if (!file.exists()) {
                        JSONObject result = getClient().get(fi.getId()).getResult();
                        if (result.has("error"))
                            throw new Exception();

                        String fname = result.optString("name");
                        String fileListId = Cache.getFileListId(folder);
                        String fileListId2 = result.optString("parent_id");

                        // The remote file must still have the same name and parent folder
                        if (!fname.equalsIgnoreCase(fi.getName(ctx)) || !fileListId.equalsIgnoreCase(fileListId2)) {
                            if (open) 
                                this.err = R.string.cer_err_open_unavailable;
                            else
                                this.err = R.string.cer_err_download_unavailable;
                            break;
                        }
                        download = true;
                    }
                    else {
                        // A locally modified file is never downloaded again, so local changes are
                        // not overwritten.
                        if (Cache.isModified(file))
                            download = false;
                        else {
                            try{
                                // For an unmodified local copy the remote entry is checked again,
                                // and any failure in this check just keeps the local copy instead
                                // of failing the task.
                                JSONObject result = getClient().get(fi.getId()).getResult();
                                if (result.has("error"))
                                    throw new Exception();

                                String fname = result.optString("name");
                                String fileListId = Cache.getFileListId(folder);
                                String fileListId2 = result.optString("parent_id");

                                download = false;
                                if (!fname.equalsIgnoreCase(fi.getName(ctx)) || !fileListId.equalsIgnoreCase(fileListId2)) {
                                    if (open) 
                                        this.err = R.string.cer_err_open_unavailable;
                                    else
                                        this.err = R.string.cer_err_download_unavailable;
                                    break;
                                }

                                String size_s1 = metaData.get("lastSize");
                                String size_s2 = result.optString("size");
                                // The size stored after the last download is compared as text with
                                // the remote size; a difference, e.g. "102400" vs "204800",
                                // triggers a fresh download.
                                if (!size_s1.equalsIgnoreCase(size_s2))
                                    download = true;
                            }
                            catch(Exception e) {
                                download = false;
                            }
                        }
                    }

                    if (download) {
                        if (!folder.exists())
                            folder.mkdirs();

                        LiveDownloadOperation op = getClient().download(fi.getId() + "/content");
                        this.is = op.getStream();
                        this.fos = new FileOutputStream(tempFile);
                        this.bos = new BufferedOutputStream(this.fos);

                        // 16 KB read buffer.
                        byte[] bytes = new byte[0x4000];
                        int len;
                        while(true) {
                            len = this.is.read(bytes);
                            if (len >= 0) {
                                this.bos.write(bytes, 0, len);
                                // On cancellation the chunk just written is not counted and the
                                // loop ends; the partial temp file is deleted in finally.
                                if (this.isCancelled())
                                    break;
                                this.bytesDownloaded += len;
                                this.publishProgress();
                            }
                            else 
                                break;
                        }
                        
                        // Flushing and syncing before the rename makes the data reach storage
                        // before it replaces the cached file.
                        this.bos.flush();
                        this.fos.getFD().sync();

                        this.bos.close(); this.bos = null;
                        this.fos.close(); this.fos = null;

                        if (!this.isCancelled()) {
                            // The cached file is replaced only when not cancelled, and lastSize is
                            // recorded from the local length for the next size comparison.
                            tempFile.renameTo(file);
                            metaData.put("lastSize", Long.toString(file.length()));
                        }
                    }
                    else {
                        // Skipped items still add their size, so the bar reaches 100% even when
                        // nothing needed downloading.
                        this.bytesDownloaded += fi.getSize();
                        this.publishProgress();
                    }
                    if (!this.isCancelled()) 
                        Cache.storeMetadata(file, metaData);
                }
                catch(AuthException ae) {
                    this.err = R.string.cer_err_authorization_required;
                }
                catch(Exception e) {
                    this.err = R.string.cer_err_connection_failed;
                    e.printStackTrace();
                }
                finally {
                    // Closes whatever streams are still open after an exception and deletes the
                    // temp file; after a successful rename the temp file no longer exists.
                    if (this.is != null) {
                        try { this.is.close(); } catch(IOException ioe) { ioe.printStackTrace(); } finally { this.is = null; }
                    }
                    if (this.bos != null) {
                        try { this.bos.close(); } catch(IOException ioe) { ioe.printStackTrace(); } finally { this.bos = null; }
                    }
                    if (this.fos != null) {
                        try { this.fos.close(); } catch(IOException ioe) { ioe.printStackTrace(); } finally { this.fos = null; }
                    }
                    if (tempFile.exists())
                        tempFile.delete();
                }
            }
            return null;
        }

        /**
         * Cancellation only closes the dialog; no listener callback is made.
         */
        protected void onCancelled() {
            dlg.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            dlg.dismiss();
            if (operationListener != null) {
                if (err == 0)
                    operationListener.onFilesDownloaded(fileItems, open);
                else if (err == R.string.cer_err_authorization_required) {
                    // Authorization errors go back to the listener so it can start login again.
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, null, err);
                }
                else 
                    operationListener.onOperationFailed((open ? fileItems[0] : null), err);
         }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            // fileIndex is written by the background loop, so the message names the item being
            // processed at the time of the update.
            fileItems[fileIndex].getName(ctx);
            String msg;
            if (fileItems.length > 1) {
                msg = Utils.replace(ctx, R.string.cer_misc_downloading_multiple, "%1", fileItems[fileIndex].getName(ctx));
                msg = Utils.replace(msg, "%2", Integer.toString(fileIndex+1));
                msg = Utils.replace(msg, "%3", Integer.toString(fileItems.length));
            }
            else
                msg = Utils.replace(ctx, R.string.cer_misc_downloading_one, "%1", fileItems[fileIndex].getName(ctx));

            // The bar stays indeterminate until the first bytes arrive, then switches to showing a
            // percentage.
            if (bytesDownloaded > 0 && dlg.isIndeterminate())
                dlg.setIndeterminate(false);

            dlg.setMessage(msg);

            // Percentage of all items together, e.g. 3,000,000 of 12,000,000 bytes gives 25; the
            // check avoids dividing by zero when the total is 0.
            if (bytesTotal > 0) 
                dlg.setProgress((int)((bytesDownloaded * 100) / bytesTotal));
        }
    }

    @Override
    public void delete(Context ctx, FileItem[] fileItems, OperationListener operationListener) {
        DeleteTask task = new DeleteTask(ctx, fileItems, operationListener);
        task.execute();
    }

    /**
     * Deletes the items remotely and then their local copies, behind a dialog that cannot be
     * cancelled.
     */
    private class DeleteTask extends SerialAsyncTask<Void, Void, Void> {

        private Context ctx;
        private FileItem[] fileItems;
        private OperationListener operationListener;
        private int err;
        private ProgressDialog dlg;

        public DeleteTask(Context ctx, FileItem[] fileItems, OperationListener operationListener) {
            this.ctx = ctx;
            this.fileItems = fileItems;
            this.operationListener = operationListener;
        }

        @Override
        protected void onPreExecute() {
            dlg = new ProgressDialog(this.ctx);
            this.dlg.setCancelable(false);
            this.dlg.setCanceledOnTouchOutside(false);
            this.dlg.setIndeterminate(true);
            this.dlg.setMessage(ctx.getString(R.string.cer_misc_please_wait));
            this.dlg.show();
        }

        protected Void doInBackground(Void... v) {
            try {
                LiveConnectClient client = getClient();
                // The try wraps the whole loop, so the first exception ends it and later items are
                // left alone.
                for (int i = 0; i < fileItems.length && err == 0; i++) {
                    FileItem fileItem = fileItems[i];
                    
                    // The remote delete comes first; if it throws, the local copy of that item is
                    // kept.
                    client.delete(fileItem.getId());

                    File file = fileItem.getFile();
                    if (file.exists()) {
                        // Folders are removed recursively by Device.deleteDirectory; for a file
                        // the metadata file kept next to it is removed too.
                        if (file.isDirectory())
                            Device.deleteDirectory(file);
                        else {
                            file.delete();
                            File metadataFile = Cache.getMetadataFile(file);
                            if (metadataFile.exists())
                                metadataFile.delete();
                        }
                    }
                }
            }
            catch(AuthException ae) {
                err = R.string.cer_err_authorization_required;
            }
            catch(Exception e) {
                err = R.string.cer_err_connection_failed;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dlg.dismiss();
            if (operationListener != null) {
                // On success the listener receives the full list of items; any error skips
                // onFilesDeleted.
                if (err == 0)
                    operationListener.onFilesDeleted(fileItems);
                else if (err == R.string.cer_err_authorization_required) {
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, null, err);
                }
                else
                    operationListener.onOperationFailed(null, err);

            }
        }
    }

    @Override
    public void rename(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
        RenameTask task = new RenameTask(ctx, fileItem, newPath, operationListener);
        task.execute();
    }

    /**
     * Renames the remote item, then the local copy and its metadata, behind a dialog that cannot
     * be cancelled.
     */
    private class RenameTask extends SerialAsyncTask<Void, Void, Void> {

        private Context ctx;
        private FileItem fileItem;
        private String newPath;
        private OperationListener operationListener;
        private int err;
        private ProgressDialog dlg;

        public RenameTask(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
            this.ctx = ctx;
            this.fileItem = fileItem;
            this.newPath = newPath;
            this.operationListener = operationListener;
        }

        @Override
        protected void onPreExecute() {
            dlg = new ProgressDialog(this.ctx);
            this.dlg.setCancelable(false);
            this.dlg.setCanceledOnTouchOutside(false);
            this.dlg.setIndeterminate(true);
            this.dlg.setMessage(ctx.getString(R.string.cer_misc_please_wait));
            this.dlg.show();
        }

        protected Void doInBackground(Void... v) {
            try {
                // The new name is whatever follows the last '/', e.g. "/a/Books/new.pdf" gives
                // "new.pdf"; with no '/' the index is -1 and the whole string is used.
                int i = newPath.lastIndexOf("/");
                String newName = newPath.substring(i+1);
                JSONObject body = new JSONObject();
            
                body.put("name", newName);
                // The remote rename runs first, so a failure leaves the local file and its
                // metadata unchanged.
                getClient().put(fileItem.getId(), body);

                File oldFile = fileItem.getFile();
                if (oldFile.exists()) {
                    File newFile = new File(newPath);
                    oldFile.renameTo(newFile);
                    // Metadata is moved only for files: it is read through the old path, the old
                    // metadata file is deleted, and it is stored under the new path with a fresh
                    // lastAccessed.
                    if (newFile.isFile()) {
                        Hashtable<String, String> metadata = Cache.getMetadata(oldFile);
                        File oldMetadataFile = Cache.getMetadataFile(oldFile);
                        oldMetadataFile.delete();

                        metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));
                        Cache.storeMetadata(newFile, metadata);
                    }
                }
            }
            catch(AuthException ae) {
                err = R.string.cer_err_authorization_required;
            }
            catch(Exception e) {
                err = R.string.cer_err_connection_failed;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dlg.dismiss();
            if (operationListener != null) {
                if (err == 0)
                    operationListener.onFileRenamed(fileItem, newPath);
                else if (err == R.string.cer_err_authorization_required) {
                    operationListener.onAuthenticationFailed(MicrosoftSkyDrive.this, null, err);
                }
                else
                    operationListener.onOperationFailed(null, err);
            }
        }
    }

    /**
     * Synchronized so that tasks running at the same time do not each build a client.
     * auth.initialize blocks, and is reached from background tasks and from the SyncService calls.
     */
    private synchronized LiveConnectClient getClient() throws AuthException, IOException {
        if (connect == null) {
            try {
                LiveConnectSession session = auth.initialize(scopes);
                this.connect = new LiveConnectClient(session);
            }
            catch(LiveAuthException lae) {
                // An IOException cause is rethrown as it is, so network failures are treated as
                // connection errors rather than as missing authorization.
                if (lae.getCause() != null && lae.getCause() instanceof IOException)
                    throw (IOException) lae.getCause();
                // Any other auth failure becomes AuthException, which callers map to
                // cer_err_authorization_required.
                throw new AuthException();
            }
        }
        return this.connect;
    }

}
