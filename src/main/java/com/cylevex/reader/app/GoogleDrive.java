/*
 * Connects an account to Drive storage and mirrors its PDF files and folders in a local cache.
 * Listing, downloading, renaming, deleting and authentication each run as a SerialAsyncTask:
 * getDrive builds an authorized client, the background step calls the Drive files API and updates
 * the cache through Cache, and the UI-thread step reports to an OperationListener. Each task keeps
 * a string resource id in err, with 0 meaning success, plus the consent Intent when authorization
 * is required, and picks its callback from these. getAccountInfo and upload run synchronously for
 * the sync service. Sign-in runs in this order: startAuthentication, then resumeAuthentication
 * with the picker result, then AuthTask.
 */
package com.cylevex.reader.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

public class GoogleDrive extends Account {
  /**
   * Used in the list query, in the sort to put folders first, and when building items to tell
   * folders from files.
   */
  private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
  private static final String MIME_TYPE_PDF = "application/pdf";
  /**
   * Preference key read by getDrive; when it is unset, the Drive client's default root URL is
   * used.
   */
  public static final String KEY_DRIVE_URL = "cer_google_drive_url";

  private class AuthTask extends SerialAsyncTask<Void, Void, Void> {
    private ProgressDialog dlg;
    /**
     * String resource id of the failure, or 0 on success; onPostExecute branches on it.
     */
    private int err;
    /**
     * Consent intent taken from UserRecoverableAuthIOException; it stays null for other errors.
     */
    private Intent       intent;
    private Activity           activity;
    private OperationListener  operationListener;
    
    public AuthTask(Activity activity, OperationListener operationListener) {
      super();
      this.activity = activity;
      this.operationListener = operationListener;
    }

    @Override
    protected void onPreExecute() {
      this.dlg = new ProgressDialog(activity);
      this.dlg.setIndeterminate(true);
      this.dlg.setMessage(activity.getString(R.string.cer_misc_please_wait));
      this.dlg.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The catch clauses run from most to least specific, since UserRecoverableAuthIOException
      // and GoogleAuthIOException are both IOExceptions. Only the user-recoverable case keeps an
      // intent.
      try {
        // Get the drive object
        Drive drive = getDrive(ctx);

        // Get the account info, this is done just to make sure that the app is authorized
        About about = drive.about().get().execute();
        // Fetching About proves the credential works; the quota values are stored on the account
        // as a side effect.
        quotaUsed = about.getQuotaBytesUsed();
        quotaTotal = about.getQuotaBytesTotal();
      } catch (UserRecoverableAuthIOException e) {
        this.err = R.string.cer_err_authorization_required;    
        this.intent = e.getIntent();
      } catch (GoogleAuthIOException e) {
        this.err = R.string.cer_err_connection_failed;    
        e.printStackTrace();
      } catch (IOException e) {
        this.err = R.string.cer_err_connection_failed;    
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // The dialog is dismissed before any callback, so a listener that opens new UI is not
      // covered by it.
      this.dlg.dismiss();
      if (this.operationListener != null) {
        if (this.err == 0) {
          this.operationListener.onAuthenticationSucceeded(GoogleDrive.this);
        } else if (this.err == R.string.cer_err_authorization_required) {
          // Authorization-required is not reported as a failure here. startAuthentication is
          // called again with the consent intent, which shows a wait dialog and launches the
          // consent screen.
          startAuthentication(this.activity, this.intent, this.operationListener);
        } else {
          this.operationListener.onAuthenticationFailed(GoogleDrive.this, null, this.err);
        }
      }
    }
  }

  /**
   * Moves the chosen items to the Drive trash and then deletes their cached copies.
   */
  private class DeleteTask extends SerialAsyncTask<Void, Void, Void> {
    private ProgressDialog dlg;
    private int err;
    private Intent intent;
    private Context ctx;
    private FileItem[] fileItems;
    private OperationListener operationListener;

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
        // Get the drive object 
        Drive drive = getDrive(ctx);

        // Items are trashed in order, and an exception ends the whole loop. Items before the
        // failing one stay trashed remotely and deleted locally, and onFilesDeleted is then not
        // called.
        for (int i = 0 ; i < this.fileItems.length && this.err == 0 ; i++) {
          FileItem fileItem = this.fileItems[i];

          // Move the file to the Google Drive trash
          drive.files().trash(fileItem.getId()).execute();

          // Local removal happens only after the remote trash call returns, so the failing item
          // keeps its cached copy.
          java.io.File file = fileItem.getFile();
          if (file.exists()) {
            if (file.isDirectory()) {
              // A folder is deleted recursively. A file also loses the metadata file that Cache
              // keeps beside it.
              Device.deleteDirectory(file);
            } else {
              file.delete();
              java.io.File metaFile = Cache.getMetadataFile(file);
              if (metaFile.exists()) {
                metaFile.delete();
              }
            }
          }
        }
      } catch (UserRecoverableAuthIOException e) {
        this.err = R.string.cer_err_authorization_required;    
        this.intent = e.getIntent();
      } catch (GoogleAuthIOException e) {
        this.err = R.string.cer_err_connection_failed;    
        e.printStackTrace();
      } catch (IOException e) {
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
          // Unlike AuthTask, this hands the consent intent to the listener instead of restarting
          // authentication itself.
          this.operationListener.onAuthenticationFailed(GoogleDrive.this, this.intent, this.err);
        } else {
          this.operationListener.onOperationFailed(null, this.err);
        }
      }
    }
  }

  /**
   * Fetches items into the cache, skipping any whose cached copy is current or locally modified,
   * and shows one overall progress bar.
   */
  private class DownloadTask extends SerialAsyncTask<Void, Void, Void> {
    /**
     * The streams are fields so the per-item finally block can close whichever were opened.
     * Setting them to null there keeps the next item from closing them again.
     */
    private BufferedOutputStream bos;
    private long bytesDownloaded;
    /**
     * Sum of item sizes, computed in the constructor. It is the 100% mark of the progress bar and
     * the amount passed to Cache.prune.
     */
    private long bytesTotal;
    private ProgressDialog dlg;
    private int err;
    private FileOutputStream fos;
    /**
     * Index of the item being processed. It is written on the worker thread and read by
     * onProgressUpdate to build the message.
     */
    private int fileIndex;
    private FileItem[] fileItems;
    private InputStream is;
    private boolean    openAfterDownload;
    private Context ctx;
    private OperationListener operationListener;
    private Intent      intent;
    
    public DownloadTask(Context ctx, FileItem[] fileItems, boolean openAfterDownload, OperationListener operationListener) {
      super();
      this.ctx = ctx;
      this.fileItems = fileItems;
      this.openAfterDownload = openAfterDownload;
      this.operationListener = operationListener;
      
      for (int i = 0 ; i < fileItems.length ; i++) {
        this.bytesTotal += fileItems[i].getSize();
      }
    }

    @Override
    protected void onPreExecute() {
      this.dlg = new ProgressDialog(this.ctx);
      // setProgressNumberFormat exists only from Honeycomb on; null hides the "current/max" text
      // and leaves the percentage.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        this.dlg.setProgressNumberFormat(null);
      }
      this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.dlg.setCancelable(true);
      this.dlg.setCanceledOnTouchOutside(false);
      // The dialog stays indeterminate until the first bytes arrive; onProgressUpdate then
      // switches it.
      this.dlg.setIndeterminate(true);
      this.dlg.setProgress(0);
      // A max of 100 makes the progress value a percentage of bytesTotal.
      this.dlg.setMax(100);

      this.dlg.setButton(ProgressDialog.BUTTON_NEGATIVE, this.ctx.getString(R.string.cer_misc_cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dlg, int which) {
          // cancel(false) does not interrupt the thread. The loop checks isCancelled between
          // chunks and between items, and onCancelled runs instead of onPostExecute.
          DownloadTask.this.cancel(false);
        }
      });
     
      // Called directly so the dialog already shows the first item's name when it appears.
      onProgressUpdate();
      this.dlg.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Prune the cache of extra files
      if (this.openAfterDownload) {
        // The cache is pruned only when opening, passing the total size about to be fetched.
        Cache.prune(this.ctx, this.bytesTotal);
      }

      // Get the drive object
      Drive drive = getDrive(ctx);

      // Iterate files
      for (int i = 0 ; i < this.fileItems.length && this.err == 0 && !isCancelled() ; i++) {
        // The loop stops at the first error or cancellation.
        this.fileIndex = i;
        
        // Get the file item
        FileItem fileItem = this.fileItems[i]; 
        
        // Get the file name
        java.io.File file = fileItem.getFile();
        // Data goes to a temp file that is renamed only after a complete download, so a partial
        // download never replaces the cached file. The finally block deletes any leftover temp
        // file.
        java.io.File tempFile = Cache.getTempFile(file);

        // The existing metadata is read here, changed in memory, and written back at the end only
        // when not cancelled.
        boolean needToDownload;
        try {
          // First get the existing metadata
          Hashtable<String, String> metadata = Cache.getMetadata(file);
          
          // Set the last accessed time
          metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));

          // Three cases: no local copy always downloads after the trashed and title checks, a
          // locally modified copy is kept, and otherwise the checksums decide.
          if (!file.exists()) {
            // File doesn't exist, need to download
            needToDownload = true;

            // Query the file information
            Drive.Files.Get request = drive.files().get(fileItem.getId());
            // A partial response asks for only the trashed flag, checksum and title that the
            // checks below need.
            request.setFields("labels/trashed,md5Checksum,title");
            File driveFile = request.execute();
            
            // Make sure the file isn't trashed
            if (driveFile.getLabels() != null) {
              // A title that no longer matches the local name, apart from a duplicate suffix, is
              // treated like a trashed file.
              // Returning ends the whole task, and later items are not fetched; the finally block
              // still runs.
              if (driveFile.getLabels().getTrashed() || !matchesLocalName(driveFile.getTitle(), fileItem.getName(ctx))) {
                // Trashed, operation unavailable
                if (openAfterDownload) {
                  this.err = R.string.cer_err_open_unavailable;
                } else {
                  this.err = R.string.cer_err_download_unavailable;
                }
                return null;
              }
            }
            
            // Store the latest MD5 checksum
            String newSum = driveFile.getMd5Checksum();
            // The checksum is stored so the next download of this item can be compared against it.
            if (newSum != null) {
              // Store new MD5Checksum
              metadata.put("md5Checksum", newSum);
            }
          } else {
            // Check whether the local version was modified
            if (Cache.isModified(file)) {
              // The file was modified, don't download
              needToDownload = false;  
            } else {

              // An IOException here keeps the cached copy instead of failing. Because both auth
              // exception types are IOExceptions, an authorization problem in this branch also
              // falls back to the cached copy rather than reaching the outer handlers.
              try {
                // Query the file information
                Drive.Files.Get request = drive.files().get(fileItem.getId());
                request.setFields("labels/trashed,md5Checksum,title");
                File driveFile = request.execute();
                
                // Make sure the file isn't trashed
                if (driveFile.getLabels() != null) {
                  if (driveFile.getLabels().getTrashed() || !matchesLocalName(driveFile.getTitle(), fileItem.getName(ctx))) {
                    // Trashed, operation unavailable
                    if (openAfterDownload) {
                      this.err = R.string.cer_err_open_unavailable;
                    } else {
                      this.err = R.string.cer_err_download_unavailable;
                    }
                    return null;
                  }
                }
              
                String oldSum = Cache.getMetadataValue(file, "md5Checksum");
                String newSum = driveFile.getMd5Checksum();
                // The comparison ignores case, so "ab12" and "AB12" count as equal and nothing is
                // fetched. If either sum is missing, the file is downloaded.
                if (oldSum != null && newSum != null) {
                  needToDownload = !oldSum.equalsIgnoreCase(newSum);
                } else {
                  needToDownload = true;
                }
                
                // The new sum is stored only when downloading; otherwise the stored sum already
                // equals it.
                if (needToDownload && newSum != null) {
                  // Store new MD5Checksum
                  metadata.put("md5Checksum", newSum);
                }
              } catch(IOException e) {
                needToDownload = false;
              }
            }
          }

          if (needToDownload) {
            // Get the parent directory
            java.io.File dir = fileItem.getParentFile();
            // mkdirs creates every missing cache folder above the file.
            if (!dir.exists()) {
              dir.mkdirs();
            }

            // Download the file
            HttpResponse response = drive.getRequestFactory().buildGetRequest(new GenericUrl(fileItem.getUrl())).execute();
            // The request comes from the Drive client's request factory, so it carries the
            // credential. The URL is the downloadUrl that ListTask stored in the item.
            this.is = response.getContent();

            // Create a temp file
            this.fos = new FileOutputStream(tempFile);
            this.bos = new BufferedOutputStream(this.fos);

            // Start the download loop
            byte[] buffer = new byte[16384];
            // A 16 KB buffer; read returns -1 at end of stream and ends the loop, while a 0-byte
            // read just loops again.
            int len;
            while ((len = this.is.read(buffer)) >= 0) {
              // Update progress
              this.bos.write(buffer, 0, len);
              // The chunk is written before the cancel check, but after a cancel the temp file is
              // deleted anyway.
              if (isCancelled()) {
                break;
              }
              // The count runs across all items, so the percentage covers the whole batch. For
              // example, with items of 300 and 700 bytes, the first item plus 200 bytes of the
              // second gives 500*100/1000 = 50.
              this.bytesDownloaded += len;
              this.publishProgress();
            }

            // Close the file
            this.bos.flush();
            // Syncing the descriptor forces the data to storage before the rename puts the file in
            // place.
            this.fos.getFD().sync();
            this.bos.close();
            // Nulling after close keeps the finally block from closing the streams again.
            this.bos = null;
            this.fos.close();
            this.fos = null;

            // If the rename succeeds, tempFile no longer exists and the finally block has nothing
            // to delete. lastSize records the length of the renamed file.
            if (!this.isCancelled()) {
              // Copy the temp file to the cache
              tempFile.renameTo(file);
              
              // Store the sizes in the metadata
              metadata.put("lastSize", Long.toString(file.length()));
            }
          } else {
            // A skipped item still adds its size, so the overall progress can reach 100%.
            long fileSize = fileItem.getSize();
            this.bytesDownloaded += fileSize;
            publishProgress();
          }
          // Metadata (lastAccessed, and the checksum and lastSize when set) is written only when
          // not cancelled.
          if (!this.isCancelled()) {
            Cache.storeMetadata(file, metadata);
          }
        } catch(UserRecoverableAuthIOException e) {
          this.err = R.string.cer_err_authorization_required;    
          this.intent = e.getIntent();
        } catch (GoogleAuthIOException e) {
          this.err = R.string.cer_err_connection_failed;
          e.printStackTrace();
        } catch(IOException e) {
          this.err = R.string.cer_err_connection_failed;
          e.printStackTrace();
        } finally {
          // The finally block runs for every item, including the early returns for trashed or
          // renamed files, so the streams are closed and the temp file removed.
          if (this.is != null) {
            try {
              this.is.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              this.is = null;
            }
          }

          if (this.bos != null) {
            try {
              this.bos.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              this.bos = null;
            }
          }

          if (this.fos != null) {
            try {
              this.fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              this.fos = null;
            }
          }

          // Removes the temp file left by a cancel or error.
          if (tempFile.exists()) {
            tempFile.delete();
          }
        } 
      }

      return null;
    }

    @Override
    protected void onCancelled() {
      // After a cancel only the dialog is dismissed; the listener gets no callback.
      this.dlg.dismiss();
    }

    @Override
    protected void onPostExecute(Void unused) {
      this.dlg.dismiss();
      if (this.operationListener != null) {
        if (this.err == 0) {
          this.operationListener.onFilesDownloaded(this.fileItems, this.openAfterDownload);
        } else if (this.err == R.string.cer_err_authorization_required) {
          this.operationListener.onAuthenticationFailed(GoogleDrive.this, this.intent, this.err);          
        } else {
          // When opening, failures are reported against the first item.
          this.operationListener.onOperationFailed(this.openAfterDownload ? this.fileItems[0] : null, this.err);
        }
      }
    }

    @Override
    protected void onProgressUpdate(Void... unused) {
      // The bare name is replaced in both branches below by a formatted string resource.
      String msg = this.fileItems[this.fileIndex].getName(ctx);
      if (this.fileItems.length > 1) {
        // %1 is the name, %2 the 1-based position and %3 the count; for the third of five items
        // these are 3 and 5.
        msg = Utils.replace(this.ctx, R.string.cer_misc_downloading_multiple, "%1", this.fileItems[this.fileIndex].getName(ctx));
        msg = Utils.replace(msg, "%2", Integer.toString(this.fileIndex+1));
        msg = Utils.replace(msg, "%3", Integer.toString(this.fileItems.length)); 
      } else {
        msg = Utils.replace(this.ctx, R.string.cer_misc_downloading_one, "%1", this.fileItems[this.fileIndex].getName(ctx));
      }
      
      //  Once the first chunk was downloaded, change the dialog to non-indeterminate
      if (this.bytesDownloaded > 0 && this.dlg.isIndeterminate()) {
        // Switching once is enough, because bytesDownloaded only grows.
        this.dlg.setIndeterminate(false);
      }
      
      // Update the progress window
      this.dlg.setMessage(msg);
      if (this.bytesTotal > 0) {
        // Multiplying by 100L keeps the product in long, so large byte counts do not overflow int.
        // The bytesTotal > 0 guard avoids dividing by zero.
        this.dlg.setProgress((int)(this.bytesDownloaded * 100L / this.bytesTotal));
      }
    }
  }
  
  /**
   * Shows the cached listing of a folder at once, then replaces it with the live one and saves
   * that to the cache.
   */
  private class ListTask extends SerialAsyncTask<Void, FileItem[], FileItem[]> {
    private int err;
    private Intent intent;
    private String dir;
    private OperationListener operationListener;

    public ListTask(String dir, OperationListener operationListener) {
      super();
      this.dir = dir;
      this.operationListener = operationListener;
    }

    @Override
    protected FileItem[] doInBackground(Void... params) {
      java.io.File dirFile = new java.io.File(this.dir);

      // Get the cached list
      FileItem[] fileItems = Cache.getFileList(ctx, dirFile);
      // The cached list goes out through onProgressUpdate with final=false, so the UI fills before
      // any network call.
      publishProgress(fileItems);

      try {
        // Get the remote path
        String remotePath = getRemotePath(this.dir);

        // Get the parent ID
        String parentId;
        // The top folder uses Drive's "root" alias; other folders use the parent ID that Cache
        // returns for the local folder.
        if (remotePath.equalsIgnoreCase("/")) {
          parentId = "root";
        } else {
          parentId = Cache.getParentFileId(ctx,  dirFile);
        }

        // For the top folder the query reads: 'root' in parents AND trashed=false AND
        // (mimeType='application/pdf' OR mimeType='application/vnd.google-apps.folder').
        String query = "'" + parentId + "' in parents";
        query += " AND ";
        query += "trashed=false";
        query += " AND ";
        query += "(";
        query += "mimeType='" + MIME_TYPE_PDF + "'";
        query += " OR ";
        query += "mimeType='" + MIME_TYPE_FOLDER + "'";
        query += ")";

        // Get the folder's content
        ArrayList<File> driveFiles = new ArrayList<File>();

        Drive drive = getDrive(ctx);
        Drive.Files.List request = drive.files().list();
        // nextPageToken is requested along with the items so the loop below can page.
        request.setFields("items(downloadUrl,fileSize,id,mimeType,modifiedDate,title),nextPageToken");
        request.setQ(query);
        // Pages are fetched until the token is null or empty.
        do {
          FileList files = request.execute();
          for (File file : files.getItems()) {
            // An entry is dropped if it has no ID or its title cannot be a single local name: one
            // containing '/', the platform separator or NUL, or exactly "." or "..". A null title
            // passes.
            if (file.getId() != null && isLocalName(file.getTitle())) {
              driveFiles.add(file);
            }
          }
          request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        File[] files = driveFiles.toArray(new File[driveFiles.size()]);

        // Folders sort first, then by title ignoring case, with ".pdf" stripped when both end with
        // it. So "a.pdf" sorts before "a b.pdf", which the full strings would reverse because '.'
        // is above ' '. Equal titles are ordered older first, and the comparator never returns 0
        // for them.
        Arrays.sort(files, new Comparator<File>() {
          @Override
          public int compare(File f1, File f2) {
            boolean isDir1 = f1.getMimeType().equalsIgnoreCase(MIME_TYPE_FOLDER);
            boolean isDir2 = f2.getMimeType().equalsIgnoreCase(MIME_TYPE_FOLDER);
            int retVal;
            if (isDir1 && !isDir2) {
              retVal = -1;
            } else if (!isDir1 && isDir2) {
              retVal = 1;
            } else {
              if (f1.getTitle().toLowerCase().endsWith(".pdf") && f2.getTitle().toLowerCase().endsWith(".pdf")) {
                int extLength = ".pdf".length();
                retVal = f1.getTitle().substring(0, f1.getTitle().length() - extLength).compareToIgnoreCase(f2.getTitle().substring(0, f2.getTitle().length() - extLength));
              } else {
                retVal = f1.getTitle().compareToIgnoreCase(f2.getTitle());
              }
              // Older-first ordering among equal titles gives the oldest copy the plain name, and
              // newer copies get the numbered suffixes below.
              if (retVal == 0) {
                if (f1.getModifiedDate().getValue() < f2.getModifiedDate().getValue()) {
                  retVal = -1;
                } else {
                  retVal = 1;
                }
              }
            }
            return retVal;
          }
        });

        // Create an up item
        fileItems = new FileItem[files.length + 1];
        // Index 0 always holds the up entry, so Drive entries are shifted by one.
        fileItems[0] = new FileItem(ctx.getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP); 

        // Create file items
        int dupCounter = 0;
        // dupCounter counts how many consecutive entries so far repeated the previous title.
        for (int index = 0 ; index < files.length ; index++) {
          File driveFile = files[index];

          // Store the info
          boolean isDir = driveFile.getMimeType().equalsIgnoreCase(MIME_TYPE_FOLDER);

          // Get the path of the item
          String path = remotePath;
          if (!path.endsWith("/")) {
            path += "/";
          }
          path += driveFile.getTitle();

          // Add a suffix if there are duplicates
          if (index > 0) {
            // A duplicate has the same title, ignoring case, and the same MIME type as the
            // previous sorted entry. Three "Report.pdf" become "Report.pdf", "Report (2).pdf" and
            // "Report (3).pdf", and a folder "Notes" repeated becomes "Notes (2)".
            // matchesLocalName accepts these names in DownloadTask.
            if (driveFile.getTitle().equalsIgnoreCase(files[index - 1].getTitle()) && driveFile.getMimeType().equalsIgnoreCase(files[index - 1].getMimeType())) {
              // Build the suffix that is added to the duplicate
              String suffix = " (" + (dupCounter + 2) + ")";

              if (driveFile.getMimeType().equalsIgnoreCase(MIME_TYPE_PDF) && path.toLowerCase().endsWith(".pdf")) {
                // Insert the new text before the extension
                int extLength = ".pdf".length();
                // The suffix goes before the last four characters, so the ".pdf" extension stays
                // last.
                path = path.substring(0, path.length() - extLength) + suffix + path.substring(path.length() - extLength);
              } else {
                // Append the new text at the end of the file name
                path += suffix; 
              }

              // Increase the counter
              dupCounter++;
            } else {
              //  Reset the duplicate counter
              dupCounter = 0;
            }
          }

          int i = index + 1;
          // getCachePath turns the remote path into the local cache path. Folders get SIZE_UNKNOWN
          // and no download URL.
          fileItems[i] = new FileItem(getCachePath(path), driveFile.getModifiedDate().getValue(), isDir ? FileItem.SIZE_UNKNOWN : driveFile.getFileSize(), isDir ? FileItem.TYPE_DIR : FileItem.TYPE_FILE, driveFile.getId(), isDir ? null : driveFile.getDownloadUrl());
        }

        // Prune the cache
        Cache.prune(ctx, dirFile, fileItems);
        
        // store the cached files
        Cache.storeFileList(ctx, dirFile, null, null, fileItems);
      } catch(UserRecoverableAuthIOException e) {
        this.err = R.string.cer_err_authorization_required;    
        this.intent = e.getIntent();
      } catch (GoogleAuthIOException e) {
        // Listing errors use the connection-status message rather than connection-failed.
        this.err = R.string.cer_err_connection_status;
        e.printStackTrace();
      } catch (IOException e) {
        this.err = R.string.cer_err_connection_status;
        e.printStackTrace();
      }
      // If the error comes before the new array is built, the cached list is returned, so the UI
      // keeps showing it.
      return fileItems;
    }

    @Override
    protected void onPostExecute(FileItem[] fileItems) {
      if (this.operationListener != null) {
        // The listing is always delivered as final before any error callback, even when it is only
        // the cached one.
        this.operationListener.onFilesListed(this.dir, fileItems, true);
        if (this.err == R.string.cer_err_authorization_required) {
          this.operationListener.onAuthenticationFailed(GoogleDrive.this, this.intent, this.err);
        } else if (this.err != 0) {
          this.operationListener.onOperationFailed(null, this.err);
        }
      }
    }

    @Override
    protected void onProgressUpdate(FileItem[]... values) {
      FileItem[] fileItems = values[0];
      // Delivers the cached list as non-final.
      this.operationListener.onFilesListed(this.dir, fileItems, false);
    }
  }

  /**
   * Renames the Drive file by title, then moves the cached copy and its metadata to the new path.
   */
  private class RenameTask extends SerialAsyncTask<Void, Void, Void> {
    private ProgressDialog dlg;
    private int err;
    private Intent intent;
    private Context ctx;
    private FileItem fileItem;
    private String newPath;
    private OperationListener operationListener;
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
      // The new title is the text after the last '/'; a path with no '/' is used whole.
      try {
        // Extract the new title
        String newTitle = this.newPath.substring(this.newPath.lastIndexOf("/") + 1);

        // Set up the patch request
        File file = new File();
        // The patch body sets only the title, so other Drive properties are left as they are.
        file.setTitle(newTitle);

        // Get the drive object
        Drive drive = getDrive(ctx);

        // Write the title
        drive.files().patch(this.fileItem.getId(), file).execute();

        // Rename the file in the cache
        java.io.File srcFile = this.fileItem.getFile();
        // The local rename happens only after the remote patch succeeds; an item with no cached
        // copy is only renamed remotely.
        if (srcFile.exists()) {
          // Rename the file
          java.io.File dstFile = new java.io.File(this.newPath);
          // Only files have metadata. It is read from the old name's metadata file, which is
          // deleted, and written again under the new name with a fresh lastAccessed.
          srcFile.renameTo(dstFile);

          // If it's a file, copy the metadata
          if (dstFile.isFile()) {
            // Copy the metadata
            Hashtable<String, String> metadata = Cache.getMetadata(srcFile);

            // Delete the old file
            java.io.File srcMetaFile = Cache.getMetadataFile(srcFile);
            // getMetadata has already read the old values, so the old metadata file can go before
            // the new one is written.
            srcMetaFile.delete();

            // Set the last accessed time
            metadata.put("lastAccessed", Long.toString(System.currentTimeMillis()));

            // Create the new file
            Cache.storeMetadata(dstFile, metadata);
          }
        }
      } catch(UserRecoverableAuthIOException e) {
        this.err = R.string.cer_err_authorization_required;    
        this.intent = e.getIntent();
      } catch (GoogleAuthIOException e) {
        this.err = R.string.cer_err_connection_failed;
        e.printStackTrace();
      } catch(IOException e) {
        this.err = R.string.cer_err_connection_failed;
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      this.dlg.dismiss();
      if (this.operationListener != null) {
        if (this.err == 0) {
          this.operationListener.onFileRenamed(this.fileItem, this.newPath);
        } else if (this.err == R.string.cer_err_authorization_required) {
          this.operationListener.onAuthenticationFailed(GoogleDrive.this, this.intent, this.err);          
        } else {
          this.operationListener.onOperationFailed(null, this.err);
        }
      }
    }
  }
  
  
  /**
   * Restores an account from stored values; the path constructor below also sets the display name
   * from resources.
   */
  public GoogleDrive(Context ctx, String[] values) {
    super(ctx, values);
  }

  /**
   * A null title passes, so the caller's ID check decides alone.
   */
  private static boolean isLocalName(String title) {
    if (title == null) {
      return true;
    }
    return title.indexOf('/') < 0 && title.indexOf(java.io.File.separatorChar) < 0 && title.indexOf('\0') < 0
        && !title.equals(".") && !title.equals("..");
  }

  /**
   * True if the local name equals the title, or equals it with a " (n)" duplicate suffix that the
   * listing inserts before a ".pdf" extension or appends at the end.
   */
  private static boolean matchesLocalName(String title, String localName) {
    // A title of "Report.pdf" with the local name "report (12).PDF" gives prefix "Report (", end
    // ").pdf" and digits = 15-8-5 = 2. Both regions match ignoring case and "12" is all digits, so
    // the result is true.
    if (title.equalsIgnoreCase(localName)) {
      return true;
    }
    // extLength is 4 when the title ends in ".pdf" in any case, otherwise 0. For titles shorter
    // than four characters the offset is negative and regionMatches returns false.
    int extLength = title.regionMatches(true, title.length() - ".pdf".length(), ".pdf", 0, ".pdf".length()) ? ".pdf".length() : 0;
    String prefix = title.substring(0, title.length() - extLength) + " (";
    String end = ")" + title.substring(title.length() - extLength);
    // Zero or fewer characters between prefix and end means there is no number, as in "Report
    // ().pdf".
    int digits = localName.length() - prefix.length() - end.length();
    if (digits <= 0 || !localName.regionMatches(true, 0, prefix, 0, prefix.length())
        || !localName.regionMatches(true, localName.length() - end.length(), end, 0, end.length())) {
      return false;
    }
    // Every character between the prefix and the end must be a digit.
    for (int i = prefix.length() ; i < prefix.length() + digits ; i++) {
      if (!Character.isDigit(localName.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public GoogleDrive(Context ctx, String path) {
    super(ctx, path);
    this.accountName = ctx.getString(R.string.cer_account_google_drive);
  }

  @Override
  public void delete(Context ctx, FileItem[] fileItems, OperationListener operationListener) {
    DeleteTask dft = new DeleteTask(ctx, fileItems, operationListener);
    dft.execute();
  }

  @Override
  public void download(Context ctx, FileItem[] fileItems, boolean openAfterDownload, OperationListener operationListener) {
    DownloadTask downloadTask = new DownloadTask(ctx, fileItems, openAfterDownload, operationListener);
    downloadTask.execute();
  }

  /**
   * Builds an authorized Drive client for the current userName. It returns null only when the
   * context is a SyncService and a token cannot be fetched.
   */
  private Drive getDrive(Context ctx) {
    Drive drive = null;
    
    // Set up the scopes
    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ctx, DriveScopes.DRIVE);
    // userName is set by resumeAuthentication from the account picker result.
    credential.setSelectedAccountName(this.userName);

    // For the sync service, make sure a token can be obtained before building the Drive object
    if (ctx instanceof SyncService) {
      // Only a sync service fetches a token up front. Activity tasks instead get
      // UserRecoverableAuthIOException from their first request and handle it in their own catch
      // clauses.
      try {
        credential.getToken();
      } catch (UserRecoverableAuthException e) {
        // Create a notification intent to get user permission so we can
        // authorize the sync service to access the user's drive
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no activity to show consent, the consent intent goes into a notification. NEW_TASK
        // is needed to start an activity from a non-activity context.
        Intent intent = e.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        String title = Utils.replace(ctx, R.string.cer_err_sign_in_title, "%1", this.userName);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(android.R.drawable.ic_dialog_alert).setTicker(title).setContentTitle(title).setContentText(ctx.getString(R.string.cer_err_sign_in_text)).setContentIntent(pendingIntent).setAutoCancel(true);
        Notification notification = mBuilder.getNotification();
        // Notification id 0 means a repeated failure replaces the earlier notification instead of
        // adding another.
        mNotificationManager.notify(0, notification);
        return drive;
      } catch (Exception e) {
        // Any other failure while fetching the token is logged, and null tells the caller to skip
        // the operation.
        e.printStackTrace();
        return drive;
      }
    }
    // Requests use the Android HTTP transport and Gson for JSON, authorized by the credential.
    Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
    // The server is a setting, the preference KEY_DRIVE_URL; unset, the client's default.
    builder.setRootUrl(Prefs.getSharedPreferences(ctx).getString(KEY_DRIVE_URL, Drive.DEFAULT_ROOT_URL));
    // The application name sent with requests is the app's name and version joined by '/'.
    String appName = ctx.getString(R.string.cer_app_name) + "/" + Utils.getAppVersionName(ctx);
    builder.setApplicationName(appName);
    drive = builder.build();
    return drive;
  }

  @Override
  public boolean getAccountInfo(SyncService syncService) {
    // Returns true only if a quota value changed. A null client or a failed request leaves the
    // quota as it was and returns false.
    boolean modified = false;
    Drive drive = getDrive(syncService);
    if (drive != null) {
      try {
        About about = drive.about().get().execute();
        if (this.quotaUsed != about.getQuotaBytesUsed()) {
          this.quotaUsed = about.getQuotaBytesUsed();
          modified = true;
        }
        if (this.quotaTotal != about.getQuotaBytesTotal()) {
          this.quotaTotal = about.getQuotaBytesTotal();
          modified = true;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return modified;
  }

  @Override
  public int getType() {
    return FileItem.TYPE_GOOGLE_DRIVE;
  }

  @Override
  public void list(String dir, OperationListener operationListener) {
    ListTask listTask = new ListTask(dir, operationListener);
    listTask.execute();
  }

  @Override
  public void rename(Context ctx, FileItem fileItem, String newPath, OperationListener operationListener) {
    RenameTask renameTask = new RenameTask(ctx, fileItem, newPath, operationListener);
    renameTask.execute();
  }

  @Override
  public void resumeAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
    // A null intent, as when the picker returns no data, does nothing.
    if (intent != null) {
      this.userName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

      AuthTask authTask = new AuthTask(activity, operationListener);
      authTask.execute();
    }
  }

  @Override
  public boolean startAuthentication(Activity activity, Intent intent, OperationListener operationListener) {
    boolean result = true;

    // The Play services check decides among three paths: launch the picker or consent intent, show
    // the Play services error dialog, or show an alert.
    int err = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

    // If Google Play services is available
    if (err == ConnectionResult.SUCCESS) {
      // If no intent was given
      if (intent == null) {
        // The picker lists only "com.google" accounts, with no preselected account and no forced
        // prompt.
        intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
      } else {
        // Create the please wait dialog
        ProgressDialog dlg = new ProgressDialog(activity) {
          // The wait dialog gains focus when shown, loses it while the launched screen is in
          // front, and dismisses itself when it regains focus.
          boolean hadFocus = false; 
          @Override 
          public void onWindowFocusChanged(boolean hasFocus) { 
            super.onWindowFocusChanged(hasFocus); 
            if (!this.hadFocus && hasFocus) { 
              this.hadFocus = true; 
            } else if (this.hadFocus && hasFocus) { 
              dismiss(); 
            }
          } 
        }; 
        dlg.setIndeterminate(true); 
        dlg.setMessage(activity.getString(R.string.cer_misc_please_wait)); 
        dlg.show();
      }
      // The same request code is used for the account picker and the Play services error
      // dialog.
      activity.startActivityForResult(intent, Constants.REQUEST_ACCOUNT);
    }
    // If the user needs to update Google Play services
    else if (GooglePlayServicesUtil.isUserRecoverableError(err)) {
      // If it's the package manager installing Google Play services, 
      // make sure that it's Google Play store and not the Android market
      if (err == ConnectionResult.SERVICE_MISSING) {
        // SERVICE_MISSING would send the user to install Play services. If the store package's
        // label is "Market", an alert is shown instead and no error dialog appears. A missing
        // store package falls through to the error dialog.
        try {
          PackageManager pm = activity.getPackageManager();
          PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);
          CharSequence appLabel = pi.applicationInfo.loadLabel(pm);
          if (appLabel != null && appLabel.toString().equalsIgnoreCase("Market")) {
            Utils.showAlertDlg(activity, R.string.cer_err_install_google_play_store, false);
            result = false;
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
      // The error dialog uses REQUEST_ACCOUNT, so its result returns through the same request code
      // as the picker.
      if (result) {
        Dialog dlg = GooglePlayServicesUtil.getErrorDialog(err, activity, Constants.REQUEST_ACCOUNT);
        dlg.show();
      }
    }
    // If an invalid Google Play Services version is installed
    else {
      // Any other status cannot be resolved by the user, so only an alert is shown and false is
      // returned.
      Utils.showAlertDlg(activity, R.string.cer_err_invalid_google_play_services, false);
      result = false;
    } 

    // false means an alert was shown and nothing was launched.
    return result;
  }

  @Override
  public boolean upload(SyncService syncService) {
    // Synchronously replaces the content of the item's Drive file with the sync service's temp
    // file. Returns true only when the update returns a file.
    boolean success = false;

    // Upload the file
    File driveFile = null;
    try {
      try {
        Drive drive = getDrive(syncService);
        if (drive != null) {
          // -1 is broadcast before the request; the finally block always broadcasts 100, including
          // when no client could be built.
          syncService.broadcastProgress(-1);
          // Update the existing file
          File existingFile = drive.files().get(syncService.fileItem.getId()).execute();
          // The existing file's metadata is sent back unchanged with the new PDF content, so only
          // the content changes.
          FileContent mediaContent = new FileContent(MIME_TYPE_PDF, syncService.tempFile);
          driveFile = drive.files().update(syncService.fileItem.getId(), existingFile, mediaContent).execute();
        }
      } catch (UserRecoverableAuthIOException e) {
        e.printStackTrace();
      } catch (GoogleAuthIOException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } finally {
      syncService.broadcastProgress(100);
    }

    // driveFile stays null after any failure, so success remains false.
    if (driveFile != null) {
      // Store the latest MD5 checksum
      String newSum = driveFile.getMd5Checksum();
      // The uploaded version's checksum goes into the sync service's metadata, so a later checksum
      // comparison treats that version as the current one.
      if (newSum != null) {
        // Store new MD5Checksum
        syncService.metadata.put("md5Checksum", newSum);
      }
      success = true;
    }

    return success;
  }
}
