/*
 * Builds share messages for a shelf item or for the app and opens the SocialFactory share screen
 * on the current activity. Both shareText overloads replace "&nbsp;" with spaces and append the
 * same site suffix. The item share also passes a cover URL and a play link.
 */
package com.torbedor.ting.modules.sns;

import com.seldato.socialfactory.SocialFactory;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.online.OnlineConfiguration;

public class ShareModule {
	
	/**
	 * Replaces literal "&nbsp;" entities with spaces and appends the site suffix before opening
	 * the share UI with a cover and link.
	 */
	private static void shareText(String info, String CoverUrl, String url) {
		String s = info.replace("&nbsp;", " ");
		
		SocialFactory.openShare(AppModule.getCurrentActivity(), s + "官网：http://www.listenapp.example", CoverUrl, url);
	}

	/**
	 * Same text handling as the other overload, but opens the share screen with text only, with no
	 * cover or link.
	 */
	private static void shareText(String info) {
		String s = info.replace("&nbsp;", " ");

		
		SocialFactory.openShare(AppModule.getCurrentActivity(), s + "官网：http://www.listenapp.example");
	}
	
	public static void shareShelfItemData(ShelfItemData shelfItemData) {			

		// Quality settings are set up before the play URL is built from the last played chapter
		// and quality.
		shelfItemData.initQualitySetting();
		
		String playUrl = shelfItemData
				.combineRemoteUrl(shelfItemData.getLastPlayedChapter(), shelfItemData.getLastPlayedQuality());
		// The built URL is converted for sharing before it goes into the text and the link.
		playUrl = OnlineConfiguration.convertShareMp3Url(playUrl);
		
		String bkTitle = shelfItemData.getTitle();
		String bkAuthor = shelfItemData.getAuthor();
		String cover = shelfItemData.getCoverUrl();		
		
		// The three placeholders take title, author and the converted play URL in that order; that
		// URL is also passed on as the share link.
		String playInfo = String.format("我正在使用@ListenApp听书 收听《%s》，演播：%s，在线播放：%s " +
				" 强力推荐一款听书神器——@ListenApp听书 ：海量正版、完全免费，是现在最好的听书软件了！", 
				bkTitle, bkAuthor, playUrl);
		
		shareText(playInfo, cover, playUrl);
	}
	
	public static void shareApp() {
		String shareTxt = "强力推荐一款听书神器——@ListenApp听书 ：海量正版、完全免费、超省流量、无限量下载、无广告、无插件、无VIP、无延迟，目测是现在最好的听书软件了！";
		
		shareText(shareTxt);
	}
}
