/*
 * Stand-in for the umeng feedback SDK, which can't be had here: only the members the app calls
 * (through com.seldato.socialfactory.FeedbackAgent). Syncs nothing and opens no screen.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
