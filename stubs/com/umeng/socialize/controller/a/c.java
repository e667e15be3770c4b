/*
 * Stand-in for the umeng social SDK (obfuscated class com.umeng.socialize.controller.a.c, the
 * share controller), which can't be had here: the members that r (in src/main/java) uses.
 */
package com.umeng.socialize.controller.a;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

class c {
	SocializeEntity a_3;

	void a(SHARE_MEDIA media, int status) {
	}
}
