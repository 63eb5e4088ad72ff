package com.cylevex.reader.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Google Drive v2 server (www.googleapis.com/drive/v2), which the Drive client
 * in GoogleDrive talks to and which cannot be had here. It listens on a free loopback port from
 * its constructor until stop(), and serves a local folder: its subfolders are Drive folders, its
 * other files Drive files (*.pdf as application/pdf). Point the app at it by storing getUrl() in
 * the preference GoogleDrive.KEY_DRIVE_URL.
 *
 * Answered: about.get, files.list (q: "'<id>' in parents", "trashed=false", mimeType
 * alternatives; pages of getPageSize() items), files.get (whole object; download with alt=media,
 * the downloadUrl handed out), files.patch (title: renames on disk), files.trash (moves the item
 * to .trash/<id>/ in the folder) and files.update with resumable media upload (replaces the
 * content). Ids stay with an item across renames; they are kept in .drive-ids in the folder.
 * Names starting with "." are not served. Every request needs an "Authorization: Bearer" token;
 * after revokeTokens() the tokens seen so far get 401.
 */
public class LocalDriveServer
{
	public static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	public static final long QUOTA_TOTAL = 15L * 1024 * 1024 * 1024;

	private static final JsonFactory JSON = new GsonFactory();

	private final HttpServer server;
	private final java.io.File root;
	private final java.io.File indexFile;
	private final Properties index = new Properties();
	private final Set<String> tokens = new HashSet<String>();
	private final Set<String> revoked = new HashSet<String>();
	private int uploadCount;
	private int pageSize = 100;

	public LocalDriveServer(java.io.File root) throws IOException {
		this.root = root;
		this.indexFile = new java.io.File(root, ".drive-ids");
		LocalCloud.load(index, indexFile);
		server = LocalCloud.listen(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					synchronized (LocalDriveServer.this) {
						serve(exchange);
					}
				} catch (Exception e) {
					error(exchange, 500, e.toString());
				} finally {
					exchange.close();
				}
			}
		});
	}

	/**
	 * The root URL for the Drive client ("http://127.0.0.1:<port>/").
	 */
	public String getUrl() {
		return LocalCloud.url(server);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Refuses every token handed in so far, as when the user withdrew the app's access.
	 */
	public synchronized void revokeTokens() {
		revoked.addAll(tokens);
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || revoked.contains(auth.substring(7))) {
			error(exchange, 401, "Invalid Credentials");
			return;
		}
		tokens.add(auth.substring(7));

		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null)
			method = override;
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = LocalCloud.parseQuery(exchange.getRequestURI().getRawQuery());
		String[] parts = path.split("/");

		if (path.equals("/drive/v2/about") && method.equals("GET")) {
			About about = new About();
			about.setQuotaBytesTotal(QUOTA_TOTAL);
			about.setQuotaBytesUsed(usedBytes(root));
			send(exchange, 200, about);
		} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
			list(exchange, query);
		} else if (path.startsWith("/drive/v2/files/") && parts.length == 5) {
			java.io.File file = find(parts[4]);
			if (file == null) {
				error(exchange, 404, "File not found: " + parts[4]);
			} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
				LocalCloud.send(exchange, 200, LocalCloud.read(new FileInputStream(file)));
			} else if (method.equals("GET")) {
				send(exchange, 200, describe(parts[4], file));
			} else if (method.equals("PATCH") || method.equals("PUT")) {
				File patch = JSON.fromInputStream(body(exchange), File.class);
				if (patch.getTitle() != null) {
					java.io.File dst = new java.io.File(file.getParentFile(), patch.getTitle());
					if (!file.renameTo(dst)) {
						error(exchange, 500, "Rename failed");
						return;
					}
					file = dst;
					remember(parts[4], file);
				}
				send(exchange, 200, describe(parts[4], file));
			} else {
				error(exchange, 405, "Method not allowed");
			}
		} else if (path.startsWith("/drive/v2/files/") && parts.length == 6 && parts[5].equals("trash") && method.equals("POST")) {
			java.io.File file = find(parts[4]);
			if (file == null) {
				error(exchange, 404, "File not found: " + parts[4]);
				return;
			}
			java.io.File dst = new java.io.File(new java.io.File(root, ".trash/" + parts[4]), file.getName());
			dst.getParentFile().mkdirs();
			file.renameTo(dst);
			remember(parts[4], dst);
			send(exchange, 200, describe(parts[4], dst));
		} else if (path.startsWith("/upload/drive/v2/files/") && parts.length == 6 && method.equals("PUT")) {
			upload(exchange, parts[5], query);
		} else {
			error(exchange, 404, "Not found: " + path);
		}
	}

	private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
		String q = query.containsKey("q") ? query.get("q") : "";
		Matcher m = Pattern.compile("'([^']*)' in parents").matcher(q);
		String parentId = m.find() ? m.group(1) : "root";
		List<String> mimeTypes = new ArrayList<String>();
		m = Pattern.compile("mimeType='([^']*)'").matcher(q);
		while (m.find())
			mimeTypes.add(m.group(1));

		java.io.File dir = find(parentId);
		List<File> items = new ArrayList<File>();
		String[] names = dir != null && dir.isDirectory() && !isTrashed(dir) ? dir.list() : new String[0];
		Arrays.sort(names);
		for (String name : names) {
			if (name.startsWith("."))
				continue;
			java.io.File file = new java.io.File(dir, name);
			File item = describe(idOf(file), file);
			if (mimeTypes.isEmpty() || mimeTypes.contains(item.getMimeType()))
				items.add(item);
		}

		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int end = Math.min(items.size(), start + pageSize);
		FileList list = new FileList();
		list.setItems(items.subList(start, end));
		if (end < items.size())
			list.setNextPageToken(Integer.toString(end));
		send(exchange, 200, list);
	}

	private void upload(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
		java.io.File file = find(id);
		if (file == null || file.isDirectory()) {
			error(exchange, 404, "File not found: " + id);
			return;
		}
		String uploadId = query.get("upload_id");
		if (uploadId == null) {
			// Starts a resumable upload; the metadata sent along is not changed.
			body(exchange).close();
			uploadId = Integer.toString(++uploadCount);
			java.io.File part = new java.io.File(root, ".uploads/" + uploadId);
			part.getParentFile().mkdirs();
			part.delete();
			exchange.getResponseHeaders().set("Location", getUrl() + "upload/drive/v2/files/" + id + "?uploadType=resumable&upload_id=" + uploadId);
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		java.io.File part = new java.io.File(root, ".uploads/" + uploadId);
		// Content-Range: "bytes <first>-<last>/<total>", or "bytes */<total>" with no bytes
		Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher("" + exchange.getRequestHeaders().getFirst("Content-Range"));
		byte[] data = LocalCloud.read(body(exchange));
		long total = data.length;
		RandomAccessFile out = new RandomAccessFile(part, "rw");
		try {
			if (m.matches()) {
				out.seek(Long.parseLong(m.group(1)));
				total = Long.parseLong(m.group(3));
			}
			out.write(data);
		} finally {
			out.close();
		}
		if (part.length() < total) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
			exchange.sendResponseHeaders(308, -1);
			return;
		}
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(LocalCloud.read(new FileInputStream(part)));
		} finally {
			os.close();
		}
		part.delete();
		send(exchange, 200, describe(id, file));
	}

	private File describe(String id, java.io.File file) throws IOException {
		File item = new File();
		item.setId(id);
		item.setTitle(file.getName());
		item.setModifiedDate(new DateTime(file.lastModified()));
		item.setLabels(new File.Labels().setTrashed(isTrashed(file)));
		if (file.isDirectory()) {
			item.setMimeType(MIME_TYPE_FOLDER);
		} else {
			item.setMimeType(file.getName().toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
			item.setFileSize(file.length());
			item.setMd5Checksum(LocalCloud.hexDigest("MD5", file));
			item.setDownloadUrl(getUrl() + "drive/v2/files/" + id + "?alt=media");
		}
		return item;
	}

	private boolean isTrashed(java.io.File file) {
		return LocalCloud.relative(root, file).startsWith(".trash/");
	}

	private java.io.File find(String id) {
		if (id.equals("root"))
			return root;
		String path = index.getProperty(id);
		java.io.File file = path != null ? new java.io.File(root, path) : null;
		return file != null && file.exists() ? file : null;
	}

	private String idOf(java.io.File file) throws IOException {
		String path = LocalCloud.relative(root, file);
		for (String id : index.stringPropertyNames()) {
			if (index.getProperty(id).equals(path))
				return id;
		}
		String id = "id" + (index.size() + 1);
		remember(id, file);
		return id;
	}

	private void remember(String id, java.io.File file) throws IOException {
		index.setProperty(id, LocalCloud.relative(root, file));
		LocalCloud.store(index, indexFile, "Drive ids of the items in this folder");
	}

	private long usedBytes(java.io.File dir) {
		long used = 0;
		for (java.io.File file : dir.listFiles()) {
			if (file.isDirectory())
				used += usedBytes(file);
			else if (!file.equals(indexFile))
				used += file.length();
		}
		return used;
	}

	private static InputStream body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
	}

	private static void send(HttpExchange exchange, int status, GenericJson json) throws IOException {
		json.setFactory(JSON);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		LocalCloud.send(exchange, status, json.toString().getBytes("UTF-8"));
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		GenericJson error = new GenericJson();
		error.put("code", status);
		error.put("message", message);
		GenericJson json = new GenericJson();
		json.put("error", error);
		send(exchange, status, json);
	}
}
