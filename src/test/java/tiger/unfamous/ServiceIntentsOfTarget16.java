/*
 * Makes a service Intent with no component and no package log a warning here, where Robolectric
 * would refuse it, so the bare Intent that TingPlayerService.dispose sends still goes through.
 */
package tiger.unfamous;

import android.content.Intent;
import android.util.Log;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses a service Intent that names no component or package, as Android does for
 * apps that target API 21 and later. The app targets API 16 (the manifest), where Android only
 * logs a warning: TingPlayerService.dispose stops the service with a bare Intent. This shadow
 * does what Android does for that target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceIntentsOfTarget16 extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// Only an intent with neither a component nor a package is warned about; no intent raises
		// an exception here.
		if (service.getComponent() == null && service.getPackage() == null)
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
	}
}
