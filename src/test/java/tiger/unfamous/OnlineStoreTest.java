/*
 * Robolectric tests that drive the store tab of the main screen and a single online page,
 * asserting the tabs shown, the layouts made visible, the activities started and the URL each
 * embedded WebView was last asked to load. Every test reaches its pages through the helpers at the
 * bottom. `store` finds the frame, and `page` picks a TingWebView by tab title or configured
 * position. `loaded` reads the shadow's last loaded URL, and `follow` imitates a link click by
 * handing the URL to the WebView client's shouldOverrideUrlLoading. Some tests start StandInServer
 * so tabs and page links come from it; the others run with none.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.TabItemView;
import com.torbedor.ting.controls.TabsBar;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.dynamicconfig.DynamicConfigFetcher;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlineSearchActivity;
import com.torbedor.ting.modules.online.OnlineTabbedPagesView;
import com.torbedor.ting.modules.online.OnlineSinglePageView;
import com.torbedor.ting.modules.online.OnlineViewsFrame;
import com.torbedor.ting.modules.online.SingleOnlineActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/**
 * Job 23: the store tab (OnlineViewsFrame), one web page per configured tab, the links its pages
 * follow and BACK; job 26: a single page opened by a zyting.odata://openurl link.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineStoreTest {

	/**
	 * Prefix of the app's own host; URLs on it get the basic parameters (stuid, p2, p3) appended
	 * when loaded.
	 */
	private static final String BASE = "http://audio.book-portal.example/";

	@After
	public void awaitBackgroundWork() throws Exception {
		// Waits for work the test left running, so it cannot spill into the next test.
		AppState.awaitBackgroundWork();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for the screenshot
	public void withoutTabsFromTheServerTheStoreShowsTheDefaultTabsAndLoadsTheSecondWithTheBasicParameters()
			throws Exception {
		// With the server stopped before start, the dynamic tab fetch fails and the store falls
		// back to the five default tabs checked below.
		StandInServer.stop(); // the dynamic tabs cannot be fetched
		AppStarter.start();
		AppState.awaitBackgroundWork();

		Activity main = MainScreen.onStore();

		OnlineViewsFrame store = store(main);
		assertEquals(Arrays.asList("新上架", "精选", "分类", "排行", "专题"), tabNames(store));
		assertEquals(5, pager(store).getAdapter().getCount());
		// The pager opens on position 1, the second tab, not the first.
		assertEquals(1, pager(store).getCurrentItem());
		String loaded = loaded(page(store, "精选"));
		// stuid must come straight after "index.php?", and p2 and p3 must sit between ampersands,
		// so they are mid-query rather than at its end.
		assertTrue(loaded, loaded.startsWith(BASE + "index.php?stuid=" + TingAccount.getShantingUserId() + "&")
				&& loaded.contains("&p2=" + DeviceData.p2 + "&p3=" + DeviceData.p3 + "&"));
		// The screenshot is why this test runs in native graphics mode.
		AppLauncher.screenshot(main, 23);
	}

	@Test
	public void tabsFromTheServerGiveOnePageEachAndOnlyPagesOfTheAppsHostsGetTheBasicParameters() throws Exception {
		startWithServer();
		// -1 means no update day yet; waiting for another value makes the store build its tabs
		// from the server's answer rather than the defaults.
		AppStarter.waitFor(() -> new DynamicConfigFetcher().getLastUpdateDay() != -1);
		JSONArray nav = new JSONArray(FetchersTest.get(BASE + "api/api.php?act=nav"));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nav.length(); i++)
			names.add(nav.getJSONObject(i).getString("name"));
		// The third tab's URL is relative, so the page must resolve it against the tabs' own host
		// and not against BASE.
		String relative = nav.getJSONObject(2).getString("url");
		assertTrue(relative, !relative.startsWith("http://"));

		Activity main = MainScreen.onStore();
		OnlineViewsFrame store = store(main);
		assertEquals(names, tabNames(store));
		assertEquals(names.size(), pager(store).getAdapter().getCount());

		// Clicking the third tab item is what moves the pager to position 2.
		Views.click(Views.rowsOf(store.findViewById(R.id.tabsTitles), TabItemView.class).get(2));

		assertEquals(2, pager(store).getCurrentItem());
		// An exact match: a host that is not the app's gets no stuid appended.
		assertEquals("http://tabs.example/" + relative, loaded(page(store, names.get(2))));
		// The neighbouring tab is on BASE, so it still starts with stuid.
		assertTrue(loaded(page(store, names.get(1))).startsWith(BASE + "index.php?stuid="));
	}

	@Test
	public void navtabOpensSearchAndOutsideLinksSwitchTheTabOpenTheSearchAndTheBrowser() throws Exception {
		startWithServer();
		Activity main = MainScreen.onStore();
		OnlineViewsFrame store = store(main);
		// The links are taken from the server's own index page, so the test follows the exact URLs
		// the page offers.
		List<String> links = links(BASE + "index.php");
		String navtab = link(links, "navtab=2");
		String search = link(links, "opensearch=1");
		String outside = link(links, "launch=outside");

		// A navtab=2 link switches the pager to position 2 and loads the link itself there, with
		// stuid appended.
		follow(page(store, 1), navtab);
		assertEquals(2, pager(store).getCurrentItem());
		assertTrue(loaded(page(store, 2)).startsWith(navtab + "&stuid="));

		follow(page(store, 2), search);
		// getNextStartedActivity removes the intent it returns, so the later call sees only what
		// the next follow started.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineSearchActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(search, opened.getStringExtra("search_starter"));

		follow(page(store, 2), outside);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser intent carries the ranking page under BASE, not the followed link's URL.
		assertEquals(Uri.parse(BASE + "paihang.php"), browser.getData());
	}

	@Test
	public void otherLinksLoadInTheirPageWithTheBasicParametersOnlyOnTheAppsHosts() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		TingWebView featured = page(store(main), 1);

		follow(featured, BASE + "search/result.php?keyword=abc");
		// Read before the second follow, since loaded only keeps the last URL.
		String own = loaded(featured);
		follow(featured, "http://www.elsewhere.example/page.html?x=1");

		assertTrue(own, own.startsWith(BASE + "search/result.php?keyword=abc&stuid=" + TingAccount.getShantingUserId()));
		// A foreign host loads exactly as given, with nothing appended.
		assertEquals("http://www.elsewhere.example/page.html?x=1", loaded(featured));
	}

	@Test
	public void tabOneLinksOpenATabbedSecondaryPageAndTabZeroLinksASinglePage() throws Exception {
		startWithServer();
		Activity main = MainScreen.onStore();
		OnlineViewsFrame store = store(main);
		List<String> links = links(BASE + "index.php");
		// A link with tab=1 opens the tabbed secondary view; one with tab=0 opens a single
		// secondary page.
		String tabbed = link(links, "category.php?tab=1");
		String single = link(links, "?tab=0");

		follow(page(store, 1), tabbed);

		View secondary = store.findViewById(R.id.layoutOnlineSecondary);
		assertEquals(View.VISIBLE, secondary.getVisibility());
		// The secondary layout replaces the main one rather than covering it.
		assertEquals(View.GONE, store.findViewById(R.id.layoutOnlineMain).getVisibility());
		OnlineTabbedPagesView tabs = Views.find(secondary, OnlineTabbedPagesView.class);
		assertEquals("分类精选", ((TextView) tabs.findViewById(R.id.tvTitle)).getText().toString());
		List<String> classes = new ArrayList<String>();
		// The expected tab names are the link's tab1..tab3 values, URL-decoded as UTF-8, so they
		// follow whatever the server put in the link.
		for (String p : new String[] { "tab1", "tab2", "tab3" })
			classes.add(URLDecoder.decode(param(tabbed, p), "UTF-8"));
		assertEquals(classes, tabNames(tabs));
		String first = loaded(page(tabs, classes.get(0)));
		assertTrue(first, first.startsWith(BASE + "category.php?") && first.contains("currenttab=1")
				&& first.contains("stuid="));
		// Fetching the loaded URL confirms the server answers it with the first tab's class as the
		// title.
		assertTrue("the server shows the first tab's class", FetchersTest.get(first).contains("<title>" + classes.get(0)));

		Views.click(tabs.findViewById(R.id.btnBack));
		assertEquals(View.GONE, secondary.getVisibility());
		assertEquals(View.VISIBLE, store.findViewById(R.id.layoutOnlineMain).getVisibility());
		// A scroll on an open page hides the main tabs (see the scrolling test); on a closed page
		// it must not.
		Views.find(tabs, WebView.class).scrollTo(0, 200); // the closed page's own script scrolls on
		assertTrue("a closed page leaves the store's tabs shown", main.findViewById(R.id.mainTabs).isEnabled());

		follow(page(store, 1), single);

		OnlineSinglePageView page = Views.find(secondary, OnlineSinglePageView.class);
		assertEquals("排行榜", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
		// The single page also appends stuid after the link's own query.
		assertTrue(loaded(page.getTingWebView()).startsWith(single + "&stuid="));
	}

	@Test
	public void backClosesTheMenuThenTheSecondaryPageThenGoesBackInThePage() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		OnlineViewsFrame store = store(main);
		TingWebView featured = page(store, 1);
		WebView browser = Views.find(featured, WebView.class);
		// The shadow WebView records no history by itself, so each shown URL is pushed before the
		// next follow to give goBack an entry.
		shadowOf(browser).pushEntryToHistory(loaded(featured)); // WebView keeps each page it shows
		follow(featured, BASE + "new.php");
		shadowOf(browser).pushEntryToHistory(loaded(featured));
		follow(featured, BASE + "zt.php?tab=0&title=T");
		// MENU opens a popup; the three BACK presses below then undo one layer each: popup, then
		// secondary page, then one step of page history.
		key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(View.VISIBLE, store.findViewById(R.id.layoutOnlineSecondary).getVisibility());

		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, store.findViewById(R.id.layoutOnlineMain).getVisibility());
		// Closing the secondary page must use this BACK without calling goBack on the page.
		assertEquals(0, shadowOf(browser).getGoBackInvocations());

		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		// After one goBack the page is back on the index URL.
		assertTrue(browser.getOriginalUrl(), browser.getOriginalUrl().startsWith(BASE + "index.php?"));
	}

	@Test
	public void scrollingAPageDownHidesTheTabsAndBackAtTheTopShowsThemAgain() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		WebView browser = Views.find(page(store(main), 1), WebView.class);
		View tabs = main.findViewById(R.id.mainTabs);
		assertTrue(tabs.isEnabled());

		// Scrolled down, the main tabs are disabled; at the top again they are enabled.
		browser.scrollTo(0, 200);
		assertFalse(tabs.isEnabled());

		browser.scrollTo(0, 0);
		assertTrue(tabs.isEnabled());
	}

	@Test
	public void aPagesAlertShowsItsMessageAndLetsThePageGoOn() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		WebView browser = Views.find(page(store(main), 1), WebView.class);
		boolean[] answered = { false };
		// The receiver runs when the client confirms or cancels the result, which is what lets the
		// page's alert() return.
		JsResult result = new JsResult(r -> answered[0] = true);

		// true means the client handles the alert itself; it is shown as a toast, not a dialog.
		assertTrue(shadowOf(browser).getWebChromeClient().onJsAlert(browser, loaded(browser), "已加入书架", result));
		Views.idle();

		assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
		assertTrue("the page's alert() returns", answered[0]);
	}

	@Test
	public void anOpenurlLinkShowsThatPageUnderTheTitleThePageGives() throws Exception {
		AppStarter.start();
		// The openurl URI carries the page URL after the scheme and host; the main screen answers
		// it by starting another activity, whose intent is read next.
		Activity main = MainScreen.open(new Intent(Intent.ACTION_VIEW, Uri.parse("zyting.odata://openurl/" + BASE
				+ "zt.php")).setClass(RuntimeEnvironment.getApplication(), MainNavigationActivity.class)).get();
		Intent next = shadowOf(main).getNextStartedActivity();

		// That intent is used to build SingleOnlineActivity, so the test checks what the main
		// screen actually passed on.
		Activity single = Robolectric.buildActivity(SingleOnlineActivity.class, next).setup().get();
		Views.idle();

		WebView browser = Views.find(single.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith(BASE + "zt.php?stuid="));
		TextView title = (TextView) single.findViewById(R.id.tvTitle);
		shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "专题");
		assertEquals("专题", title.getText().toString());

		// the next page cannot be had: the error, then the title of WebView's own error page
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "net::ERR_NAME_NOT_RESOLVED",
				shadowOf(browser).getLastLoadedUrl());
		// After a load error the title shows the failure string and the empty image appears.
		assertEquals(single.getString(R.string.tip_checkupgrade_failure), title.getText().toString());
		assertEquals(View.VISIBLE, single.findViewById(R.id.ivEmpty).getVisibility());
		shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "找不到网页");
		// A title from WebView's own error page is replaced by a fixed message instead of being
		// shown.
		assertEquals("网络不给力", title.getText().toString());

		Views.click(single.findViewById(R.id.btnBack));
		assertTrue(single.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static void startWithServer() throws Exception {
		// reset clears what earlier tests set on the server; setUpgrade(null, false, null) offers
		// no upgrade, so no upgrade dialog covers the store.
		StandInServer.start();
		StandInServer.reset();
		StandInServer.setUpgrade(null, false, null);
		AppStarter.start();
	}

	static OnlineViewsFrame store(Activity main) {
		return Views.find(main.findViewById(R.id.viewsSwitcher), OnlineViewsFrame.class);
	}

	private static ViewPager pager(OnlineViewsFrame store) {
		return (ViewPager) store.findViewById(R.id.webViewsPager);
	}

	/** The tab names the tab bar under root shows, in their order. */
	static List<String> tabNames(View root) {
		List<String> names = new ArrayList<String>();
		for (TabItemView tab : Views.rowsOf(Views.find(root, TabsBar.class), TabItemView.class))
			names.add(((TextView) tab.findViewById(R.id.tvTabTitle)).getText().toString());
		return names;
	}

	/** The page of the tab with that name under root (of the shown tab and those beside it only). */
	private static TingWebView page(View root, String tabName) {
		// Matched on getTitle, so a page whose title differs from its tab name is not found.
		for (TingWebView page : Views.rowsOf(root, TingWebView.class))
			if (tabName.equals(page.getTitle()))
				return page;
		throw new AssertionError("no page " + tabName);
	}

	/** The store's page at that position, whichever tabs are configured. */
	static TingWebView page(OnlineViewsFrame store, int position) {
		// The position is mapped to a name through ConfiguredTabParts, so one index works with the
		// default tabs and the server's.
		return page(store, OnlineConfiguration.ConfiguredTabParts.get(position).getName());
	}

	static String loaded(View page) {
		return shadowOf(Views.find(page, WebView.class)).getLastLoadedUrl();
	}

	/** The page's script follows a link: WebView asks the app's client whether it takes the URL over. */
	static void follow(View page, String url) {
		WebView browser = Views.find(page, WebView.class);
		// The return value is ignored; the test checks only the effects seen after idling.
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, url);
		Views.idle();
	}

	/** The links of a page of the stand-in server. */
	static List<String> links(String url) throws Exception {
		List<String> links = new ArrayList<String>();
		// Takes every double-quoted href and turns "&amp;" back into "&", giving the URL that
		// WebView would pass on.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(FetchersTest.get(url));
		while (m.find())
			links.add(m.group(1).replace("&amp;", "&"));
		return links;
	}

	static String link(List<String> links, String part) {
		// The first link containing part wins, so the page order decides among several matches.
		for (String link : links)
			if (link.contains(part))
				return link;
		throw new AssertionError("no link with " + part + " in " + links);
	}

	private static String param(String url, String name) {
		// The value stays URL-encoded; for "?a=1&tab1=x%20y" and name tab1 it gives "x%20y", and a
		// missing parameter fails the assertion.
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
		assertTrue(url, m.find());
		return m.group(1);
	}

	private static void key(Activity activity, int keyCode) {
		// Only ACTION_DOWN is dispatched, with no ACTION_UP after it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		Views.idle();
	}
}
