package com.dropbox.client2;

import com.cylevex.reader.stubs.LocalCloud;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stands in for DropboxAPI of the Dropbox Core API v1 SDK (no longer served, its service retired).
 * The user's Dropbox is the local folder LocalCloud.folder("dropbox"); paths are "/"-separated
 * from its top and, as on Dropbox, match names in any letter case. Every call needs a session
 * whose token the local sign-in service issued (else DropboxUnlinkedException). A file's rev is
 * the CRC-32 of its content; a folder's hash digests its children, and a listing asked with the
 * hash it still has fails with status 304. A path that is gone is answered as a deleted entry.
 */
public class DropboxAPI<SESS extends Session> {
	private static final String SERVICE = "dropbox";
	private final SESS session;

	public DropboxAPI(SESS session) {
		this.session = session;
	}

	public SESS getSession() {
		return this.session;
	}

	public Account accountInfo() throws DropboxException {
		return new Account(LocalCloud.USER, LocalCloud.QUOTA, LocalCloud.size(root()));
	}

	/**
	 * fileLimit and rev are ignored in this stub: every child is listed and the current state is
	 * described, whereas the Dropbox API refused a listing over fileLimit with status 406 and,
	 * given a rev, described that revision.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File root = root();
		File file = find(root, path);
		if (file == null) {
			Entry entry = new Entry();
			entry.path = path;
			entry.isDeleted = true;
			entry.contents = new ArrayList<Entry>();
			return entry;
		}
		Entry entry = entry(root, file);
		if (list && file.isDirectory()) {
			entry.contents = new ArrayList<Entry>();
			File[] children = file.listFiles();
			Arrays.sort(children);
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				for (File child : children) {
					Entry e = entry(root, child);
					entry.contents.add(e);
					md.update((e.path + "|" + e.isDir + "|" + e.bytes + "|" + e.rev + "\n").getBytes("UTF-8"));
				}
				entry.hash = String.format("%032x", new java.math.BigInteger(1, md.digest()));
			} catch (Exception e) {
				throw new DropboxException(e);
			}
			if (entry.hash.equals(hash))
				throw new DropboxServerException(304);
		}
		return entry;
	}

	/**
	 * rev is ignored here, so the current content is always sent, whereas the SDK's getFile
	 * fetches the named revision when rev is not null.
	 */
	public DropboxFileInfo getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException {
		File root = root();
		File file = find(root, path);
		if (file == null || file.isDirectory())
			throw new DropboxServerException(404);
		long total = file.length();
		long done = 0;
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					try {
						out.write(buf, 0, n);
					} catch (IOException e) {
						throw new DropboxPartialFileException(done);
					}
					done += n;
					if (listener != null)
						listener.onProgress(done, total);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return new DropboxFileInfo(entry(root, file));
	}

	/**
	 * The request writes to the path when parentRev is the file's current rev or the file is new;
	 * otherwise it keeps both and writes "name (n).ext", as Dropbox did with a conflict.
	 */
	public UploadRequest putFileRequest(final String path, final InputStream in, final long length, final String parentRev, final ProgressListener listener) throws DropboxException {
		final File root = root();
		return new UploadRequest() {
			private volatile boolean aborted;

			@Override
			public void abort() {
				this.aborted = true;
			}

			@Override
			public Entry upload() throws DropboxException {
				int slash = path.lastIndexOf('/');
				File dir = mkdirs(root, path.substring(0, slash));
				String name = path.substring(slash + 1);
				File target = LocalCloud.child(dir, name);
				if (target != null && !target.isDirectory() && rev(target).equals(parentRev)) {
					name = target.getName();
				} else if (target != null) {
					int dot = name.lastIndexOf('.');
					String base = dot > 0 ? name.substring(0, dot) : name;
					String ext = dot > 0 ? name.substring(dot) : "";
					for (int i = 1; LocalCloud.child(dir, name) != null; i++)
						name = base + " (" + i + ")" + ext;
				}
				File temp = null;
				try {
					temp = File.createTempFile("upload", null, root.getParentFile());
					OutputStream out = new FileOutputStream(temp);
					long done = 0;
					try {
						byte[] buf = new byte[8192];
						int n;
						while (!this.aborted && (n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							done += n;
							if (listener != null)
								listener.onProgress(done, length);
						}
					} finally {
						out.close();
					}
					if (this.aborted)
						throw new DropboxPartialFileException(done);
					target = new File(dir, name);
					target.delete();
					if (!temp.renameTo(target))
						throw new IOException("cannot write " + target);
					return entry(root, target);
				} catch (IOException e) {
					throw new DropboxIOException(e);
				} finally {
					if (temp != null)
						temp.delete();
				}
			}
		};
	}

	public void delete(String path) throws DropboxException {
		File file = find(root(), path);
		if (file == null)
			throw new DropboxServerException(404);
		LocalCloud.deleteTree(file);
	}

	/**
	 * Fails with 404 when the source or the target's folder is missing, 403 when the target exists
	 * (unless it is the source in another letter case).
	 */
	public Entry move(String from, String to) throws DropboxException {
		File root = root();
		File src = find(root, from);
		int slash = to.lastIndexOf('/');
		File dir = find(root, to.substring(0, slash));
		if (src == null || dir == null)
			throw new DropboxServerException(404);
		File dst = find(root, to);
		if (dst != null && !dst.equals(src))
			throw new DropboxServerException(403);
		dst = new File(dir, to.substring(slash + 1));
		if (!src.renameTo(dst))
			throw new DropboxIOException(new IOException("cannot move " + from));
		return entry(root, dst);
	}

	private File root() throws DropboxUnlinkedException {
		AccessTokenPair tokens = this.session.getAccessTokenPair();
		if (tokens == null || !LocalCloud.isTokenValid(SERVICE, tokens.key))
			throw new DropboxUnlinkedException();
		return LocalCloud.folder(SERVICE);
	}

	private static File find(File root, String path) {
		File file = root;
		for (String name : path.split("/")) {
			if (file == null)
				break;
			if (name.length() > 0)
				file = file.isDirectory() ? LocalCloud.child(file, name) : null;
		}
		return file;
	}

	private static File mkdirs(File root, String path) {
		File file = root;
		for (String name : path.split("/")) {
			if (name.length() > 0) {
				File child = LocalCloud.child(file, name);
				file = child != null ? child : new File(file, name);
				file.mkdir();
			}
		}
		return file;
	}

	private static Entry entry(File root, File file) throws DropboxIOException {
		Entry entry = new Entry();
		entry.path = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
		if (entry.path.length() == 0)
			entry.path = "/";
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.modified = RESTUtility.formatDate(file.lastModified());
		entry.rev = entry.isDir ? "0" : rev(file);
		return entry;
	}

	private static String rev(File file) throws DropboxIOException {
		CRC32 crc = new CRC32();
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					crc.update(buf, 0, n);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		return Long.toHexString(crc.getValue());
	}

	public static class Account {
		public final String displayName;
		public final long quota;
		public final long quotaNormal;

		Account(String displayName, long quota, long quotaNormal) {
			this.displayName = displayName;
			this.quota = quota;
			this.quotaNormal = quotaNormal;
		}
	}

	public static class Entry {
		public long bytes;
		public String hash;
		public boolean isDir;
		public boolean isDeleted;
		public String modified;
		public String path;
		public String rev;
		public List<Entry> contents;

		public String fileName() {
			return this.path.substring(this.path.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxFileInfo {
		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return this.metadata;
		}
	}

	public interface UploadRequest {
		void abort();

		Entry upload() throws DropboxException;
	}
}
