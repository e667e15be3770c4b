/*
 * Checks the JavaScript bridge methods that web pages call, invoking them directly on the bridge
 * object as a page script would. The store page's bridge is reached through the online tab and
 * PagePlayer. The detail page's bridge is available only as an Object, taken from the WebView
 * shadow's registered "player" interface, so its methods are invoked by name through call. Effects
 * are read back from started activities, the shelf database, the server's request log, shown
 * dialogs and the URLs a page is made to load, which the PageWebView shadow also records when they
 * are scripts.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.QualityListDialog;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.config.TingSettingActivity;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineSearchActivity;
import com.torbedor.ting.modules.playlist.MediaDetailPage;
import com.torbedor.ting.modules.playlist.PlaylistActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/**
 * Job 24: the bridge "player" that every app web page gets (JsInteractive), and the extra methods of
 * the book detail page's bridge, called as the pages' scripts call them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridgeTest.PageWebView.class)
public class JsBridgeTest {

	/**
	 * Root to which the GoBack test appends a page name before following a link.
	 */
	private static final String BASE = "http://audio.book-portal.example/";

	@After
	public void awaitBackgroundWork() throws Exception {
		AppState.awaitBackgroundWork();
	}

	@Test
	public void openMediaDetailOfABookOnTheShelfOpensItsPlaylistOnTheShelfRow() throws Exception {
		AppStarter.start();
		ShelfItemData book = Books.online("1002");
		Activity main = MainScreen.open(null).get();

		// The id is passed as a number. The book that Books.online set up under that id is on the
		// shelf, so the playlist opens for the stored row rather than for a temporary online copy.
		storePlayer(main).OpenMediaDetail(1002);
		Views.idle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("need_shown_playlist", false));
		// The opened book is handed over through ParamsRefPool under media_meta instead of through
		// the intent.
		ShelfItemData opened = ParamsRefPool.Instance.tryGetParam("media_meta", ShelfItemData.class);
		assertEquals(book.getTid(), opened.getTid());
		assertFalse(opened.isTempFromOnline());
	}

	@Test
	public void addMediaToShelfAddsTheServersBookOnceASecondAndDeleteOnShelfTakesItOff() throws Exception {
		StandInServer.start();
		// Resetting the server empties its request log, and the count below relies on that.
		StandInServer.reset();
		AppStarter.start();
		// Starts the book off the shelf, whatever an earlier test left in the database.
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1003");
		Activity main = MainScreen.open(null).get();
		JsInteractive player = storePlayer(main);
		// hasBookExist is given the id as text here and as a long further down.
		assertFalse(player.hasBookExist("1003"));

		player.AddMediaToShelf("1003");
		player.AddMediaToShelf("1003"); // a second tap at once

		// The add finishes in the background, so the test polls until the row is shown on the
		// shelf.
		AppStarter.waitFor(() -> onShelf("1003"));
		assertTrue(player.hasBookExist(1003L));
		ShelfItemData row = ShelfDataRepo.Instance.queryShelfItemByBookId("1003");
		assertEquals(StandInServer.book("1003").title, row.getTitle());
		assertEquals(StandInServer.book("1003").chapters.size(), row.getChaptersNum());
		// Two taps produce exactly one bookinfo request, so a second call while the first is
		// pending does not fetch again.
		assertEquals(1, StandInServer.requestLog().stream().filter(r -> r.contains("act=bookinfo&id=1003")).count());

		// Checked with no wait, so the delete has taken effect by the time deleteOnShelf returns.
		player.deleteOnShelf("1003");
		assertFalse(player.hasBookExist("1003"));
	}

	@Test
	public void openSearchAndOpenSettingOpenTheirScreens() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		JsInteractive player = storePlayer(main);

		player.OpenSearch("西游记");
		Views.idle();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("西游记", search.getStringExtra("keyword"));

		player.OpenSetting();
		assertEquals(TingSettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showDialogTellsThePageWhichAnswerItsDialogGot() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		TingWebView page = storePage(main);
		JsInteractive player = PagePlayer.of(page);

		// ShowDialog takes a session id, a title and a message. The id is sent back to the page in
		// whichever callback the tapped button chooses.
		player.ShowDialog("s1", "删除", "从书架删除这本书？");
		Dialog asked = Views.dialog();
		assertEquals("删除", ((TextView) asked.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("从书架删除这本书？", ((TextView) asked.findViewById(R.id.tvContent)).getText().toString());
		Views.click(asked.findViewById(R.id.btnYes));
		// Yes produces OnClientDlgChooseYes with the session id quoted; No, below, produces
		// OnClientDlgChooseNo.
		assertEquals("javascript:OnClientDlgChooseYes('s1');", OnlineStoreTest.loaded(page));

		player.ShowDialog("s2", "删除", "从书架删除这本书？");
		Views.click(Views.dialog().findViewById(R.id.btnNo));
		assertEquals("javascript:OnClientDlgChooseNo('s2');", OnlineStoreTest.loaded(page));
	}

	@Test
	public void viewDataHandsThePageTheAccountsNameAndPointsWithItsQuotesEscaped() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		AppState.awaitBackgroundWork(); // the startup's fetches of the account and the broadcast
		TingWebView page = storePage(main);
		TingAccount.setNickname("O'Neil");
		TingAccount.setGoldShanbei(120);
		TingAccount.setYbGold(8);
		TingAccount.setIsVip(true);
		TingAccount.setUserBroadcastText("今日\n更新");
		// Empties the shared script list so that only the calls made by onNeedUpdateViewData are
		// compared.
		PageWebView.scripts.clear();

		PagePlayer.of(page).onNeedUpdateViewData();
		Views.idle();

		// Expected order and escaping: the single quote in the nickname becomes backslash-quote
		// and the newline in the broadcast text becomes backslash-n, both inside single-quoted
		// arguments. The two point values 120 and 8 follow as bare numbers, VIP is sent as '1'
		// with the remaining days, and the ZanZhu flag as '0'.
		assertEquals(Arrays.asList(
				"javascript:SetUserName('O\\'Neil',120, 8, 'http://localhost:9759/pkg_images/default_avatar');",
				"javascript:SetIsVip('1','" + TingAccount.getVipLeftDays2() + "');",
				"javascript:SetIsZanZhu('0');",
				"javascript:SetNotificationText('今日\\n更新');"), PageWebView.scripts);
	}

	@Test
	public void theAboutPageIsTheServersOnWifiAndTheInnerOneOtherwise() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		TingWebView page = storePage(main);

		// On a mobile connection the about page is the copy kept in the app's data folder; on
		// Wi-Fi it is loaded from the server.
		Downloads.network(ConnectivityManager.TYPE_MOBILE);
		PagePlayer.of(page).OpenAboutPage();
		assertEquals("file:///data/data/tiger.unfamous/inner_web/about.html", OnlineStoreTest.loaded(page));

		Downloads.network(ConnectivityManager.TYPE_WIFI);
		PagePlayer.of(page).OpenAboutPage();
		assertEquals("http://audio-service.example/user2.php?&utpl=about", OnlineStoreTest.loaded(page));
	}

	@Test
	public void goBackGoesBackInThePageAndTheIdsThePageReadsAreThoseItsUrlCarries() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		TingWebView page = storePage(main);
		WebView browser = Views.find(page, WebView.class);
		String url = OnlineStoreTest.loaded(page);
		JsInteractive player = PagePlayer.of(page);

		// The page URL and the bridge agree on the ids: stuid is the bridge's user id, and p3 is
		// its version code, which equals DeviceData.p3.
		assertTrue(url, url.contains("?stuid=" + player.getUserid() + "&"));
		assertTrue(url, url.contains("&p3=" + player.getVersionCode() + "&"));
		assertEquals(DeviceData.p3, player.getVersionCode());

		shadowOf(browser).pushEntryToHistory(url); // WebView keeps each page it shows
		OnlineStoreTest.follow(page, BASE + "new.php");
		shadowOf(browser).pushEntryToHistory(OnlineStoreTest.loaded(page));
		// With two entries pushed, GoBack has one step to take, and afterwards the original URL is
		// the first page's again.
		player.GoBack();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertEquals(url, browser.getOriginalUrl());
	}

	// ---------------------------------------------------------------- the book detail page's bridge

	@Test
	public void detailPageLinksSwitchToTheCommentsAndBackToThePlaylist() throws Exception {
		StandInServer.start();
		AppStarter.start();
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1002");
		Activity page = PlaylistTest.openFromStore("1002", 0);
		ViewPager tabs = (ViewPager) page.findViewById(R.id.vpContaner);
		// The bridge's class is not named here, so its methods are reached by reflection through
		// call.
		Object player = detailPlayer(page);

		call(player, "Nav2Comments");
		assertEquals(2, tabs.getCurrentItem());
		call(player, "navigateToPlaylist");
		assertEquals(0, tabs.getCurrentItem());
	}

	@Test
	public void detailPageAddMediaToShelfKeepsTheShownBookOnTheShelf() throws Exception {
		StandInServer.start();
		AppStarter.start();
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1002");
		Activity page = PlaylistTest.openFromStore("1002", 0);
		Object player = detailPlayer(page);

		// This matches the bridge's AddMediaToShelf that takes one String, because call compares
		// the first parameter's class with the argument's class.
		call(player, "AddMediaToShelf", "1002");

		AppStarter.waitFor(() -> onShelf("1002"));
		assertEquals(StandInServer.book("1002").title, ShelfDataRepo.Instance.queryShelfItemByBookId("1002").getTitle());
	}

	@Test
	public void detailPagePlayPlaysTheBookAndDownloadAllOffersTheQualities() throws Exception {
		StandInServer.start();
		TingPlayerService player = PlayerTest.start();
		// Registers media info for chapter 0 of book 1001 at qualities 0 and 1, each 60000 ms
		// long, so the shadow player can prepare whichever quality is chosen.
		for (int quality = 0; quality <= 1; quality++)
			Books.media(StandInServer.mediaUrl("1001", 0, quality), 60000);
		Activity page = PlaylistTest.openFromStore("1001", 1);
		PlaylistTest.chapterTitles(page, 30);
		Object bridge = detailPlayer(page);

		// playOrContinue starts the book from its first chapter, index 0. Playback begins
		// asynchronously, hence the wait.
		call(bridge, "playOrContinue");
		AppStarter.waitFor(player::isPlaying);
		assertEquals("1001", player.getCurrentPlayBag().getBookId());
		assertEquals(0, player.getCurrentPlayIndex());

		call(bridge, "downloadAll");
		Views.idle();
		// downloadAll opens the quality picker rather than starting downloads straight away.
		assertTrue(ShadowDialog.getLatestDialog() instanceof QualityListDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Releases the player service so it does not keep running into the next test.
		PlayerTest.releasePlayerOf(player);
	}

	// ---------------------------------------------------------------- helpers

	/** WebView as Robolectric has it, keeping also every script URL a page is handed. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * The list is static, so it collects scripts across tests; the view-data test clears it
		 * before the calls it checks.
		 */
		static final List<String> scripts = new ArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// Only script URLs are recorded. The call still goes on to the shadow, so the page's
			// loaded URL is tracked as before.
			if (url.startsWith("javascript:"))
				scripts.add(url);
			super.loadUrl(url);
		}
	}

	/** The store's page shown first (its second tab). */
	private static TingWebView storePage(Activity main) {
		// The store is reached by tapping the online tab; the page at index 1 is the one shown
		// first.
		Views.tap(main.findViewById(R.id.tabOnline));
		return OnlineStoreTest.page(OnlineStoreTest.store(main), 1);
	}

	private static JsInteractive storePlayer(Activity main) {
		return PagePlayer.of(storePage(main));
	}

	/** The bridge of the book detail page (the first tab of a book's playlist screen). */
	private static Object detailPlayer(Activity page) {
		// Searches the whole window for the detail page, then for the WebView inside it, and
		// returns the object registered under the name player.
		MediaDetailPage detail = Views.find(page.getWindow().getDecorView(), MediaDetailPage.class);
		return shadowOf(Views.find(detail, WebView.class)).getJavascriptInterface("player");
	}

	/** The page's script calls a method of the bridge by its name, as WebView's bridge does. */
	static void call(Object bridge, String name, Object... args) throws Exception {
		// Takes the first public method with the given name and argument count whose first
		// parameter type is exactly the first argument's class. A boxed argument never equals a
		// primitive class, so a method taking int or long can only be matched when it has no
		// arguments. Parameters after the first are not compared.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length
					&& (args.length == 0 || m.getParameterTypes()[0] == args[0].getClass())) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				// Idles the UI after the call so that work the bridge posts has run before the
				// test checks its effects.
				Views.idle();
				return;
			}
		}
		// Reached when nothing matched, including when the name exists but with other parameter
		// types.
		throw new AssertionError("the bridge has no " + name);
	}

	/**
	 * A row can exist yet be hidden from the shelf, so both conditions are needed.
	 */
	private static boolean onShelf(String bookId) {
		ShelfItemData row = ShelfDataRepo.Instance.queryShelfItemByBookId(bookId);
		return row != null && row.isShownInShelf();
	}
}
