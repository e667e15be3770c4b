/*
 * Opens MainNavigationActivity past the first-run screens. The guide is marked as shown and the
 * licence as allowed before the activity is built, so neither interrupts. The main looper is then
 * idled so the screen is settled.
 */
package tiger.unfamous;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.splash.GuideConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen as the user reaches it once the welcome guide and the licence are behind him. */
final class MainScreen {

	private MainScreen() {
	}

	static ActivityController<MainNavigationActivity> open(Intent intent) {
		GuideConfig.setShownEnterGuide(true);
		SPHelper.getInstance().setBoolean("app_lisence_allowed", true);
		// setup() runs the whole create, start and resume sequence, so the two flags must already
		// be stored when it runs.
		ActivityController<MainNavigationActivity> main = Robolectric
				.buildActivity(MainNavigationActivity.class, intent).setup();
		Views.idle();
		return main;
	}

	/** The main screen with the store tab tapped. */
	static Activity onStore() {
		Activity main = open(null).get();
		Views.tap(main.findViewById(R.id.tabOnline));
		return main;
	}
}
