/*
 * Serves http and https through one handler, records each request under the object's lock and
 * wakes await callers, so a test can block until the code under test has called out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the library's servers, which can't be had here: the ad configuration server
 * (config.example), the install tracker (admin.tracker.example) and the widget's host
 * (admin.widget-host.example). It is not the real service: it serves the ad files, images and
 * APKs of a folder DIR that whoever runs it made, and records every request it gets.
 *
 * Listens on 127.0.0.1, port 80 (http) and 443 (https, with stubs/keystore.p12); stubs/hosts
 * points the three host names at this machine.
 * - POST /configuration.aspx?id=P...: DIR/P.json, or the "no ad" answer where there is none;
 *   each answer sets the persistent cookie cap=N, counting that client's configuration requests.
 * - /AdminService.asmx/... and /PostInstall.aspx (the tracker): 200 with an empty body.
 * - any other GET: the file at that path under DIR, or 404.
 *
 * Run: java stubs/java/stubs/StubServer.java DIR
 */
public class StubServer {

	/** What the code reads as "no ad for this placement". */
	static final String NO_AD = "{\"rnd\": {\"cb\":\"\"},}";
	private static final Pattern CAP = Pattern.compile("(?:^|;\\s*)cap=(\\d+)");
	/** The classic cookie date, the one every cookie spec of the code's HTTP client reads. */
	private static final DateTimeFormatter NETSCAPE_DATE = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
	private static final Pattern ID = Pattern.compile("(?:^|&)id=([^&]*)");

	/** One request as the stand-in got it. */
	public static class Request {
		public final String method, host, path, query, body, cookie;
		/** Whether it came over https. */
		public final boolean https;

		Request(boolean https, String method, String host, String path, String query, String body, String cookie) {
			this.https = https;
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.body = body;
			this.cookie = cookie;
		}

		@Override
		public String toString() {
			return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
		}
	}

	private final File dir;
	private final List<Request> requests = new ArrayList<>();
	private HttpServer http;
	private HttpsServer https;

	public StubServer(File dir) {
		this.dir = dir;
	}

	public void start() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The requests so far to that path, oldest first. */
	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		for (Request r : requests)
			if (r.path.equals(path))
				found.add(r);
		return found;
	}

	/** Waits up to millis for the count-th request to path and returns it, or null. */
	public synchronized Request await(String path, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		List<Request> found;
		while ((found = requests(path)).size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return found.get(count - 1);
	}

	public synchronized void clear() {
		requests.clear();
	}

	private synchronized void record(Request r) {
		requests.add(r);
		System.out.println("stub: " + r);
		notifyAll();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		record(new Request(ex instanceof HttpsExchange, ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"), path, query, body, cookie));

		byte[] answer;
		if (path.equals("/configuration.aspx")) {
			Matcher id = ID.matcher(query == null ? "" : query);
			File ad = new File(dir, (id.find() ? id.group(1) : "") + ".json");
			answer = ad.isFile() ? Files.readAllBytes(ad.toPath()) : NO_AD.getBytes(StandardCharsets.UTF_8);
			Matcher cap = CAP.matcher(cookie == null ? "" : cookie);
			int count = cap.find() ? Integer.parseInt(cap.group(1)) + 1 : 1;
			String expires = NETSCAPE_DATE.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1));
			ex.getResponseHeaders().add("Set-Cookie", "cap=" + count + "; expires=" + expires + "; path=/");
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		} else if (path.startsWith("/AdminService.asmx/") || path.equals("/PostInstall.aspx")) {
			answer = new byte[0];
		} else {
			File file = new File(dir, path);
			if (!ex.getRequestMethod().equals("GET") || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			answer = Files.readAllBytes(file.toPath());
		}
		ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stubs.keystorePassword", "stubpass").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "stubs/keystore.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java stubs/java/stubs/StubServer.java DIR");
			System.exit(2);
		}
		new StubServer(new File(args[0])).start();
		System.out.println("stub: serving " + args[0] + " on 127.0.0.1:80 and :443");
	}
}
