/*
 * Drives the app's background fetchers against StandInServer and checks what they request and
 * keep. These are DynamicConfigFetcher's once-a-day nav fetch and the store tabs it stores,
 * SplashFetcher's picture, the shelf chapter-update check, notices and the user broadcast. Most
 * tests call AppStarter.start and wait with AppStarter.waitFor until a fetcher's kept state
 * changes. They then count matching entries in the server's request log. A fetcher counts as done
 * once its last update day is no longer -1, and fetchedYesterday puts it back in that state so a
 * later trigger fetches again.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.common.TimedRollTask;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.SplashFetcher;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.dynamicconfig.DynamicConfigFetcher;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.modules.remote.MediaDataService;
import com.torbedor.ting.splash.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

/**
 * Jobs 38, 40-44: the background fetchers that startup, a connectivity change and the roll task
 * start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchersTest {

	private Application app;

	/**
	 * The server is reset before every test, because some tests change its answers with
	 * setSplashWindow or setPublishedChapters.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.start();
		StandInServer.reset();
	}

	// ---------------------------------------------------------------- job 38

	@After
	public void awaitBackgroundWork() throws Exception {
		// Waits for fetches still running, so requests from one test don't reach the next test's
		// log or settings.
		AppState.awaitBackgroundWork();
	}

	@Test
	public void dayOnceFetcherFetchesOnceADayAndWaitsTwoMinutesBetweenTries() throws Exception {
		AppStarter.start();
		DynamicConfigFetcher fetcher = new DynamicConfigFetcher();
		// Day -1 means never fetched, so this waits for the fetch that startup began; its single
		// nav request is the baseline.
		AppStarter.waitFor(() -> fetcher.getLastUpdateDay() != -1);
		assertEquals(1, requests("act=nav"));

		fetcher.beginFetchSync();
		assertEquals("not twice the same day", 1, requests("act=nav"));

		// Going back one day passes the once-a-day rule, but the last check time is still that of
		// the startup fetch a moment ago.
		fetcher.setLastUpdateDay(fetcher.getLastUpdateDay() - 1);
		fetcher.beginFetchSync();
		assertEquals("another day, but tried less than two minutes ago", 1, requests("act=nav"));

		// 3 * 60 * 1000 = 180000 ms, three minutes, is past the two-minute gap, so only now does a
		// second request go out.
		fetcher.setLastCheckTime(System.currentTimeMillis() - 3 * 60 * 1000);
		fetcher.beginFetchSync();
		assertEquals("another day", 2, requests("act=nav"));
	}

	@Test
	public void rollTaskRunsItsTasksAgainEveryRound() throws Exception {
		AppStarter.start();
		AtomicInteger rounds = new AtomicInteger();
		// The task counts the rounds it has run.
		TimedRollTask.Instance.addTask("FetchersTest", rounds::incrementAndGet);
		try {
			assertTrue(TimedRollTask.Instance.hasRunning());
			// Each round waits out five minutes; interrupting that wait lets the next round start now.
			Thread worker = (Thread) field(TimedRollTask.Instance, "worker");
			worker.interrupt();
			AppStarter.waitFor(() -> rounds.get() >= 1);
			// A second interrupt must start a second round, and the worker must still be alive
			// afterwards. This shows it loops rather than ending after one round.
			worker.interrupt();
			AppStarter.waitFor(() -> rounds.get() >= 2);
			assertTrue(worker.isAlive());
		} finally {
			// Cleared even when the test fails, so the worker does not keep running this test's
			// task later.
			TimedRollTask.Instance.clearAllTasks();
		}
	}

	@Test
	public void connectivityChangeStartsTheFetchers() throws Exception {
		AppStarter.start();
		DynamicConfigFetcher tabs = new DynamicConfigFetcher();
		// Both startup fetches must finish first; otherwise their requests would later be counted
		// as answers to the broadcast.
		AppStarter.waitFor(() -> tabs.getLastUpdateDay() != -1 && splashFetched());
		fetchedYesterday(tabs);
		fetchedYesterday(new SplashFetcher());
		// Clears the startup requests, so the counts below belong to the broadcast alone.
		StandInServer.clearRequestLog();
		network(ConnectivityManager.TYPE_WIFI);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// The nav fetch must go out exactly once, and the splash fetch at least once.
		AppStarter.waitFor(() -> requests("act=nav") == 1 && requests("act=pullpic") >= 1);
	}

	@Test
	public void connectivityChangeWithoutInternetFetchesOnlyTheSplash() throws Exception {
		AppStarter.start();
		DynamicConfigFetcher tabs = new DynamicConfigFetcher();
		SplashFetcher splash = new SplashFetcher();
		AppStarter.waitFor(() -> tabs.getLastUpdateDay() != -1 && splashFetched());
		fetchedYesterday(tabs);
		fetchedYesterday(splash);
		StandInServer.clearRequestLog();
		// No active network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		AppStarter.waitFor(() -> splash.getLastUpdateDay() != -1);
		// Waits for all background work, so a late nav request would still be counted below.
		AppState.awaitBackgroundWork();
		assertEquals(1, requests("act=pullpic"));
		assertEquals(0, requests("act=nav"));
		// A check time of 0 is what fetchedYesterday set, so the tabs fetcher did not even try; it
		// did not try and fail.
		assertEquals(0L, tabs.getLastCheckTime());
	}

	// ---------------------------------------------------------------- job 40

	@Test
	public void storeTabsFromNavAreKeptAndRestoredAtTheNextStart() throws Exception {
		AppStarter.start();
		DynamicConfigFetcher fetcher = new DynamicConfigFetcher();
		AppStarter.waitFor(() -> fetcher.getLastUpdateDay() != -1);
		// Reads the same nav answer the app got, to build the expected tabs from it.
		JSONArray nav = new JSONArray(get("http://audio.book-portal.example/api/api.php?act=nav"));
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < nav.length(); i++) {
			String url = nav.getJSONObject(i).getString("url");
			expected.add(nav.getJSONObject(i).getString("name") + " "
					+ (url.startsWith("http://") ? url : "http://tabs.example/" + url));
		}
		// Guards that the relative-url case is really exercised.
		assertTrue("the answer has relative urls", expected.toString().contains("http://tabs.example/category.php"));
		assertEquals(expected, tabs());
		// The answer is also kept in a file, which restoreLastTabsData reads at the next start.
		assertTrue(new File(PATH.getDynamicWebTabsFile()).isFile());

		// the next start: the default tabs until restoreLastTabsData reads the kept answer
		OnlineConfiguration.setDefaultTabParts();
		new DynamicConfigFetcher().restoreLastTabsData();
		assertEquals(expected, tabs());
	}

	@Test
	public void badKeptTabsAreDeletedAndTheDefaultTabsUsed() throws Exception {
		AppStarter.start();
		AppStarter.waitFor(() -> new DynamicConfigFetcher().getLastUpdateDay() != -1);
		File kept = new File(PATH.getDynamicWebTabsFile());
		// Overwrites the kept answer with text that is not tabs JSON.
		FileOutputStream out = new FileOutputStream(kept);
		out.write("<html>not the tabs</html>".getBytes(StandardCharsets.UTF_8));
		out.close();

		new DynamicConfigFetcher().restoreLastTabsData();

		// The unreadable file is deleted, and the five default tabs, with absolute urls on
		// audio.book-portal.example, become the configured ones.
		assertFalse(kept.exists());
		assertEquals("[新上架 http://audio.book-portal.example/new.php, 精选 http://audio.book-portal.example/index.php, "
				+ "分类 http://audio.book-portal.example/category.php, 排行 http://audio.book-portal.example/paihang.php, "
				+ "专题 http://audio.book-portal.example/zt.php]", tabs().toString());
	}

	// ---------------------------------------------------------------- job 41

	@Test
	public void splashShowsTheFetchedPictureInsideItsWindow() throws Exception {
		AppStarter.start();
		AppStarter.waitFor(FetchersTest::splashFetched);
		assertTrue(PlayerBehavior.getSplashUrl().startsWith("http://splash.example/splash/"));
		// The activity is built only once the picture is in BitmapCache, so what it shows does not
		// depend on download timing.
		AppStarter.waitFor(() -> BitmapCache.Instance.getRemoteCache(PlayerBehavior.getSplashUrl()) != null);

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		ImageView background = (ImageView) splash.findViewById(R.id.ivBg);
		Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		assertEquals(400, shown.getHeight());
	}

	@Test
	public void splashShowsTheDefaultOutsideItsWindow() throws Exception {
		// One day in milliseconds is 24 * 3600 * 1000 = 86400000. The window runs from three days
		// ago to two days ago, so it ended before now.
		long day = 24 * 3600 * 1000L;
		StandInServer.setSplashWindow(System.currentTimeMillis() - 3 * day, System.currentTimeMillis() - 2 * day);
		AppStarter.start();
		AppStarter.waitFor(() -> splashFetched()
				&& BitmapCache.Instance.getRemoteCache(PlayerBehavior.getSplashUrl()) != null);
		// The picture was fetched and cached, yet outside its window it does not count as
		// available.
		assertFalse(SplashFetcher.IsSplashAvaliable());

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		ImageView background = (ImageView) splash.findViewById(R.id.ivBg);
		// getCreatedFromResId shows the drawable came from the default splash_background resource.
		assertEquals(R.drawable.splash_background, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	// ---------------------------------------------------------------- job 42

	@Test
	public void bookWithNewChaptersGetsItsBadgeAndTheUpdateNotification() throws Exception {
		// on the shelf since a run when three chapters of book 1001 were out; now there are five
		AppState.earlierSettings();
		// The shelf row is written before start, as if from an earlier run. A known maximum of 3
		// against 5 published chapters is what the update check must find.
		ShelfItemData book = new ShelfItemData();
		book.setBookId("1001");
		book.setFromOnline(true);
		book.setTitle(StandInServer.book("1001").title);
		book.setChaptersNum(3);
		book.setKnownMaxChapters(3);
		book.setShownInShelf(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book);
		StandInServer.setPublishedChapters("1001", 5);

		AppStarter.start();

		// Waiting for notification 104 waits out the whole update check.
		AppStarter.waitFor(() -> Views.notification(104) != null);
		// Both a count query and a chapter-path query for book 1001 must have gone out.
		assertTrue(requests("act=bookquery&fetch=Counts&id=1001") >= 1);
		assertTrue(requests("act=musicpath&id=1001&begin=1&end=3") >= 1);
		assertEquals("1部作品有更新", title(Views.notification(104)));
		assertEquals(StandInServer.book("1001").title, text(Views.notification(104)));
		ShelfItemData row = ShelfDataRepo.Instance.queryShelfItemByBookId("1001");
		assertEquals(5, row.getChaptersNum());
		// The row now holds 5 chapters and is marked as having unknown chapters, which makes it
		// the one updated book counted below.
		assertTrue(row.hasUnknowChapters());
		assertEquals(1, ShelfDataRepo.Instance.queryUpdatedBooksNum());
	}

	@Test
	public void allChaptersOfAnAutoUrlBookAreItsChapterCountAndNoMore() throws Exception {
		AppStarter.start();
		ShelfItemData book = new ShelfItemData();
		book.setBookId("1002");
		book.setFromOnline(true);
		book.setAutoUrl(true);
		// Only chaptersNum is given; with autoUrl set, the chapter list comes out exactly that
		// long.
		book.setChaptersNum(3);
		IAsyncResult<List<Chapter>> fetched = new IAsyncResult<List<Chapter>>();

		// The callback's second argument is ignored; only the list is handed to the waiting
		// result.
		MediaDataService.Instance.fetchAllChaptersAsync(book, (chapters, total) -> fetched.setResult(chapters));

		List<Chapter> chapters = fetched.waitForResult(10000);
		assertEquals(3, chapters.size());
		// The third chapter has index 2, because indexes start at 0.
		assertEquals(2, chapters.get(2).getChapterIndex());
	}

	// ---------------------------------------------------------------- jobs 43 and 44

	@Test
	public void newNoticeShowsNotification101() throws Exception {
		// The server's notice answer, read directly, gives the expected texts and id.
		JSONObject notice = new JSONObject(get("http://audio.book-portal.example/api/api.php?act=notice_new"));

		AppStarter.start();

		AppStarter.waitFor(() -> Views.notification(101) != null);
		assertEquals(notice.getString("text"), title(Views.notification(101)));
		assertEquals(notice.getString("actiontext"), text(Views.notification(101)));
		// The notice's id is kept under last_notice_id, which the next test uses to mark a notice
		// as already shown.
		assertEquals(notice.getInt("id"), SPHelper.getInstance().getInt("last_notice_id", -1));
		assertEquals(notice.getString("actiontext"), TingAccount.getTodayNoticeText());
	}

	@Test
	public void noticeAlreadyShownShowsNothing() throws Exception {
		JSONObject notice = new JSONObject(get("http://audio.book-portal.example/api/api.php?act=notice_new"));
		// Storing the current id before start marks this notice as already shown.
		AppState.earlierSettings().setInt("last_notice_id", notice.getInt("id"));
		// Drops the test's own notice_new request from the log, so the count below is the app's
		// alone.
		StandInServer.clearRequestLog();

		AppStarter.start();

		// A non-zero last check time shows the notice check ran to its end.
		AppStarter.waitFor(() -> SPHelper.getInstance().getLong("last_checktime_NoticeNewsUpdater", 0) != 0);
		assertEquals(1, requests("act=notice_new"));
		assertNull(Views.notification(101));
	}

	@Test
	public void userBroadcastIsStoredAndShownOnThePersonalPage() throws Exception {
		AppStarter.start();
		// Waits until the fetched broadcast text has been stored.
		AppStarter.waitFor(() -> !TingAccount.getUserBroadcastText().isEmpty());
		// The expected title comes from the same request, carrying this user's id in stuid.
		String expected = new JSONObject(get("http://audio.book-portal.example/api/api.php?act=user_broadcast&stuid="
				+ TingAccount.getShantingUserId())).getString("title");
		assertEquals(expected, TingAccount.getUserBroadcastText());

		// the personal page asks for its data as its onload does
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TingWebView page = PagePlayer.personalPage(activity);
		PagePlayer.of(page).onNeedUpdateViewData();
		WebView browser = PagePlayer.browser(page);
		// The page receives the text through a javascript: url loaded into its WebView.
		AppStarter.waitFor(() -> String.valueOf(shadowOf(browser).getLastLoadedUrl()).startsWith("javascript:SetNotificationText("));
		// The whole url must match, with the title between single quotes.
		assertEquals("javascript:SetNotificationText('" + expected + "');", shadowOf(browser).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- helpers

	private static long requests(String part) {
		// Counts logged requests that contain the given text anywhere in them.
		return StandInServer.requestLog().stream().filter(r -> r.contains(part)).count();
	}

	private static boolean splashFetched() {
		return new SplashFetcher().getLastUpdateDay() != -1;
	}

	/** As if the fetcher's last fetch and try were on another day. */
	private static void fetchedYesterday(com.torbedor.ting.modules.common.DayOnceFetcherBase fetcher) {
		// A day of -1 and a check time of 0 let the next fetch pass both the once-a-day check and
		// the two-minute check.
		fetcher.setLastUpdateDay(-1);
		fetcher.setLastCheckTime(0);
	}

	private void network(int type) {
		// A connected network of the given type, reported as available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static List<String> tabs() {
		// Uses the same "name url" form as the expected lists that the tests build.
		List<String> ret = new ArrayList<String>();
		for (OnlinePartItemData tab : OnlineConfiguration.ConfiguredTabParts) {
			ret.add(tab.getName() + " " + tab.getUrl());
		}
		return ret;
	}

	private static String title(Notification n) {
		// String.valueOf turns a missing extra into "null" instead of failing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static String get(String url) throws Exception {
		// Reads the whole body as UTF-8. The request goes to the server just like the app's and is
		// logged there.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
