/*
 * Holds shared string keys for the app: broadcast action names for widget and notification
 * controls, intent-extra names for filling widget data, shared-preference keys for the guide
 * screens, a page size and a web charset. It also has two helpers, a GPU-acceleration check and
 * the APK version name lookup.
 */
package com.torbedor.ting.modules.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;

public class CONSTANTS {
	/**
	 * A literal placeholder token.
	 */
	public static final String holderText = "{holder}";

	/**
	 * Number of items per page.
	 */
	public static final int ItemsPerPageNum = 30;

	/**
	 * Charset name for web text, in a form the standard String and URL encoding APIs accept.
	 */
	public static final String WEB_ENCODING = "utf-8";
	
	/**
	 * A navigation target value and the extra name that carries its index.
	 */
	public static final String NAVIGATION_TARGET_ONLINE = "open_online";
	public static final String NAVIGATION_TARGET_ONLINE_INDEX = "NAVIGATION_TARGET_ONLINE_INDEX";
	
	
	/**
	 * Action pair for a widget initialisation request and its response.
	 */
	public static final String Widget_Initialize_REQUEST = "com.sopaco.corp.tiger.contracts.widgetinireq";
	public static final String Widget_Initialize_RESPONSE = "com.sopaco.corp.tiger.contracts.widgetiniresp";
	
	/**
	 * Widget change actions. Senders and receivers must use these exact strings to match.
	 */
	public static final String Widget_Notice_Changed = "com.sopaco.corp.tiger.contracts.widget_notice_changed";
	
	public static final String Widget_PlayState_Changed = "com.sopaco.corp.tiger.contracts.widget_playstate_changed";
	
	public static final String Widget_Title_Changed = "com.sopaco.corp.tiger.contracts.widget_title_changed";
	
	public static final String Widget_Duration_Changed = "com.sopaco.corp.tiger.contracts.widget_duration_changed";
	
	public static final String Widget_Progress_Changed = "com.sopaco.corp.tiger.contracts.widget_progress_changed";

	/**
	 * Actions for playback controls in the notification.
	 */
	public static final String Notification_Play_Action = "com.sopaco.corp.tiger.contracts.play";
	
	public static final String Notification_Pause_Action = "com.sopaco.corp.tiger.contracts.pause";
	
	public static final String Notification_PlayOrPause_Action = "com.sopaco.corp.tiger.contracts.playorpause";
	
	public static final String Notification_Next_Action = "com.sopaco.corp.tiger.contracts.next";
	
	public static final String Notification_Previous_Action = "com.sopaco.corp.tiger.contracts.previous";
	
	public static final String Notification_Forward_Action = "com.sopaco.corp.tiger.contracts.forward";
	
	public static final String Notification_Backward_Action = "com.sopaco.corp.tiger.contracts.backward";
	
	/**
	 * Action for retrying failed downloads.
	 */
	public static final String Notification_RetryFailureDownloads = "com.sopaco.corp.tiger.contracts.retryfailuredownloads";

	
	public static final String Widget_Empty_Refresh = "com.sopaco.corp.tiger.contracts.emptyrefresh";
	
	/**
	 * Extra names used when filling widget data. Each value is the same as its constant's name.
	 */
	public static final String Widget_DATAFILL_MEDIA_COVERPATH = "Widget_DATAFILL_MEDIA_COVERPATH";
	public static final String Widget_DATAFILL_MEDIA_TITLE = "Widget_DATAFILL_MEDIA_TITLE";
	public static final String	Widget_DATAFILL_MEDIA_TIMESTR = "Widget_DATAFILL_MEDIA_TIMESTR";
	public static final String Widget_DATAFILL_MEDIA_PERCENT = "Widget_DATAFILL_MEDIA_PERCENT";
	public static final String Widget_DATAFILL_MEDIA_SECONDARYPERCENT = "Widget_DATAFILL_MEDIA_SECONDARYPERCENT";//加载进度(网络缓冲进度)
	public static final String Widget_DATAFILL_PLAY_STATE = "Widget_DATAFILL_PLAY_STATE";
	public static final String Widget_DATAFILL_MEDIA_BOOKSUPDATENUM = "Widget_DATAFILL_MEDIA_BOOKSUPDATENUM";
	public static final String Widget_DATAFILL_MEDIA_BOOKSUPDATE_LASTHOUR = "Widget_DATAFILL_MEDIA_BOOKSUPDATE_LASTHOUR";
	public static final String Widget_DATAFILL_MEDIA_ISFROMONLINE = "Widget_DATAFILL_MEDIA_ISFROMONLINE";

	
	/**
	 * Action for opening a shelf item, and the extra name that carries its ID.
	 */
	public static final String Widget_OpenShelfMedia = "openshelfmedia";
	public static final String Widget_OpenShelfMediaId = "openshelfmedia_id";
	

	/**
	 * Preference keys for the welcome screen and the guide screens.
	 */
	public static final String SP_GUIDE_WELCOME = "shared_preferences_guide_welcome";
	public static final String SP_GUIDE_1 = "shared_preferences_guide_1";
	public static final String SP_GUIDE_2 = "shared_preferences_guide_2";
	public static final String SP_GUIDE_3 = "shared_preferences_guide_3";

	/**硬件加速可用,Android 3.0(API 11)之后*/
	public static boolean isGpuAcceleterEnable() {
		if (Build.VERSION.SDK_INT >= 11) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the version name of the app's own package. Any failure is logged and an empty string
	 * is returned.
	 */
	public static final String getApkVer() {
		String versionName;
		try {
			Context ctx = AppModule.getContext();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			LogRoot.error("tr", e);
			versionName = "";
		}
		return versionName;
	}

}
