/*
 * Stand-in for the umeng social SDK (obfuscated class com.umeng.socialize.db.d), which can't be
 * had here: the member that com.umeng.socialize.controller.a.r (in src/main/java) calls after a
 * successful share. Records nothing.
 */
package com.umeng.socialize.db;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class d {

	public static void d(Context context, SHARE_MEDIA media) {
	}
}
