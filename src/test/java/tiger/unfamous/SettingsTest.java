/*
 * Opens the settings screen under Robolectric, clicks its rows, and checks that three things
 * agree: the stored preference, what PlayerBehavior reads back, and which switch image the screen
 * shows. The plain switch rows are driven from one table in a single loop. The timer and
 * chapter-stop rows go through their dialogs. isOn tells the switch state from the drawable
 * resource the image was created from, and idle drains the main looper after each click so posted
 * updates have run.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.webview.TingWebBrowser;
import com.torbedor.ting.modules.config.DownloadDirActivity;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.TingSettingActivity;
import com.torbedor.ting.modules.online.OnlineViewsFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 29: the settings screen (TingSettingActivity) and what it stores through PlayerBehavior. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A switch row of the screen: the row, its switch image, the key it is stored under, how PlayerBehavior reads it. */
	private static final class Switch {
		/**
		 * View id of the row that is clicked.
		 */
		final int row;
		/**
		 * View id of the switch image that isOn reads.
		 */
		final int image;
		/**
		 * Preference key read directly through SPHelper.
		 */
		final String key;
		/**
		 * Reads the same setting through PlayerBehavior, so the test checks that the raw key and
		 * the app's reader agree.
		 */
		final BooleanSupplier value;

		Switch(int row, int image, String key, BooleanSupplier value) {
			this.row = row;
			this.image = image;
			this.key = key;
			this.value = value;
		}
	}

	private static final Switch[] SWITCHES = {
			// first: no other setting change may reach the store pages before it
			new Switch(R.id.areaNoPic, R.id.ivSwitchNoPic, "is_web_page_nopic", PlayerBehavior::isWebPageNoPic),
			new Switch(R.id.areaAutoDownload, R.id.ivSwitchAutoDownload, "is_wifi_auto_download",
					PlayerBehavior::isWifiAutoDownload),
			new Switch(R.id.areaTrafficProtect, R.id.ivSwitchTrafficProtect, "is_traffic_protection_enable",
					PlayerBehavior::isTrafficProtectionEnable),
			new Switch(R.id.areaAutoFlyMode, R.id.ivSwitchAutoFlyMode, "is_auto_flay_mode", PlayerBehavior::isAutoFlyMode),
			new Switch(R.id.areaVolumnBehavior, R.id.ivVolumnBehavior, "is_volumn_change_step",
					PlayerBehavior::isVolumeToStep),
			new Switch(R.id.areaAutoReturn, R.id.ivSwitchAutoReturn, "is_auto_return", PlayerBehavior::isAutoReturn),
			new Switch(R.id.areaAutoContinue, R.id.ivSwitchAutoContinue, "is_auto_play_next_chapter",
					PlayerBehavior::isAutoPlayNextChapter), };

	@Test
	public void eachSwitchRowFlipsItsStoredSettingAndAReopenedScreenShowsIt() throws Exception {
		AppStarter.start();
		// No-pictures is forced on before the store opens, so its pages are created blocking
		// network images, and the first flip in the loop must reach them.
		PlayerBehavior.setIsWebPageNoPic(true);
		Activity main = MainScreen.onStore();
		List<TingWebBrowser> storePages = Views.rowsOf(
				Views.find(main.findViewById(R.id.viewsSwitcher), OnlineViewsFrame.class), TingWebBrowser.class);
		assertTrue(storePages.get(0).getSettings().getBlockNetworkImage());
		TingSettingActivity settings = open();
		boolean[] before = new boolean[SWITCHES.length];

		for (int i = 0; i < SWITCHES.length; i++) {
			Switch sw = SWITCHES[i];
			// The starting value is read rather than assumed, so the loop holds for any defaults.
			// A switch stored true must show on, and after one click must read false from the
			// store, from PlayerBehavior and from the image.
			before[i] = sw.value.getAsBoolean();
			assertEquals(sw.key + " shown as stored", before[i], isOn(settings, sw.image));
			settings.findViewById(sw.row).performClick();
			idle();
			// The default passed to getBoolean is the old value, so a key the click never wrote
			// reads as unchanged and fails the check.
			assertEquals(sw.key, !before[i], SPHelper.getInstance().getBoolean(sw.key, before[i]));
			assertEquals(sw.key, !before[i], sw.value.getAsBoolean());
			assertEquals(sw.key + " switch", !before[i], isOn(settings, sw.image));
		}

		// These pages were created before the flip, so the check shows the change reaches pages
		// that already exist.
		for (TingWebBrowser page : storePages)
			assertFalse("a store page made with no pictures shows them again", page.getSettings().getBlockNetworkImage());
		// A freshly built screen must show every flipped value, so the values have to come from
		// storage.
		TingSettingActivity reopened = open();
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(SWITCHES[i].key + " after reopening", !before[i], isOn(reopened, SWITCHES[i].image));
	}

	@Test
	public void theTimerRowSetsTheStopTimeAndTurnsOnTheTimedStopAndContinuousPlay() throws Exception {
		AppStarter.start();
		// Continuous play is turned off first, so the later assert proves that setting the timer
		// turns it on.
		PlayerBehavior.setIsAutoPlayNextChapter(false);
		PlayerBehavior.setTimedAutoStopTime(0, 10);
		TingSettingActivity settings = open();

		settings.findViewById(R.id.areaAutoPause).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("00", ((TextView) dialog.findViewById(R.id.tvHour)).getText().toString());
		assertEquals("10", ((TextView) dialog.findViewById(R.id.tvMinute)).getText().toString());
		// One tap each on hour-up and minute-up takes 0:10 to 1:20, as the asserts show: the hour
		// rises by 1 and the minute by 10.
		dialog.findViewById(R.id.btnUpHour).performClick();
		dialog.findViewById(R.id.btnUpMinute).performClick();
		dialog.findViewById(R.id.btnYes).performClick();
		idle();

		assertEquals(1, PlayerBehavior.getTimedAutoStopTimeHour());
		assertEquals(20, PlayerBehavior.getTimedAutoStopTimeMinute());
		// 1 h 20 min is 80 minutes: 80 × 60 × 1000 = 4,800,000 ms.
		assertEquals(80 * 60 * 1000L, PlayerBehavior.getTimedAutoStop());
		assertTrue(PlayerBehavior.hasEnableTimedNumStop());
		assertTrue(PlayerBehavior.isAutoPlayNextChapter());
		assertTrue(isOn(settings, R.id.ivSwitchTiming));
		assertTrue(isOn(settings, R.id.ivSwitchAutoContinue));

		// Clicking the row again turns the timed stop off, while the stored hour and minute stay.
		settings.findViewById(R.id.areaAutoPause).performClick();
		idle();
		assertFalse(PlayerBehavior.hasEnableTimedNumStop());
		assertFalse(isOn(settings, R.id.ivSwitchTiming));
		assertEquals("the time is kept", 1, PlayerBehavior.getTimedAutoStopTimeHour());
	}

	@Test
	public void theChapterStopRowStoresTheChosenCountAndTurningContinuousPlayOffEndsIt() throws Exception {
		AppStarter.start();
		PlayerBehavior.setEnableAutoStopChaptersNum(false);
		PlayerBehavior.setIsAutoPlayNextChapter(false);
		TingSettingActivity settings = open();

		settings.findViewById(R.id.areaChaptersStop).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.lvChaptersChooser);
		// The row view is taken from the adapter instead of from the list's children; index 2 is
		// the third choice, which the asserts show stores a count of 3.
		choices.getAdapter().getView(2, null, choices).findViewById(R.id.layoutRoot).performClick();
		dialog.findViewById(R.id.btnYes).performClick();
		idle();

		assertEquals(3, PlayerBehavior.getAutoStopChaptersNum());
		assertTrue(PlayerBehavior.hasEnableAutoStopChaptersNum());
		assertTrue("stopping after 3 chapters plays on", PlayerBehavior.isAutoPlayNextChapter());
		assertTrue(isOn(settings, R.id.ivSwitchChapter));

		// Turning continuous play off also switches the chapter stop off, since that stop only
		// works while chapters play on.
		settings.findViewById(R.id.areaAutoContinue).performClick();
		idle();
		assertFalse(PlayerBehavior.isAutoPlayNextChapter());
		assertFalse(PlayerBehavior.hasEnableAutoStopChaptersNum());
		assertFalse(isOn(settings, R.id.ivSwitchChapter));
	}

	@Test
	public void clearingTheCacheEmptiesTheCacheDir() throws Exception {
		AppStarter.start();
		TingSettingActivity settings = open();
		File cache = settings.getCacheDir();
		// Two files are created so the cache directory is not empty before clearing.
		new File(cache, "page.html").createNewFile();
		new File(cache, "picture.jpg").createNewFile();

		settings.findViewById(R.id.areaClearCache).performClick();

		// Clearing finishes later than the click, so the test waits for the directory to empty and
		// then for the confirmation toast.
		AppStarter.waitFor(() -> cache.list().length == 0);
		AppStarter.waitFor(() -> "已清除！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theDownloadDirRowShowsTheDirAndOpensDownloadDirActivity() throws Exception {
		AppStarter.start();
		TingSettingActivity settings = open();
		assertEquals(PlayerBehavior.getDownloadDir(), ((TextView) settings.findViewById(R.id.tvDownloadDir)).getText());

		settings.findViewById(R.id.areaDownloadDir).performClick();

		// The started intent is only recorded and not run, so only its target class is checked.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(DownloadDirActivity.class.getName(), next.getComponent().getClassName());
	}

	private static TingSettingActivity open() {
		// setup runs the activity through create, start and resume before it is returned.
		TingSettingActivity settings = Robolectric.buildActivity(TingSettingActivity.class).setup().get();
		idle();
		return settings;
	}

	private static boolean isOn(TingSettingActivity settings, int switchId) {
		// Reads the resource id the switch drawable was created from. The assert rejects any other
		// image, so an unexpected drawable fails the test instead of being read as off.
		int shown = shadowOf(((ImageView) settings.findViewById(switchId)).getDrawable()).getCreatedFromResId();
		assertTrue(shown == R.drawable.switch_on_2 || shown == R.drawable.switch_off_2);
		return shown == R.drawable.switch_on_2;
	}

	private static void idle() {
		// Runs every message queued on the main looper, so handlers posted by a click have
		// finished before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
