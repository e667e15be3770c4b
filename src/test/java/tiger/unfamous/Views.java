/*
 * Static helpers the UI tests share for reaching the main screen, letting the main looper run, and
 * finding views, list rows, dialogs and notifications; most call idle, so that posted work has run
 * by the time they return.
 */
package tiger.unfamous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.splash.GuideConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finding, tapping and reading the app's views as a user sees them. */
final class Views {

	private Views() {
	}

	/** The main screen, past the first-run guide, on its shelf tab. */
	static Activity mainOnShelf() {
		GuideConfig.setShownEnterGuide(true);
		Activity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		idle();
		RootPanel.Instance.activeBookShelf();
		idle();
		return main;
	}

	/** A layout pass over the whole screen, as the next frame does. */
	static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Measured at the decor's current size, so the pass keeps the screen size and only lays
		// the children out again; a decor never laid out measures 0 by 0.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
	}

	static void idle() {
		// Advances the main looper's clock by 500 ms: tasks due within that time run, and ones
		// delayed longer stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The views of type T in the rows that the list's adapter builds, one row after the other. */
	static <T extends View> List<T> rows(ListView list, Class<T> type) {
		idle();
		List<T> rows = new ArrayList<T>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			collect(adapter.getView(i, null, list), type, rows);
		return rows;
	}

	static List<String> texts(List<? extends View> rows, int textViewId) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows)
			texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
		return texts;
	}

	/** A finger put down on the view and lifted (for views that act on the touch, not the click). */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at (1,1) inside the view with the same time, so the view sees a quick tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The notification shown under this id, or null. */
	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** The app's alert dialog (SaAlertDialog) shown last, and still showing. */
	static Dialog dialog() {
		idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched from the newest shown dialog back, so the one shown last wins; none showing
		// fails the test instead of giving null.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof SaAlertDialog && shown.get(i).isShowing())
				return shown.get(i);
		throw new AssertionError("no dialog is showing");
	}

	static <T extends View> List<T> rowsOf(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	static <T extends View> T find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		// collect walks depth first in child order, so this is the first match in that order, or
		// null.
		return found.isEmpty() ? null : found.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View root, Class<T> type, List<T> into) {
		// A matching view is added and its children are not searched, so a match nested inside
		// another match is never returned.
		if (type.isInstance(root)) {
			into.add((T) root);
			return;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), type, into);
		}
	}
}
