/*
 * Sends a media control broadcast while the app is not initialized, so handling it runs startup,
 * which this build ends in signSelf's exit. ExitTrap catches that exit and records its caller. The
 * test then checks code 0, the caller, that the app stays uninitialized and that no started
 * service intent carries an action.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.ting.base.AppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 33's cold start, in a JVM of its own where the app has not started: a control that arrives
 * first starts the app through startupOnce, whose startup this unsigned build ends at its signature
 * check, before the control is handed on to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

	@Test
	public void aControlArrivingBeforeTheAppStartedStartsItWhichEndsAtTheSignatureCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(AppModule.hasApplicationInitialized());

		// The broadcast is delivered when the main looper idles, so both the send and the idle sit
		// inside the trap.
		Integer exit = ExitTrap.run(() -> {
			app.sendBroadcast(new Intent(MediaControlTest.CONTRACTS + "playorpause"));
			shadowOf(Looper.getMainLooper()).idle();
		});

		assertEquals(Integer.valueOf(0), exit);
		assertEquals(AppModule.class.getName() + ".signSelf",
				ExitTrap.exitCaller.getClassName() + "." + ExitTrap.exitCaller.getMethodName());
		assertFalse(AppModule.hasApplicationInitialized());
		// Only a started service intent carrying an action would be a control handed on, so
		// intents without one are allowed.
		assertTrue("nothing is handed on to the service",
				shadowOf(app).getAllStartedServices().stream().noneMatch(i -> i.getAction() != null));
	}
}
