/*
 * Tests the player service end to end under Robolectric. start() launches the app, fakes a
 * connected Wi-Fi network, empties the shelf and turns off the chapter-count stop. Each test then
 * builds a book with Books and plays it through the playlist page, the advanced board, the shelf's
 * bar button or the service itself, waiting on the service's state with AppStarter.waitFor.
 * Playback time is moved by idling the main looper, while the sleep timer's wall-clock deadline is
 * read and moved by reflection. After every test the service's player is disposed, also by
 * reflection.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.controls.MySeekBar;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.IPlayer;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.playlist.AdvancedCenterBoard;
import com.torbedor.ting.modules.playlist.PlaylistItemView;
import com.torbedor.ting.modules.playlist.PlaylistView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;
import tiger.unfamous.R;

/** Jobs 13, 14 and 32: playing a book, the stop schedules, and the player's notification. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Test
	public void aChapterTappedInThePlaylistPlaysAndThePanelPausesResumesAndSeeks() throws Exception {
		// Each file of the book is 60000 ms long, the length the seek target below is computed
		// from.
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Panel", 60000, "01.mp3", "02.mp3", "03.mp3");
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));

		// Tapping the row at index 1 plays the second file, 02.mp3.
		Views.tap(chapterRow(page, 1).findViewById(R.id.layoutRoot));
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);
		assertEquals("02.mp3", ((TextView) page.findViewById(R.id.tvMediaName)).getText().toString());

		// The same btnPlay button toggles playback: the first click pauses and the second resumes.
		Views.click(page.findViewById(R.id.btnPlay));
		AppStarter.waitFor(() -> srv.isPaused());
		Views.click(page.findViewById(R.id.btnPlay));
		AppStarter.waitFor(() -> srv.isPlaying());

		// The seek bar belongs to the normal panel, which stays hidden if the advanced panel was
		// the form chosen last.
		showNormalPanel(page);
		// The percent the thumb reports scales the 60000 ms file, so 50 gives 60000 * 50 / 100 =
		// 30000 ms; the wait then allows 1500 ms either side.
		int target = 60000 * dragSeekBarToHalf(page) / 100;
		assertTrue(target > 20000);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - target) < 1500);
	}

	@Test
	public void theCentreBoardPausesResumesStepsFiveSecondsAndChangesChapters() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Board", 60000, "01.mp3", "02.mp3", "03.mp3");
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));
		Views.click(page.findViewById(R.id.beginPlay));
		AppStarter.waitFor(() -> srv.isPlaying());
		Views.tap(page.findViewById(R.id.btnAdvanced));
		AdvancedCenterBoard board = (AdvancedCenterBoard) page.findViewById(R.id.ctlBoard);
		assertTrue(board.isShown());

		// A touch in the centre of the board toggles between pause and play.
		touchBoard(board, 0, 0);
		AppStarter.waitFor(() -> srv.isPaused());
		touchBoard(board, 0, 0);
		AppStarter.waitFor(() -> srv.isPlaying());

		// Seeking to 20000 ms first gives the steps a known start: a touch on the right goes to
		// about 25000, a touch on the left back to about 20000.
		srv.seekToPosition(20000);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 20000) < 600);
		touchBoard(board, 1, 0);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 25000) < 1100);
		touchBoard(board, -1, 0);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 20000) < 1600);

		// The lower sector moves to the next chapter and the upper one back to the previous, and
		// playback goes on across both.
		touchBoard(board, 0, 1);
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);
		touchBoard(board, 0, -1);
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 0);

		// A drag to the ring's right side, a quarter of the way round, seeks to a quarter of the
		// 60000 ms chapter, which is 15000 ms.
		dragRing(board);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 15000) < 1600);
	}

	@Test
	public void theNextChapterStartsAtTheEndOfOneAndTheLastEndsTheBook() throws Exception {
		TingPlayerService srv = start();
		// Two 5000 ms chapters: each six-second idle of the looper runs past the end of one
		// chapter.
		ShelfItemData book = Books.local("Sequel", 5000, "01.mp3", "02.mp3");
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());

		idleFor(6000);
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);
		idleFor(6000);
		// After the last chapter ends the service stops, and it keeps index 1, the last chapter.
		AppStarter.waitFor(() -> !srv.isPreparingOrPlaying());
		assertEquals(1, srv.getCurrentPlayIndex());
	}

	@Test
	public void thePositionIsSavedOnPauseAndTheBarButtonResumesTheLastBookThere() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Resume", 60000, "01.mp3", "02.mp3");
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());
		srv.seekToPosition(30000);
		AppStarter.waitFor(() -> srv.getPlayedPosition() >= 30000);
		// Pausing writes the position to the book's shelf row; the wait polls the repository until
		// that row reaches 30000.
		srv.pause();
		AppStarter.waitFor(() -> ShelfDataRepo.Instance.queryShelfItemByTid(book.getTid()).getPosition() >= 30000);
		srv.stop();
		releasePlayerOf(srv); // goes with the process that ends here

		// A second AppStarter.start plays the part of a new process: with the shelf open the
		// service only prepares the last book's visuals, and the bar button then plays that book
		// from its saved position.
		TingPlayerService restarted = AppStarter.start();
		Activity main = Views.mainOnShelf();
		AppStarter.waitFor(() -> restarted.isMediaVisualOnlyPreparing());
		Views.tap(main.findViewById(R.id.btnPlayerCtl));
		AppStarter.waitFor(() -> restarted.isPlaying());
		assertEquals(book.getTid(), restarted.getCurrentPlayBag().getTid());
		assertTrue(restarted.getPlayedPosition() >= 30000);
	}

	@Test
	public void theBarButtonWithNothingPlayedBeforeSaysSo() throws Exception {
		TingPlayerService srv = start();
		Activity main = Views.mainOnShelf();
		// start() emptied the shelf, so the bar button only shows the no-recent-play toast and the
		// service is given no media.
		Views.tap(main.findViewById(R.id.btnPlayerCtl));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_norecentplay),
				ShadowToast.getTextOfLatestToast());
		assertFalse(srv.hasMediaBag());
	}

	@Test
	public void seekingASelectedButUnpreparedBookStartsAtThatPercentOfTheChapter() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.online("1003");
		// Each of the four chapters gets a media entry whose length is StandInServer's seconds
		// times 1000; setting the last-played time makes this the book the shelf prepares.
		for (int i = 0; i < 4; i++)
			Books.media(StandInServer.mediaUrl("1003", i, 0), StandInServer.book("1003").chapters.get(i).seconds * 1000);
		book.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		Activity main = Views.mainOnShelf();
		AppStarter.waitFor(() -> srv.isMediaVisualOnlyPreparing());
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(ShelfDataRepo.Instance.queryShelfItemByBookId("1003")));

		showNormalPanel(page);
		int percent = dragSeekBarToHalf(page);
		assertTrue(percent > 20);

		AppStarter.waitFor(() -> srv.isPlaying());
		// The expected position takes the first chapter as 20000 ms long, so 50 percent gives
		// 10000, with 600 ms allowed either side.
		assertEquals(20000 * percent / 100, srv.getPlayedPosition(), 600);
	}

	@Test
	public void aMediaErrorOffersTheOtherQualityOrTheLocalCopy() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.online("1001");
		ShelfDataRepo.Instance.lazyLoadChapters(book);
		// A six-second media with an error (extra -1004) scheduled every 500 ms from offset 100 is
		// registered for chapter 0's quality-1 URL.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(6000, 0);
		for (int offset = 100; offset < 6000; offset += 500)
			failing.scheduleErrorAtOffset(offset, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.mediaUrl("1001", 0, 1)), failing);
		// Saving quality 1 as the last one played makes beginPlay choose the failing URL.
		book.setLastPlayedQuality(1);
		ShelfDataRepo.Instance.updateLastPlayedQuality(book);
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));

		Views.click(page.findViewById(R.id.beginPlay));
		// The error raises a dialog offering the other quality; its yes button sets the service to
		// quality 0.
		Dialog offer = Views.dialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.background_player_director_error2switch),
				((TextView) offer.findViewById(R.id.tvContent)).getText().toString());
		Views.click(offer.findViewById(R.id.btnYes));
		assertEquals(0, srv.getCurrentPlayingQuality());

		// the same, with the normal-quality file of the chapter downloaded before
		srv.setCurrentPlayingQuality(1);
		File normalCopy = new File(PATH.getDownloadedChapterPath(book, book.getChapterAt(0), 0));
		normalCopy.getParentFile().mkdirs();
		normalCopy.createNewFile();
		Books.media(normalCopy.getAbsolutePath(), 6000);
		Views.click(page.findViewById(R.id.beginPlay));
		Dialog local = Views.dialog();
		assertTrue(local != offer);
		assertTrue(((TextView) local.findViewById(R.id.tvContent)).getText().toString()
				.contains(RuntimeEnvironment.getApplication().getString(R.string.playerctl_rate_fastlisten)));
		Views.click(local.findViewById(R.id.btnYes));
		assertEquals(0, srv.getCurrentPlayingQuality());
	}

	@Test
	public void theSleepTimerStopsPlaybackAtItsTime() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Sleep", 30 * 60000, "01.mp3");
		Activity page = advancedPanelPlaying(srv, book);

		// The timer dialog opens at 10 minutes, and OK turns the timed stop on.
		Views.tap(page.findViewById(R.id.btnTimeScheduled));
		Dialog dialog = Views.dialog();
		assertEquals("10", ((TextView) dialog.findViewById(R.id.tvMinute)).getText().toString());
		Views.click(dialog.findViewById(R.id.btnYes));
		assertTrue(PlayerBehavior.hasEnableTimedNumStop());

		// The service reads the wall clock, which a test cannot move on: the stop point it keeps is
		// ten minutes ahead of it, and is moved back by those ten minutes as if they had passed.
		long tenMinutes = 10 * 60000;
		// The 5000 ms slack covers the time between the service setting its point and this read.
		assertEquals(System.currentTimeMillis() + tenMinutes, stopPoint(srv), 5000);
		Thread.sleep(2500);
		Views.idle();
		assertTrue("not before its time", srv.isPlaying());

		// Moving the point back ten minutes puts it in the past, and the wait ends once
		// getPlayerState returns 0 and the timed-stop flag has been cleared.
		setStopPoint(srv, stopPoint(srv) - tenMinutes);
		AppStarter.waitFor(() -> srv.getPlayerState() == 0);
		assertFalse(PlayerBehavior.hasEnableTimedNumStop());
	}

	private static long stopPoint(TingPlayerService srv) throws Exception {
		// The deadline field is private; it holds wall-clock milliseconds, as the comparison with
		// currentTimeMillis shows.
		Field field = TingPlayerService.class.getDeclaredField("scheduledStopTimePoint");
		field.setAccessible(true);
		return field.getLong(srv);
	}

	private static void setStopPoint(TingPlayerService srv, long value) throws Exception {
		Field field = TingPlayerService.class.getDeclaredField("scheduledStopTimePoint");
		field.setAccessible(true);
		field.setLong(srv, value);
	}

	@Test
	public void stopAfterTwoChaptersEndsPlaybackAtTheEndOfTheSecond() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Count", 5000, "01.mp3", "02.mp3", "03.mp3");
		Activity page = advancedPanelPlaying(srv, book);

		// With a stop after two chapters, the first 5000 ms chapter ends, the second plays, and
		// when it ends the service stops on index 1 and the setting turns itself off.
		chooseToStopAfterTwoChapters(page);
		assertTrue(PlayerBehavior.hasEnableAutoStopChaptersNum());
		assertEquals(2, PlayerBehavior.getAutoStopChaptersNum());

		idleFor(6000);
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);
		idleFor(6000);
		AppStarter.waitFor(() -> !srv.isPreparingOrPlaying());
		Views.idle();
		assertEquals(1, srv.getCurrentPlayIndex());
		assertFalse(PlayerBehavior.hasEnableAutoStopChaptersNum());
	}

	/** The advanced panel's chapters button, the second choice ("2集") of its dialog, and OK. */
	static void chooseToStopAfterTwoChapters(Activity page) {
		Views.tap(page.findViewById(R.id.btnChaptersScheduled));
		Dialog dialog = Views.dialog();
		ListView choices = (ListView) dialog.findViewById(R.id.lvChaptersChooser);
		// Row 1 of the chooser is its second choice, and the row's layoutRoot is the view that
		// takes the click.
		Views.click(Views.rows(choices, View.class).get(1).findViewById(R.id.layoutRoot));
		Views.click(dialog.findViewById(R.id.btnYes));
	}

	@Test
	public void theForegroundNotificationShowsTheChapterAndStateAndItsButtonsSendTheirActions() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Notified", 60000, "01.mp3", "02.mp3");
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());

		// The notification is the one from the service's last startForeground call, and it must
		// carry PlayQuickBarId.
		Notification playing = shadowOf(srv).getLastForegroundNotification();
		assertEquals(TingPlayerService.PlayQuickBarId, shadowOf(srv).getLastForegroundNotificationId());
		// contentView is a RemoteViews; applying it inflates a real view tree whose buttons hold
		// the notification's pending intents.
		View bar = playing.contentView.apply(srv, new FrameLayout(srv));
		assertEquals("01.mp3", ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString());
		// The time text ends with the chapter's 60000 ms written as 01:00.
		assertTrue(((TextView) bar.findViewById(R.id.tvTime)).getText().toString().endsWith("01:00"));
		assertNotNull(playing.bigContentView);
		// While playing, the play button sends the pause action; after a pause the rebuilt view's
		// play button sends the play action.
		assertEquals("com.sopaco.corp.tiger.contracts.pause", clickAndGetBroadcast(bar, R.id.ivPlay));
		assertEquals("com.sopaco.corp.tiger.contracts.next", clickAndGetBroadcast(bar, R.id.ivNext));
		assertEquals("com.sopaco.corp.tiger.contracts.backward", clickAndGetBroadcast(bar, R.id.ivPrevious));
		// Tapping the notification opens MainNavigationActivity with intent_useage set to
		// current_playing.
		Intent tap = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(MainNavigationActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("current_playing", tap.getStringExtra("intent_useage"));

		srv.pause();
		AppStarter.waitFor(() -> srv.isPaused());
		View paused = shadowOf(srv).getLastForegroundNotification().contentView.apply(srv, new FrameLayout(srv));
		assertEquals("com.sopaco.corp.tiger.contracts.play", clickAndGetBroadcast(paused, R.id.ivPlay));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotsOfThePlayerControls() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Books.local("Shown", 60000, "01.mp3", "02.mp3");
		Views.mainOnShelf();
		AppStarter.waitFor(() -> srv.isMediaVisualOnlyPreparing());
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));
		AppLauncher.screenshot(page, 131);
		Views.tap(page.findViewById(R.id.btnAdvanced));
		AppLauncher.screenshot(page, 132);
	}

	/** The player of a test keeps its one-second timer running; the next test must not get its ticks. */
	@After
	public void releasePlayer() throws Exception {
		releasePlayerOf(AppModule.getPlayerService());
	}

	/**
	 * Reaches the service's private player field; a null service or player is skipped, as happens
	 * when a test started no playback.
	 */
	static void releasePlayerOf(TingPlayerService srv) throws Exception {
		if (srv == null)
			return;
		Field field = TingPlayerService.class.getDeclaredField("player");
		field.setAccessible(true);
		IPlayer player = (IPlayer) field.get(srv);
		if (player != null)
			player.dispose();
	}

	static TingPlayerService start() throws Exception {
		TingPlayerService srv = AppStarter.start();
		// Every test sees a connected Wi-Fi network through the shadow ConnectivityManager.
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Clearing the shelf and the chapter-count stop removes what an earlier test left in
		// stored state.
		ShelfDataRepo.Instance.deleteAllShelfItem();
		PlayerBehavior.setEnableAutoStopChaptersNum(false);
		return srv;
	}

	/** The book's playlist page, playing, with the advanced panel shown. */
	static Activity advancedPanelPlaying(TingPlayerService srv, ShelfItemData book) throws Exception {
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));
		Views.click(page.findViewById(R.id.beginPlay));
		// The advanced panel is shown only once playback has begun, so its buttons act on a
		// playing book.
		AppStarter.waitFor(() -> srv.isPlaying());
		Views.tap(page.findViewById(R.id.btnAdvanced));
		return page;
	}

	private static View chapterRow(Activity page, int index) throws Exception {
		ListView list = (ListView) Views.find(page.getWindow().getDecorView(), PlaylistView.class)
				.findViewById(R.id.lvPlaylist);
		// Rows appear asynchronously, so the wait ends only once the row at the given index
		// exists.
		AppStarter.waitFor(() -> Views.rows(list, PlaylistItemView.class).size() > index);
		return Views.rows(list, PlaylistItemView.class).get(index);
	}

	/** The panel of the playlist page in its normal form (the form chosen last stays for every page). */
	static void showNormalPanel(Activity page) {
		if (!page.findViewById(R.id.playerCtlPanel).isShown())
			Views.tap(page.findViewById(R.id.btnReportError));
		assertTrue(page.findViewById(R.id.playerCtlPanel).isShown());
	}

	/** Drags the panel's seek bar thumb to the middle; returns the percent the bar reports. */
	private static int dragSeekBarToHalf(Activity page) {
		Views.layout(page);
		MySeekBar bar = (MySeekBar) page.findViewById(R.id.playerProgressbarThumb);
		long now = SystemClock.uptimeMillis();
		// A down event at half the width moves the thumb; getThumbOffset is read before the up
		// event as the percent, for example 50 at the middle.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 1, 0));
		int percent = bar.getThumbOffset();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2, 1, 0));
		Views.idle();
		return percent;
	}

	static void idleFor(long millis) {
		// Moves the main looper's clock forward, so delayed tasks such as the player's one-second
		// ticks run as if that time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void drag(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time act as a tap at (x, y).
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Views.idle();
	}

	/** Touches the board's centre (0, 0) or the sector right (1, 0), left, below (0, 1) or above. */
	private static void touchBoard(AdvancedCenterBoard board, int dx, int dy) {
		android.content.res.Resources res = board.getResources();
		int center = res.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardarea_size_outter) / 2;
		int play = res.getDimensionPixelSize(R.dimen.ctl_playboard_playareasize) / 2;
		// The touch lands at the board's centre plus half the play area plus 4 px in the chosen
		// direction; with a 200 px board and a 60 px play area, the right sector is at (134, 100).
		drag(board, center + dx * (play + 4), center + dy * (play + 4));
	}

	/** Drags the ring's thumb to the right of the ring, a quarter of the way round. */
	private static void dragRing(AdvancedCenterBoard board) {
		android.content.res.Resources res = board.getResources();
		int center = res.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardarea_size_outter) / 2;
		int ring = res.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardprogress_size) / 2;
		// Half the ring's size to the right of the centre lands on the ring's right edge.
		drag(board, center + ring, center);
	}

	/** Clicks the button; the first broadcast it sends that is not the widget's own, or null. */
	static String clickAndGetBroadcast(View notificationView, int buttonId) {
		List<Intent> before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int count = before.size();
		notificationView.findViewById(buttonId).performClick();
		Views.idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only broadcasts sent after the click are scanned, and actions containing "widget" are
		// passed over; null means no other broadcast was sent.
		for (Intent intent : sent.subList(count, sent.size()))
			if (!intent.getAction().contains("widget"))
				return intent.getAction();
		return null;
	}
}
