/*
 * Stand-in for the app's server, which can't be had here: the data set it answers from.
 * Reads data/books.json (the books, their chapters [name, seconds], classes and channel) and keeps,
 * per book, how many chapters are "published" so far (all by default; a test may lower it and raise
 * it again to make new chapters appear). That count lives in the state shared by every class loader
 * (see StandInServer.state()), so all copies of this class see the same catalogue.
 */
package standin.server;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog {

	/** One chapter: its name and its length in seconds. */
	public static final class Chapter {
		public final int index;
		public final String name;
		public final int seconds;

		Chapter(int index, String name, int seconds) {
			this.index = index;
			this.name = name;
			this.seconds = seconds;
		}

		/** "mm:ss" (or "h:mm:ss" from one hour on), the form of musicpath's Duration list. */
		public String duration() {
			int h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
			return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
		}
	}

	public static final class Book {
		public final String id, title, declaimer, classId, className, introduce, mediaBase;
		public final boolean serial, high, newToday;
		public final int colour;
		public final List<String> comments;
		/** Every chapter of the data set; the server offers only the first published() of them. */
		public final List<Chapter> chapters;

		Book(JSONObject o, Map<String, String> classes) throws Exception {
			id = o.getString("id");
			title = o.getString("title");
			declaimer = o.getString("declaimer");
			classId = o.getString("classid");
			className = classes.containsKey(classId) ? classes.get(classId) : classId;
			introduce = o.optString("introduce", "");
			mediaBase = o.getString("mediaBase");
			serial = o.optBoolean("serial");
			high = o.optBoolean("high");
			newToday = o.optBoolean("newToday");
			colour = Integer.parseInt(o.getString("colour").substring(1), 16);
			List<String> c = new ArrayList<String>();
			JSONArray ca = o.optJSONArray("comments");
			for (int i = 0; ca != null && i < ca.length(); i++) {
				c.add(ca.getString(i));
			}
			comments = Collections.unmodifiableList(c);
			List<Chapter> ch = new ArrayList<Chapter>();
			JSONArray cha = o.getJSONArray("chapters");
			for (int i = 0; i < cha.length(); i++) {
				JSONArray pair = cha.getJSONArray(i);
				ch.add(new Chapter(i, pair.getString(0), pair.getInt(1)));
			}
			chapters = Collections.unmodifiableList(ch);
		}

		/** Number of chapters offered now ("Counts"). */
		public int published() {
			Object n = StandInServer.state().get("published." + id);
			return n == null ? chapters.size() : Math.min((Integer) n, chapters.size());
		}

		/** Server-side URL of a chapter (index from 0), as musicpath lists it. */
		public String chapterUrl(int index) {
			return mediaBase + id + "/" + (index + 1) + ".mp3";
		}

		public String coverUrl() {
			return "http://audio.book-portal.example/cover/" + id + ".png";
		}
	}

	private static Catalog instance;

	public final String channel;
	/** Class id to class name, in data-set order. */
	public final Map<String, String> classes;
	public final List<Book> books;

	private Catalog(File file) throws Exception {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		channel = root.getString("channel");
		Map<String, String> cl = new LinkedHashMap<String, String>();
		JSONArray ca = root.getJSONArray("classes");
		for (int i = 0; i < ca.length(); i++) {
			cl.put(ca.getJSONObject(i).getString("id"), ca.getJSONObject(i).getString("name"));
		}
		classes = Collections.unmodifiableMap(cl);
		List<Book> bs = new ArrayList<Book>();
		JSONArray ba = root.getJSONArray("books");
		for (int i = 0; i < ba.length(); i++) {
			bs.add(new Book(ba.getJSONObject(i), classes));
		}
		books = Collections.unmodifiableList(bs);
	}

	public static synchronized Catalog get() {
		if (instance == null) {
			try {
				instance = new Catalog(new File(dataDir(), "books.json"));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server: cannot read its data set", e);
			}
		}
		return instance;
	}

	public Book book(String id) {
		for (Book b : books) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * The data folder: system property standin.server.data, else stubs/standin/server/data under the
	 * working directory or under a parent of this class's code location, else next to this class.
	 */
	static File dataDir() {
		String prop = System.getProperty("standin.server.data");
		if (prop != null) {
			return new File(prop);
		}
		String rel = "stubs/standin/server/data";
		File f = new File(System.getProperty("user.dir"), rel);
		if (f.isDirectory()) {
			return f;
		}
		try {
			File code = new File(Catalog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (File d = code; d != null; d = d.getParentFile()) {
				if (new File(d, rel).isDirectory()) {
					return new File(d, rel);
				}
			}
		} catch (Exception ignored) {
			// no code location (e.g. a sandbox class loader): try the next way
		}
		try {
			URL u = Catalog.class.getResource("data/books.json");
			if (u != null && "file".equals(u.getProtocol())) {
				return new File(u.toURI()).getParentFile();
			}
		} catch (Exception ignored) {
			// fall through
		}
		throw new IllegalStateException("stand-in server: data folder not found; set -Dstandin.server.data=<dir>");
	}
}
