/*
 * Plays a local book through the player service, puts a DesktopWidget on the home screen through
 * Robolectric's AppWidgetManager shadow, and reads the widget's views back. The tests check title,
 * time, progress and play-or-pause image at placement and as the player pauses, resumes and seeks.
 * They also check the broadcast of each button and the activity intents of the cover and title
 * area. Each test leaves the player to the @After, which releases AppModule's player service.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.widget.DesktopWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import tiger.unfamous.R;

/** Job 36: the desktop widget, placed on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void anUpdateFillsTheWidgetFromThePlayer() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local("Widget", 60000, "01.mp3", "02.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());
		srv.seekToPosition(30000);
		AppStarter.waitFor(() -> srv.getPlayedPosition() >= 30000);

		View widget = placeWidget();

		assertEquals("01.mp3", Views.text(widget, R.id.tvTitle));
		// Half of the 60000 book: position 30000 reads 00:30 to 00:39 of 01:00 and a bar at 50,
		// within 3 for playing time since the seek.
		assertTrue(Views.text(widget, R.id.tvTime), Views.text(widget, R.id.tvTime).matches("00:3\\d/01:00"));
		assertEquals(50, ((ProgressBar) widget.findViewById(R.id.pbWidget)).getProgress(), 3);
		assertEquals("0", Views.text(widget, R.id.tvUpdatedNums));
		// image gives the resource the drawable came from, so a playing book must show the pause
		// image.
		assertEquals(R.drawable.drawable_widget_pause, image(widget, R.id.widgetIvPlayOrPause));
	}

	@Test
	public void thePlayersStateAndProgressBroadcastsChangeTheWidget() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local("Progress", 60000, "01.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());
		View widget = placeWidget();

		srv.pause();
		Views.idle();
		// Only a pause and an idle, with no new APPWIDGET_UPDATE, so the image changes through the
		// player's own broadcasts.
		assertEquals(R.drawable.drawable_widget_play, image(widget, R.id.widgetIvPlayOrPause));

		srv.resume();
		srv.seekToPosition(45000);
		// 45000 of 60000 is three quarters, so the time starts 00:4 and the bar reads 75 within 3.
		AppStarter.waitFor(() -> Views.text(widget, R.id.tvTime).startsWith("00:4"));
		assertEquals(R.drawable.drawable_widget_pause, image(widget, R.id.widgetIvPlayOrPause));
		assertEquals(75, ((ProgressBar) widget.findViewById(R.id.pbWidget)).getProgress(), 3);
		assertTrue(Views.text(widget, R.id.tvTime).endsWith("/01:00"));
	}

	@Test
	public void eachButtonSendsItsActionAndTheCoverAndTheTitleAreaOpenTheirPages() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		ShelfItemData book = Books.local("Buttons", 60000, "01.mp3", "02.mp3");
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());
		View widget = placeWidget();

		assertEquals(MediaControlTest.CONTRACTS + "previous", PlayerTest.clickAndGetBroadcast(widget, R.id.widgetIvPrevious));
		assertEquals(MediaControlTest.CONTRACTS + "backward", PlayerTest.clickAndGetBroadcast(widget, R.id.widgetIvBackward));
		assertEquals(MediaControlTest.CONTRACTS + "forward", PlayerTest.clickAndGetBroadcast(widget, R.id.widgetIvForward));
		assertEquals(MediaControlTest.CONTRACTS + "next", PlayerTest.clickAndGetBroadcast(widget, R.id.widgetIvNext));
		// Clicked last, while the book plays, so the player must then go to paused.
		assertEquals(MediaControlTest.CONTRACTS + "playorpause", PlayerTest.clickAndGetBroadcast(widget, R.id.widgetIvPlayOrPause));
		AppStarter.waitFor(() -> srv.isPaused());

		Intent cover = clickAndGetActivity(widget, R.id.ivCover);
		assertEquals(MainNavigationActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals("openshelfmedia", cover.getStringExtra("intent_useage"));
		assertEquals(book.getTid(), cover.getIntExtra("openshelfmedia_id", -1));
		Intent titleArea = clickAndGetActivity(widget, R.id.areaTitleUpdate);
		assertEquals(MainNavigationActivity.class.getName(), titleArea.getComponent().getClassName());
		assertEquals("open_online", titleArea.getStringExtra("intent_useage"));
		assertEquals(0, titleArea.getIntExtra("NAVIGATION_TARGET_ONLINE_INDEX", -1));
	}

	@After
	public void releasePlayer() throws Exception {
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
	}

	/**
	 * The widget put on the home screen: the launcher binds an id to the provider and Android sends
	 * the provider its APPWIDGET_UPDATE. Returns the widget's view as the home screen shows it.
	 */
	private static View placeWidget() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Binds a new widget id to DesktopWidget with the widget_media_control layout, as a
		// launcher would.
		int id = shadowOf(manager).createWidget(DesktopWidget.class, R.layout.widget_media_control);
		// Sent explicitly to the provider and naming only the new id, so the update builds this
		// widget's views.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, DesktopWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Views.idle();
		// The view Robolectric built for that id with the provider's RemoteViews applied; the
		// tests keep reading this same view after later updates.
		return shadowOf(manager).getViewFor(id);
	}

	private static int image(View widget, int id) {
		// getCreatedFromResId gives the drawable resource the image was set from, compared with
		// R.drawable ids by the callers.
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent clickAndGetActivity(View widget, int viewId) {
		widget.findViewById(viewId).performClick();
		Views.idle();
		// getNextStartedActivity pops the earliest activity start not yet read, which here is the
		// one the click started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
