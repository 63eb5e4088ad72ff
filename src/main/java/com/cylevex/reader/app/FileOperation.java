package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

// ----------------------------------------------------------------
// Class : FileOperation
// ---------------------
// Description : operations on files (copy, rename, delete, etc)
//
// ----------------------------------------------------------------
public class FileOperation {

	// ----------------------------------------------------
	// FileOperationListener
	// ----------------------------------------------
	public interface FileOperationListener 
	{	
		public void onFileRenamed(File src, File dst);			
		
		public void onFileCopied(File src, File dst);			
		
		/**
		 * onFilesListed and onFilesDeleted are called from onPostExecute on the UI thread.
		 * onFileCopied and onFileRenamed are called on the thread that performed the operation.
		 */
		public void onFilesListed(FileItem dir, FileItem[] fileItems);
		
		public void onFilesDeleted(FileItem[] fileItems);
	}

	// ----------------------------------------------------
	// Constants
	// ----------------------------------------------------

	// time in millis beyond which cached files should be purged
	private final static long CACHE_TIME_OUT = 3 * 24 * 60 * 60 * 1000; // 3d

	/**
	 * Internal storage is chosen for temp files only when its free space is strictly above this
	 * value (20 MB, 20,971,520 bytes).
	 */
	private final static int REQUIRED_TEMP_SPACE = 20 * 1024 * 1024; // 20MB


	// ----------------------------------------------------
	// copy(Context)
	// ---------------
	// Description : copy a file
	// Arguments : context
	//						 fol: callback for when copy completes
	//					 src: file to copy
	//					 dst: copy (destination)
	//					 displayErrors: true if any errors have to be displayed
	// ----------------------------------------------------
	public static void copy(Context ctx, FileOperationListener fol, File src, File dst, boolean displayErrors)
	{
		try	{	
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			
			byte[] buf = new byte[1024];
			int len;
			// The loop ends when read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0) 
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		
			// The listener is called only after both streams are closed, so dst is complete. It is
			// the only success signal, because copy returns nothing and failures are silent when
			// displayErrors is false.
			if (fol != null) {
				fol.onFileCopied(src, dst);			
			}
		}
		catch (Exception e) {
			// remove any copy that could have been partially created
			if (dst.exists()) {				
				try {
					dst.delete();
				}					
				catch (SecurityException e2) { }				
			}						
			
			if (displayErrors) {
				Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false);
			}
		}
	}
	
	// ----------------------------------------------------
	// append(Context)
	// ---------------
	// Description : append the content of file 2 to file 1
	// Arguments : context
	//					 file1: file to append to
	//					 file2: file to append
	// ----------------------------------------------------
	public static void append(Context ctx, File file1, File file2, boolean displayErrors)
	{
		try	{
			// true opens file1 in append mode; it is created if missing. file1 is opened before
			// file2, so file1 can be created even when file2 cannot be opened.
			OutputStream out = new FileOutputStream(file1, true);			
			InputStream in = new FileInputStream(file2);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch (Exception e) {
			if (displayErrors) {
				Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false);
			}
		}
	}
	
	// ----------------------------------------------------
	// createSendFile(Context)
	// -----------------------
	// Description : create a file to be sent
	// Arguments : docTitle: document title
	// Returns : created file
	// ----------------------------------------------------
	public static File createSendFile(Context ctx, String docTitle)
	{
		File file = null;
		try {
			long time = System.currentTimeMillis();
			// The millisecond timestamp gives each send file its own subdirectory, so the
			// sanitized document title can be used unchanged as the file name. purgeSendFiles
			// later deletes these subdirectories by age.
			file = new File(getSendDir(ctx, Long.toString(time)) + File.separator + Utils.sanitizeFilename(docTitle));
			file.createNewFile();
		}
		catch (IOException e) { }
		
		return file;
	}
	
	// ----------------------------------------------------
	// getHiddenDir()
	// ---------------
	// Description : returns the hidden directory name (".cylevex")
	// Returns : directory name 
	// ----------------------------------------------------
	public static String getHiddenDir()
	{
		// Do not allow to use empty dir (consequences could be catastrophic)
		return ".cylevex";
	}
	
	// ----------------------------------------------------
	// getSendDir(Context)
	// -------------------------
	// Description : get path to send directory
	// Arguments : ctx : context
	//						 subDir: name of directory under send (can be null)
	//																			
	// Returns : path to send directory
	// ----------------------------------------------------
	private static String getSendDir(Context ctx, String subDir)
	{
		String sendDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// getHiddenDir always returns a non-empty constant, so the hidden segment is always part
		// of the path.
		String hiddenDir = getHiddenDir();
		
		if (hiddenDir != null) {
			sendDir += File.separator + hiddenDir + File.separator + "send";
		}
		
		if (subDir != null) {
			sendDir += File.separator + subDir;
		}
		
		File sendStorage = new File(sendDir);
		// mkdirs creates any missing parents. The result is not checked, so the path is returned
		// whether or not the directories exist.
		sendStorage.mkdirs();
		sendStorage.mkdir();						
		
		return sendDir; 
	}	
	
	// ----------------------------------------------------
	// createTempFile(Context)
	// -----------------------
	// Description : create a temporary file
	// Arguments : docTitle: document title
	//						 externalStorageOnly : true if temporary file should be created on
	//																   external storage only (SDCard)	
	//						 internalStorageOnly: true if temporary file should be created on
	//																   internal storage only
	// Returns : created file
	// ----------------------------------------------------
	public static File createTempFile(Context ctx, String docTitle, boolean externalStorageOnly, 
																	boolean internalStorageOnly)
	{
		File file = null;
		try {
			int i=0;
			String title;
			// lastIndexOf keeps earlier dots in the stem, so "a.b.pdf" becomes "a.b (1).pdf".
			int idx = docTitle.lastIndexOf('.');
			
			// Tries numbered names until createNewFile creates a new file; it returns false when
			// the name is taken. "doc.pdf" becomes "doc (1).pdf", then "doc (2).pdf". A title with
			// no dot becomes "(1) doc". getTempDir is re-evaluated on every pass.
			do {
				if (i == 0) {
					title = docTitle;
				}
				else if (idx != -1) {
					title = docTitle.substring(0, idx) + " (" + Integer.toString(i) + ")" + docTitle.substring(idx);
				}
				else {
					title = "(" + Integer.toString(i) + ") " + docTitle;
				}								
				file = new File(getTempDir(ctx, externalStorageOnly, internalStorageOnly) + 
												File.separator + Utils.sanitizeFilename(title));			
				
				i++;
			}			
			while (!file.createNewFile()); 
		}
		catch (IOException e) { }
		
		return file;
	}		
	
	// ----------------------------------------------------
	// delete(Context, FileOperationListener, FileItem[], boolean)
	// -------------------------
	// Description : ask for confirmation, then delete files
	// Arguments : ctx : context
	//						 fol: callback for when files have been deleted
	//						 fileItems: files to delete
	//						 removeRecent: true if files should also be removed from recent documents
	// ----------------------------------------------------
	public static void delete(final Context ctx, final FileOperationListener fol,
															final FileItem[] fileItems, final boolean removeRecent)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setTitle(ctx.getResources().getString(R.string.cer_app_name));
		
		String msg;
		if (fileItems.length == 1) {
			msg = Utils.replace(ctx, R.string.cer_confirm_delete, "%1", fileItems[0].getName());
		}
		else {
			msg = Utils.replace(ctx, R.string.cer_confirm_delete_multiple, "%1", Integer.toString(fileItems.length));
		}
		
		dlg.setMessage(msg);
		
		dlg.setPositiveButton(R.string.cer_misc_yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				// Deletion starts only after the user confirms. "No" leaves the files alone and
				// the listener is not called.
				DeleteFilesTask dft = new DeleteFilesTask(ctx, fileItems, removeRecent, fol);
				dft.execute();				
			}
		});
		
		dlg.setNegativeButton(R.string.cer_misc_no, null);		
		
		dlg.show();
	}
	
	// ----------------------------------------------------
	// DeleteFilesTask
	// ----------------------------------------------
	//  Async task to delete files
	// ----------------------------------------------
	private static class DeleteFilesTask extends AsyncTask<Void, Void, Void>
  {
		private ProgressDialog dlg;				
		private Context ctx;
		private FileItem[] fileItems;
		private FileOperationListener fol;
		private boolean removeRecent;
		/**
		 * Starts true so an empty array, or items that no longer exist, count as success.
		 */
		boolean success = true;
		
		// ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
		public DeleteFilesTask(Context ctx, FileItem[] fileItems, boolean removeRecent,
				FileOperationListener fol)
		{
			this.ctx = ctx;
			this.fileItems = fileItems;
			this.fol = fol;
			this.removeRecent = removeRecent;
		}
		
		// ---------------------------------------------------------------------
    // onPreExecute
    // ---------------------------------------------------------------------
    protected void onPreExecute()
    {
    	dlg = new ProgressDialog(ctx);
  		dlg.setIndeterminate(true);
  		dlg.setMessage(ctx.getResources().getString(R.string.cer_misc_deleting));
  		dlg.show();    	
    }
    
    // ---------------------------------------------------------------------
    // doInBackground
    // ---------------------------------------------------------------------
    protected Void doInBackground(Void... params)
    {    	
    	for (int i = 0; i < fileItems.length; i++)
			{
				File file = fileItems[i].getFile();
				try {
					// The recent entry is removed before the file is deleted, so it is gone even
					// if the delete then fails.
					if (removeRecent) {
						// remove from 'recent' list
						RecentDocuments.remove(ctx, file.getAbsolutePath());
					}
					
					if (file.exists()) {		
						if (file.isFile()) {
							success = file.delete();
						}
						else if (file.isDirectory()) {
							success = deleteDirectory(file);
						}	
					}
				}
				catch (Throwable t) {
					if (!success) 
						return null;
				}

				// Stops at the first failed item; later items are neither deleted nor removed from
				// the recent list.
				if (!success)
					return null;
			}
    	
			return null;
    }
    
    // ---------------------------------------------------------------------
    // onPostExecute
    // ---------------------------------------------------------------------
    protected void onPostExecute(Void result)
    {        
    	// onPostExecute runs on the UI thread, so the dialogs and callback are touched only there.
    	dlg.dismiss();

			if (!success) {					
				Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false);
			}

    	// fol is used without a null check here, so callers of delete must pass a listener. It
    	// receives the full array even when deletion stopped early.
    	fol.onFilesDeleted(fileItems);
    }	
  }	
	
	// ----------------------------------------------------
	// deleteDirectory(File)
	// ---------------------
	// Description : delete a directory and its content
	// Arguments : dir: directory
	// Returns : true if directory was successfully deleted
	// ----------------------------------------------------
	public static boolean deleteDirectory(File dir)
	{
  	// Contents are removed depth first because File.delete only removes empty directories. The
  	// return value reflects only the final delete of dir itself.
  	if (dir.exists()) {
      File[] files = dir.listFiles();
      for (int i=0; i < files.length; i++) {
          if(files[i].isDirectory()) {
              deleteDirectory(files[i]);
          }
          else {
              files[i].delete();
          }
      }
  	}
  	
    return dir.delete();
  }	
	
	// ----------------------------------------------------
	// rename(Context, FileOperationListener, File)
	// -------------------------
	// Description : rename file or directory
	// Arguments : ctx : context
	//						 fol: callback for when file has been renamed
	//						 file: file to rename						
	// ----------------------------------------------------
	public static void rename(final Context ctx, final FileOperationListener fol, final File file)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		
		LayoutInflater inflater = LayoutInflater.from(ctx);				
		View view = inflater.inflate(R.layout.cer_rename, null);
		final EditText et = (EditText) view.findViewById(R.id.cer_rename_edit);
		et.setText(file.getName());
		
		dlg.setView(view);
		
		dlg.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{						
				boolean success = false;
				
				String fileName = et.getText().toString();
				if (fileName.length() == 0) {
					Utils.showAlertDlg(ctx, R.string.cer_err_invalid_file_name, false);
				}
				else {
					// Files without a ".pdf" suffix get one; the check ignores case. "report"
					// becomes "report.pdf", while "Report.PDF" is kept. Directories keep the name
					// as typed.
					if (file.isFile() && !fileName.toLowerCase().endsWith(".pdf")) {
						fileName += ".pdf";
					}
					
					File dst = new File(file.getParentFile(), fileName);
					// An unchanged name does nothing: no error and no callback.
					if (!file.equals(dst)) {	
						// An existing target is reported and never overwritten.
						if (dst.exists()) {
						String msg = Utils.replace(ctx, R.string.cer_rename_already_exists, "%1", dst.getName());
							Utils.showAlertDlg(ctx, msg, false);																
						}
						else {
							try {							
	  					success = file.renameTo(dst);
							}
							catch (Exception e) { }
	  					
	  					if (success) {
	  						if (fol != null) {
	  							fol.onFileRenamed(file, dst);
	  						}
	  					}
	  					else {
	  						Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false);							
	  					}
						}
					}												
				}
			}
		});
		
		dlg.setNegativeButton(R.string.cer_misc_cancel, null);		
		
		dlg.show();					
		
		// focus in et, can only be done once dlg is shown
		et.postDelayed(new Runnable() {                        
			 @Override
			 public void run() 
			 {												
				et.requestFocus();

				InputMethodManager imm = 
									(InputMethodManager) 
									ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
																					
				imm.showSoftInput(et, 0);
			}                   
		},100);		
	}
	
	// ----------------------------------------------------
	// getDirSize(File)
	// ----------------
	// Description : get size of all files and subfiles within thoses that are in dir
	// Arguments : dir: directory
	// Returns : size of directory (in bytes)
	// ----------------------------------------------------
	public static long getDirSize(File dir) 
	{
	  long size = 0;
	  // dir must be an existing, listable directory, because listFiles returns null otherwise.
	  // Sizes of nested directories are added recursively.
	  File[] files = dir.listFiles();
	  for (int i = 0; i < files.length; i++) {
	  	File file = files[i];
	  	
	  	if (file.exists()) {
		  	if (file.isDirectory()) {
		      size += getDirSize(file);
		    }
		    else {
		    	size += file.length();
		    }
	  	}
	  }
	  return size;
	}	
	
	// ----------------------------------------------------
	// getTempDir(Context)
	// -----------------------
	// Description : get path to temp dir
	// Arguments : externalStorageOnly : true if temporary file should be created on
	//																   external storage only (SDCard)
	//						 internalStorageOnly: true if temporary file should be created on
	//																   internal storage only		
	// Returns : path to temp dir
	// ----------------------------------------------------
	private static String getTempDir(Context ctx, boolean externalStorageOnly, boolean internalStorageOnly)
	{
		String tempDir = null;		
		
		String hiddenDir = getHiddenDir();
		
		if (hiddenDir != null) {
			String internalPath = ctx.getFilesDir().getAbsolutePath();
			String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			StatFs stat =  new StatFs(Environment.getDataDirectory().getAbsolutePath());
			
			// Cast before multiplying so the product is computed as long. For example, 1,000,000
			// blocks of 4096 bytes is 4,096,000,000, which is above Integer.MAX_VALUE.
			long internalFreeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			long externalFreeSize = 0;
			
			boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (mounted) {
				stat = new StatFs(externalPath);				
				externalFreeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			}
			
			// Order of choice: internalStorageOnly always wins, even when externalStorageOnly is
			// also true. Otherwise internal storage is used if it has room and external storage is
			// not forced. If neither side has room, the last branch falls back to internal
			// storage.
			if ((internalFreeSize > REQUIRED_TEMP_SPACE && !externalStorageOnly) || internalStorageOnly) {
				tempDir = internalPath + File.separator + "temp";
			}
			else if ((mounted && externalFreeSize > REQUIRED_TEMP_SPACE) || externalStorageOnly) {
				// Only the external temp dir sits under the hidden directory; the internal one
				// sits directly under getFilesDir().
				tempDir = externalPath + File.separator +	hiddenDir + File.separator + "temp";
			}
			else {
				tempDir = internalPath + File.separator + "temp";
			}
			
			File tempStorage = new File(tempDir);
			tempStorage.mkdirs();
			tempStorage.mkdir();									
		}
		
		return tempDir; 
	}	
	
	// ----------------------------------------------------
	// purgeSendFiles(Context)
	// -------------------------
	// Description : purge send files
	// Arguments : ctx: context
	// ----------------------------------------------------
	public static void purgeSendFiles(Context ctx) 
	{
		// delete the send subdirectories older than CACHE_TIME_OUT
		long curTime = System.currentTimeMillis();
		
		File sendDir = new File(getSendDir(ctx, null));
		if (sendDir.exists()) {
			File[] files = sendDir.listFiles();
			for (int i=0; i < files.length; i++) {
		      File item = files[i];		      
		      // Only timestamped subdirectories are purged, judged by the directory's own
		      // lastModified. The timeout is 3 days, 259,200,000 ms.
		      if (item.isDirectory() && 
		      		curTime - item.lastModified() > CACHE_TIME_OUT) { 
		      	deleteDirectory(item);
		      }
		  }
		}								
	}
	
	// ----------------------------------------------------
	// listFiles(FileItem, int)
	// ---------------
	// Description : list files in a given directory. Calls the FileOperationListener when done
	// Arguments : dir: dir to list
	//						 filter: file filter (see FileFilterer)
	//						 fol: callback to call when files have been listed			
	// ----------------------------------------------------
	public static void listFiles(FileItem dir, final int filter, final FileOperationListener fol)
	{
		ListFilesTask lft = new ListFilesTask(dir, filter, fol);
		lft.execute();
	}
	
	// ----------------------------------------------------
	// ListFilesTask
	// ----------------------------------------------
	//  Async task to list files in a given folder
	// ----------------------------------------------
	static class ListFilesTask extends AsyncTask<Void, Void, FileItem[]>
  {	
		private FileItem dir;		
		private int filter;
		private FileOperationListener fol;
		
		// ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
		public ListFilesTask(FileItem dir, int filter, FileOperationListener fol)
		{
			this.dir = dir;
			this.filter = filter;
			this.fol = fol;
		}
    
    // ---------------------------------------------------------------------
    // doInBackground
    // ---------------------------------------------------------------------
    @Override
    protected FileItem[] doInBackground(Void... params)
    {    	
    	FileItem[] fileItems = null;
    	FileFilterer filterer = new FileFilterer(filter);		
  		// listFiles returns null if the directory cannot be read; the array sizes below allow for
  		// that.
  		File[] files = dir.getFile().listFiles(filterer);
  		
  		int dirLevel = dir.getLevel();
  		int level = dirLevel + 1;
  		
  		int i = 0;
  		// At level 0 the result holds only the listed files. At deeper levels an extra entry built
  		// from the level alone takes index 0, so 3 files at level 2 give an array of 4 with files
  		// from index 1.
  		if (dirLevel == 0) {
  			fileItems = new FileItem[files != null ? files.length : 0];  			
  		}
  		else {
  			fileItems = new FileItem[files != null ? files.length + 1 : 1];
  			fileItems[0] = new FileItem(level);
  			++i;
  		}
  	
			if (files != null) {
				// sort folders first, then files
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File f1, File f2) {
						boolean f1IsFolder = f1.isDirectory();
						boolean f2IsFolder = f2.isDirectory();
				
						if (f1IsFolder && !f2IsFolder) return -1;
						if (!f1IsFolder && f2IsFolder) return 1;
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				});			

				// i starts at 0 or 1 depending on the leading entry above, so the files fill the
				// rest of the array.
				for (int n=0; n < files.length; n++, i++) {
					File file = files[n];
					fileItems[i] = new FileItem(file, level);				
				}
			}											
    	
			return fileItems;
    }
    
    // ---------------------------------------------------------------------
    // onPostExecute
    // ---------------------------------------------------------------------
    protected void onPostExecute(FileItem[] fileItems) 
    {
    	// Unlike DeleteFilesTask, a null listener is allowed here and the result is then dropped.
    	if (fol != null) {
				fol.onFilesListed(dir, fileItems);
			}
    }
  }
	
	// ----------------------------------------------------
	// End of Class : FileOperation
	// ---------------------
	// ----------------------------------------------------

}
