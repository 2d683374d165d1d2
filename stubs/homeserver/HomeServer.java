/*
 * Stand-in for the app's own web server at home_url, which can't be had here: a small JDK
 * HttpServer serving only what the app calls. Every POST that the app signs whole must carry the
 * signature `s` that the app makes over its params; a wrong one is refused with 403.
 *   POST /ajax/mobile.php       action=config answers {"config": <config.json beside this file>}
 *   POST /mobile_purchase.php   answers the product and order of the posted purchase
 *   POST any other path         keeps the `location` param it got and answers 200
 *   GET  /, or a POST carrying intercept_processed (the app adds it after signing)
 *                               a small page for the web view
 * Run: java -cp target/classes homeserver.HomeServer [home_url]
 */
package homeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class HomeServer {
	public static final String CONFIG_FILE = "stubs/homeserver/config.json";

	private final HttpServer server;
	private final List<String> locations = new ArrayList<String>();

	private HomeServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the port that homeUrl names. */
	public static HomeServer start(String homeUrl) throws IOException {
		return new HomeServer(URI.create(homeUrl).getPort());
	}

	public void stop() {
		server.stop(0);
	}

	/** The `location` params posted to location callbacks, oldest first. */
	public synchronized List<String> locations() {
		return new ArrayList<String>(locations);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"POST".equals(exchange.getRequestMethod()) || params.containsKey("intercept_processed")) {
			reply(exchange, 200, "text/html", "<html><body><h1>Home</h1></body></html>");
			return;
		}
		if (!signature(params).equals(params.get("s"))) {
			reply(exchange, 403, "application/json", "{\"error\":\"bad signature\"}");
			return;
		}
		try {
			if (path.equals("/ajax/mobile.php")) {
				JSONObject answer = new JSONObject();
				if ("config".equals(params.get("action"))) {
					answer.put("config", new JSONObject(new String(Files.readAllBytes(Paths.get(CONFIG_FILE)), StandardCharsets.UTF_8)));
				}
				reply(exchange, 200, "application/json", answer.toString());
			} else if (path.equals("/mobile_purchase.php")) {
				JSONObject purchase = new JSONObject(params.get("purchase"));
				JSONObject data = new JSONObject(purchase.optString("data", "{}"));
				JSONObject answer = new JSONObject()
						.put("product_id", purchase.optString("product_id"))
						.put("order_id", data.optString("orderId"))
						.put("verified", true);
				reply(exchange, 200, "application/json", answer.toString());
			} else {
				synchronized (this) {
					locations.add(params.get("location"));
				}
				reply(exchange, 200, "application/json", "{}");
			}
		} catch (Exception e) {
			reply(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
		}
	}

	/** md5 over the sorted "key=value..." pairs without `s`; its first 4 hex digits in decimal. */
	static String signature(Map<String, String> params) {
		StringBuilder raw = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!entry.getKey().equals("s")) raw.append(entry.getKey()).append('=').append(entry.getValue()).append("...");
		}
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(raw.toString().getBytes(StandardCharsets.UTF_8));
			String hex = String.format("%032x", new BigInteger(1, hash));
			return String.valueOf(Integer.parseInt(hex.substring(0, 4), 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		String homeUrl = args.length > 0 ? args[0] : "http://localhost:18947";
		start(homeUrl);
		System.out.println("home server listening at " + homeUrl);
	}
}
