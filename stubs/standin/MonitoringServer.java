/*
 * Stand-in for the monitoring server that the agent (com.hp.rum.mobile) sends to, which can't be had here.
 * A plain HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1 and a given port. It takes the
 * agent's POSTs to .../connect/..., .../data/... and .../crashreport/..., un-gzips them, checks the closing
 * "SIG;;" line against the body as MessageFormatter signs it (SHA-256 hex of body + salt), answers connect
 * with {"cont":"y"}, data and crashreport with 200, a bad signature with 400, and prints every section and
 * row it received. Point RMSettings.CM_URL at it: http://127.0.0.1:PORT/%s/app/%s
 * A test may make it refuse: connectAnswer replaces the connect reply (e.g. {"cont":"n","holdFor":ms}) and
 * dataCode the code that data posts get; every POST with a good signature is kept in posts().
 * Run on its own: java -cp target/classes standin.MonitoringServer PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class MonitoringServer {

	static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";

	/** One POST that arrived with a good signature: its endpoint and its body without the SIG line. */
	public static class Post {
		public final String endpoint;
		public final String body;

		Post(String endpoint, String body) {
			this.endpoint = endpoint;
			this.body = body;
		}
	}

	public volatile String connectAnswer = "{\"cont\":\"y\"}";
	public volatile int dataCode = 200;

	private final HttpServer server;
	private final List<Post> posts = new ArrayList<Post>();

	public MonitoringServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The CM_URL format string that points the agent here. */
	public String cmUrl() {
		return "http://127.0.0.1:" + getPort() + "/%s/app/%s";
	}

	public synchronized List<Post> posts() {
		return new ArrayList<Post>(posts);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.split("/").length > 1 ? path.split("/")[1] : "";
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		int sig = text.lastIndexOf("SIG;;");
		String body = sig < 0 ? text : text.substring(0, sig);
		if (sig < 0 || !sha256Hex(body + SALT).equals(text.substring(sig + 5).trim())) {
			System.out.println("[monitor] " + endpoint + ": bad signature, 400");
			reply(exchange, 400, "");
			return;
		}
		synchronized (this) {
			posts.add(new Post(endpoint, body));
		}
		System.out.println("[monitor] " + endpoint + ":");
		for (String row : body.split("\n")) {
			System.out.println("[monitor]   " + row);
		}
		reply(exchange, "data".equals(endpoint) ? dataCode : 200, "connect".equals(endpoint) ? connectAnswer : "");
	}

	private static void reply(HttpExchange exchange, int code, String answer) throws IOException {
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	static String sha256Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		MonitoringServer server = new MonitoringServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("[monitor] listening on 127.0.0.1:" + server.getPort() + ", CM_URL=" + server.cmUrl());
	}
}
