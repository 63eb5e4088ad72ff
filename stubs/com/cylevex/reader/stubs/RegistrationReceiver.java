package com.cylevex.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the product's registration server, which ServiceRequest.register (Settings →
 * Register) posts to and which cannot be had. It listens on a free loopback port from its
 * constructor until stop(). A POST to /register with a form (first_name, last_name, email,
 * app_version) is answered 200 and its fields are recorded; other methods get 405, and other
 * paths the server's 404. Point the app at it by storing getUrl() in the preference
 * ServiceRequest.KEY_REGISTRATION_URL.
 */
public class RegistrationReceiver
{
	private final HttpServer server;
	private final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

	public RegistrationReceiver() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/register", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("POST")) {
					Map<String, String> fields = new HashMap<String, String>();
					for (String pair : read(exchange.getRequestBody()).split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0)
							fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
									URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
					synchronized (registrations) {
						registrations.add(fields);
					}
					exchange.sendResponseHeaders(200, -1);
				} else {
					exchange.sendResponseHeaders(405, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/register";
	}

	/**
	 * The forms received so far, oldest first.
	 */
	public List<Map<String, String>> getRegistrations() {
		synchronized (registrations) {
			return new ArrayList<Map<String, String>>(registrations);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
