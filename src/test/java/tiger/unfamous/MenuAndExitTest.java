/*
 * Covers the MENU key popup, BACK on the main screen and exiting through the menu, each test
 * starting the whole app with AppStarter and reaching the popup through menuOf. The menu is the
 * TingMenuView inside the latest PopupWindow Robolectric recorded; its entries are clicked and the
 * results read from shadows: the next started activity, WebView reload counts, window brightness,
 * notifications and registered receivers. The exit test runs the click inside ExitTrap, which
 * reports the System.exit status, then checks everything the exit tears down.
 * ServiceIntentsOfTarget16 is installed as a shadow for every test here.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.TingSettingActivity;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.OnlineViewsFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** Jobs 7 and 8: the bottom menu of the MENU key, BACK on the main screen and the app's exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceIntentsOfTarget16.class)
public class MenuAndExitTest {

	@After
	public void stopTheLocalServers() {
		// the next test's startup binds their ports again
		AppModule.stopWebProxy();
	}

	@Test
	public void theMenuKeyOpensTheMenuWhoseSettingsEntryOpensTheSettings() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		PopupWindow popup = menuOf(main);
		TingMenuView menu = (TingMenuView) popup.getContentView();

		// Settings must both start TingSettingActivity and dismiss the popup.
		Views.click(menu.findViewById(R.id.menuSetting));

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TingSettingActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(popup.isShowing());
	}

	@Test
	public void refreshReloadsTheStorePageShown() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		OnlineViewsFrame store = Views.find(main.findViewById(R.id.viewsSwitcher), OnlineViewsFrame.class);
		TingMenuView menu = (TingMenuView) menuOf(main).getContentView();

		Views.click(menu.findViewById(R.id.menuPageRefresh));

		// Reloads are summed over every WebView in the store, so exactly one means only the shown
		// page reloaded, not each tab's page.
		int reloads = 0;
		for (WebView page : Views.rowsOf(store, WebView.class))
			reloads += shadowOf(page).getReloadInvocations();
		assertEquals(1, reloads);
	}

	@Test
	public void thePictureAndNightEntriesSwitchTheirModes() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();
		TingMenuView menu = (TingMenuView) menuOf(main).getContentView();
		assertFalse(PlayerBehavior.isWebPageNoPic());
		assertFalse(PlayerBehavior.isNightlyMode());

		// A known system brightness of 128, so leaving night mode can be checked against 128/255.
		Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

		Views.click(menu.findViewById(R.id.menuPageNoPic));
		Views.click(menu.findViewById(R.id.menuNightly));

		assertTrue(PlayerBehavior.isWebPageNoPic());
		// Each toggle swaps its entry for the opposite one: the pressed entry goes GONE and its
		// counterpart becomes VISIBLE.
		assertEquals(View.GONE, menu.findViewById(R.id.menuPageNoPic).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menuPagePic).getVisibility());
		assertTrue(PlayerBehavior.isNightlyMode());
		// Night mode sets the window brightness to 0.1 regardless of the system value.
		assertEquals(0.1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(View.GONE, menu.findViewById(R.id.menuNightly).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menuDaily).getVisibility());

		Views.click(menu.findViewById(R.id.menuPagePic));
		Views.click(menu.findViewById(R.id.menuDaily));
		assertFalse(PlayerBehavior.isWebPageNoPic());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menuPageNoPic).getVisibility());
		assertFalse(PlayerBehavior.isNightlyMode());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menuNightly).getVisibility());
		// Day mode returns the window to the system value scaled from 0-255 to 0-1: 128/255 is
		// about 0.502.
		assertEquals(128 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void backOnTheMainScreenGoesHomeAndKeepsPlaying() throws Exception {
		TingPlayerService player = AppStarter.start();
		Activity main = playing(player, "Backing");
		// BACK is pressed from the shelf tab, not the store.
		Views.tap(main.findViewById(R.id.tabShelf));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Views.idle();

		// BACK starts the home screen instead of finishing the activity, and playback goes on.
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
		assertTrue(player.isPlaying());
	}

	@Test
	public void exitStopsThePlayerClearsTheNotificationsStopsTheLocalServersAndEnds() throws Exception {
		TingPlayerService player = AppStarter.start();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Activity main = playing(player, "Exiting");
		// Both local ports must be listening before the exit, so their closing afterwards shows
		// the exit closed them.
		AppStarter.waitFor(() -> LocalServersTest.listening(9759) && LocalServersTest.listening(9760));
		// A notification exists while playing, so its removal can be seen.
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
		Views.tap(main.findViewById(R.id.tabOnline));
		TingMenuView menu = (TingMenuView) menuOf(main).getContentView();

		// The exit entry is clicked inside ExitTrap, which returns the status passed to
		// System.exit.
		Integer exit = ExitTrap.run(() -> menu.findViewById(R.id.menuExit).performClick());

		assertEquals("System.exit(0)", Integer.valueOf(0), exit);
		assertFalse(player.isPreparingOrPlaying());
		// The service ended itself rather than being stopped from outside.
		assertTrue(shadowOf(player).isStoppedBySelf());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(main.isFinishing());
		// The exit unregisters the media button receiver and leaves no HEADSET_PLUG receiver.
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON))
				.contains(AppModule.mediaButtonReceiver));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.HEADSET_PLUG")));
		// The download server field is cleared and both ports are closed.
		assertNull(AppModule.HttpDownloadServer);
		assertFalse(LocalServersTest.listening(9759));
		assertFalse(LocalServersTest.listening(9760));
	}

	/** The main screen with book title (a local folder, played last) playing from the bottom player button. */
	private static Activity playing(TingPlayerService player, String title) throws Exception {
		ShelfItemData book = Books.local(title, 60000, "01.mp3");
		// A last-played time of now, stored through ShelfDataRepo, makes this book the one the
		// bottom player button picks.
		book.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		Activity main = MainScreen.open(null).get();
		Views.tap(main.findViewById(R.id.btnPlayerCtl));
		AppStarter.waitFor(player::isPlaying);
		// The title check proves the button played this book and not another one on the shelf.
		assertEquals(title, player.getCurrentPlayBag().getTitle());
		return main;
	}

	/** Presses MENU; returns the menu that shows. */
	private static PopupWindow menuOf(Activity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Views.idle();
		// Robolectric records each PopupWindow shown; the latest is the one MENU opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the menu shows", popup != null && popup.isShowing());
		return popup;
	}
}
