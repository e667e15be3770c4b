/*
 * Drives the launch path and the main screen under Robolectric. It checks that the splash hands
 * over to MainNavigationActivity after its delay, and that the main screen sends the user back to
 * the splash while the player service is unbound. It also checks that each tab shows only its own
 * page, and it covers the player button's tap and upward drag. Every test first starts the app
 * through AppStarter, and most open the main screen through MainScreen. Books are made recent
 * through ShelfDataRepo before the screen is opened.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.ting.base.ScreenInfo;
import com.torbedor.ting.controls.DrawerLayout;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.gui.ViewsSwitcher;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.localfiles.LocalFileView;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.OnlineViewsFrame;
import com.torbedor.ting.modules.onlinenav.OnlineNavView;
import com.torbedor.ting.modules.shelf.ShelfFrame;
import com.torbedor.ting.splash.GuideConfig;
import com.torbedor.ting.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 3 and 6: the splash, the main screen with its four tabs, the bottom player button and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for the screenshots
	public void theSplashShowsThenAfterItsDelayOpensTheMainScreenWithItsFourTabs() throws Exception {
		AppStarter.start();
		GuideConfig.setShownEnterGuide(true);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app,
				SplashActivity.class);

		// a splash window is current, but its picture is not cached yet
		SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The window runs from one hour before now to one hour after, formatted to the minute, so
		// the splash is current whatever the clock says.
		PlayerBehavior.setSplashStartTime(minutes.format(new Date(System.currentTimeMillis() - 3600000L)));
		PlayerBehavior.setSplashEndTime(minutes.format(new Date(System.currentTimeMillis() + 3600000L)));
		// This URL has never been downloaded, so the splash has no cached picture to show.
		PlayerBehavior.setSplashUrl("http://splash.example/splash/20261214.png");

		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// With no cached picture, ivBg stays empty and only the layout's splash_background is
		// visible.
		assertNull(((ImageView) splash.findViewById(R.id.ivBg)).getDrawable());
		View layout = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash_background, shadowOf(layout.getBackground()).getCreatedFromResId());
		AppLauncher.screenshot(splash, 1);
		// Nothing has started after 400 ms but something has by 500 ms, so the splash delay lies
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull("still on the splash", shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The main screen is built from the intent the splash started, just as Android would
		// deliver it.
		Activity main = Robolectric.buildActivity(MainNavigationActivity.class, next).setup().get();
		Views.idle();
		AppLauncher.screenshot(main, 2);
		View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof RootPanel);
		assertTrue(((RootPanel) content).getChildAt(0) instanceof DrawerLayout);
		assertEquals(4, ((ViewsSwitcher) main.findViewById(R.id.viewsSwitcher)).getChildCount());
		assertEquals(app.getString(R.string.tab_online), tabText(main, R.id.tabOnline));
		assertEquals(app.getString(R.string.tab_shelf), tabText(main, R.id.tabShelf));
		assertEquals(app.getString(R.string.tab_localfile), tabText(main, R.id.tabLocal));
		assertEquals(app.getString(R.string.tab_navigation), tabText(main, R.id.tabNavigation));
	}

	@Test
	public void withoutABoundPlayerTheMainScreenReopensTheSplashWithItsActionAndData() throws Exception {
		AppStarter.start();
		Application app = RuntimeEnvironment.getApplication();
		// the player's process has gone: Android tells the app's connection
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceDisconnected(new ComponentName(app, TingPlayerService.class));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zyting.odata://store/1001")).setClass(app,
				MainNavigationActivity.class);

		// Only create() is run, so the redirect must happen in onCreate, before start or resume.
		Activity main = Robolectric.buildActivity(MainNavigationActivity.class, link).create().get();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// The action and data reach the splash unchanged, so the deep link survives the restart.
		assertEquals(Uri.parse("zyting.odata://store/1001"), next.getData());
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachTabShowsItsPageAndUnchecksTheOthers() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.open(null).get();
		ViewsSwitcher pages = (ViewsSwitcher) main.findViewById(R.id.viewsSwitcher);
		// The two arrays are parallel, and their index is also the page's child index in the
		// switcher. Tab i must show the page at index i with type pageTypes[i].
		int[] tabs = { R.id.tabShelf, R.id.tabOnline, R.id.tabLocal, R.id.tabNavigation };
		Class<?>[] pageTypes = { ShelfFrame.class, OnlineViewsFrame.class, LocalFileView.class, OnlineNavView.class };
		int checked = main.getColor(R.color.tab_text_pressed);
		int unchecked = main.getColor(R.color.tab_text_nonrmal);

		for (int i = 0; i < tabs.length; i++) {
			Views.tap(main.findViewById(tabs[i]));
			for (int j = 0; j < tabs.length; j++) {
				View page = pages.getChildAt(j);
				assertTrue(pageTypes[j].isInstance(page));
				// The other pages must be GONE, not INVISIBLE, and only the tapped tab gets the
				// pressed text colour.
				assertEquals("page " + j + " after tab " + i, i == j ? View.VISIBLE : View.GONE, page.getVisibility());
				assertEquals("tab " + j + " after tab " + i, i == j ? checked : unchecked,
						((TextView) main.findViewById(tabs[j]).findViewById(R.id.tvItemText)).getCurrentTextColor());
			}
			assertTrue(pageTypes[i].isInstance(pages.getActivedView()));
		}
	}

	@Test
	public void thePlayerButtonWithNoRecentBookShowsItsTip() throws Exception {
		TingPlayerService player = AppStarter.start();
		// With the shelf emptied there is no recent book for the button to resume.
		ShelfDataRepo.Instance.deleteAllShelfItem();
		Activity main = MainScreen.open(null).get();

		Views.tap(main.findViewById(R.id.btnPlayerCtl));

		assertEquals(main.getString(R.string.tip_norecentplay), ShadowToast.getTextOfLatestToast());
		// The tip alone is the response: no media bag is loaded.
		assertFalse(player.hasMediaBag());
	}

	@Test
	public void thePlayerButtonResumesTheRecentBook() throws Exception {
		TingPlayerService player = AppStarter.start();
		ShelfItemData book = Books.local("Recent", 60000, "01.mp3", "02.mp3");
		book.setLastPlayedTime(System.currentTimeMillis());
		// Saving a last-played time of now makes this book the most recent one on the shelf.
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		Activity main = MainScreen.open(null).get();
		// Opening the main screen loads the recent book into the player but must not start
		// playback.
		assertEquals("the recent book is set without playing", book.getTitle(), player.getCurrentPlayBag().getTitle());
		assertFalse(player.isPreparingOrPlaying());

		Views.tap(main.findViewById(R.id.btnPlayerCtl));

		// Playback starts asynchronously, so it is polled for rather than asserted at once.
		AppStarter.waitFor(player::isPlaying);
		assertEquals(book.getTitle(), player.getCurrentPlayBag().getTitle());
	}

	@Test
	public void draggingThePlayerButtonUpOpensThePlaylistDrawer() throws Exception {
		AppStarter.start();
		ShelfItemData book = Books.local("Dragged", 60000, "Dragged 01.mp3");
		book.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(book);
		Activity main = MainScreen.open(null).get();
		View button = main.findViewById(R.id.btnPlayerCtl);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.layoutRoot);
		assertTrue(drawer.isLayoutFirstPage());

		// Every event in the gesture shares this down time, so the view treats them as one
		// gesture.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(250); // held down: a long press
		// y runs 10, -40 and so on down to -290, seven moves in all, dragging 300 px upward from
		// the touch point.
		for (int y = 10; y >= -290; y -= 50)
			button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 10, y, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, -290, 0));
		// Idling three seconds lets the scroll animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// No frame is drawn under the test, so computeScroll is called by hand to apply the
		// scroller's position.
		drawer.computeScroll(); // as the next frame's drawing does

		// The second page sits exactly one workspace height below the first.
		assertEquals("the drawer shows its second page", ScreenInfo.getWorkspaceHeight(), drawer.getScrollY());
		List<String> shown = new ArrayList<String>();
		// Only rows currently shown are collected, so a playlist that is filled but still hidden
		// would fail.
		for (TextView text : Views.rowsOf(main.findViewById(R.id.drawerPlaylist), TextView.class))
			if (text.isShown())
				shown.add(text.getText().toString());
		assertTrue(shown.toString(), shown.contains("Dragged 01.mp3"));
	}

	private static String tabText(Activity main, int tabId) {
		return ((TextView) main.findViewById(tabId).findViewById(R.id.tvItemText)).getText().toString();
	}
}
