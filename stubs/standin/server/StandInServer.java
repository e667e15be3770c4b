/*
 * Stand-in for the app's server, which can't be had here: one small HTTP server on 127.0.0.1:80 that
 * answers every host the app calls (stubs/hosts points them all at this machine) from its own data set
 * (data/books.json, data/navpage/) and from the request: the account query (user2.php?stuid=), the API
 * (api/api.php?act=bookinfo|musicpath|bookquery|notice_new|user_broadcast|nav|feedback|pullpic|update),
 * the chapter MP3s (normal and /high/, with Range requests), covers, avatars, splash image, the upgrade
 * APK and nav-page zip, and the HTML pages the app's WebViews load. Anything else is 404.
 *
 * start() is idempotent within a JVM even across class loaders (Robolectric loads a copy of this class
 * per sandbox): the running server and all state a test reads (request log, feedback posts, upgrade
 * setting, published chapter counts, splash window, media cut) are kept in System.getProperties() under
 * "standin.server.*" keys, holding JDK types only. Run by hand:
 * java -cp <classes>:<android-all.jar> standin.server.StandInServer
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
	public static final int DEFAULT_PORT = 80;
	/** Upgrade offered unless a test chooses otherwise: one above the app's DeviceData.p3 (8011). */
	public static final int DEFAULT_UPGRADE_VERSION = 8012;
	public static final int DEFAULT_NAVPAGE_VERSION = 2;

	private static final String KEY_LOCK = "standin.server.lock";
	private static final String KEY_SERVER = "standin.server.instance";
	private static final String KEY_STATE = "standin.server.state";
	private static final String PING_PATH = "/__standin/ping";
	private static final String PING_ANSWER = "standin.server";

	private StandInServer() {
	}

	// ---------------------------------------------------------------- start / stop

	/**
	 * Starts the server once per JVM (port: system property standin.server.port, default 80). If the
	 * port is already bound by a stand-in server of another process, that one is used (its state is then
	 * not visible through the accessors here).
	 */
	public static void start() {
		Object lock = System.getProperties().computeIfAbsent(KEY_LOCK, k -> new Object());
		synchronized (lock) {
			if (System.getProperties().get(KEY_SERVER) != null) {
				return;
			}
			int port = Integer.getInteger("standin.server.port", DEFAULT_PORT);
			try {
				final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin-server");
					t.setDaemon(true);
					return t;
				});
				server.setExecutor(pool);
				server.createContext("/", new Dispatcher());
				// The dispatcher thread inherits the daemon flag of the thread that starts it, so it is
				// started from a daemon thread: a test JVM or exec:java is not kept alive by it.
				Thread starter = new Thread(server::start, "standin-server-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				System.getProperties().put(KEY_SERVER, server);
				System.out.println("[standin.server] listening on 127.0.0.1:" + port);
			} catch (BindException e) {
				if (!pingOk(port)) {
					throw new IllegalStateException("stand-in server: port " + port + " is taken by something else", e);
				}
				System.getProperties().put(KEY_SERVER, "another process");
				System.out.println("[standin.server] port " + port + " already served by a stand-in server of another process");
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server: cannot listen on port " + port, e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	/** Stops the server of this JVM, if it runs here (start() may then be called again). */
	public static void stop() {
		Object lock = System.getProperties().computeIfAbsent(KEY_LOCK, k -> new Object());
		synchronized (lock) {
			Object s = System.getProperties().remove(KEY_SERVER);
			if (s instanceof HttpServer) {
				((HttpServer) s).stop(0);
			}
		}
	}

	private static boolean pingOk(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + PING_PATH).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream()) {
				return c.getResponseCode() == 200 && PING_ANSWER.equals(new String(readAll(in), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[standin.server] data: " + Catalog.dataDir().getAbsolutePath() + "; Ctrl-C to stop");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- accessors for tests

	/** State shared by every class loader's copy of these classes (JDK types only). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> state() {
		return (Map<String, Object>) System.getProperties().computeIfAbsent(KEY_STATE, k -> new ConcurrentHashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> sharedList(String name) {
		return (List<T>) state().computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<T>()));
	}

	/**
	 * Every request so far, oldest first, as "METHOD http://host/path?query" plus " Range: bytes=a-b"
	 * when a Range header was sent.
	 */
	public static List<String> requestLog() {
		List<String> log = sharedList("requests");
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public static void clearRequestLog() {
		sharedList("requests").clear();
	}

	/**
	 * Every act=feedback POST so far: its form fields (mid, chapter, reason, extra, as sent) plus the key
	 * "reply" with what the server answered ("OK" or an error text).
	 */
	public static List<Map<String, String>> feedbackPosts() {
		List<Map<String, String>> posts = sharedList("feedback");
		synchronized (posts) {
			List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
			for (Map<String, String> p : posts) {
				ret.add(new LinkedHashMap<String, String>(p));
			}
			return ret;
		}
	}

	public static void clearFeedbackPosts() {
		sharedList("feedback").clear();
	}

	static void addFeedbackPost(Map<String, String> post) {
		sharedList("feedback").add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(post)));
	}

	/**
	 * Chooses what act=update offers: versionCode null offers no update (the answer has no "update");
	 * forced sets ForcedUpdate 1; navPageVersion null leaves out navpage_ver / navpage_download.
	 */
	public static void setUpgrade(Integer versionCode, boolean forced, Integer navPageVersion) {
		Map<String, Object> s = state();
		if (versionCode == null) {
			s.put("upgrade.none", Boolean.TRUE);
		} else {
			s.remove("upgrade.none");
			s.put("upgrade.version", versionCode);
		}
		s.put("upgrade.forced", forced);
		if (navPageVersion == null) {
			s.put("upgrade.navpage.none", Boolean.TRUE);
		} else {
			s.remove("upgrade.navpage.none");
			s.put("upgrade.navpage", navPageVersion);
		}
	}

	/** Version code offered by act=update, or null when no update is offered. */
	public static Integer upgradeVersion() {
		Map<String, Object> s = state();
		return s.containsKey("upgrade.none") ? null : (Integer) s.getOrDefault("upgrade.version", DEFAULT_UPGRADE_VERSION);
	}

	public static boolean upgradeForced() {
		return (Boolean) state().getOrDefault("upgrade.forced", Boolean.FALSE);
	}

	/** Nav-page version offered with the upgrade, or null when none is offered. */
	public static Integer upgradeNavPageVersion() {
		Map<String, Object> s = state();
		return s.containsKey("upgrade.navpage.none") ? null : (Integer) s.getOrDefault("upgrade.navpage", DEFAULT_NAVPAGE_VERSION);
	}

	/**
	 * Makes only the first n chapters of a book published (Counts, musicpath's num and lists, notices);
	 * null publishes all of them again.
	 */
	public static void setPublishedChapters(String bookId, Integer n) {
		if (n == null) {
			state().remove("published." + bookId);
		} else {
			state().put("published." + bookId, n);
		}
	}

	/**
	 * Chooses the time window act=pullpic gives the splash picture (milliseconds since the epoch);
	 * reset() goes back to the default window, from an hour ago to a day from now.
	 */
	public static void setSplashWindow(long startMillis, long endMillis) {
		state().put("splash.start", startMillis);
		state().put("splash.end", endMillis);
	}

	/** The next chapter MP3 answer sends only its first n bytes of the body and then drops the connection. */
	public static void cutNextMediaAfter(int n) {
		state().put("cut.media", n);
	}

	/** Back to defaults: empty log and feedback, default upgrade and splash window, every chapter published, no cut. */
	public static void reset() {
		Map<String, Object> s = state();
		for (String k : new ArrayList<String>(s.keySet())) {
			if (k.startsWith("upgrade.") || k.startsWith("published.") || k.startsWith("splash.") || k.startsWith("cut.")) {
				s.remove(k);
			}
		}
		clearRequestLog();
		clearFeedbackPosts();
	}

	/** The data set's books. */
	public static List<Catalog.Book> books() {
		return Catalog.get().books;
	}

	public static Catalog.Book book(String bookId) {
		return Catalog.get().book(bookId);
	}

	/** Bytes of a chapter's MP3 as served (chapterIndex from 0; quality 0 normal, else high). */
	public static byte[] mediaBytes(String bookId, int chapterIndex, int quality) {
		Catalog.Book b = Catalog.get().book(bookId);
		if (b == null) {
			throw new IllegalArgumentException("no book " + bookId);
		}
		return GeneratedFiles.mp3(b, chapterIndex, quality).clone();
	}

	/**
	 * URL where the app fetches a chapter after its own rewrites (MediaDataService's host rewrite, then
	 * OnlineConfiguration.EndPoints.alterCurrentQualityMediaUrl).
	 */
	public static String mediaUrl(String bookId, int chapterIndex, int quality) {
		String url = Catalog.get().book(bookId).chapterUrl(chapterIndex)
				.replace("http://wp.audio-cdn.example/nsp/geturl.php?path=/", "http://d.audio-cdn.example/media/");
		if (quality != 0) {
			int ix = url.lastIndexOf('/');
			url = url.substring(0, ix) + "/high" + url.substring(ix);
		}
		return url;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** A parsed request. */
	static final class Request {
		String method, host, path, rawQuery;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, String> form = new LinkedHashMap<String, String>();
		Headers headers;

		String param(String name) {
			return params.get(name);
		}
	}

	/** An answer; ranged answers honour Range headers. */
	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		boolean ranged;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response text(int status, String type, String body) {
			return new Response(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		static Response file(String type, byte[] body) {
			Response r = new Response(200, type, body);
			r.ranged = true;
			return r;
		}

		static Response notFound() {
			return text(404, "text/plain", "404 Not Found");
		}
	}

	private static final class Dispatcher implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				Request req = parse(ex);
				String range = ex.getRequestHeaders().getFirst("Range");
				if (!PING_PATH.equals(req.path)) {
					sharedList("requests").add(req.method + " http://" + req.host + ex.getRequestURI().toString()
							+ (range != null ? " Range: " + range : ""));
				}
				Response r = route(req);
				send(ex, req, r == null ? Response.notFound() : r, range);
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					send(ex, null, Response.text(500, "text/plain", "500 " + t), null);
				} catch (Throwable ignored) {
					// the client is gone
				}
			} finally {
				ex.close();
			}
		}
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request req = new Request();
		req.method = ex.getRequestMethod().toUpperCase();
		req.headers = ex.getRequestHeaders();
		String host = ex.getRequestHeaders().getFirst("Host");
		req.host = host == null ? "127.0.0.1" : host;
		req.path = ex.getRequestURI().getPath();
		req.rawQuery = ex.getRequestURI().getRawQuery();
		parseForm(req.rawQuery, req.params);
		byte[] body = readAll(ex.getRequestBody());
		if ("POST".equals(req.method) && body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), req.form);
		}
		return req;
	}

	/** a=1&b=%E4%B8%AD: the first value of each name, URL-decoded as UTF-8 (raw where undecodable). */
	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!into.containsKey(k)) {
				into.put(k, v);
			}
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static Response route(Request req) {
		String p = req.path;
		if (PING_PATH.equals(p)) {
			return Response.text(200, "text/plain", PING_ANSWER);
		}
		if ("POST".equals(req.method) && !"/api/api.php".equals(p)) {
			return Response.text(405, "text/plain", "405 Method Not Allowed");
		}
		if ("/api/api.php".equals(p)) {
			return ApiAnswers.api(req);
		}
		if ("/user2.php".equals(p)) {
			return req.params.containsKey("utpl") ? PageAnswers.user2Page(req) : ApiAnswers.account(req);
		}
		Response r = GeneratedFiles.answer(req);
		return r != null ? r : PageAnswers.page(req);
	}

	private static void send(HttpExchange ex, Request req, Response r, String range) throws IOException {
		boolean head = req != null && "HEAD".equals(req.method);
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", r.type);
		h.set("Server", "standin.server");
		byte[] body = r.body;
		int status = r.status;
		if (r.ranged) {
			h.set("Accept-Ranges", "bytes");
			long[] span = range == null ? null : parseRange(range, body.length);
			if (span != null && span.length == 0) {
				h.set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			if (span != null) {
				status = 206;
				h.set("Content-Range", "bytes " + span[0] + "-" + span[1] + "/" + body.length);
				byte[] part = new byte[(int) (span[1] - span[0] + 1)];
				System.arraycopy(body, (int) span[0], part, 0, part.length);
				body = part;
			}
		}
		if (head || body.length == 0) {
			if (head) {
				h.set("Content-Length", String.valueOf(body.length));
			}
			ex.sendResponseHeaders(status, -1);
			return;
		}
		Object cut = req != null && req.path.startsWith("/media/") ? state().remove("cut.media") : null;
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body, 0, cut == null ? body.length : Math.min((Integer) cut, body.length));
		os.flush();
	}

	/**
	 * "bytes=a-b", "bytes=a-" or "bytes=-n" (first range only; b is clamped to the last byte, as the
	 * app's downloadToFileContinue asks one byte past the end). Returns {first, last}, an empty array when
	 * unsatisfiable, or null when the header is not a byte range (then the whole file is sent).
	 */
	static long[] parseRange(String header, long total) {
		String v = header.trim();
		if (!v.toLowerCase().startsWith("bytes=")) {
			return null;
		}
		v = v.substring(6).split(",")[0].trim();
		int dash = v.indexOf('-');
		if (dash < 0) {
			return null;
		}
		try {
			String a = v.substring(0, dash).trim(), b = v.substring(dash + 1).trim();
			long first, last;
			if (a.isEmpty()) {
				long n = Long.parseLong(b);
				if (n <= 0) {
					return new long[0];
				}
				first = Math.max(0, total - n);
				last = total - 1;
			} else {
				first = Long.parseLong(a);
				last = b.isEmpty() ? total - 1 : Math.min(Long.parseLong(b), total - 1);
			}
			if (first >= total || last < first) {
				return new long[0];
			}
			return new long[] { first, last };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
