/*
 * Static wrappers that forward crash capture and activity pause and resume events to
 * MobclickAgent, so callers never touch the analytics SDK directly.
 */
package com.seldato.socialfactory;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class BehaviorCollector {

	public static void enableUncaughtExceptionHandler(Context ctx) {//获取未捕获的错误
		MobclickAgent.onError(ctx);
	}
	
	public static void onActivityPause(Activity sender) {
		MobclickAgent.onPause(sender);
	}
	
	public static void onActivityResume(Activity sender) {
		MobclickAgent.onResume(sender);
	}
}
