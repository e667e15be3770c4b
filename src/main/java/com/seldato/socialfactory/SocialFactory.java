/*
 * Opens the social SDK's share panel with the given text, an image loaded from a URL, and WeChat
 * and WeChat Moments targets that link to a content URL. The one-argument overload supplies a
 * fixed default image and link.
 */
package com.seldato.socialfactory;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

public class SocialFactory {

	public static void openShare(Context context, String content) {
		openShare(context, content, "http://app.example/i/icon200x200.png", "http://app.example/");
	}
	
	public static void openShare(Context context, String content, String imageUrl, String contentUrl) {
		UMSocialService mController = UMServiceFactory.getUMSocialService(context.getPackageName(), RequestType.SOCIAL);
		mController.setShareContent(content);
		mController.setShareMedia(new UMImage(context, imageUrl));
		
		// 这里需要替换成你在微信开放平台上注册应用的AppID
		String appWXID = "YOUR_WX_APP_ID";
		mController.getConfig().supportWXPlatform(context, appWXID, contentUrl);
		mController.getConfig().supportWXCirclePlatform(context, appWXID, contentUrl);
		
		// The cast requires the passed Context to be an Activity; any other context throws
		// ClassCastException here, after the controller is already configured.
		mController.openShare(((Activity) context), false);
	}
}
