/*
 * Plays a three-chapter local book of five-second chapters, turns on auto return and picks
 * stop-after-two-chapters on the player panel. Simulated time then runs until the schedule ends.
 * Afterwards it checks exit code 0, a stopped player, a finishing page and an app no longer
 * counted as initialized.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 14: with auto exit set, the end of a stop schedule ends the app. The app ends its process with
 * System.exit(0) (AppModule.exitApp); ExitTrap turns that call into an exception the test sees, after
 * every step the app takes before it. A class of its own: the app is gone afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoExitTest {

	@Test
	@Config(shadows = ServiceIntentsOfTarget16.class)
	public void theEndOfTheChaptersScheduleWithAutoExitEndsTheApp() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		ShelfItemData book = Books.local("Exit", 5000, "01.mp3", "02.mp3", "03.mp3");
		Activity page = PlayerTest.advancedPanelPlaying(srv, book);
		PlayerBehavior.setIsAutoReturn(true);
		PlayerTest.chooseToStopAfterTwoChapters(page);
		// Idling 6000 ms passes the end of the 5000 ms first chapter, so play moves to index 1,
		// the second chapter.
		PlayerTest.idleFor(6000);
		AppStarter.waitFor(() -> srv.isPlaying() && srv.getCurrentPlayIndex() == 1);

		// Another 6000 ms ends the second chapter and with it the schedule. waitFor(() -> false)
		// can never succeed, so the block ends either through the exit ExitTrap catches or through
		// the ten-second AssertionError.
		Integer exit = ExitTrap.run(() -> {
			PlayerTest.idleFor(6000);
			AppStarter.waitFor(() -> false);
		});

		assertEquals(Integer.valueOf(0), exit);
		assertFalse(srv.isPreparingOrPlaying());
		assertTrue(page.isFinishing());
		assertFalse(AppModule.hasApplicationInitialized());
	}
}
