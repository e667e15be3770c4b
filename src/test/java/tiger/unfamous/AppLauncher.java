/*
 * Walks the app from its launcher entry through each activity it opens in turn. launch resolves
 * the launcher activity through the package manager, then loops: it builds and sets up the
 * activity for the current intent, advances the main looper, saves a screenshot, and takes the
 * next started intent from the activity, or failing that from the application. screenshot renders
 * the window's decor view into a PNG named after the activity's position in that walk.
 */
package tiger.unfamous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the manifest's launcher activity the way Android does, runs the main looper, follows each
 * activity that the one before starts, prints each activity reached and saves a screenshot of its
 * screen under target/screens.
 */
public final class AppLauncher {

	private AppLauncher() {
	}

	public static List<Activity> launch(int maxActivities) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// resolveActivity gives null when the package has no launcher activity, and then the next
		// line throws NullPointerException.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		List<Activity> reached = new ArrayList<Activity>();
		// The walk ends when no further intent arrives or after maxActivities activities; with 0,
		// nothing is launched and an empty list comes back.
		while (intent != null && reached.size() < maxActivities) {
			// The class is loaded by the intent's component name, and setup() takes the activity
			// through create, start, resume and visible.
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			reached.add(activity);
			// Three seconds of looper time let posts delayed up to that long run, so a start the
			// activity schedules later is recorded before it is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("activity reached: " + activity.getClass().getName()
					+ " (screenshot " + screenshot(activity, reached.size()) + ")");
			// A start made through the application context shows up only on the application's
			// shadow, so that shadow is checked as the fallback.
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			// An intent without a component cannot be loaded as a class, so the walk stops there.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("activity asked for outside the app: " + intent);
				intent = null;
			}
		}
		return reached;
	}

	public static File screenshot(Activity activity, int index) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A view not yet laid out has width or height 0, which createBitmap rejects, so each side
		// is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// For example, the second activity reached, of class X, is saved as
		// target/screens/2-X.png, relative to the working directory.
		File file = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
		// The result of mkdirs is not checked; if the directory is missing, the stream open below
		// throws.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
