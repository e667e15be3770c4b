/*
 * Passes the enter and exit animation resources straight to Activity.overridePendingTransition.
 */
package com.torbedor.ting.base;

import android.app.Activity;

public class OldThings {

	public static void overridePendingTransition(Activity act, int enterAnim, int exitAnim) {
		act.overridePendingTransition(enterAnim, exitAnim);
	}
}
