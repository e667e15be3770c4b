/*
 * Wraps the SDK FeedbackAgent created for one context, exposing feedback syncing and opening the
 * feedback screen.
 */
package com.seldato.socialfactory;

import android.content.Context;

public class FeedbackAgent {

	private com.umeng.fb.FeedbackAgent agent;
	
	public FeedbackAgent(Context ctx) {
		agent = new com.umeng.fb.FeedbackAgent(ctx);
	}
	
	public void syncData() {
		agent.sync();
	}
	
	public void openFeedback() {
		agent.startFeedbackActivity();
	}
}
