/*
 * Stand-in for the app's server, which can't be had here: the JSON / text answers of
 * api/api.php?act=... and of the account query user2.php?stuid=..., computed from the data set
 * (Catalog) and from the request, in the forms the app's parsers read (MediaDataService,
 * BooksInfoDataUpdater, NoticeNewsUpdater, UserBroadcastUpdater, DynamicConfigFetcher, SplashFetcher,
 * CheckAppUpgradeFetcher / JsInteractive.CheckAppUpgrade, TingInitAccountWorkflow.parseAndSave and
 * AdvancedPlayControl's feedback POST).
 */
package standin.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiAnswers {
	private ApiAnswers() {
	}

	private static StandInServer.Response json(Object o) {
		return StandInServer.Response.text(200, "application/json", o.toString());
	}

	private static StandInServer.Response error(int status, String msg) {
		try {
			return StandInServer.Response.text(status, "application/json",
					new JSONObject().put("status", 1).put("msg", msg).toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static StandInServer.Response api(StandInServer.Request req) {
		String act = req.param("act");
		try {
			if ("feedback".equals(act)) {
				return feedback(req);
			}
			if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) {
				return StandInServer.Response.text(405, "text/plain", "405 Method Not Allowed");
			}
			if ("bookinfo".equals(act)) {
				return bookInfo(req);
			} else if ("musicpath".equals(act)) {
				return musicPath(req);
			} else if ("bookquery".equals(act)) {
				return bookQuery(req);
			} else if ("notice_new".equals(act)) {
				return notice();
			} else if ("user_broadcast".equals(act)) {
				return userBroadcast(req);
			} else if ("nav".equals(act)) {
				return nav();
			} else if ("pullpic".equals(act)) {
				return pullPic();
			} else if ("update".equals(act)) {
				return update(req);
			}
			return StandInServer.Response.notFound();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** act=bookinfo&id=: MediaDataService.fetchChaptersMetaAsync. Unknown id: 404. */
	private static StandInServer.Response bookInfo(StandInServer.Request req) throws Exception {
		Catalog.Book b = Catalog.get().book(req.param("id"));
		if (b == null) {
			return error(404, "no such book");
		}
		JSONObject o = new JSONObject();
		o.put("id", b.id);
		o.put("classid", b.classId);
		o.put("title", b.title);
		o.put("plnum", b.comments.size());
		o.put("Declaimer", b.declaimer);
		o.put("Counts", b.published());
		o.put("Autopath", 0);
		o.put("Serial", b.serial ? "连载" : "完结");
		o.put("cover", b.coverUrl());
		o.put("isflow", b.high ? 1 : 0);
		o.put("introduce", b.introduce);
		return json(o);
	}

	/**
	 * act=musicpath&id=&begin=&end=: MediaDataService.fetchChaptersAsync. begin and end are
	 * chapter numbers from 1, both inclusive (page 0 asks 1..30, fetchAllChaptersAsync asks 1..count);
	 * end is clamped to the published count. "num" is the published count; Size / HSize are the byte
	 * lengths of the normal / high files ('|'-separated, HSize empty entries for books without high
	 * quality); Musicpath is "\n" + lines "urlencode(name)|url"; Duration is "mm:ss" per chapter.
	 */
	private static StandInServer.Response musicPath(StandInServer.Request req) throws Exception {
		Catalog.Book b = Catalog.get().book(req.param("id"));
		if (b == null) {
			return error(404, "no such book");
		}
		int count = b.published();
		int begin = intParam(req, "begin", 1);
		int end = intParam(req, "end", count);
		begin = Math.max(begin, 1);
		end = Math.min(end, count);
		List<String> sizes = new ArrayList<String>(), hSizes = new ArrayList<String>(), durations = new ArrayList<String>();
		StringBuilder paths = new StringBuilder();
		for (int n = begin; n <= end; n++) {
			Catalog.Chapter ch = b.chapters.get(n - 1);
			sizes.add(String.valueOf(GeneratedFiles.mp3Size(b, n - 1, 0)));
			hSizes.add(b.high ? String.valueOf(GeneratedFiles.mp3Size(b, n - 1, 1)) : "");
			durations.add(ch.duration());
			paths.append('\n').append(URLEncoder.encode(ch.name, "UTF-8")).append('|').append(b.chapterUrl(n - 1));
		}
		JSONObject o = new JSONObject();
		o.put("num", count);
		o.put("Size", String.join("|", sizes));
		o.put("HSize", String.join("|", hSizes));
		o.put("Musicpath", paths.toString());
		o.put("Duration", String.join("|", durations));
		return json(o);
	}

	private static int intParam(StandInServer.Request req, String name, int dflt) {
		try {
			return Integer.parseInt(req.param(name).trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * act=bookquery&fetch=Counts&id=a,b,c: BooksInfoDataUpdater.fetchImpl. "Counts" holds the
	 * published chapter count of each id in the asked order (unknown ids, such as "null" for local books,
	 * give 0); "total" is the number of books new today.
	 */
	private static StandInServer.Response bookQuery(StandInServer.Request req) throws Exception {
		if (!"Counts".equals(req.param("fetch"))) {
			return error(400, "unsupported fetch");
		}
		Catalog cat = Catalog.get();
		String ids = req.param("id") == null ? "" : req.param("id");
		List<String> counts = new ArrayList<String>();
		if (!ids.isEmpty()) {
			for (String id : ids.split(",", -1)) {
				Catalog.Book b = cat.book(id.trim());
				counts.add(String.valueOf(b == null ? 0 : b.published()));
			}
		}
		int total = 0;
		for (Catalog.Book b : cat.books) {
			if (b.newToday) {
				total++;
			}
		}
		return json(new JSONObject().put("total", total).put("Counts", String.join(",", counts)));
	}

	/**
	 * act=notice_new: NoticeNewsUpdater.onDataArrive. The notice tells of the latest chapter of
	 * the still-updating books; its id is the number of published chapters of all books, so it grows
	 * when a chapter is published. No updating book: an object with "status" (no notice).
	 */
	private static StandInServer.Response notice() throws Exception {
		Catalog cat = Catalog.get();
		int id = 0;
		Catalog.Book latest = null;
		for (Catalog.Book b : cat.books) {
			id += b.published();
			if (b.serial && b.published() > 0 && latest == null) {
				latest = b;
			}
		}
		if (latest == null) {
			return json(new JSONObject().put("status", 1).put("msg", "no notice"));
		}
		Catalog.Chapter ch = latest.chapters.get(latest.published() - 1);
		return json(new JSONObject().put("id", id)
				.put("text", "《" + latest.title + "》更新至第" + latest.published() + "集")
				.put("actiontext", "最新一集：" + ch.name + "，" + latest.declaimer + "演播"));
	}

	/**
	 * act=user_broadcast: UserBroadcastUpdater.onDataArrive. For a user (stuid, appended by
	 * the app as a basic parameter) a "title" naming the user and the updating books; without a known
	 * user an empty body.
	 */
	private static StandInServer.Response userBroadcast(StandInServer.Request req) throws Exception {
		String stuid = req.param("stuid");
		if (!isKnownUser(stuid)) {
			return StandInServer.Response.text(200, "text/plain", "");
		}
		List<String> titles = new ArrayList<String>();
		for (Catalog.Book b : Catalog.get().books) {
			if (b.serial) {
				titles.add("《" + b.title + "》");
			}
		}
		String text = nickOf(stuid) + "，" + (titles.isEmpty() ? "欢迎回来" : "正在更新：" + String.join("、", titles));
		return json(new JSONObject().put("title", text));
	}

	/**
	 * act=nav: DynamicConfigFetcher.onDataArrive. The two fixed store pages (absolute URLs) and
	 * one tab per class of the data set (relative URLs, which the app prefixes with http://tabs.example/).
	 */
	private static StandInServer.Response nav() throws Exception {
		JSONArray arr = new JSONArray();
		arr.put(new JSONObject().put("name", "新上架").put("url", "http://audio.book-portal.example/new.php"));
		arr.put(new JSONObject().put("name", "精选").put("url", "http://audio.book-portal.example/index.php"));
		for (Map.Entry<String, String> c : Catalog.get().classes.entrySet()) {
			arr.put(new JSONObject().put("name", c.getValue()).put("url", "category.php?classid=" + c.getKey()));
		}
		arr.put(new JSONObject().put("name", "排行").put("url", "http://audio.book-portal.example/paihang.php"));
		return json(arr);
	}

	/**
	 * act=pullpic: SplashFetcher.fetchImpl. One entry; the window runs from an hour ago to a
	 * day from now unless a test chose another (StandInServer.setSplashWindow), in the form
	 * "yyyy-MM-dd HH:mm" that IsSplashAvaliable parses; the picture is today's.
	 */
	private static StandInServer.Response pullPic() throws Exception {
		long now = System.currentTimeMillis();
		Map<String, Object> s = StandInServer.state();
		long start = (Long) s.getOrDefault("splash.start", now - 3600 * 1000L);
		long end = (Long) s.getOrDefault("splash.end", now + 24 * 3600 * 1000L);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
		JSONObject o = new JSONObject();
		o.put("starttime", f.format(new Date(start)));
		o.put("endtime", f.format(new Date(end)));
		o.put("pic", "http://splash.example/splash/" + day + ".png");
		return json(new JSONArray().put(o));
	}

	/**
	 * act=update: CheckAppUpgradeFetcher.fetchImpl and JsInteractive.CheckAppUpgrade.
	 * Offers StandInServer.upgradeVersion() (default 8012, above the app's p3 8011) unless
	 * none is set, or unless the request carries p3 (basic parameters) at or above it; then the answer
	 * has no "update". navpage_ver is "channel;version" as Resources.parseFromStr reads it.
	 */
	private static StandInServer.Response update(StandInServer.Request req) throws Exception {
		Integer ver = StandInServer.upgradeVersion();
		int appVer = intParam(req, "p3", 0);
		if (ver == null || ver <= appVer) {
			return json(new JSONObject().put("status", 0).put("msg", "already newest"));
		}
		Catalog cat = Catalog.get();
		String name = versionName(ver);
		List<String> titles = new ArrayList<String>();
		for (Catalog.Book b : cat.books) {
			titles.add("《" + b.title + "》");
		}
		JSONObject u = new JSONObject();
		u.put("version_name", name);
		u.put("version_code", String.valueOf(ver));
		u.put("apk_download", "http://app.example/apk/tr_" + ver + ".apk");
		u.put("intro", "V" + name + "：修正若干问题；书库现有" + String.join("", titles) + "等" + cat.books.size() + "部作品。");
		Integer nav = StandInServer.upgradeNavPageVersion();
		if (nav != null) {
			u.put("navpage_ver", cat.channel + ";" + nav);
			u.put("navpage_download", "http://app.example/navpage/" + cat.channel + "_" + nav + ".zip");
		}
		JSONObject o = new JSONObject().put("update", u);
		o.put("ForcedUpdate", StandInServer.upgradeForced() ? 1 : 0);
		return json(o);
	}

	/** 8012 gives "8.0.12". */
	static String versionName(int code) {
		return (code / 1000) + "." + (code / 100 % 10) + "." + (code % 100);
	}

	/**
	 * act=feedback, POST form mid, chapter, reason (1..4, or 5 with extra): AdvancedPlayControl,
	 * HttpConnProxy.postString (success means the body "OK"). Every post is kept (see
	 * StandInServer.feedbackPosts()).
	 */
	private static StandInServer.Response feedback(StandInServer.Request req) {
		String reply;
		Map<String, String> form = req.form;
		String mid = form.get("mid");
		String reason = form.get("reason");
		if (!"POST".equals(req.method)) {
			reply = "ERROR: feedback must be posted";
		} else if (mid == null || mid.isEmpty()) {
			reply = "ERROR: no mid";
		} else if (Catalog.get().book(mid) == null) {
			reply = "ERROR: unknown mid " + mid;
		} else if (reason == null || !reason.matches("[1-5]")) {
			reply = "ERROR: bad reason";
		} else if ("5".equals(reason) && (form.get("extra") == null || form.get("extra").trim().isEmpty())) {
			reply = "ERROR: reason 5 needs extra";
		} else {
			reply = "OK";
		}
		if ("POST".equals(req.method)) {
			Map<String, String> post = new LinkedHashMap<String, String>(form);
			post.put("reply", reply);
			StandInServer.addFeedbackPost(post);
		}
		return StandInServer.Response.text(200, "text/plain", reply);
	}

	/**
	 * user2.php?stuid=: TingInitAccountWorkflow.parseAndSave. Every field is derived from the
	 * stuid (name from the usr parameter when the app sends one, reg_type from rgt). A stuid the app
	 * could not have made (TingAccount takes ids of at least 4 characters) is unknown: status 1 with msg;
	 * none at all: status 2.
	 */
	static StandInServer.Response account(StandInServer.Request req) {
		try {
			String stuid = req.param("stuid");
			if (stuid == null || stuid.trim().isEmpty()) {
				return json(new JSONObject().put("status", 2).put("msg", "missing stuid"));
			}
			if (!isKnownUser(stuid)) {
				return json(new JSONObject().put("status", 1).put("msg", "unknown user " + stuid));
			}
			long h = hash(stuid);
			String usr = req.param("usr");
			String rgt = req.param("rgt");
			JSONObject res = new JSONObject();
			res.put("nick", nickOf(stuid));
			res.put("name", usr != null && !usr.isEmpty() && !"null".equals(usr) ? usr : "u_" + stuid);
			res.put("phone", String.format("13%d****%04d", h % 10, h / 10 % 10000));
			res.put("avatar", "http://audio.book-portal.example/avatar/" + URLEncoder.encode(stuid, "UTF-8") + ".png");
			res.put("reg_type", rgt != null && !rgt.isEmpty() ? rgt : "0");
			res.put("amount", h % 500);
			int vipDay = h % 3 == 0 ? 0 : (int) (h % 90) + 1;
			res.put("ilistener", new JSONObject().put("vip_day", vipDay).put("point", (int) (h / 7 % 1000)));
			return json(new JSONObject().put("status", 0).put("msg", "").put("res", res));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An id TingAccount could have made: IMEI, "mac"+MAC or ANDROID_ID, at least 4 characters. */
	static boolean isKnownUser(String stuid) {
		return stuid != null && !"null".equals(stuid) && stuid.matches("[0-9A-Za-z:._-]{4,64}");
	}

	static String nickOf(String stuid) {
		return "听友" + stuid.substring(stuid.length() - 4).toUpperCase();
	}

	private static long hash(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
