/*
 * Stand-in for the umeng social SDK (obfuscated class com.umeng.socialize.controller.a.b, the
 * share request), which can't be had here: the member that r (in src/main/java) calls. Sends
 * nothing and answers 200 (the SDK's success status).
 */
package com.umeng.socialize.controller.a;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

class b {

	int b(Context context, SHARE_MEDIA media) {
		return 200;
	}
}
