/*
 * Base class for a cloud storage account whose files are mirrored in a local directory rooted at
 * path, with display names and quota kept alongside. Subclasses supply listing, transfer, rename,
 * delete and authentication, while this class maps between local cache paths under the root and
 * remote paths. toString writes a six-field pipe-separated record whose layout matches the indices
 * the String[] constructor reads. remove deletes the whole local tree on a background task and
 * reports the deleted files through the listener.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class Account {
    public static final int ACCOUNT_VALUES = 6;
    public static final String DIR_ROOT = "/";
    public static final int QUOTA_UNKNOWN = -1;
    protected String accountName;
    protected Context ctx;
    protected String path;
    /**
     * Both quota fields hold QUOTA_UNKNOWN (-1) until a subclass or the restoring constructor sets
     * them.
     */
    protected long quotaTotal = -1;
    protected long quotaUsed = -1;
    protected String userName;

    public abstract void delete(Context context, FileItem[] fileItemArr, OperationListener operationListener);

    public abstract void download(Context context, FileItem[] fileItemArr, boolean z, OperationListener operationListener);

    public abstract boolean getAccountInfo(SyncService syncService);

    public abstract int getType();

    public abstract void list(String str, OperationListener operationListener);

    public abstract void rename(Context context, FileItem fileItem, String str, OperationListener operationListener);

    public abstract void resumeAuthentication(Activity activity, Intent intent, OperationListener operationListener);

    public abstract boolean startAuthentication(Activity activity, Intent intent, OperationListener operationListener);

    public abstract boolean upload(SyncService syncService);

    public Account(Context ctx, String path) {
        this.ctx = ctx.getApplicationContext();
        this.path = path;
    }

    /**
     * values needs at least ACCOUNT_VALUES (6) entries; index 0, the type code, is not read here.
     * If decoding throws, the names can stay null while the quotas are still parsed, and a
     * non-numeric quota field throws NumberFormatException.
     */
    public Account(Context ctx, String[] values) {
        this.ctx = ctx.getApplicationContext();
        try {
            this.path = new String(Base64.decode(values[1], 16));
            this.accountName = new String(Base64.decode(values[2], 16));
            this.userName = new String(Base64.decode(values[3], 16));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.quotaUsed = Long.valueOf(values[4]).longValue();
        this.quotaTotal = Long.valueOf(values[5]).longValue();
    }

    /**
     * Case-insensitive; matches the root itself or anything below it. With root "/a/b", "/A/B/c"
     * matches but "/a/bc" does not, because the separator is appended before the prefix test.
     */
    public boolean contains(String pathname) {
        boolean b;
        if (this.path.equalsIgnoreCase(pathname)) {
            b = true;
        } else {
            b = false;
            if (this.path.length() < pathname.length()) {
                String path = String.valueOf(this.path) + File.separator;
                b = pathname.toLowerCase().startsWith(path.toLowerCase());
            }
        }
        return b;
    }

    /**
     * Joins a remote-style path onto the root with exactly one separator between them. With root
     * "/r": "x" and "/x" give "/r/x", "x/" and "/x/" give "/r/x/", and "/" alone gives "/r".
     */
    public String getCachePath(String path) {
        int hasSlash = 0;
        String buffer = new String(path);
        int hasSlash2 = buffer.endsWith(File.separator) ? 1 : 0;
        if (path.startsWith(File.separator)) {
            hasSlash = 1;
        }
        int separators = hasSlash2 + hasSlash;
        if (separators == 0) {
            path = String.valueOf(this.path) + File.separator + path;
        } else if (separators == 1) {
            path = String.valueOf(this.path) + (hasSlash == 1 ? "" : File.separator) + path;
        } else if (path.length() > 1) {
            path = String.valueOf(this.path) + path;
        } else {
            path = this.path;
        }
        return path;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getPath() {
        return this.path;
    }

    public long getQuotaTotal() {
        return this.quotaTotal;
    }

    public long getQuotaUsed() {
        return this.quotaUsed;
    }

    /**
     * Expects localpath to lie under the root, as contains checks; a shorter string makes
     * substring throw. With root "/r", "/r/x" becomes "/x", and the root itself, in any case, maps
     * to DIR_ROOT.
     */
    public String getRemotePath(String localpath) {
        if (localpath.equalsIgnoreCase(this.path)) {
            return DIR_ROOT;
        }
        return localpath.substring(this.path.length());
    }

    public String getUserName() {
        return this.userName;
    }

    public void remove(final OperationListener listener) {
        new SerialAsyncTask<Void, Void, FileItem[]>() {
            @Override
            protected FileItem[] doInBackground(Void... args) {
                // Files are collected before the directory is deleted so the listener can still be
                // told which items existed.
                ArrayList<File> files = new ArrayList<>();
                Cache.getFiles(new File(Account.this.path), files);
                FileItem[] fis = null;
                // fis stays null when nothing was found, and onPostExecute then skips the
                // listener.
                if (files.size() > 0) {
                    fis = new FileItem[files.size()];
                    for (int i = 0; i < files.size(); i++) {
                        fis[i] = new FileItem(files.get(i));
                    }
                }
                File account = new File(Account.this.path);
                Device.deleteDirectory(account);
                return fis;
            }

            @Override
            protected void onPostExecute(FileItem[] result) {
                if (listener != null && result != null) {
                    listener.onFilesDeleted(result);
                }
            }
        }.execute(new Void[0]);
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setQuotaTotal(long quotaTotal) {
        this.quotaTotal = quotaTotal;
    }

    public void setQuotaUsed(long quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // A subclass outside these four gets no type code, so its record begins with "|".
        if (this instanceof Box) {
            buffer.append(6);
        } else if (this instanceof Dropbox) {
            buffer.append(4);
        } else if (this instanceof GoogleDrive) {
            buffer.append(5);
        } else if (this instanceof MicrosoftSkyDrive) {
            buffer.append(7);
        }
        try {
            // Path and both names are Base64-encoded, and each null name leaves its field empty,
            // so field positions stay fixed for the String[] constructor.
            buffer.append("|").append(Base64.encodeBytes(this.path.getBytes(), 16));
            buffer.append("|");
            if (this.accountName != null) {
                buffer.append(Base64.encodeBytes(this.accountName.getBytes(), 16));
            }
            buffer.append("|");
            if (this.userName != null) {
                buffer.append(Base64.encodeBytes(this.userName.getBytes(), 16));
            }
            buffer.append("|");
            buffer.append(this.quotaUsed);
            buffer.append("|");
            buffer.append(this.quotaTotal);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
}
