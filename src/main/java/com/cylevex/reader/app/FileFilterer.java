/*
 * Accepts browsable directories and, when built with an extension, regular files whose lower-cased
 * name ends with it, so the extension must be given in lower case. A directory must be visible,
 * its canonical path must match its absolute path, and it must not start with one of the listed
 * system path prefixes.
 */
package com.cylevex.reader.app;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class FileFilterer implements FileFilter {
	public static final String EXT_PDF = ".pdf";
	
	private String ext;
	
	public FileFilterer() {
		this(null);
	}

	public FileFilterer(String ext) {
		this.ext = ext;
	}
	
	public boolean accept(File file) {
		boolean fileOf = true;
		
		if (ext == null) {
			fileOf = isValidDirectory(file);
		} else {
			fileOf = (isValidDirectory(file) || 
					(file.isFile() && file.getName().toLowerCase().endsWith(ext)));
		}
		
		return fileOf;
	}
	
	/**
	 * A path whose canonical form differs from its absolute form counts as a link; if
	 * canonicalizing fails it does not.
	 */
	private boolean isSymbolicLink(File file) {
		boolean symbolicLink = false;

		try {
			if (!file.getAbsolutePath().equals(file.getCanonicalPath())) {
				symbolicLink = true;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return symbolicLink;
	}
	
	public boolean isValidDirectory(File file) {
		boolean validDir = false;
		
		if (file.isDirectory() && !file.isHidden() && !isSymbolicLink(file)) {
			String path = file.getPath().toLowerCase();
			// Checks are plain string prefixes, so "/d" also rejects a path such as "/download";
			// under /mnt only the asec, obb and secure subtrees are refused.
			if (path.indexOf("/mnt") == 0) {
				// Exceptions to /mnt tree
				if (path.indexOf("/mnt/asec") != 0 &&
					path.indexOf("/mnt/obb") != 0 &&
					path.indexOf("/mnt/secure") != 0) {
					validDir = true;
				}
			} else if (path.indexOf("/acct") != 0 &&
					path.indexOf("/cache") != 0 &&
					path.indexOf("/config") != 0 &&
					path.indexOf("/d") != 0 &&
					path.indexOf("/data") != 0 &&
					path.indexOf("/dev") != 0 &&
					path.indexOf("/efs") != 0 &&
					path.indexOf("/etc") != 0 &&
					path.indexOf("/factory") != 0 &&
					path.indexOf("/lib") != 0 &&
					path.indexOf("/modules") != 0 &&
					path.indexOf("/pds") != 0 &&
					path.indexOf("/persist") != 0 &&
					path.indexOf("/preload") != 0 &&
					path.indexOf("/proc") != 0 &&
					path.indexOf("/res") != 0 &&
					path.indexOf("/rom") != 0 &&
					path.indexOf("/root") != 0 &&
					path.indexOf("/sbin") != 0 &&
					path.indexOf("/sys") != 0 &&
					path.indexOf("/system") != 0 &&
					path.indexOf("/tombstone") != 0 &&
					path.indexOf("/vendor") != 0) {
				validDir = true;
			}
		}
		
		return validDir;
	}
}
