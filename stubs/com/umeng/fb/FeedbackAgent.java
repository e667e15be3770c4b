/*
 * Stand-in for the umeng feedback SDK, which can't be had here: only the members the app calls
 * (through com.seldato.socialfactory.FeedbackAgent). Syncs nothing and opens no screen; it only
 * counts the calls, so that a test can see them.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public static int syncCalls;
	public static int feedbackActivityStarts;

	public FeedbackAgent(Context context) {
	}

	public void sync() {
		syncCalls++;
	}

	/**
	 * Counts only; the SDK opens its feedback screen.
	 */
	public void startFeedbackActivity() {
		feedbackActivityStarts++;
	}
}
