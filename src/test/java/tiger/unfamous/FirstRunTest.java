/*
 * Checks a first run. The main screen starts the welcome guide only once, and the overlay hints
 * appear only once. After the guide, the licence dialog asks for consent and either keeps it or
 * ends the app. Settings written by one step are what stop the guide, hints or licence from coming
 * back. Each test therefore opens the main screen a second time to see that.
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
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.controls.OnlineGuide;
import com.torbedor.ting.controls.PlayerButtonGuide;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.splash.GuideConfig;
import com.torbedor.ting.splash.NewGuideActivity;
import com.torbedor.ting.splash.NewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** Job 4: the welcome guide, the one-time overlay hints and the licence of a first run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceIntentsOfTarget16.class)
public class FirstRunTest {

	@Test
	public void theWelcomeGuideOpensOnceShowsEnterNearItsEndAndBackLeavesIt() throws Exception {
		AppStarter.start();

		Activity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		// The guide is only requested here; the test builds the guide activity from that intent
		// itself.
		Intent guideIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		Activity guide = Robolectric.buildActivity(NewGuideActivity.class, guideIntent).setup().get();
		assertTrue(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0) instanceof NewerFragment);
		// Lets posted layout work run before the button's visibility is read.
		Views.idle();
		View enter = guide.findViewById(R.id.btnEnter);
		assertEquals(View.GONE, enter.getVisibility());
		// Integer.MAX_VALUE asks for the farthest scroll position, the end of the picture.
		guide.findViewById(R.id.svArea).scrollTo(0, Integer.MAX_VALUE);
		Views.idle();
		assertEquals("the picture scrolls to its end, where Enter shows", View.VISIBLE, enter.getVisibility());
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Views.idle();
		assertTrue(guide.isFinishing());

		// A second main screen in the same test stands for a later run.
		Activity nextRun = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		assertNull("no guide the second time", shadowOf(nextRun).getNextStartedActivity());
		assertTrue(GuideConfig.hasShownEnterGuide());
	}

	@Test
	public void theOverlayHintsShowOnlyOnce() throws Exception {
		TingPlayerService player = AppStarter.start();
		// A book played a moment ago gives the player button something to play.
		ShelfItemData book = Books.local("Hinted", 60000, "01.mp3");
		book.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		Activity main = MainScreen.open(null).get();
		View store = main.findViewById(R.id.tabOnline);
		View shelf = main.findViewById(R.id.tabShelf);
		View mainLayout = main.findViewById(R.id.mainLayout);
		View playerButton = main.findViewById(R.id.btnPlayerCtl);

		// The store and shelf taps repeat, and the player button is pressed three times with a
		// wait for play or pause each time. Each hint thus gets more than one chance to show.
		Views.tap(store);
		Views.tap(shelf);
		Views.tap(store);
		Views.tap(playerButton);
		AppStarter.waitFor(player::isPlaying);
		Views.tap(playerButton);
		AppStarter.waitFor(player::isPaused);
		Views.tap(playerButton);
		AppStarter.waitFor(player::isPlaying);
		Views.idle();

		// Only one of each hint, however often it was triggered.
		assertEquals("store hint", 1, Views.rowsOf(main.findViewById(R.id.viewsSwitcher), OnlineGuide.class).size());
		assertEquals("player button hint", 1, Views.rowsOf(mainLayout, PlayerButtonGuide.class).size());

		Activity nextRun = MainScreen.open(null).get();
		Views.tap(nextRun.findViewById(R.id.tabOnline));
		assertEquals(0, Views.rowsOf(nextRun.findViewById(R.id.viewsSwitcher), OnlineGuide.class).size());
	}

	@Test
	public void afterTheGuideTheLicenceShowsItsTextAndAcceptingKeepsTheConsent() throws Exception {
		AppStarter.start();
		ActivityController<MainNavigationActivity> main = licenceAfterTheGuide();
		Dialog licence = Views.dialog();
		Application app = RuntimeEnvironment.getApplication();
		// Read with the platform's default charset and compared with the dialog text as a whole.
		InputStream raw = app.getResources().openRawResource(R.raw.lisence);
		String text = new String(raw.readAllBytes());
		raw.close();
		assertEquals(text, ((TextView) licence.findViewById(R.id.tvContent)).getText().toString());

		Views.click(licence.findViewById(R.id.btnYes));

		assertTrue(SPHelper.getInstance().getBoolean("app_lisence_allowed", false));
		assertFalse(licence.isShowing());
		// A pause, stop and resume must not bring the licence back once consent is kept.
		main.pause().stop().restart().resume();
		Views.idle();
		assertFalse("not asked again", aDialogShows());
	}

	@Test
	public void rejectingTheLicenceExitsTheApp() throws Exception {
		AppStarter.start();
		licenceAfterTheGuide();
		Dialog licence = Views.dialog();

		// The click ends in System.exit, which ExitTrap turns into a returned status.
		Integer exit = ExitTrap.run(() -> licence.findViewById(R.id.btnNo).performClick());

		assertEquals(Integer.valueOf(0), exit);
		// Rejecting keeps no consent.
		assertFalse(SPHelper.getInstance().getBoolean("app_lisence_allowed", false));
	}

	/** A first run: the main screen opens the guide, the user leaves it, the main screen comes back. */
	private static ActivityController<MainNavigationActivity> licenceAfterTheGuide() {
		// The main screen shows no licence while the guide is pending.
		ActivityController<MainNavigationActivity> main = Robolectric.buildActivity(MainNavigationActivity.class)
				.setup();
		assertFalse("no licence before the guide", aDialogShows());
		Intent guideIntent = shadowOf(main.get()).getNextStartedActivity();
		// Paused and stopped while the guide is in front, as when one activity covers another.
		main.pause().stop();
		Activity guide = Robolectric.buildActivity(NewGuideActivity.class, guideIntent).setup().get();
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Returning to the main screen after the guide is what brings up the licence.
		main.restart().resume();
		Views.idle();
		return main;
	}

	private static boolean aDialogShows() {
		// Only the latest dialog is looked at.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}
}
