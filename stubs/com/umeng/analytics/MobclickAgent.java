/*
 * Stand-in for the umeng analytics SDK, which can't be had here: only the members the app
 * calls (through com.seldato.socialfactory.BehaviorCollector). Sends nothing; it only counts
 * the calls, so that a test can see them.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Counts only, where the SDK records usage sessions.
 */
public class MobclickAgent {
	public static int errorCalls;
	public static int pauseCalls;
	public static int resumeCalls;

	public static void onError(Context context) {
		errorCalls++;
	}

	public static void onPause(Context context) {
		pauseCalls++;
	}

	public static void onResume(Context context) {
		resumeCalls++;
	}
}
