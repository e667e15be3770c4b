/*
 * Stand-in for the app's server, which can't be had here: the HTML pages the app's WebViews load,
 * generated from the data set. Store tabs new.php / index.php / category.php / paihang.php / zt.php
 * (OnlineConfiguration.setDefaultTabParts), showinfo.php?id= and pl/?id= (PlaylistFrame), the search
 * pages (OnlineSearchActivity), user2.php?utpl=guide (RootPanel) and user2.php?&utpl=about
 * (JsInteractive.OpenAboutPage). Links use what TingWebBrowser.shouldOverrideUrlLoading reacts to
 * (navtab=, opensearch=1, tab=1&tab1..3&title=, tab=0&title=) and the "player" bridge
 * (OpenMediaDetail, AddMediaToShelf, playOrContinue, downloadAll, Nav2Comments, navigateToPlaylist,
 * SkipPageGuide, OnlineNav_SetNick, onNeedUpdateAboutData, OnPageCertificated).
 */
package standin.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PageAnswers {
	private static final String BASE = "http://audio.book-portal.example/";
	private static final String[] TABS = { "new.php", "index.php", "category.php", "paihang.php", "zt.php" };
	private static final String[] TAB_NAMES = { "新上架", "精选", "分类", "排行", "专题" };
	private static final String FINISHED = "完结", UPDATING = "连载";

	private PageAnswers() {
	}

	static StandInServer.Response page(StandInServer.Request req) {
		String p = req.path;
		Catalog cat = Catalog.get();
		if ("/new.php".equals(p)) {
			List<Catalog.Book> list = new ArrayList<Catalog.Book>(cat.books);
			list.sort((a, b) -> a.newToday != b.newToday ? (a.newToday ? -1 : 1) : b.id.compareTo(a.id));
			return store(req, 0, "新上架", bookList(list));
		}
		if ("/index.php".equals(p)) {
			return store(req, 1, "精选", featured(cat));
		}
		if ("/category.php".equals(p)) {
			return category(req, cat);
		}
		if ("/paihang.php".equals(p)) {
			List<Catalog.Book> list = new ArrayList<Catalog.Book>(cat.books);
			list.sort((a, b) -> a.comments.size() != b.comments.size() ? b.comments.size() - a.comments.size()
					: b.published() - a.published());
			return store(req, 3, "排行", "<ol>" + bookItems(list) + "</ol>");
		}
		if ("/zt.php".equals(p)) {
			return topics(req, cat);
		}
		if ("/showinfo.php".equals(p)) {
			return detail(cat.book(req.param("id")));
		}
		if ("/pl/".equals(p) || "/pl/index.php".equals(p)) {
			return comments(cat.book(req.param("id")));
		}
		if ("/search/index.php".equals(p)) {
			return searchHome(cat);
		}
		if ("/search/result.php".equals(p)) {
			return searchResult(req, cat);
		}
		return null;
	}

	static StandInServer.Response user2Page(StandInServer.Request req) {
		String utpl = req.param("utpl");
		Catalog cat = Catalog.get();
		if ("guide".equals(utpl)) {
			String stuid = req.param("stuid");
			String hello = ApiAnswers.isKnownUser(stuid) ? esc(ApiAnswers.nickOf(stuid)) + "，" : "";
			return html("新手引导", "<p>" + hello + "欢迎使用！书库现有" + cat.books.size() + "部作品，"
					+ cat.classes.size() + "个分类。</p>"
					+ "<p>昵称：<input id=\"nick\"> <a href=\"javascript:player.OnlineNav_SetNick(document.getElementById('nick').value)\">保存</a></p>"
					+ "<p><a href=\"javascript:player.SkipPageGuide()\">跳过引导</a> "
					+ "<a href=\"javascript:player.OnlineNav_GoHome()\">返回首页</a></p>", "");
		}
		if ("about".equals(utpl)) {
			int chapters = 0;
			for (Catalog.Book b : cat.books) {
				chapters += b.published();
			}
			return html("关于", "<p id=\"ver\"></p><p>渠道 " + esc(cat.channel) + "，书库 " + cat.books.size() + " 部作品，共 "
					+ chapters + " 集。</p><p><a href=\"javascript:player.RateApp()\">评分</a></p>",
					"function SetAppVersionInfo(channel, version) { document.getElementById('ver').innerText = channel + ' ' + version; }\n"
							+ "window.onload = function() { player.onNeedUpdateAboutData(); };");
		}
		return StandInServer.Response.notFound();
	}

	// ---------------------------------------------------------------- store tabs

	/** A store page; the tab bar (navtab= links, search) only on a main tab, not in a tab=0/1 page. */
	private static StandInServer.Response store(StandInServer.Request req, int tab, String title, String body) {
		if (req.param("tab") != null) {
			return html(title, body, "");
		}
		StringBuilder nav = new StringBuilder("<p class=\"tabs\">");
		for (int i = 0; i < TABS.length; i++) {
			nav.append(i == tab ? "<b>" + TAB_NAMES[i] + "</b>"
					: "<a href=\"" + BASE + TABS[i] + "?navtab=" + i + "\">" + TAB_NAMES[i] + "</a>").append(' ');
		}
		nav.append("<a href=\"" + BASE + "search/index.php?opensearch=1\">搜索</a></p>");
		return html(title, nav + body, "");
	}

	private static String featured(Catalog cat) {
		List<Catalog.Book> high = new ArrayList<Catalog.Book>();
		for (Catalog.Book b : cat.books) {
			if (b.high) {
				high.add(b);
			}
		}
		StringBuilder tabs = new StringBuilder();
		int i = 0;
		for (String name : cat.classes.values()) {
			if (++i > 3) {
				break;
			}
			tabs.append("&tab").append(i).append('=').append(enc(name));
		}
		return "<h3>高品质推荐</h3>" + bookList(high)
				+ "<p><a href=\"" + BASE + "category.php?tab=1" + tabs + "&title=" + enc("分类精选") + "\">分类精选</a> "
				+ "<a href=\"" + BASE + "zt.php?tab=1&tab1=" + enc(FINISHED) + "&tab2=" + enc(UPDATING) + "&title=" + enc("专题")
				+ "\">专题</a> "
				+ "<a href=\"" + BASE + "paihang.php?tab=0&title=" + enc("排行榜") + "\">排行榜</a> "
				+ "<a href=\"" + BASE + "paihang.php?launch=outside\">在浏览器中打开</a></p>";
	}

	/**
	 * category.php: in a secondary tabs page (tab=1, currenttab=k) the class named by tab<k>; with
	 * classid= that class; otherwise every class, each with a link to its single page (tab=0).
	 */
	private static StandInServer.Response category(StandInServer.Request req, Catalog cat) {
		String current = req.param("currenttab");
		String className = current != null ? req.param("tab" + current) : null;
		String classId = req.param("classid");
		for (Map.Entry<String, String> c : cat.classes.entrySet()) {
			if (c.getValue().equals(className) || c.getKey().equals(classId)) {
				return store(req, 2, c.getValue(), "<h3>" + esc(c.getValue()) + "</h3>" + bookList(inClass(cat, c.getKey())));
			}
		}
		if (className != null || classId != null) {
			return StandInServer.Response.notFound();
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> c : cat.classes.entrySet()) {
			body.append("<h3><a href=\"" + BASE + "category.php?tab=0&classid=" + c.getKey() + "&title=" + enc(c.getValue())
					+ "\">" + esc(c.getValue()) + "</a></h3>").append(bookList(inClass(cat, c.getKey())));
		}
		return store(req, 2, "分类", body.toString());
	}

	private static List<Catalog.Book> inClass(Catalog cat, String classId) {
		List<Catalog.Book> ret = new ArrayList<Catalog.Book>();
		for (Catalog.Book b : cat.books) {
			if (b.classId.equals(classId)) {
				ret.add(b);
			}
		}
		return ret;
	}

	/** zt.php: topics "完结" / "连载"; in a secondary tabs page the topic named by tab<currenttab>. */
	private static StandInServer.Response topics(StandInServer.Request req, Catalog cat) {
		String current = req.param("currenttab");
		String topic = current != null ? req.param("tab" + current) : null;
		if (topic != null && !FINISHED.equals(topic) && !UPDATING.equals(topic)) {
			return StandInServer.Response.notFound();
		}
		StringBuilder body = new StringBuilder();
		if (topic == null) {
			body.append("<p><a href=\"" + BASE + "zt.php?tab=1&tab1=" + enc(FINISHED) + "&tab2=" + enc(UPDATING) + "&title="
					+ enc("专题") + "\">分栏查看</a></p>");
		}
		for (String t : new String[] { FINISHED, UPDATING }) {
			if (topic != null && !topic.equals(t)) {
				continue;
			}
			List<Catalog.Book> list = new ArrayList<Catalog.Book>();
			for (Catalog.Book b : cat.books) {
				if (b.serial == UPDATING.equals(t)) {
					list.add(b);
				}
			}
			body.append("<h3>" + t + "作品</h3>").append(bookList(list));
		}
		return store(req, 4, topic == null ? "专题" : topic, body.toString());
	}

	// ---------------------------------------------------------------- book pages

	private static StandInServer.Response detail(Catalog.Book b) {
		if (b == null) {
			return StandInServer.Response.notFound();
		}
		StringBuilder chapters = new StringBuilder("<ol>");
		for (int i = 0; i < b.published(); i++) {
			Catalog.Chapter ch = b.chapters.get(i);
			chapters.append("<li>").append(esc(ch.name)).append(" <small>").append(ch.duration()).append("</small></li>");
		}
		chapters.append("</ol>");
		return html(b.title, "<img src=\"" + b.coverUrl() + "\" width=\"90\" height=\"120\" alt=\"\">"
				+ "<h2>" + esc(b.title) + "</h2>"
				+ "<p>演播：" + esc(b.declaimer) + " · 分类：" + esc(b.className) + " · " + b.published() + "集 · "
				+ (b.serial ? UPDATING : FINISHED) + (b.high ? " · 高品质" : "") + "</p>"
				+ "<p>" + esc(b.introduce) + "</p>"
				+ "<p><a href=\"javascript:player.AddMediaToShelf('" + b.id + "')\">加入书架</a> "
				+ "<a href=\"javascript:player.playOrContinue()\">播放</a> "
				+ "<a href=\"javascript:player.downloadAll()\">全部下载</a> "
				+ "<a href=\"javascript:player.navigateToPlaylist()\">目录</a> "
				+ "<a href=\"javascript:player.Nav2Comments()\">评论(" + b.comments.size() + ")</a></p>"
				+ chapters, "");
	}

	private static StandInServer.Response comments(Catalog.Book b) {
		if (b == null) {
			return StandInServer.Response.notFound();
		}
		StringBuilder body = new StringBuilder("<h3>《" + esc(b.title) + "》评论 " + b.comments.size() + " 条</h3><ul>");
		int i = 0;
		for (String c : b.comments) {
			body.append("<li>").append(++i).append("楼：").append(esc(c)).append("</li>");
		}
		body.append("</ul>");
		return html("评论", body.toString(), "");
	}

	// ---------------------------------------------------------------- search

	private static StandInServer.Response searchHome(Catalog cat) {
		StringBuilder hot = new StringBuilder();
		for (Catalog.Book b : cat.books) {
			hot.append("<a href=\"" + BASE + "search/result.php?keyword=" + enc(b.title) + "\">" + esc(b.title) + "</a> ");
			hot.append("<a href=\"" + BASE + "search/result.php?keyword=" + enc(b.declaimer) + "\">" + esc(b.declaimer) + "</a> ");
		}
		return html("搜索", "<form action=\"" + BASE + "search/result.php\" method=\"get\"><input name=\"keyword\">"
				+ "<input type=\"submit\" value=\"搜索\"></form><p>热门：" + hot + "</p>", "");
	}

	/** Books whose title, declaimer, class or introduction contains the keyword (ignoring case). */
	private static StandInServer.Response searchResult(StandInServer.Request req, Catalog cat) {
		String kw = req.param("keyword") == null ? "" : req.param("keyword").trim();
		if (kw.isEmpty()) {
			return html("搜索", "<p>请输入关键词。</p>", "");
		}
		String k = kw.toLowerCase();
		List<Catalog.Book> found = new ArrayList<Catalog.Book>();
		for (Catalog.Book b : cat.books) {
			String all = (b.title + "\n" + b.declaimer + "\n" + b.className + "\n" + b.introduce).toLowerCase();
			if (all.contains(k)) {
				found.add(b);
			}
		}
		return html("搜索：" + kw, "<p>“" + esc(kw) + "”共找到 " + found.size() + " 部作品</p>"
				+ (found.isEmpty() ? "" : bookList(found)), "");
	}

	// ---------------------------------------------------------------- helpers

	private static String bookList(List<Catalog.Book> books) {
		return "<ul>" + bookItems(books) + "</ul>";
	}

	private static String bookItems(List<Catalog.Book> books) {
		StringBuilder sb = new StringBuilder();
		for (Catalog.Book b : books) {
			String open = "javascript:player.OpenMediaDetail('" + b.id + "'" + (b.high ? ",1" : "") + ")";
			sb.append("<li><a href=\"" + open + "\"><img src=\"" + b.coverUrl() + "\" width=\"45\" height=\"60\" alt=\"\">"
					+ esc(b.title) + "</a> " + esc(b.declaimer) + " · " + b.published() + "集 · "
					+ (b.serial ? UPDATING : FINISHED) + (b.high ? " · 高品质" : "") + "</li>");
		}
		return sb.toString();
	}

	private static StandInServer.Response html(String title, String body, String script) {
		return StandInServer.Response.text(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>\n<script>\n"
				+ "function CertificatePage(id) { player.OnPageCertificated(id); }\n" + script + "\n</script></head>\n<body>\n"
				+ body + "\n</body></html>\n");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
