/*
 * Keeps one test's use of the app's shared singletons from reaching the next. earlierSettings
 * points SPHelper at the current Application so a test can write settings before starting the app.
 * awaitBackgroundWork, called after a test, lets ParallelOperator's pool drain.
 */
package tiger.unfamous;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.SPHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's state across the tests of a class, which share one JVM and so the app's singletons.
 */
final class AppState {

	private AppState() {
	}

	/**
	 * The app's settings as an earlier run left them, to be set before AppStarter.start(): SPHelper
	 * opened on this test's Application (it still holds the preferences of the test before; the
	 * start opens this test's again, as this does).
	 */
	static SPHelper earlierSettings() throws Exception {
		Field preferences = SPHelper.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(SPHelper.getInstance(), null);
		AppModule.setContext(RuntimeEnvironment.getApplication());
		SPHelper.initialize(RuntimeEnvironment.getApplication());
		return SPHelper.getInstance();
	}

	/**
	 * Waits until the app's background work (ParallelOperator's pool) has ended, so that a fetch
	 * still running does not write into the next test's settings.
	 */
	static void awaitBackgroundWork() throws Exception {
		// The pool is read from a private static field; a pool never made means nothing to wait
		// for. A task still running after ten seconds makes waitFor throw AssertionError.
		Field pool = ParallelOperator.class.getDeclaredField("esPool");
		pool.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
		if (executor != null) {
			// Both checks are needed, because a queued task is not yet active and a running task
			// is no longer queued.
			AppStarter.waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
		}
	}
}
