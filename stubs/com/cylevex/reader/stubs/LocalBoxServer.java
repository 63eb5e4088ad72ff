package com.cylevex.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Box's servers (the content API v2 at api.box.com/2.0 and its OAuth2 token
 * endpoint), which the Box account talks to and which cannot be had here. It listens on a free
 * loopback port from its constructor until stop(), and serves a local folder: its subfolders are
 * Box folders (the folder itself is folder "0"), its other files Box files. Point the app at it by
 * storing getUrl() in the preference Box.KEY_API_URL.
 *
 * Answered: POST /oauth2/token (grant_type authorization_code with any code, or refresh_token
 * with the last refresh token handed out; each answer is a new token pair), GET /2.0/users/me,
 * GET /2.0/folders/{id}/items (limit, offset), GET /2.0/files/{id}, GET /2.0/files/{id}/content,
 * POST /2.0/files/{id}/content (a new version, multipart), PUT /2.0/files/{id} and
 * /2.0/folders/{id} (a JSON "name" renames in place; 409 when taken) and DELETE of both (folders
 * only with recursive=true unless empty). Ids stay with an item across renames; they are kept in
 * .box-ids in the folder. Names starting with "." are not served. The API needs an access token
 * handed out by /oauth2/token; others get 401.
 */
public class LocalBoxServer
{
	public static final String LOGIN = "local.user@localhost";
	public static final long SPACE_AMOUNT = 10L * 1024 * 1024 * 1024;

	private final HttpServer server;
	private final File root;
	private final File indexFile;
	private final Properties index = new Properties();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();

	public LocalBoxServer(File root) throws IOException {
		this.root = root;
		this.indexFile = new File(root, ".box-ids");
		root.mkdirs();
		LocalCloud.load(index, indexFile);
		server = LocalCloud.listen(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					synchronized (LocalBoxServer.this) {
						serve(exchange);
					}
				} catch (Exception e) {
					error(exchange, 500, "internal_server_error", e.toString());
				} finally {
					exchange.close();
				}
			}
		});
	}

	/**
	 * The base URL ("http://127.0.0.1:<port>/") under which "2.0/…" and "oauth2/token" lie.
	 */
	public String getUrl() {
		return LocalCloud.url(server);
	}

	/**
	 * Refuses every access and refresh token handed out so far, as when the user withdrew the
	 * app's access.
	 */
	public synchronized void revokeTokens() {
		accessTokens.clear();
		refreshTokens.clear();
	}

	/**
	 * Refuses the access tokens handed out so far but not the refresh tokens, as when they expire.
	 */
	public synchronized void expireAccessTokens() {
		accessTokens.clear();
	}

	/**
	 * Renames an item on the server side, keeping its id, as another Box client would.
	 */
	public synchronized void rename(String path, String newName) throws IOException {
		File file = new File(root, path);
		String id = idOf(file);
		File dst = new File(file.getParentFile(), newName);
		if (!file.renameTo(dst))
			throw new IOException("Rename failed: " + path);
		remember(id, dst);
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = LocalCloud.parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.equals("/oauth2/token") && method.equals("POST")) {
			token(exchange, LocalCloud.parseQuery(new String(LocalCloud.read(exchange.getRequestBody()), "UTF-8")));
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
			exchange.sendResponseHeaders(401, -1);
			return;
		}

		String[] parts = path.split("/");
		if (path.equals("/2.0/users/me") && method.equals("GET")) {
			JSONObject user = new JSONObject();
			user.put("type", "user").put("id", "1").put("name", "Local User").put("login", LOGIN);
			user.put("space_amount", SPACE_AMOUNT).put("space_used", usedBytes(root));
			send(exchange, 200, user);
			return;
		}
		if (parts.length < 4 || !parts[1].equals("2.0") || !(parts[2].equals("files") || parts[2].equals("folders"))) {
			error(exchange, 404, "not_found", "Not found: " + path);
			return;
		}
		boolean folder = parts[2].equals("folders");
		File file = find(parts[3]);
		if (file == null || file.isDirectory() != folder) {
			error(exchange, 404, "not_found", "Item not found: " + parts[3]);
		} else if (parts.length == 5 && folder && parts[4].equals("items") && method.equals("GET")) {
			items(exchange, file, query);
		} else if (parts.length == 5 && !folder && parts[4].equals("content") && method.equals("GET")) {
			LocalCloud.send(exchange, 200, LocalCloud.read(new FileInputStream(file)));
		} else if (parts.length == 5 && !folder && parts[4].equals("content") && method.equals("POST")) {
			upload(exchange, parts[3], file);
		} else if (parts.length == 4 && method.equals("GET")) {
			send(exchange, 200, describe(parts[3], file));
		} else if (parts.length == 4 && method.equals("PUT")) {
			String name = new JSONObject(new String(LocalCloud.read(exchange.getRequestBody()), "UTF-8")).optString("name", null);
			if (name != null && !name.equals(file.getName())) {
				File dst = new File(file.getParentFile(), name);
				if (dst.exists() && !dst.getName().equalsIgnoreCase(file.getName())) {
					error(exchange, 409, "item_name_in_use", "Item with the same name already exists");
					return;
				}
				if (!file.renameTo(dst)) {
					error(exchange, 500, "internal_server_error", "Rename failed");
					return;
				}
				file = dst;
				remember(parts[3], file);
			}
			send(exchange, 200, describe(parts[3], file));
		} else if (parts.length == 4 && method.equals("DELETE") && !parts[3].equals("0")) {
			String[] children = file.list();
			if (folder && children != null && children.length > 0 && !"true".equals(query.get("recursive"))) {
				error(exchange, 400, "folder_not_empty", "Cannot delete - folder not empty");
				return;
			}
			LocalCloud.deleteTree(file);
			forget(parts[3]);
			exchange.sendResponseHeaders(204, -1);
		} else {
			error(exchange, 405, "method_not_allowed", "Method not allowed");
		}
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		String grant = form.get("grant_type");
		boolean ok = ("authorization_code".equals(grant) && form.get("code") != null && form.get("code").length() > 0)
				|| ("refresh_token".equals(grant) && refreshTokens.remove(form.get("refresh_token")));
		if (!ok) {
			JSONObject json = new JSONObject();
			json.put("error", "invalid_grant").put("error_description", "Invalid grant");
			send(exchange, 400, json);
			return;
		}
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		accessTokens.add(access);
		refreshTokens.add(refresh);
		JSONObject json = new JSONObject();
		json.put("access_token", access).put("expires_in", 3600).put("token_type", "bearer").put("refresh_token", refresh);
		send(exchange, 200, json);
	}

	private void items(HttpExchange exchange, File dir, Map<String, String> query) throws IOException, JSONException {
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
		String[] names = dir.list();
		Arrays.sort(names);
		JSONArray entries = new JSONArray();
		int count = 0;
		for (String name : names) {
			if (name.startsWith("."))
				continue;
			if (count >= offset && count < offset + limit) {
				File file = new File(dir, name);
				entries.put(describe(idOf(file), file));
			}
			count++;
		}
		JSONObject json = new JSONObject();
		json.put("total_count", count).put("entries", entries).put("offset", offset).put("limit", limit);
		send(exchange, 200, json);
	}

	/**
	 * Takes the part named "filename" of a multipart/form-data body as the new content.
	 */
	private void upload(HttpExchange exchange, String id, File file) throws IOException, JSONException {
		String type = "" + exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("UTF-8");
		byte[] body = LocalCloud.read(exchange.getRequestBody());
		int start = indexOf(body, "name=\"filename\"".getBytes("UTF-8"), 0);
		start = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
		int end = start < 0 ? -1 : indexOf(body, boundary, start);
		if (end < 0) {
			error(exchange, 400, "bad_request", "No file part");
			return;
		}
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(body, start + 4, end - start - 4);
		} finally {
			os.close();
		}
		JSONObject json = new JSONObject();
		json.put("total_count", 1).put("entries", new JSONArray().put(describe(id, file)));
		send(exchange, 201, json);
	}

	private JSONObject describe(String id, File file) throws IOException, JSONException {
		JSONObject item = new JSONObject();
		item.put("type", file.isDirectory() ? "folder" : "file").put("id", id);
		item.put("etag", Long.toString(file.lastModified())).put("name", id.equals("0") ? "All Files" : file.getName());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		item.put("modified_at", sdf.format(new Date(file.lastModified())));
		item.put("size", file.isDirectory() ? usedBytes(file) : file.length());
		if (!file.isDirectory())
			item.put("sha1", LocalCloud.hexDigest("SHA-1", file));
		if (!id.equals("0"))
			item.put("parent", new JSONObject().put("type", "folder").put("id", idOf(file.getParentFile())));
		item.put("item_status", "active");
		return item;
	}

	private File find(String id) {
		if (id.equals("0"))
			return root;
		String path = index.getProperty(id);
		File file = path != null ? new File(root, path) : null;
		return file != null && file.exists() ? file : null;
	}

	private String idOf(File file) throws IOException {
		String path = LocalCloud.relative(root, file);
		if (path.length() == 0)
			return "0";
		long max = 0;
		for (String id : index.stringPropertyNames()) {
			if (index.getProperty(id).equals(path))
				return id;
			max = Math.max(max, Long.parseLong(id));
		}
		String id = Long.toString(max + 1);
		remember(id, file);
		return id;
	}

	/**
	 * Records the item's new path; the paths of the items inside a renamed folder follow it.
	 */
	private void remember(String id, File file) throws IOException {
		String old = index.getProperty(id);
		String path = LocalCloud.relative(root, file);
		if (old != null) {
			for (String other : index.stringPropertyNames()) {
				if (index.getProperty(other).startsWith(old + "/"))
					index.setProperty(other, path + index.getProperty(other).substring(old.length()));
			}
		}
		index.setProperty(id, path);
		store();
	}

	private void forget(String id) throws IOException {
		String old = index.getProperty(id);
		for (String other : index.stringPropertyNames()) {
			String path = index.getProperty(other);
			if (path.equals(old) || path.startsWith(old + "/"))
				index.remove(other);
		}
		store();
	}

	private void store() throws IOException {
		LocalCloud.store(index, indexFile, "Box ids of the items in this folder");
	}

	private long usedBytes(File dir) {
		long used = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith("."))
					continue;
				used += file.isDirectory() ? usedBytes(file) : file.length();
			}
		}
		return used;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		LocalCloud.send(exchange, status, json.toString().getBytes("UTF-8"));
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		try {
			JSONObject json = new JSONObject();
			json.put("type", "error").put("status", status).put("code", code).put("message", message);
			send(exchange, status, json);
		} catch (JSONException e) {
			exchange.sendResponseHeaders(status, -1);
		}
	}
}
