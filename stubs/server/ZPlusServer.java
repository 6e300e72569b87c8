/*
 * Stand-in for the app's web service, which can't be had here. The url_* strings of the app point
 * at it (http://localhost:18080). It keeps real state, serves real files and answers requests
 * side by side (a stalled download holds up no other request):
 *   POST /signup        name, email, hash: stores the signup under the next id, prints the link it
 *                       would mail and answers {"id": n}; id alone (the app's confirm call):
 *                       {"confirmed": true} for a known id, else 404
 *   GET  /voucher/CODE  {"valid": true|false}: is CODE a line of the voucher file
 *   GET  /download/F, /preview/F   the file F of the content folder, 404 when absent
 *   GET  /pages/NAME.html          a plain placeholder page (about, credits, privacy policy, ...)
 * Start: java stubs/server/ZPlusServer.java <port> <content folder> <voucher file>
 */
package com.obnotor.zplus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ZPlusServer {

	private final HttpServer _server;
	private final Path _content;
	private final Path _vouchers;
	private final Map<Integer, String[]> _signups = new HashMap<Integer, String[]>();

	public ZPlusServer(int port, Path content, Path vouchers) throws IOException {
		_content = content;
		_vouchers = vouchers;
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/signup", this::signup);
		_server.createContext("/voucher/", this::voucher);
		_server.createContext("/download/", this::file);
		_server.createContext("/preview/", this::file);
		_server.createContext("/pages/", this::page);
		_server.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private synchronized void signup(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			json(exchange, 405, "{}");
			return;
		}
		Map<String, String> values = form(exchange);
		if (values.containsKey("name") && values.containsKey("email") && values.containsKey("hash")) {
			int id = _signups.size() + 1;
			_signups.put(id, new String[] {values.get("name"), values.get("email"), values.get("hash")});
			System.out.println("Mail to " + values.get("email") + ": zplus://signup/confirm/" + id + "/" + values.get("hash"));
			json(exchange, 200, "{\"id\": " + id + "}");
		} else if (values.containsKey("id")) {
			boolean known;
			try {
				known = _signups.containsKey(Integer.parseInt(values.get("id")));
			} catch (NumberFormatException e) {
				known = false;
			}
			json(exchange, known ? 200 : 404, known ? "{\"confirmed\": true}" : "{\"confirmed\": false}");
		} else {
			json(exchange, 400, "{}");
		}
	}

	private void voucher(HttpExchange exchange) throws IOException {
		String code = exchange.getRequestURI().getPath().substring("/voucher/".length()).trim();
		boolean valid = !code.isEmpty() && Files.readAllLines(_vouchers).stream().anyMatch(line -> line.trim().equals(code));
		json(exchange, 200, "{\"valid\": " + valid + "}");
	}

	private void file(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = _content.resolve(path.substring(path.indexOf('/', 1) + 1)).normalize();
		if (!file.startsWith(_content) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
	}

	private void page(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/pages/".length()).replace(".html", "");
		send(exchange, 200, "text/html", ("<html><body><h1>Z+ " + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/server/ZPlusServer.java <port> <content folder> <voucher file>");
			System.exit(2);
		}
		new ZPlusServer(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath().normalize(), Paths.get(args[2])).start();
		System.out.println("ZPlusServer on http://localhost:" + args[0]);
	}
}
