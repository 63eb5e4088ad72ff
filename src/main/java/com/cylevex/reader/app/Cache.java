/*
 * Keeps an on-disk cache of directory listings and per-file metadata as small XML files stored
 * next to the cached PDFs. Each directory's files.xfl is written by storeFileList and read back by
 * getFileList, getFileListHash and getFileListId. Each cached file has a sibling .xmd file of
 * string attributes such as lastSize and lastAccessed. isModified compares a file's current length
 * with its stored lastSize, and the size-based prune sorts cached PDFs by lastAccessed and deletes
 * unmodified ones until enough space is freed. Every public method is static synchronized, so
 * calls to them run one at a time.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Cache {
	private static final String FILE_LIST = "files.xfl";
	private static final String EXT_METADATA = ".xmd";
	private static final String EXT_TEMP = ".tmp";

	public static synchronized FileItem[] getFileList(Context context, File directory) {
		ArrayList<FileItem> files = new ArrayList<FileItem>();

		File fileList = Cache.getListFile(directory);
		if(fileList.exists()) {
			try {
				FileReader fileReader = new FileReader(fileList);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fileReader);
				int eventType = parser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if(parser.getName().equals("file")) {
							try {
								String path = directory.getPath() + File.separator + parser.getAttributeValue("", "name");
								long lastModified = Long.valueOf(parser.getAttributeValue("", "lastModified"));
								long size = Long.valueOf(parser.getAttributeValue("", "size"));
								int type = Integer.valueOf(parser.getAttributeValue("", "type"));
								String id = parser.getAttributeValue("", "id");
								String url = parser.getAttributeValue("", "url");
								FileItem file = new FileItem(path, lastModified, size, type, id, url);
								files.add(file);
							} catch(NumberFormatException e) {}
						}
					}
					eventType = parser.next();
				}
				fileReader.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// With no stored listing yet, the result is a single navigate-up entry with unknown
			// size and date.
			FileItem file = new FileItem(context.getString(R.string.cer_misc_up), FileItem.MODIFIED_UNKNOWN, FileItem.SIZE_UNKNOWN, FileItem.TYPE_UP);
			files.add(file);
		}

		return files.toArray(new FileItem[files.size()]);
	}

	/**
	 * Returns the hash attribute of the first <metadata> element. It returns null if there is no
	 * list file, no metadata element or no hash attribute, or if any read error occurs.
	 */
	public static synchronized String getFileListHash(File directory) {
		String fileListHash = null;
		File fileList = Cache.getListFile(directory);
		if(fileList.exists()) {
			try {
				FileReader fileReader = new FileReader(fileList);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fileReader);
				int eventType = parser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if(parser.getName().equals("metadata")) {
							fileListHash = parser.getAttributeValue("", "hash");
							break;
						}
					}
					eventType = parser.next();
				}
				fileReader.close();
			} catch(Exception e) {}
		}
		return fileListHash;
	}

	/**
	 * Same lookup as getFileListHash, but for the id attribute of the first <metadata> element.
	 * Errors also give null.
	 */
	public static synchronized String getFileListId(File directory) {
		String fileListId = null;
		File fileList = Cache.getListFile(directory);
		if(fileList.exists()) {
			try {
				FileReader fileReader = new FileReader(fileList);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fileReader);
				int eventType = parser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if(parser.getName().equals("metadata")) {
							fileListId = parser.getAttributeValue("", "id");
							break;
						}
					}
					eventType = parser.next();
				}
				fileReader.close();
			} catch(Exception e) {}
		}
		return fileListId;
	}

	/**
	 * Recursively adds to the caller's list every file under directory whose name ends in .pdf, in
	 * any letter case. A directory that cannot be listed (listFiles returns null) is silently
	 * skipped.
	 */
	public static synchronized void getFiles(File directory, ArrayList<File> files) {
		File[] children = directory.listFiles();
		if(children != null) {
			for(File child : children) {
				if(child.isDirectory()) {
					getFiles(child, files);
				}
				else {
					if(child.getName().toLowerCase().endsWith(".pdf")) {
						files.add(child);
					}
				}
			}
		}
	}

	public static synchronized File getListFile(File directory) {
		return new File(directory.getPath() + File.separator + FILE_LIST);
	}

	public static synchronized Hashtable<String, String> getMetadata(File cacheFile) {
		Hashtable<String, String> metadata = new Hashtable<String, String>();

		File metadataFile = Cache.getMetadataFile(cacheFile);
		if(metadataFile.exists()) {
			try {
				FileReader fileReader = new FileReader(metadataFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fileReader);
				int eventType = parser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						if(parser.getName().equals("metadata")) {
							int attributeCount = parser.getAttributeCount();
							for(int i = 0; i < attributeCount; i++) {
								metadata.put(parser.getAttributeName(i), parser.getAttributeValue(i));
							}
							break;
						}
					}
					eventType = parser.next();
				}
				fileReader.close();
			} catch(Exception e) {}
		}

		return metadata;
	}

	public static synchronized File getMetadataFile(File cacheFile) {
		// Replaces everything from the last '.' in the whole path with .xmd, so /cache/a/doc.pdf
		// maps to /cache/a/doc.xmd. A path with no '.' makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		return new File(cacheFile.getPath().substring(0, cacheFile.getPath().lastIndexOf('.')) + EXT_METADATA);
	}

	public static synchronized String getMetadataValue(File cacheFile, String key) {
		Hashtable<String, String> metadata = getMetadata(cacheFile);
		return metadata.get(key);
	}

	/**
	 * Searches depth-first in listing order, descending into each directory entry before moving
	 * on. It returns the first plain file whose length differs from its stored lastSize, or null
	 * if there is none.
	 */
	public static synchronized FileItem getNextModifiedFileItem(Context context, File directory) {
		FileItem modifiedFileItem = null;

		FileItem[] files = getFileList(context, directory);
		for(FileItem file : files) {
			if(file.isDirectory()) {
				modifiedFileItem = getNextModifiedFileItem(context, file.getFile());
			}
			else if(file.isFile() && isModified(file.getFile())) {
				modifiedFileItem = file;
			}
			if(modifiedFileItem != null) {
				break;
			}
		}

		return modifiedFileItem;
	}

	/**
	 * Reads the parent directory's stored listing and returns the id of the directory entry whose
	 * path matches this directory, ignoring case.
	 */
	public static synchronized String getParentFileId(Context context, File directory) {
		String parentFileId = null;
		FileItem[] files = getFileList(context, directory.getParentFile());
		for(FileItem file : files) {
			if(file.isDirectory() && file.getPath().equalsIgnoreCase(directory.getPath())) {
				parentFileId = file.getId();
				break;
			}
		}
		return parentFileId;
	}

	public static synchronized File getTempFile(File cacheFile) {
		return new File(cacheFile.getPath().substring(0, cacheFile.getPath().lastIndexOf('.')) + EXT_TEMP);
	}

	/**
	 * Returns false when lastSize is absent or not numeric. For example, a stored lastSize of
	 * "1000" against a 1024-byte file gives true, and so does a missing file, whose length reads
	 * as 0.
	 */
	public static synchronized boolean isModified(File cacheFile) {
		boolean fileModified = false;
		try {
			String lastSize = Cache.getMetadataValue(cacheFile, "lastSize");
			if(lastSize != null) {
				fileModified = cacheFile.length() != Long.valueOf(lastSize);
			}
		} catch(NumberFormatException e) {}
		return fileModified;
	}

	/**
	 * Deletes each subdirectory and each .pdf in directory whose name matches no entry in files,
	 * ignoring case and skipping the up entry. A deleted PDF's .xmd file goes with it. Other
	 * files, such as files.xfl or .tmp files, are left alone.
	 */
	public static synchronized void prune(Context context, File directory, FileItem[] files) {
		File[] children = directory.listFiles();
		if(children != null) {
			for(File child : children) {
				if(child.isDirectory() || child.getName().toLowerCase().endsWith(".pdf")) {
					boolean match = false;
					for(FileItem file : files) {
						if(file.isUp()) {
							continue;
						}
						if(file.getName(context).equalsIgnoreCase(child.getName())) {
							match = true;
							break;
						}
					}
					if(!match) {
						if(child.isDirectory()) {
							Device.deleteDirectory(child);
						}
						else {
							File metadataFile = Cache.getMetadataFile(child);
							metadataFile.delete();
							child.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * cacheUsed counts cloud-cache PDFs plus their metadata files but not listing files. A
	 * cacheNeeded of -1 asks to free everything. Otherwise the amount to free is the overshoot:
	 * used 80, needed 30, limit 100 gives 10. The return value is the remaining usage, which can
	 * stay above the limit because modified files are never deleted.
	 */
	public static synchronized long prune(Context context, long cacheNeeded) {
		String cachePath = Device.getCachePath(context, Device.CACHE_DIR_CLOUD);
		ArrayList<File> files = new ArrayList<File>();
		Cache.getFiles(new File(cachePath), files);

		File[] cacheFiles = files.toArray(new File[files.size()]);
		long cacheUsed = 0;
		for(int i = 0; i < cacheFiles.length; i++) {
			File child = cacheFiles[i];
			cacheUsed += child.length();
			File metadataFile = Cache.getMetadataFile(child);
			if(metadataFile.exists()) {
				cacheUsed += metadataFile.length();
			}
		}

		long cacheSize = Prefs.getCacheSize(context);
		long cachePrune = (cacheNeeded == -1) ? cacheUsed : Math.max(0, cacheUsed + cacheNeeded - cacheSize);
		if(cachePrune > 0) {
			// least recently accessed files first
			Arrays.sort(cacheFiles, new Comparator<File>() {
				public int compare(File object1, File object2) {
					// Files without a readable lastAccessed value sort first.
					Long time1 = Cache.getLastAccessed(object1);
					Long time2 = Cache.getLastAccessed(object2);
					if(time1 == null) {
						return (time2 == null) ? 0 : -1;
					}
					if(time2 == null) {
						return 1;
					}
					return time1.compareTo(time2);
				}
			});
			// Each file's length is subtracted before it is deleted, since a deleted file reports
			// length 0. The loop stops once the overshoot is covered.
			for(int i = 0; i < cacheFiles.length; i++) {
				File child = cacheFiles[i];
				if(Cache.isModified(child)) {
					continue;
				}
				File metadataFile = Cache.getMetadataFile(child);
				if(metadataFile.exists()) {
					cachePrune -= metadataFile.length();
					cacheUsed -= metadataFile.length();
					metadataFile.delete();
				}
				cachePrune -= child.length();
				cacheUsed -= child.length();
				child.delete();
				if(cachePrune <= 0) {
					break;
				}
			}
		}

		return cacheUsed;
	}

	/**
	 * Returns null for a missing or unparsable lastAccessed value, which the comparator uses to
	 * sort such files first.
	 */
	private static Long getLastAccessed(File cacheFile) {
		String lastAccessed = Cache.getMetadataValue(cacheFile, "lastAccessed");
		if(lastAccessed == null) {
			return null;
		}
		try {
			return Long.valueOf(lastAccessed);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Overwrites the directory's listing after creating any missing parent directories. A
	 * <metadata> element is written only when a hash or an id is given. Names are stored without
	 * the directory, and getFileList rebuilds each path from the directory it is given.
	 */
	public static synchronized void storeFileList(Context context, File directory, String fileListHash, String fileListId, FileItem[] files) {
		File fileList = Cache.getListFile(directory);
		fileList.getParentFile().mkdirs();
		try {
			FileWriter fileWriter = new FileWriter(fileList);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileWriter);
			serializer.startDocument("UTF-8", true);
			try {
				// Indented output is optional; a serializer that rejects this feature still writes
				// valid XML.
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			} catch(Exception e) {}
			serializer.startTag("", "files");
			if((fileListHash != null) || (fileListId != null)) {
				serializer.startTag("", "metadata");
				if(fileListHash != null) {
					serializer.attribute("", "hash", fileListHash);
				}
				if(fileListId != null) {
					serializer.attribute("", "id", fileListId);
				}
				serializer.endTag("", "metadata");
			}
			for(int i = 0; i < files.length; i++) {
				FileItem file = files[i];
				serializer.startTag("", "file");
				serializer.attribute("", "name", file.getName(null));
				String id = file.getId();
				if(id != null) {
					serializer.attribute("", "id", id);
				}
				serializer.attribute("", "lastModified", Long.toString(file.getLastModified()));
				serializer.attribute("", "size", Long.toString(file.getSize()));
				serializer.attribute("", "type", Integer.toString(file.getType()));
				String url = file.getUrl();
				if(url != null) {
					serializer.attribute("", "url", url);
				}
				serializer.endTag("", "file");
			}
			serializer.endTag("", "files");
			serializer.endDocument();
			fileWriter.flush();
			fileWriter.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the .xmd file with one <metadata> element that has one attribute per table entry.
	 * Keys therefore must be valid XML attribute names, and Hashtable already excludes null
	 * values.
	 */
	public static synchronized void storeMetadata(File cacheFile, Hashtable<String, String> metadata) {
		File metadataFile = Cache.getMetadataFile(cacheFile);
		try {
			FileWriter fileWriter = new FileWriter(metadataFile);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileWriter);
			serializer.startDocument("UTF-8", true);
			try {
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			} catch(Exception e) {}
			serializer.startTag("", "metadata");
			Enumeration<String> keys = metadata.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = metadata.get(key);
				serializer.attribute("", key, value);
			}
			serializer.endTag("", "metadata");
			serializer.endDocument();
			fileWriter.flush();
			fileWriter.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
