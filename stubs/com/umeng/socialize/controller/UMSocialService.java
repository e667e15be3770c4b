/*
 * Stand-in for the umeng social SDK, which can't be had here: only the members the app calls
 * (com.seldato.socialfactory.SocialFactory). Shows no share board and sends nothing; openShare
 * keeps what it was given in the public shared* fields, so that a test can read the share.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareMedia;

	/** Content, media and activity of the last openShare. */
	public String sharedContent;
	public UMImage sharedMedia;
	public Activity sharedFrom;

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		sharedContent = shareContent;
		sharedMedia = shareMedia;
		sharedFrom = activity;
	}
}
