/*
 * Stand-in for the umeng social SDK, which can't be had here: the listener that
 * com.umeng.socialize.controller.a.r (in src/main/java) calls.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SocializeClientListener {
		void onStart();

		void onComplete(int status, SocializeEntity entity);
	}
}
