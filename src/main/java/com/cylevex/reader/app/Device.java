/*
 * Static file helpers for the reader: copying, appending, deleting, renaming and probing files,
 * resolving the cache and storage roots, and listing a folder. Both roots are computed on first
 * use and kept in static fields, so later calls reuse them whatever context they pass. Temporary
 * files live in per-timestamp folders under the temp cache folder, and pruneTempFiles removes
 * those folders after 72 hours. Deleting and listing run as tasks that report to the
 * OperationListener in their post-execute step, while rename reports to it directly from the
 * calling thread.
 */
package com.cylevex.reader.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class Device {
	public static final String CACHE_DIR_CLOUD = "cloud";
	public static final String CACHE_DIR_TEMP = "temp";
	
	/**
	 * 72 hours in milliseconds: 72 * 3,600,000 = 259,200,000, which stays below the int limit
	 * while computed in int.
	 */
	private static final long CACHE_TIMEOUT_TEMP = 72 * 60 * 60 * 1000; // ms
	
	/**
	 * Set once by getCachePath and never reset.
	 */
	private static String cacheRoot;
	/**
	 * Set once by getStorageRoot and never reset.
	 */
	private static String storageRoot;

	/**
	 * Copies in 4 KB chunks and returns true only when the whole stream was written; on any
	 * exception a partly written destination is deleted and false is returned.
	 */
	public static boolean copy(File srcFile, File dstFile) {
		boolean ok = false;
		
		try {
			InputStream input = new FileInputStream(srcFile);
			OutputStream output = new FileOutputStream(dstFile);
			
    	    byte[] buf = new byte[4096];
    	    int length;
    	    
    	    while ((length = input.read(buf)) > 0) {
    	        output.write(buf, 0, length);
    	    }

    	    input.close();
    	    output.close();
    	    ok = true;
		} catch (Exception e) {
			if (dstFile.exists()) {
				try { dstFile.delete(); } catch (SecurityException ex) {}
			}
		}
		
		return ok;
	}

	/**
	 * The output stream opens srcFile in append mode, so the bytes of dstFile are added to the end
	 * of srcFile. Failures are swallowed unless showMsgOnErr asks for an alert.
	 */
	public static void append(Context ctx, File srcFile, File dstFile, boolean showMsgOnErr) {
		try {			
			OutputStream output = new FileOutputStream(srcFile, true);
			InputStream input = new FileInputStream(dstFile);

    		byte[] buf = new byte[1024];
    	    int length;
    	    
    	    while ((length = input.read(buf)) > 0) {
    	        output.write(buf, 0, length);
    	    }

    	    input.close();
    	    output.close();
	    } catch (Exception e) {
	    	if (showMsgOnErr) {
	    		Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false);
	    	}
	    }
	}
	
	/**
	 * The listener hears the outcome when the DeleteTask finishes, not when this method returns.
	 */
	public static void delete(Context ctx, FileItem[] fileItems, OperationListener listener) {
		DeleteTask dft = new DeleteTask(ctx, fileItems, listener);
		dft.execute();
	}

	/**
	 * Deletes children depth first and ignores their individual failures; the result is that of
	 * deleting dir itself, which is false if any child remained or dir did not exist.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] list = dir.listFiles();
	        if (list != null) {
	            for (int i = 0; i < list.length; i++) {
	                if (list[i].isDirectory()) {
	                    deleteDirectory(list[i]);
	                } else {
	                	list[i].delete();
	                }
	            }
	        }
	    }
   
        return dir.delete();
   }

	/**
	 * On the first call the root becomes the app's external cache dir on API 8+, otherwise
	 * Android/data/<package>/files on mounted external storage, and the internal cache dir when
	 * neither is available. With a root of "/sdcard/cache" and dir "temp" the result is
	 * "/sdcard/cache/temp"; a null dir returns the root alone.
	 */
	public static String getCachePath(Context ctx, String dir) {
		if (cacheRoot == null) {
			String state;
			File path;
			
			if (Build.VERSION.SDK_INT >= 8) {
				path = ctx.getExternalCacheDir();
				if (path != null) {
					cacheRoot = path.getAbsolutePath();
				}
			} else {
				state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					path = Environment.getExternalStorageDirectory();
					if (path != null) {
						cacheRoot = path.getAbsolutePath();
						if (!cacheRoot.endsWith(File.separator)) {
							cacheRoot += File.separator;
						}
						cacheRoot += "Android/data/" + ctx.getPackageName() + "/files";
					}
				}
			}
			
			if (cacheRoot == null) {
				cacheRoot = ctx.getCacheDir().getAbsolutePath();
			}
		}
		
		// Builds on a copy so appending dir never alters the stored root.
		String cachePath = new String(cacheRoot);
		if (dir != null) {
			if (!cachePath.endsWith(File.separator)) {
				cachePath += File.separator;
			}
			cachePath += dir;
		}
		
		return cachePath;
	}
	
	/**
	 * Lists "/" through a FileFilterer with no extension, so only valid directories count. If the
	 * single entry is /mnt and its single entry is /mnt/sdcard, that becomes the root; /mnt alone
	 * with other or no children gives /mnt; anything else gives "/".
	 */
	public static String getStorageRoot() {
		if (storageRoot == null) {
			File path = new File("/");
			FileFilterer filterer = new FileFilterer();
			File[] list = path.listFiles(filterer);
			if (list != null && list.length == 1 && list[0].getAbsolutePath().equalsIgnoreCase("/mnt")) {
				path = new File(list[0].getAbsolutePath());
				list = path.listFiles(filterer);
				if (list != null && list.length == 1 && list[0].getAbsolutePath().equalsIgnoreCase("/mnt/sdcard")) {
					storageRoot = list[0].getAbsolutePath();
				} else {
					storageRoot = path.getAbsolutePath();
				}
			} else {
				storageRoot = "/";
			}
		}
		
		return storageRoot;
	}
	
	/**
	 * Each call gets a folder named by the current millisecond, so two calls in the same
	 * millisecond share one folder. Only the folder is created; the returned file is not.
	 */
	public static File getTempFile(Context ctx, String filename) {
		long curTime = System.currentTimeMillis();
		
		String s = getCachePath(ctx, Device.CACHE_DIR_TEMP + File.separator + Long.toString(curTime));
		File dir = new File(s);
		dir.mkdirs();
		dir.mkdir();
		// Sanitizing keeps separators in the name from creating subfolders.
		s += File.separator + sanitizeFilename(filename);
		File file = new File(s);
		
		return file;
	}

	/**
	 * A file counts as writable only if canWrite holds and a sibling with ".tmp" appended can be
	 * created and removed; any error leaves it read-only.
	 */
	public static boolean isReadOnly(File file) {
		boolean isReadOnly = true;
		if (file.canWrite()) {
			File lock = new File(file.getPath() + ".tmp");
			try {
				FileOutputStream output = new FileOutputStream(lock);
				output.close();
				lock.delete();
				isReadOnly = false;
			} catch(Throwable e) {}
		}
		
		return isReadOnly;
	}

	public static void list(Context ctx, String path, String filter, OperationListener listener) {
		ListTask lt = new ListTask(ctx, path, filter, listener);
		lt.execute();
	}
	
	/**
	 * Runs on a new thread so the scan does not block the caller. Only direct subfolders of the
	 * temp folder, the kind getTempFile makes, are checked; loose files there are kept.
	 */
	public static void pruneTempFiles(final Context ctx) {
		new Thread(new Runnable() {
		    public void run() {
				long curTime = System.currentTimeMillis();
				File tempRoot = new File(getCachePath(ctx, CACHE_DIR_TEMP));
				if (tempRoot.exists()) {
					File[] list = tempRoot.listFiles();
			        if (list != null) {
			            for (int i = 0; i < list.length; i++) {
			                File file = list[i];
			                if (file.isDirectory()) {
			                	// Example: a folder last modified 73 hours ago exceeds 259,200,000
			                	// ms and is removed.
			                	if ((curTime - file.lastModified()) > CACHE_TIMEOUT_TEMP) {
			                		Device.deleteDirectory(file);
			                	}
			                }
			            }
			        }
				}
		    }
		}).start();
	}
	
	/**
	 * newName is used as a complete path, not a name inside the source folder. An existing
	 * destination is never overwritten; that case and a failed renameTo both report
	 * cer_err_rename_failed.
	 */
	public static void rename(FileItem fileItem, String newName, OperationListener listener) {
		boolean ok = false;
		File srcFile = fileItem.getFile();
		File dstFile = new File(newName);
		if (!dstFile.exists()) {
			ok = srcFile.renameTo(dstFile);
		}
		if (listener != null) {
			if (ok) {
				listener.onFileRenamed(fileItem, newName);
			} else {
				listener.onOperationFailed(null, R.string.cer_err_rename_failed); 
			}
		}
	}
	
	/**
	 * Replaces each of : \ / * ? | < > with an underscore, so "a/b:c.pdf" becomes "a_b_c.pdf".
	 */
	public static String sanitizeFilename(String s) {
		String name = s.replaceAll("[:\\\\/*?|<>]", "_");
		
		return name;
	}

	/**
	 * Shows a non-cancelable wait dialog before the work, deletes the items in order, and reports
	 * once at the end.
	 */
	private static class DeleteTask extends SerialAsyncTask<Void, Void, Void> {
		private Context ctx;
		private ProgressDialog dlg;
		private FileItem[] fileItems;
		private OperationListener listener;
		/**
		 * Zero means no failure so far; once it holds a message id the loop ends.
		 */
		private int errStringResID;

		public DeleteTask(Context ctx, FileItem[] fileItems, OperationListener listener) {
			this.ctx = ctx;
			this.fileItems = fileItems;
			this.listener = listener;
			errStringResID = 0;
		}

		@Override
		protected void onPreExecute() {
            dlg = new ProgressDialog(ctx);
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setIndeterminate(true);
            dlg.setMessage(ctx.getResources().getString(R.string.cer_misc_please_wait));
            dlg.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			for (int i = 0; i < fileItems.length && errStringResID == 0; i++) { // stop at first failure
				File file = fileItems[i].getFile();
				try {
					// Items that no longer exist are skipped and count as deleted.
					if (file.exists()) {
						if (file.isFile()) {
							if (!file.delete()) errStringResID = R.string.cer_err_operation_failed;
						} else if (file.isDirectory()) {
							if (!Device.deleteDirectory(file)) errStringResID = R.string.cer_err_operation_failed;
						}
					}
				} catch (Throwable err) {
					errStringResID = R.string.cer_err_operation_failed;
				}
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the listener runs, on success and failure alike.
			dlg.dismiss();
			if (listener != null) {
				if (errStringResID == 0) {
					listener.onFilesDeleted(fileItems);
				} else {
					listener.onOperationFailed(null, errStringResID);
				}
			}
		}
	}

	/**
	 * Builds the sorted FileItem array for one folder, filtered by the given extension; outside
	 * the storage root an "up" entry occupies index 0.
	 */
	static class ListTask extends SerialAsyncTask<Void, Void, FileItem[]> {
		private Context ctx;
		private String path;
		private OperationListener listener;
		private String filter;

		public ListTask(Context ctx, String path, String filter, OperationListener listener) {
			this.ctx = ctx;
			this.path = path;
			this.listener = listener;
			this.filter = filter;
		}

		@Override
		protected FileItem[] doInBackground(Void... arg0) {
			FileItem[] fileItems;
			FileFilterer filterer = new FileFilterer(filter);

			File file = new File(path);
			File[] files = file.listFiles(filterer);
			// At the storage root there is nowhere to go up, so no extra slot is reserved. A null
			// listing, such as for an unreadable path, yields an empty array or only the up entry.
			if (path.equalsIgnoreCase(getStorageRoot())) {
				fileItems = new FileItem[(files != null ? files.length : 0)];
			} else {
				fileItems = new FileItem[(files != null ? files.length : 0) + 1];
				// "up" entry
				fileItems[0] = new FileItem(ctx.getResources().getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP);
			}
			
			if (files != null) {
				Arrays.sort(files, new Comparator<File> () {
					// Folders sort before files; within a group names compare case-insensitively,
					// and two names ending in ".pdf" compare without it. Example: "a.pdf" and "a
					// b.pdf" compare as "a" and "a b", putting "a.pdf" first, whereas full names
					// would put "a b.pdf" first because ' ' sorts before '.'.
					public int compare(File f1, File f2) {
						int order = 0;
						boolean isDir1 = f1.isDirectory();
						boolean isDir2 = f2.isDirectory();
						if (isDir1 && !isDir2) {
							order = -1;
						} else if (!isDir1 && isDir2) {
							order = 1;
						} else {
							String ext = FileFilterer.EXT_PDF; // PDF-specific sorting logic
							if (f1.getName().toLowerCase().endsWith(ext) && f2.getName().toLowerCase().endsWith(ext)) {
								String name1 = f1.getName().substring(0, f1.getName().length() - ext.length());
								String name2 = f2.getName().substring(0, f2.getName().length() - ext.length());
								order = name1.compareToIgnoreCase(name2);
							} else {
								order = f1.getName().compareToIgnoreCase(f2.getName());
							}
						}
						return order;
					}
				});
				// An array longer than the listing means index 0 holds the up entry, so files
				// start at 1.
				int i = (fileItems.length > files.length) ? 1 : 0;
				for (File f : files) {
					fileItems[i++] = new FileItem(f);
				}
			}
			
			return fileItems;
		}
		
		@Override
		protected void onPostExecute(FileItem[] fileItems) {
			if (listener != null) {
				listener.onFilesListed(path, fileItems, true);
			}
		}
	}
}
