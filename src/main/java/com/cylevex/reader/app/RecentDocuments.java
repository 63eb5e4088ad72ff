package com.cylevex.reader.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Utility class for managing recent documents
 */
public class RecentDocuments {
	/**
	 * One recent-document entry; toString writes it in the long form that the String constructor
	 * reads back.
	 */
	public static final class RecentDocumentInfo {
		public int pageNum;
		public boolean readMode;
		public int viewLevel;
		public FileItem fileItem;
		public int rotation;
		public int xScroll;
		public int yScroll;
		
		public RecentDocumentInfo() {
		}
		public RecentDocumentInfo(String serialized) {
			Pattern p = Pattern.compile("[|]");
			String[] a = p.split(serialized);

			// Eight or fewer fields means the short form: Base64 path, page, read mode, view
			// level, an unused field, x and y scroll, and an optional rotation. A bad numeric
			// field throws NumberFormatException.
			if (a.length <= 8) {
				// Short form: a Base64-encoded path instead of a serialized FileItem
				try {
					// If decoding fails, fileItem stays null.
					String sPath = new String(Base64.decode(a[0], 16));
					fileItem = new FileItem(new File(sPath));
				} catch (IOException e) {
				}
				pageNum = Integer.parseInt(a[1]);
				readMode = Boolean.parseBoolean(a[2]);
				viewLevel = Integer.parseInt(a[3]);
				xScroll = Integer.parseInt(a[5]);
				yScroll = Integer.parseInt(a[6]);
				if (a.length > 7) {
					rotation = Integer.parseInt(a[7]);
				}
			} else {
				// FileItem parses the whole line. a[0] holds the index of the field where pageNum
				// starts, and the six settings follow in the order toString writes them.
				fileItem = new FileItem(serialized);
				int i = Integer.parseInt(a[0]);
				pageNum = Integer.parseInt(a[i++]);
				readMode = Boolean.parseBoolean(a[i++]);
				viewLevel = Integer.parseInt(a[i++]);
				xScroll = Integer.parseInt(a[i++]);
				yScroll = Integer.parseInt(a[i++]);
				rotation = Integer.parseInt(a[i++]);
			}
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			
			// The field order here must match the long-form branch of the String constructor.
			sb.append(fileItem.toString());
			sb.append("|"); sb.append(pageNum);
			sb.append("|"); sb.append(readMode);
			sb.append("|"); sb.append(viewLevel);
			sb.append("|"); sb.append(xScroll);
			sb.append("|"); sb.append(yScroll);
			sb.append("|"); sb.append(rotation);
			
			return sb.toString();
		}
	}
	
	
	/**
	 * Returns the list of recent documents.
	 */
	public static FileItem[] getFileItems(Context context) {
		// The order is most recent first, since add inserts at index 0.
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		FileItem[] fileItems = new FileItem[recentDocs.size()];
		
		int i = 0;
		RecentDocumentInfo info;
		
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		while (e.hasMoreElements()) {
			info = e.nextElement();
			fileItems[i++] = info.fileItem;
		}
		
		return fileItems;
	}
	
	/**
	 * Adds a document to the list of recent documents.
	 */
	public static void add(Context context, RecentDocumentInfo doc) {
		Vector<RecentDocumentInfo> recentDocs = load(context);

		// Matching ignores case, so each path appears only once and moves to the front when it is
		// reopened.
		RecentDocumentInfo found = find(recentDocs, doc.fileItem.getPath());
		if (found != null) {
			recentDocs.remove(found);
		}

		recentDocs.insertElementAt(doc, 0);
		
		int numRecentDocs = Prefs.getNumRecentDocs(context);
		// Only one entry is dropped per call. That keeps the list at the limit as long as it was
		// within the limit before.
		if (recentDocs.size() > numRecentDocs) {
			recentDocs.removeElementAt(recentDocs.size() - 1);
		}
		
		save(context, recentDocs);
	}
	
	
	/**
	 * Removes the specified item from the recent documents list
	 */
	public static void remove(Context context, FileItem fileItem) {
		FileItem fileItems[] = new FileItem[1];
		fileItems[0] = fileItem;
		remove(context, fileItems);
	}
	
	/**
	 * Removes the specified items from the recent documents list
	 */
	public static void remove(Context context, FileItem fileItems[]) {
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		// Stored keys are cleared first because save writes only keys 1..n and load reads until
		// the first missing key. Without this, a shorter list would leave older, higher-numbered
		// entries to be loaded again.
		removeAll(context);
		
		for (int i = 0; i < fileItems.length; ++i) {
			FileItem fileItem = fileItems[i];
			String path = fileItem.getPath().toLowerCase();
			
			// If this is a directory, we make sure it has a trailing slash.
			if (fileItem.isDirectory() && (path.endsWith(File.separator) == false)) {
				path += File.separator;
			}
			
			// Find all recent docs that should be removed.
			for (Iterator<RecentDocumentInfo> iter = recentDocs.iterator(); iter.hasNext(); ) {
				RecentDocumentInfo info = iter.next();
				
				if (fileItem.isDirectory()) {
					// If the path of the info start with the path of the directory, remove it.
					if (info.fileItem.getPath().toLowerCase().startsWith(path)) {
						iter.remove();
					}
				} else {
					// If the paths are equal, remove it.
					if (info.fileItem.getPath().equalsIgnoreCase(path)) {
						iter.remove();
						
						// A file path occurs at most once, as add ensures, so the search stops at
						// the first match.
						break;
					}
				}
			}
		}
		
		save(context, recentDocs);
	}
	
	/**
	 * Renames the specified file or directory
	 */
	public static void rename(Context context, FileItem fileItem, String newName) {
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		removeAll(context);
		
		String oldPath = fileItem.getPath();

		// If this is a directory, we need to add a trailing slash.
		if (fileItem.isDirectory()) {
			if (oldPath.endsWith(File.separator) == false) {
				oldPath += File.separator;
			}
			
			if (newName.endsWith(File.separator) == false) {
				newName += File.separator;
			}
		}
		
		// Find all recent docs that should be renamed.
		for (Iterator<RecentDocumentInfo> iter = recentDocs.iterator(); iter.hasNext(); ) {
			RecentDocumentInfo info = iter.next();
			
			if (fileItem.isDirectory()) {
				// If the path of the info start with the path of the directory, change its name.
				if (info.fileItem.getPath().toLowerCase().startsWith(oldPath.toLowerCase())) {
					// The matched prefix is replaced and the rest kept. With oldPath "/d/old/" and
					// newName "/d/new/", "/d/old/x.pdf" becomes "/d/new/x.pdf".
					info.fileItem.setPath(newName + info.fileItem.getPath().substring(oldPath.length()));
				}
			} else {
				// If the paths are equal, change the name of the file.
				if (info.fileItem.getPath().equalsIgnoreCase(oldPath)) {
					info.fileItem.setPath(newName);
					
					break;
				}
			}
		}
		
		save(context, recentDocs);
	}
	
	
	
	/**
	 * Utility method for finding the specified file
	 */
	public static RecentDocumentInfo find(Context context, String fileName) {
		Vector<RecentDocumentInfo> recentDocs = load(context);
		
		return find(recentDocs, fileName);
	}
	
	private static RecentDocumentInfo find(Vector<RecentDocumentInfo> recentDocs, String fileName) {
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		while (e.hasMoreElements()) {
			RecentDocumentInfo recentDoc = e.nextElement();
			if (recentDoc.fileItem.getPath().equalsIgnoreCase(fileName))
				return recentDoc;
		}
		return null;
	}
	
	/**
	 * Loads the recent docs from preferences.
	 */
	private static Vector<RecentDocumentInfo> load(Context context) {
		Vector<RecentDocumentInfo> recentDocs = new Vector<RecentDocumentInfo>();
		
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
		
		String cloudRoot = Device.getCachePath(context, Device.CACHE_DIR_CLOUD).toLowerCase();
		// Keys run from 1 without gaps, and the first missing number ends the list.
		for (int i = 1; true; ++i) {
			String key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + i;
			if (prefs.contains(key)) {
				String value = prefs.getString(key, "");
				RecentDocumentInfo rdi = new RecentDocumentInfo(value);
				if (rdi.fileItem == null) {
					continue;
				}

				// Items outside the cloud cache are refreshed from the file system if the file exists.
				if (rdi.fileItem.getPath().toLowerCase().startsWith(cloudRoot) == false) {
					File f = new File(rdi.fileItem.getPath());
					if (f.exists()) {
						rdi.fileItem = new FileItem(f);
					}
				}
				
				recentDocs.add(rdi);
			} else {
				break;
			}
		}
		
		return recentDocs;
	}
	
	/**
	 * Removes all recent docs from preferences
	 */
	public static void removeAll(Context context) {
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		for (int i = 1; true; ++i) {
			String key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + i;
			if (prefs.contains(key)) {
				editor.remove(key);
			} else {
				break;
			}
		}

		// commit writes synchronously, so later reads see the cleared keys.
		editor.commit();
	}
	
	/**
	 * Saves the recent documents into preferences
	 */
	private static void save(Context context, Vector<RecentDocumentInfo> recentDocs) {
		SharedPreferences prefs = Prefs.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		int i = 1;
		Enumeration<RecentDocumentInfo> e = recentDocs.elements();
		while (e.hasMoreElements()) {
			RecentDocumentInfo recentDoc = e.nextElement();
			
			String key = Prefs.KEY_RECENT_DOC_INFO_PREFIX + i++;
			String value = recentDoc.toString();
			
			editor.putString(key, value);
		}
		
		editor.commit();
	}
}
