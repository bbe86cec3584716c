/*
 * Stand-in for the app's backend server (tests and the start command only), on the JDK's HTTP
 * server at 127.0.0.1. It keeps its data in memory and uploaded files in a temporary folder,
 * served back without auth under /uploads/. Requests may carry HTTP basic auth (login is the
 * username or the email); endpoints that need a user answer 401 with a JSON error without right
 * credentials. Errors are JSON {"error": code, "message": text}; empty answers are 204.
 *
 * In-process: StubServer server = StubServer.start(0); server.baseUrl(); ...; server.stop().
 * Command line: java stub.server.StubServer PORT
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class StubServer {

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path uploads;
	private final String baseUrl;
	private final Api api;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		uploads = Files.createTempDirectory("stub-server-uploads").toAbsolutePath().normalize();
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		api = new Api(uploads, baseUrl);
		http.createContext("/", this::serve);
		http.setExecutor(executor);
		http.start();
	}

	/** Starts a server on the port (0 picks a free one). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Server stand-in at " + server.baseUrl() + " (uploads in " + server.uploads() + ")");
	}

	/** For example http://127.0.0.1:8080, the value the app takes from bikeandgo.server. */
	public String baseUrl() {
		return baseUrl;
	}

	/** The folder behind /uploads/ (a file put there is served as /uploads/its-name). */
	public Path uploads() {
		return uploads;
	}

	/** The emails that asked account/password.json for a reminder, in order. */
	public List<String> reminders() {
		synchronized (api) {
			return new ArrayList<>(api.reminders);
		}
	}

	/** Stops serving and deletes the uploaded files. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try (Stream<Path> files = Files.walk(uploads)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			// a temporary folder left behind
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String method = exchange.getRequestMethod();
			if (method.equals("GET") && uri.getPath().startsWith("/uploads/")) {
				serveFile(exchange, uri.getPath());
				return;
			}
			Request r = new Request(method, uri.getPath(), query(uri.getRawQuery()), exchange.getRequestBody().readAllBytes(),
					exchange.getRequestHeaders().getFirst("Content-Type"));
			JsonElement body;
			int status;
			try {
				synchronized (api) {
					r.user = api.authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
					body = api.handle(r);
				}
				status = body == null ? 204 : 200;
			} catch (Api.Fail f) {
				status = f.status;
				body = error(f.code, f.getMessage());
			} catch (JsonParseException | NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
				status = 400;
				body = error("bad_request", e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				body = error("server_error", e.toString());
			}
			if (body == null) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		Path file = uploads.resolve(path.substring("/uploads/".length())).normalize();
		if (!file.startsWith(uploads) || !Files.isRegularFile(file)) {
			send(exchange, 404, "application/json; charset=utf-8",
					error("not_found", "No file " + path).toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getFileName().toString().toLowerCase();
		String type = name.endsWith(".gpx") ? "application/gpx+xml" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static JsonObject error(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", code);
		o.addProperty("message", message);
		return o;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
