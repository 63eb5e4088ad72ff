/*
 * Stores per-document bookmark records in shared preferences under the keys prefix+1, prefix+2 and
 * so on, and load stops reading at the first missing number. Each record is one string from
 * BookmarkInfo.toString: the URL-safe Base64 path, the page count, then pairs of page number and
 * Base64 name, all separated by "|". Every change loads the full list, edits it in memory and
 * saves it back. remove and rename clear all keys first, because save writes only as many keys as
 * the list holds. add keeps the newest record first and caps the list at Prefs.getNumBookmarks.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class Bookmarks {
	public static final class BookmarkInfo {
		public String pathName;
		public int numPages;
		/**
		 * pageNums and names are parallel: index i holds one bookmark's page and its name.
		 */
		public Vector<Integer> pageNums = new Vector<Integer>();
		public Vector<String> names = new Vector<String>();
		
		public BookmarkInfo(String info) {
			Pattern p = Pattern.compile("[|]");
			// A limit of -1 keeps trailing empty fields. "<path>|12|3|<name>" yields numPages 12
			// and one bookmark on page 3.
			String[] parts = p.split(info, -1);
			pathName = "";
			try {
				// If the path fails to decode, pathName stays the empty string.
				pathName = new String(Base64.decode(parts[0], Base64.URL_SAFE));
			}
			catch (IOException e) {						
			}
			numPages = Integer.parseInt(parts[1]);
			// Each pass consumes two fields, a page number and then its name. If a name fails to
			// decode, its page is still added.
			for (int i = 2; i < parts.length; ) {
				pageNums.add(Integer.decode(parts[i++]));
				try {
					names.add(new String(Base64.decode(parts[i++], Base64.URL_SAFE)));
				}
				catch (IOException e) {
				}
			}
		}
		
		public BookmarkInfo(String pathName, int numPages) {
			this.pathName = pathName;
			this.numPages = numPages;
		}
		
		@Override
		public String toString() {
			String s = "";
			try {
				// The URL-safe Base64 alphabet has no "|", so encoded paths and names never break
				// the field split used when the record is read back.
				s = Base64.encodeBytes(pathName.getBytes(), Base64.URL_SAFE);
			}
			catch (IOException e) {
			}
			s += "|" + numPages;
			for (int i = 0; i < pageNums.size(); i++) {
				s += "|" + pageNums.elementAt(i);
				try {
					s += "|" + Base64.encodeBytes(names.elementAt(i).getBytes(), Base64.URL_SAFE);
				}
				catch (IOException e) {
				}
			}
			return s;
		}
	}
	
	public static void add(Context ctx, BookmarkInfo bi) {
		Vector<BookmarkInfo> bookmarks = load(ctx);
		// Matching is on path, ignoring case, plus page count, so a record for the same document
		// is replaced and moved to the front.
		BookmarkInfo bi2 = find(bookmarks, bi.pathName, bi.numPages);
		if (bi2 != null)
			bookmarks.remove(bi2);
		bookmarks.insertElementAt(bi, 0);
		int numBookmarks = Prefs.getNumBookmarks(ctx);
		// Example with a limit of 5: five stored records plus a new document make six, and the
		// oldest, last one is dropped.
		if (bookmarks.size() > numBookmarks)
			bookmarks.removeElementAt(bookmarks.size()-1);
		// Here the list never ends shorter than what was loaded, so every old key is overwritten
		// and no clearing is needed.
		save(ctx, bookmarks);
	}
	
	public static BookmarkInfo find(Context ctx, String pathName, int numPages) {
		Vector<BookmarkInfo> bookmarks = load(ctx);
		return find(bookmarks, pathName, numPages);
	}

	private static BookmarkInfo find(Vector<BookmarkInfo> bookmarks, String pathName, int numPages) {
		Enumeration<BookmarkInfo> e = bookmarks.elements();
		while (e.hasMoreElements()) {
			BookmarkInfo bi = e.nextElement();
			if (bi.pathName.equalsIgnoreCase(pathName)) {
				// A numPages of 0 acts as a wildcard and matches a path with any page count.
				if ((numPages == 0) || (bi.numPages == numPages))
					return bi;				
			}
		}
		return null;
	}
	
	private static Vector<BookmarkInfo> load(Context ctx) {
		Vector<BookmarkInfo> bookmarks = new Vector<BookmarkInfo>();
		SharedPreferences sp = Prefs.getSharedPreferences(ctx);
		// Keys are numbered from 1 and must be contiguous; a gap ends the list.
		int i = 1;
		while (true) {
			String key = Prefs.KEY_BOOKMARK_INFO_PREFIX + i;
			if (sp.contains(key))
				bookmarks.add(new BookmarkInfo(sp.getString(key, "")));
			else 
				break;
			i++;
		}
		return bookmarks;
	}
	
	public static void remove(Context ctx, FileItem fileItem) {
		FileItem[] fileItems = new FileItem[] {fileItem};
		remove(ctx, fileItems);		
	}

	public static void remove(Context ctx, FileItem[] fileItems) {
		Vector<BookmarkInfo> bookmarks = load(ctx);
		// The list can shrink, and save does not delete keys past its end, so all keys are cleared
		// first.
		removeAll(ctx);
		for (int i = 0; i < fileItems.length; i++) {
			FileItem fileItem = fileItems[i];
			String pathName = fileItem.getPath().toLowerCase();
			// The trailing separator keeps a directory such as "/a/b" from matching records under
			// "/a/bc/".
			if (fileItem.isDirectory() && !pathName.endsWith(File.separator))
				pathName += File.separator;
			Iterator<BookmarkInfo> it = bookmarks.iterator();
			while (it.hasNext()) {
				BookmarkInfo bi = it.next();
				if (fileItem.isDirectory()) {
					if (bi.pathName.toLowerCase().startsWith(pathName))
						it.remove();
				}
				else {
					if (bi.pathName.equalsIgnoreCase(pathName)) {
						it.remove();
						// For a plain file, only the first matching record is removed.
						break;
					}
				}
			}
		}
		save(ctx, bookmarks);
	}
	
	private static void removeAll(Context ctx) {
		SharedPreferences sp = Prefs.getSharedPreferences(ctx);
		SharedPreferences.Editor spe = sp.edit();
		int i = 1;
		while (true) {
			String key = Prefs.KEY_BOOKMARK_INFO_PREFIX + i;
			if (sp.contains(key))
				spe.remove(key);
			else 
				break;
			i++;
		}
		spe.commit();
	}
	
	/**
	 * For a directory, the old prefix is replaced and the rest of the path is kept. With old
	 * "/docs/" and new "/books/", "/docs/x.pdf" becomes "/books/x.pdf". For a file, only the first
	 * matching record is renamed.
	 */
	public static void rename(Context ctx, FileItem fileItem, String newName) {
		Vector<BookmarkInfo> bookmarks = load(ctx);
		removeAll(ctx);
		String oldName = fileItem.getPath();
		if (fileItem.isDirectory()) {
			if (!oldName.endsWith(File.separator))
				oldName += File.separator;
			if (!newName.endsWith(File.separator))
				newName += File.separator;			
		}
		Iterator<BookmarkInfo> it = bookmarks.iterator();
		while (it.hasNext()) {
			BookmarkInfo bi = it.next();
			if (fileItem.isDirectory()) {
				if (bi.pathName.toLowerCase().startsWith(oldName.toLowerCase()))
					bi.pathName = newName + bi.pathName.substring(oldName.length());
			}
			else {
				if (bi.pathName.equalsIgnoreCase(oldName)) {
					bi.pathName = newName;
					break;
				}
			}
		}
		save(ctx, bookmarks);		
	}
	
	private static void save(Context ctx, Vector<BookmarkInfo> bookmarks) {
		SharedPreferences sp = Prefs.getSharedPreferences(ctx);
		SharedPreferences.Editor spe = sp.edit();
		// Writes keys 1..n in list order, so list position is storage order. Keys beyond n are
		// left untouched.
		int i = 1;
		Enumeration<BookmarkInfo> e = bookmarks.elements();
		while (e.hasMoreElements()) {
			BookmarkInfo bi = e.nextElement();
			String key = Prefs.KEY_BOOKMARK_INFO_PREFIX + i;
			String value = bi.toString();
			spe.putString(key, value);
			i++;
		}
		spe.commit();
	}
}
