/*
 * Sends the player-control broadcasts that the notification and the widget use, and checks how
 * TingPlayerService reacts. The tests cover pause and play, the toggle, chapter steps, seeking,
 * and the widget's data request and its reply broadcast. Each test starts the player through
 * PlayerTest, and a book is made the last one played through ShelfDataRepo. Every broadcast is
 * sent by send, which idles the main looper so the receiver has run before the test checks
 * anything. The @After hook releases the player and waits for background work.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tiger.unfamous.R;

/** Job 33: the com.sopaco.corp.tiger.contracts.* broadcasts that MediaControlReceiver gets. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {

	/**
	 * Every action name is appended to this prefix, so "pause" is sent as CONTRACTS + "pause".
	 */
	static final String CONTRACTS = "com.sopaco.corp.tiger.contracts.";

	@Test
	public void pausePlayAndPlayOrPauseStopAndResumeThePlayer() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local("Control", 60000, "01.mp3", "02.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());

		send("pause");
		AppStarter.waitFor(() -> srv.isPaused());
		send("play");
		AppStarter.waitFor(() -> srv.isPlaying());
		// playorpause toggles the player: it pauses while playing and resumes while paused.
		send("playorpause");
		AppStarter.waitFor(() -> srv.isPaused());
		send("playorpause");
		AppStarter.waitFor(() -> srv.isPlaying());
	}

	@Test
	public void nextAndPreviousChangeTheChapterAndForwardAndBackwardStepFiveSeconds() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local("Steps", 60000, "01.mp3", "02.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());

		send("next");
		// next moves to the second file (index 1) and previous returns to the first (index 0).
		// Each step must also leave the player playing.
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);
		send("previous");
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 0);

		srv.seekToPosition(20000);
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 20000) < 600);
		send("forward");
		// Forward adds 5000 ms, so 20000 becomes 25000, and backward returns to about 20000. The
		// allowed slack grows at each check, since playback keeps advancing while the test waits.
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 25000) < 1100);
		send("backward");
		AppStarter.waitFor(() -> Math.abs(srv.getPlayedPosition() - 20000) < 1600);
	}

	@Test
	public void playOrPauseWithNothingToResumeSaysSoAndOtherwisePlaysTheLastBook() throws Exception {
		TingPlayerService srv = PlayerTest.start();

		// With no book played before, the toggle only shows the no-media tip.
		send("playorpause");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_notify_nomedia2play),
				ShadowToast.getTextOfLatestToast());
		assertFalse(srv.hasMediaBag());

		ShelfItemData book = playedBefore(Books.local("Last", 60000, "01.mp3", "02.mp3"));
		send("playorpause");
		AppStarter.waitFor(() -> srv.isPlaying());
		// The resumed book is matched by tid, the shelf's id, rather than by title.
		assertEquals(book.getTid(), srv.getCurrentPlayBag().getTid());
	}

	@Test
	public void playBeforeAnyBookIsSetLoadsNothingAndOtherwisePlaysTheLastBook() throws Exception {
		TingPlayerService srv = PlayerTest.start();

		send("play");
		// Unlike playorpause, this test checks no tip for play. It only checks that nothing gets
		// loaded.
		assertFalse(srv.hasMediaBag());

		ShelfItemData book = playedBefore(Books.local("Resumed", 60000, "01.mp3", "02.mp3"));
		send("play");
		AppStarter.waitFor(() -> srv.isPlaying());
		assertEquals(book.getTid(), srv.getCurrentPlayBag().getTid());
	}

	@Test
	public void widgetInitRequestAnswersWithThePlayersData() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		ShelfItemData book = Books.local("Shown", 60000, "01.mp3", "02.mp3");
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());
		srv.seekToPosition(30000);
		AppStarter.waitFor(() -> srv.getPlayedPosition() >= 30000);

		send("widgetinireq");

		Intent answer = lastBroadcast(CONTRACTS + "widgetiniresp");
		assertEquals("01.mp3", answer.getStringExtra("Widget_DATAFILL_MEDIA_TITLE"));
		// At 30 s into a 60 s file the time string reads "00:3x/01:00" and the percent is 50, give
		// or take 2.
		assertTrue(answer.getStringExtra("Widget_DATAFILL_MEDIA_TIMESTR").matches("00:3\\d/01:00"));
		assertEquals(50, answer.getIntExtra("Widget_DATAFILL_MEDIA_PERCENT", -1), 2);
		assertEquals(3, answer.getIntExtra("Widget_DATAFILL_PLAY_STATE", -1));
		assertEquals(book.getTid(), answer.getIntExtra("openshelfmedia_id", -1));
		// The default of true means that a missing extra also fails this check.
		assertFalse(answer.getBooleanExtra("Widget_DATAFILL_MEDIA_ISFROMONLINE", true));
		// The cover path is taken from the book's title through PATH.getCoverPath.
		assertEquals(PATH.getCoverPath("Shown"), answer.getStringExtra("Widget_DATAFILL_MEDIA_COVERPATH"));
	}

	@Test
	public void widgetInitRequestWithNothingPlayedAnswersWithTheAppsName() throws Exception {
		PlayerTest.start();

		send("widgetinireq");

		Intent answer = lastBroadcast(CONTRACTS + "widgetiniresp");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
				answer.getStringExtra("Widget_DATAFILL_MEDIA_TITLE"));
		// With nothing played, the reply uses the app's name, zero times and an empty cover path,
		// and it leaves out the shelf id.
		assertEquals("00:00/00:00", answer.getStringExtra("Widget_DATAFILL_MEDIA_TIMESTR"));
		assertEquals("", answer.getStringExtra("Widget_DATAFILL_MEDIA_COVERPATH"));
		assertFalse(answer.hasExtra("openshelfmedia_id"));
	}

	/**
	 * The app not yet started (the test's Application stands in for TingApplication, and AppStarter
	 * is not run): the receiver runs the app's own startup, AppModule.startupOnce, and forwards the
	 * action to TingPlayerService. Android runs the service's starts, queued while the receiver ran,
	 * before the binding's connection arrives.
	 */
	@Test
	public void theServiceStartedWithAForwardedControlDoesIt() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		ShelfItemData book = playedBefore(Books.local("Forwarded", 60000, "01.mp3", "02.mp3"));
		Application app = RuntimeEnvironment.getApplication();

		// what MediaControlReceiver hands on when a control arrives before the app started
		srv.onStartCommand(new Intent(app, TingPlayerService.class).setAction(CONTRACTS + "playorpause"), 0, 1);

		AppStarter.waitFor(() -> srv.isPlaying());
		assertEquals(book.getTid(), srv.getCurrentPlayBag().getTid());
	}

	@After
	public void releasePlayer() throws Exception {
		// The player is released first, and pending background work is then awaited so none of it
		// runs on into the next test.
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
		AppState.awaitBackgroundWork();
	}

	/** The broadcast as the notification's or the widget's button sends it. */
	static void send(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CONTRACTS + action));
		// Idling runs the receiver on the main looper before send returns.
		Views.idle();
	}

	/**
	 * Scans from the newest broadcast back to the oldest, so the latest match is returned. It
	 * throws an AssertionError when nothing matches.
	 */
	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		throw new AssertionError("no broadcast " + action);
	}

	/** The book as the last one played in an earlier run. */
	private static ShelfItemData playedBefore(ShelfItemData book) {
		// The last-played time is set to now and then saved, making this book the one that play
		// and playorpause resume.
		book.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		return book;
	}
}
