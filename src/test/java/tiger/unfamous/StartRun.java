/*
 * Runs the app under Robolectric with the manifest's TingApplication and native graphics, then
 * hands all the work to AppLauncher.launch; the test makes no assertions of its own, so it passes
 * unless something it calls throws.
 */
package tiger.unfamous;

import com.torbedor.ting.base.TingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run behind Start: the manifest's own Application (not the test one of robolectric.properties),
 * then the launcher activity and the activities it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TingApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void launch() throws Exception {
		System.out.println("application started: " + TingApplication.class.getName());
		AppLauncher.launch(10);
	}
}
