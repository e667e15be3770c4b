/*
 * Checks how MainNavigationActivity routes what it is opened with. This covers zyting.odata links
 * for a store book, a store tab or a page url, a local audio file, and the intent_useage extras
 * that notifications and the widget put in. Each test opens the main screen with MainScreen.open
 * and then reads what it did. That means the next started activity, the book left in ParamsRefPool
 * under media_meta, the visible page and pager item, dialogs and notifications. Where one test
 * covers several routes, newIntent sends further intents to the same activity.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.OnlineViewsFrame;
import com.torbedor.ting.modules.online.SingleOnlineActivity;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.shelf.ShelfFrame;
import com.torbedor.ting.splash.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** Job 5: links, files and the extras of notifications and the widget routed into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class IntentRoutingTest {

	@After
	public void releasePlayer() throws Exception {
		// Releases any player a test started and waits for background work, so playback or a
		// running task does not carry into the next test.
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
		AppState.awaitBackgroundWork();
	}

	@Test
	public void aStoreLinkOpensThatBooksDetailPage() throws Exception {
		AppStarter.start();

		Activity main = MainScreen.open(link("zyting.odata://store/1001")).get();

		// The detail page is started as PlaylistActivity. The book it shows is handed over through
		// ParamsRefPool, not through the intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		ShelfItemData detail = ParamsRefPool.Instance.tryGetParam("media_meta", ShelfItemData.class);
		assertEquals("1001", detail.getBookId());
	}

	@Test
	public void aNavtabLinkOpensThatTabOfTheStore() throws Exception {
		AppStarter.start();

		Activity main = MainScreen.open(link("zyting.odata://navtab/3")).get();

		OnlineViewsFrame store = Views.find(main.findViewById(R.id.viewsSwitcher), OnlineViewsFrame.class);
		assertEquals(View.VISIBLE, store.getVisibility());
		// The number after navtab is the pager index, so 3 selects item 3.
		assertEquals(3, ((ViewPager) store.findViewById(R.id.webViewsPager)).getCurrentItem());
	}

	@Test
	public void anOpenurlLinkOpensOnlyPagesOfTheStoresOwnHosts() throws Exception {
		AppStarter.start();
		ActivityController<MainNavigationActivity> main = MainScreen
				.open(link("zyting.odata://openurl/http://audio.book-portal.example/zt.php"));

		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SingleOnlineActivity.class.getName(), next.getComponent().getClassName());
		// The url after openurl/ is passed on whole as nav_url.
		assertEquals("http://audio.book-portal.example/zt.php", next.getStringExtra("nav_url"));

		// A host other than the store's own opens nothing.
		main.newIntent(link("zyting.odata://openurl/http://elsewhere.example/zt.php"));
		Views.idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void aLinkWithoutItsPathSegmentIsOnlyLogged() throws Exception {
		AppStarter.start();

		// System.err is swapped for a buffer while the screen opens, to capture what is printed.
		// It is put back in finally even if opening fails.
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		System.setErr(new PrintStream(logged, true));
		Activity main;
		try {
			main = MainScreen.open(link("zyting.odata://store")).get();
		} finally {
			System.setErr(err);
		}

		// Nothing is started and the activity stays open: the IndexOutOfBoundsException from
		// processOdataProtocol is caught and only printed.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		String log = logged.toString();
		assertTrue(log, log.contains("java.lang.IndexOutOfBoundsException")
				&& log.contains("MainNavigationActivity.processOdataProtocol"));
	}

	@Test
	public void aLocalAudioFilesPathPlaysThatFileOfItsBook() throws Exception {
		TingPlayerService player = AppStarter.start();
		Books.local("Opened", 60000, "01.mp3", "02.mp3");
		// The path is that of the second file of the book "Opened" under external storage.
		File second = new File(new File(Environment.getExternalStorageDirectory(), "Opened"), "02.mp3");

		Activity main = MainScreen.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(second))
				.setClass(RuntimeEnvironment.getApplication(), MainNavigationActivity.class)).get();

		// Waits both for the started playlist and for playback, since they happen at different
		// times.
		AppStarter.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && player.isPlaying());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Opened", player.getCurrentPlayBag().getTitle());
		// The second file plays, at index 1, because indexes start at 0.
		assertEquals(1, player.getCurrentPlayIndex());
	}

	@Test
	public void theCurrentPlayingNotificationOpensThePlayingBook() throws Exception {
		TingPlayerService player = AppStarter.start();
		ShelfItemData book = Books.local("Playing", 60000, "01.mp3");
		player.play(new PlayTask(book));
		AppStarter.waitFor(player::isPlaying);
		// The intent that the foreground notification's contentIntent would send.
		Intent tapped = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();

		Activity main = MainScreen.open(tapped).get();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		ShelfItemData opened = ParamsRefPool.Instance.tryGetParam("media_meta", ShelfItemData.class);
		assertEquals("Playing", opened.getTitle());
	}

	@Test
	public void theNoticeNotificationShowsItsNoticeAndGoesAway() throws Exception {
		AppStarter.start();
		// Posts the notice notification, whose tap intent is then opened.
		MessageNotifyToolkit.showNoticeCast("Title", "Content");
		Intent tapped = notificationIntent(MessageNotifyToolkit.NotifierIds.OnGoing_NoticeNewsId);

		MainScreen.open(tapped);

		Dialog notice = Views.dialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_noticenewstitle),
				((TextView) notice.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Title", ((TextView) notice.findViewById(R.id.tvContent)).getText().toString());
		assertEquals("Content", ((TextView) notice.findViewById(R.id.tvSecondaryContent)).getText().toString());
		// Opening the notice also cancels its notification.
		assertNull(Views.notification(MessageNotifyToolkit.NotifierIds.OnGoing_NoticeNewsId));
	}

	@Test
	public void theShelfAndStoreExtrasOpenTheirPages() throws Exception {
		AppStarter.start();
		MessageNotifyToolkit.showUpdateBooks("Updated", "2 books");
		ActivityController<MainNavigationActivity> main = MainScreen
				.open(notificationIntent(MessageNotifyToolkit.NotifierIds.OnGoing_BooksUpdate));
		View pages = main.get().findViewById(R.id.viewsSwitcher);
		ShelfFrame shelf = Views.find(pages, ShelfFrame.class);
		OnlineViewsFrame store = Views.find(pages, OnlineViewsFrame.class);

		assertEquals(View.VISIBLE, shelf.getVisibility());
		// The update notification's intent opens the shelf at pager item 2 and clears that
		// notification.
		assertEquals("the updates page", 2, ((ViewPager) shelf.findViewById(R.id.vpContaner)).getCurrentItem());
		assertNull(Views.notification(MessageNotifyToolkit.NotifierIds.OnGoing_BooksUpdate));

		main.newIntent(usage("download_mgr"));
		Views.idle();
		// download_mgr moves the same shelf to item 0.
		assertEquals("the downloads page", 0, ((ViewPager) shelf.findViewById(R.id.vpContaner)).getCurrentItem());

		// open_online shows the store and hides the shelf, and NAVIGATION_TARGET_ONLINE_INDEX 4
		// selects store page 4.
		main.newIntent(usage("open_online").putExtra("NAVIGATION_TARGET_ONLINE_INDEX", 4));
		Views.idle();
		assertEquals(View.VISIBLE, store.getVisibility());
		assertEquals(View.GONE, shelf.getVisibility());
		assertEquals(4, ((ViewPager) store.findViewById(R.id.webViewsPager)).getCurrentItem());
	}

	@Test
	public void theWidgetsBookOpensOnAColdStartThroughTheSplash() throws Exception {
		AppStarter.start();
		Application app = RuntimeEnvironment.getApplication();
		ShelfItemData book = Books.local("Widget", 60000, "01.mp3");
		Intent widgetTap = usage("openshelfmedia").putExtra("openshelfmedia_id", book.getTid());
		// a cold start: the player is not bound yet
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceDisconnected(new ComponentName(app, TingPlayerService.class));
		// Created only, not resumed: without a bound player, the main screen sends the intent on
		// to the splash.
		Activity bounced = Robolectric.buildActivity(MainNavigationActivity.class, widgetTap).create().get();
		Intent toSplash = shadowOf(bounced).getNextStartedActivity();
		Views.idle(); // the player is bound meanwhile

		Activity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
		Views.idle();
		// The splash passes openshelfmedia_id on to the main screen unchanged.
		Intent toMain = shadowOf(splash).getNextStartedActivity();
		assertEquals(book.getTid(), toMain.getIntExtra("openshelfmedia_id", -1));
		Activity main = MainScreen.open(toMain).get();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		ShelfItemData opened = ParamsRefPool.Instance.tryGetParam("media_meta", ShelfItemData.class);
		assertEquals("Widget", opened.getTitle());
	}

	@Test
	public void retryFailureDownloadsDropsTheFailuresOfBooksNoLongerDownloadedAndClearsTheirTip() throws Exception {
		AppStarter.start();
		// A failed download for a book "gone" that is not on the shelf.
		DownloadSrvFacade.Instance.failureTasks
				.add(new DownloadTask.Request("gone", 0, "http://audio.book-portal.example/x.mp3", "/x.mp3", 0));
		MessageNotifyToolkit.showPartialDownloaded(1);

		MainScreen.open(usage("retry_failure_downloads"));

		// retry_failure_downloads removes it instead of retrying, clears the partial-download
		// notification and sends the emptyrefresh broadcast.
		assertTrue(DownloadSrvFacade.Instance.failureTasks.isEmpty());
		assertNull(Views.notification(MessageNotifyToolkit.NotifierIds.OnGoingOrRunning_DownloadMgr));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.sopaco.corp.tiger.contracts.emptyrefresh".equals(i.getAction())));
	}

	private static Intent link(String uri) {
		// An ACTION_VIEW intent carrying the link's uri, aimed at the main screen.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(),
				MainNavigationActivity.class);
	}

	private static Intent usage(String value) {
		// The extra key is spelled intent_useage, as the app reads it.
		return new Intent(RuntimeEnvironment.getApplication(), MainNavigationActivity.class).putExtra("intent_useage",
				value);
	}

	/** The intent that a tap on the notification sends. */
	private static Intent notificationIntent(int id) {
		// Reads the intent saved in the notification's PendingIntent, which is what a tap sends.
		return shadowOf(Views.notification(id).contentIntent).getSavedIntent();
	}
}
