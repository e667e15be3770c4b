/*
 * Stand-in for the umeng social SDK, which can't be had here: the type returned by
 * UMSocialService.getConfig(), with the members the app calls. Registers nothing; it keeps the
 * WeChat link URLs given, so that a test can read them.
 */
package com.umeng.socialize.bean;

import android.content.Context;

public class SocializeConfig {
	public String wxContentUrl;
	public String wxCircleContentUrl;

	/**
	 * appId is ignored here; the SDK registers with it.
	 */
	public void supportWXPlatform(Context context, String appId, String contentUrl) {
		wxContentUrl = contentUrl;
	}

	public void supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		wxCircleContentUrl = contentUrl;
	}
}
