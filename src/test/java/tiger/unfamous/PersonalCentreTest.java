/*
 * Drives the fourth tab's OnlineNavView under Robolectric. Each test starts the app with
 * AppStarter, opens the main screen and finds the nav view inside viewsSwitcher. It then works the
 * nav view's WebView through the shadow's clients and through the JavaScript object registered as
 * "player". ThisVersion's old-account flag, set before the main screen opens, decides whether the
 * tab starts on the guide page or the inner index. The shadow WebView only records loads, so
 * finishLoading and title replay the callbacks a real page would send, and the top bar's
 * visibility is checked after each one.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.onlinenav.OnlineNavView;
import com.torbedor.ting.thisversion.ThisVersion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * Job 27: the personal centre (the fourth tab, OnlineNavView): the inner index page, the old
 * account's guide, its menu's refresh and the extra methods of its page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreTest {

	/**
	 * The inner index page as a file URL; the first test cuts the scheme off to check that the
	 * file is on disk once the app has started.
	 */
	private static final String INDEX = "file:///data/data/tiger.unfamous/inner_web/index.html";
	/**
	 * The guide page that an account not yet transferred is sent to; the tests compare it with the
	 * URL the nav view last loaded.
	 */
	private static final String GUIDE = "http://app.example/user2.php?utpl=guide";

	@After
	public void awaitBackgroundWork() throws Exception {
		// Waits for the work this test's app started in the background, so its results cannot
		// reach the state the next test sets up.
		AppState.awaitBackgroundWork();
	}

	@Test
	public void theMeTabShowsTheInnerIndexPageWithoutTheTopBarThatOtherPagesHave() throws Exception {
		AppStarter.start();
		// Marking the old account as transferred sends the tab to the inner index instead of the
		// guide page.
		ThisVersion.setOldAccountTransfered(true);
		Activity main = MainScreen.open(null).get();

		Views.tap(main.findViewById(R.id.tabNavigation));

		OnlineNavView nav = nav(main);
		assertEquals(View.VISIBLE, nav.getVisibility());
		assertEquals(INDEX, OnlineStoreTest.loaded(nav));
		assertTrue("copied at startup", new File(INDEX.substring("file://".length())).isFile());
		View topBar = nav.findViewById(R.id.areaTopbar);
		// A remote page that has finished loading shows the top bar; the title that page then
		// reports decides whether the bar stays.
		OnlineStoreTest.follow(nav, OnlineConfiguration.EndPoints.RemoteAboutPage);
		finishLoading(nav);
		assertEquals(View.VISIBLE, topBar.getVisibility());
		// The index's title hides the bar; the about page's title shows it again and is copied
		// into tvTitle.
		title(nav, "个人中心");
		assertEquals(View.GONE, topBar.getVisibility());
		title(nav, "关于");
		assertEquals(View.VISIBLE, topBar.getVisibility());
		assertEquals("关于", ((TextView) nav.findViewById(R.id.tvTitle)).getText().toString());
		// Going back to the index URL hides the bar as soon as the load finishes, before any title
		// is reported.
		OnlineStoreTest.follow(nav, INDEX);
		finishLoading(nav);
		assertEquals(View.GONE, topBar.getVisibility());
	}

	@Test
	public void anOldAccountGetsTheGuideUntilItsPageSaysTheNewAccountIsMade() throws Exception {
		AppStarter.start();

		// The old-account flag is left unset here, so the tab is shown straight away and loads the
		// guide page.
		Activity main = MainScreen.open(null).get();

		OnlineNavView nav = nav(main);
		assertEquals("the guide's tab is shown", View.VISIBLE, nav.getVisibility());
		assertEquals(GUIDE, OnlineStoreTest.loaded(nav));
		finishLoading(nav);
		assertEquals(View.GONE, nav.findViewById(R.id.areaTopbar).getVisibility());

		// The page's report that the new account exists is what lets a later main screen's tab
		// load the index instead of the guide.
		player(nav).onNewerAccountCreated();

		Activity again = MainScreen.open(null).get();
		Views.tap(again.findViewById(R.id.tabNavigation));
		assertEquals(INDEX, OnlineStoreTest.loaded(nav(again)));
	}

	@Test
	public void theGuidesPageSkipsOrGoesHomeToTheIndexAndTheIndexGoesBackAndSetsTheNick() throws Exception {
		AppStarter.start();
		OnlineNavView nav = nav(MainScreen.open(null).get());
		assertEquals(GUIDE, OnlineStoreTest.loaded(nav));

		// SkipPageGuide switches to the index for this screen only; the next main screen below
		// opens on the guide again.
		JsBridgeTest.call(player(nav), "SkipPageGuide");
		assertEquals(INDEX, OnlineStoreTest.loaded(nav));

		OnlineNavView next = nav(MainScreen.open(null).get());
		assertEquals(GUIDE, OnlineStoreTest.loaded(next));
		JsBridgeTest.call(player(next), "OnlineNav_GoHome");
		assertEquals(INDEX, OnlineStoreTest.loaded(next));

		WebView browser = Views.find(next, WebView.class);
		shadowOf(browser).pushEntryToHistory(INDEX); // WebView keeps each page it shows
		// Following the about page and pushing it as well gives a two-entry history for
		// OnlineNav_GoBack to step back through.
		OnlineStoreTest.follow(next, OnlineConfiguration.EndPoints.InnerAboutPage);
		shadowOf(browser).pushEntryToHistory(OnlineConfiguration.EndPoints.InnerAboutPage);
		JsBridgeTest.call(player(next), "OnlineNav_GoBack");
		// GoBack calls WebView.goBack exactly once, which returns the shadow's URL to the index.
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertEquals(INDEX, browser.getOriginalUrl());

		// OnlineNav_SetNick hands its argument to TingAccount as the nickname.
		JsBridgeTest.call(player(next), "OnlineNav_SetNick", "新昵称");
		assertEquals("新昵称", TingAccount.getNickname());
	}

	@Test
	public void refreshFetchesTheBroadcastAndTheAccountAgainAndReloadsThePage() throws Exception {
		// StandInServer answers the app's requests and logs them; it is reset and given its
		// upgrade reply before the app starts asking.
		StandInServer.start();
		StandInServer.reset();
		StandInServer.setUpgrade(null, false, null);
		AppStarter.start();
		ThisVersion.setOldAccountTransfered(true);
		Activity main = MainScreen.open(null).get();
		AppState.awaitBackgroundWork(); // the startup's fetches of the account and the broadcast
		Views.tap(main.findViewById(R.id.tabNavigation));
		WebView browser = Views.find(nav(main), WebView.class);
		player(nav(main)).AlterAccount("reader05", "123456", "1"); // the user logged in on the page
		// Blanking the broadcast text and the gold count shows that the refresh fetched both
		// again, and clearing the log leaves only the refresh's requests.
		TingAccount.setUserBroadcastText("");
		TingAccount.setGoldShanbei(0);
		StandInServer.clearRequestLog();

		// The menu key opens the options popup, and its refresh entry is clicked through the
		// latest popup Robolectric recorded.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Views.idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Views.click(menu.getContentView().findViewById(R.id.menuPageRefresh));

		// The refresh is taken as done once the browser has been reloaded twice and the broadcast
		// text is filled in again.
		AppStarter.waitFor(() -> shadowOf(browser).getReloadInvocations() == 2
				&& !TingAccount.getUserBroadcastText().isEmpty());
		String stuid = TingAccount.getShantingUserId();
		List<String> asked = new ArrayList<String>(StandInServer.requestLog());
		// The user id the app holds must appear in the broadcast request and in the account
		// request, and the latter also carries the name given to AlterAccount.
		assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.contains("act=user_broadcast&stuid=" + stuid + "&")));
		assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.contains("/user2.php?stuid=" + stuid + "&usr=reader05&")));
		// The expected values are fetched directly from the same endpoints: the broadcast's title
		// and the account's res.ilistener.point.
		assertEquals(new JSONObject(FetchersTest.get("http://audio.book-portal.example/api/api.php?act=user_broadcast&stuid="
				+ stuid)).getString("title"), TingAccount.getUserBroadcastText());
		JSONObject account = new JSONObject(FetchersTest.get(OnlineConfiguration.EndPoints.getQueryUserInfoUrl()))
				.getJSONObject("res");
		assertEquals(account.getJSONObject("ilistener").getInt("point"), TingAccount.getGoldShanbei());
	}

	// ---------------------------------------------------------------- helpers

	private static OnlineNavView nav(Activity main) {
		// The nav view is found by its type under viewsSwitcher.
		return Views.find(main.findViewById(R.id.viewsSwitcher), OnlineNavView.class);
	}

	private static JsInteractive player(OnlineNavView nav) {
		// The page bridge is the object that the nav view's WebView registered as the JavaScript
		// interface "player".
		return (JsInteractive) shadowOf(Views.find(nav, WebView.class)).getJavascriptInterface("player");
	}

	/** The page the browser shows tells its title. */
	private static void title(OnlineNavView nav, String title) {
		WebView browser = Views.find(nav, WebView.class);
		// Calls the chrome client's onReceivedTitle as the page would, then idles the main looper
		// so the nav view can react.
		shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, title);
		Views.idle();
	}

	/** The page the browser shows has loaded. */
	private static void finishLoading(OnlineNavView nav) {
		WebView browser = Views.find(nav, WebView.class);
		// Reports the URL last loaded as finished, then idles the main looper so the top bar is
		// updated before the caller checks it.
		shadowOf(browser).getWebViewClient().onPageFinished(browser, OnlineStoreTest.loaded(nav));
		Views.idle();
	}
}
