/*
 * Static access point for player and app settings. Most values are kept through SPHelper under
 * fixed string keys, and a default is returned when a key is absent. Most setters then call
 * notifyConfigurationChanged, which calls each handler registered in configurationObservers. The
 * chapter-count stop and timed stop flags are held only in static fields, start as false and are
 * not persisted. Some setters store without notifying, among them the stop-count, stop-time,
 * last-bag and splash setters.
 */
package com.torbedor.ting.modules.config;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.media.TingPlayerService;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 播放功能相关的配置属性
 */
public class PlayerBehavior {

	/**
	 * A CopyOnWriteArraySet ignores duplicate handlers, and iterates over a snapshot, so a handler
	 * may add or remove handlers during a notification without a ConcurrentModificationException.
	 */
	public static Set<ConfigurationChangedHandler> configurationObservers = new CopyOnWriteArraySet<ConfigurationChangedHandler>();
	public static void addConfigurationChangedHandler(ConfigurationChangedHandler handler){ configurationObservers.add(handler); }
	public static void removeConfigurationChangedHandler(ConfigurationChangedHandler handler){ configurationObservers.remove(handler); }

	public static boolean isAutoPlayNextChapter() {
		return SPHelper.getInstance().getBoolean("is_auto_play_next_chapter", true);
	}
	
	public static void setIsAutoPlayNextChapter(boolean isAutoPlayNextChapter) {
		SPHelper.getInstance().setBoolean("is_auto_play_next_chapter", isAutoPlayNextChapter);
		notifyConfigurationChanged();
	}
	
	public static boolean isAutoFlyMode() {
		return SPHelper.getInstance().getBoolean("is_auto_flay_mode", false);
	}
	
	public static void setAutoFlyMode(boolean isAutoFlayMode) {
		SPHelper.getInstance().setBoolean("is_auto_flay_mode", isAutoFlayMode);
		notifyConfigurationChanged();
	}
	
	public static boolean isWebPageNoPic() {
		return SPHelper.getInstance().getBoolean("is_web_page_nopic", false);
	}
	
	public static void setIsWebPageNoPic(boolean isWebPageNoPic) {
		SPHelper.getInstance().setBoolean("is_web_page_nopic", isWebPageNoPic);
		notifyConfigurationChanged();
	}
	
	public static boolean isNightlyMode() {
		return SPHelper.getInstance().getBoolean("is_nightly_mode", false);
	}
	
	public static void setIsNightlyMode(boolean isNightlyMode) {
		SPHelper.getInstance().setBoolean("is_nightly_mode", isNightlyMode);
		notifyConfigurationChanged();
	}
	
	public static boolean isTrafficProtectionEnable() {
		return SPHelper.getInstance().getBoolean("is_traffic_protection_enable", true);
	}
	
	public static void setIsTrafficProtectionEnable(boolean isTrafficProtectionEnable) {
		SPHelper.getInstance().setBoolean("is_traffic_protection_enable", isTrafficProtectionEnable);
		notifyConfigurationChanged();
	}
	
	public static boolean isWifiAutoDownload() {
		return SPHelper.getInstance().getBoolean("is_wifi_auto_download", false);
	}
	
	public static void setIsWifiAutoDownload(boolean b) {
		SPHelper.getInstance().setBoolean("is_wifi_auto_download", b);
		notifyConfigurationChanged();
	}
	
	/**
	 * Kept in memory only, so it reads false again after the process restarts.
	 */
	private static boolean hasEnableChaptersNumStop = false;
	public static boolean hasEnableAutoStopChaptersNum() {
		return hasEnableChaptersNumStop;
	}
	public static void setEnableAutoStopChaptersNum(boolean b) {
		hasEnableChaptersNumStop = b;
		notifyConfigurationChanged();
	}
	
	private static boolean hasEnableTimedStop = false;
	public static boolean hasEnableTimedNumStop() {
		return hasEnableTimedStop;
	}
	public static void setEnableTimedNumStop(boolean b) {
		hasEnableTimedStop = b;
		// The player service is told about the change before observers are notified, whether the
		// flag is being set or cleared.
		TingPlayerService srv = AppModule.getPlayerService();
		srv.notifyBeginTimedNumStop();
		notifyConfigurationChanged();
	}

	public static int getAutoStopChaptersNum() {
		int i = SPHelper.getInstance().getInt("scheduledstop_chapters_num", 1);
		// Stored values below 1 are raised to 1, so a stored 0 or -3 returns 1, and the default is
		// 1 as well.
		if (i < 1) {
			i = 1;
		}
		return i;
	}
	public static void setAutoStopChaptersNum(int chaptersNum) {
		SPHelper.getInstance().setInt("scheduledstop_chapters_num", chaptersNum);
	}
	
	
	public static long getTimedAutoStop() {
		int hour = getTimedAutoStopTimeHour();
		int min = getTimedAutoStopTimeMinute();
		// Converts the stored hour and minute to milliseconds. For example, 1 h 30 min gives
		// 3,600,000 + 1,800,000 = 5,400,000, and the defaults of 0 h 10 min give 600,000.
		int ms = hour*1000*60*60 + min*1000*60;
		return ms;
	}
	
	public static int getTimedAutoStopTimeHour() {
		return SPHelper.getInstance().getInt("timed_auto_stop_time_hour", 0);
	}

	public static int getTimedAutoStopTimeMinute() {
		return SPHelper.getInstance().getInt("timed_auto_stop_time_minute", 10);

	}

	/**
	 * Both values are stored without a range check, and observers are not notified.
	 */
	public static void setTimedAutoStopTime(int hour, int minute) {
		SPHelper.getInstance().setInt("timed_auto_stop_time_hour", hour);
		SPHelper.getInstance().setInt("timed_auto_stop_time_minute", minute);
	}
	
	public static boolean isAutoReturn() {
		return SPHelper.getInstance().getBoolean("is_auto_return", false);
	}
	public static void setIsAutoReturn(boolean b) {
		SPHelper.getInstance().setBoolean("is_auto_return", b);
		notifyConfigurationChanged();
	}
	
	public static void notifyConfigurationChanged() {
		// Handlers run one after another on the caller's thread, in the set's iteration order.
		for (ConfigurationChangedHandler observer : configurationObservers) {
			observer.onConfigurationChanged();
		}
	}

	/**
	 * 上一次加载的系列书籍
	 */
	public static void setLastPlayBagTid(int tid) {
		// getLastPlayBagTid returns -1 when nothing has been stored.
		SPHelper.getInstance().setInt("last_playbag_tid", tid);
	}
	public static int getLastPlayBagTid() {
		return SPHelper.getInstance().getInt("last_playbag_tid", -1);
	}
	
	public static boolean isVolumeToStep() {
		return SPHelper.getInstance().getBoolean("is_volumn_change_step", false);
	}
	public static void setIsVolumeToStep(boolean b) {
		SPHelper.getInstance().setBoolean("is_volumn_change_step", b);
		notifyConfigurationChanged();
	}
	
	public static void setDownloadDir(String dir) {
		File dirF = new File(dir);
		// A path that does not exist or is not a directory is ignored silently: nothing is stored
		// and no observer is called.
		if (dirF.exists() && dirF.isDirectory()) {
			SPHelper.getInstance().setString("media_download_dir", dir);
			notifyConfigurationChanged();
		}
	}
	
	public static String getDownloadDir() {
		String dir = getDownloadDirWithoutAutoCreate();
		File dirF = new File(dir);
		// Creates the directory and any missing parents when it is absent, then returns the stored
		// path either way.
		if (!dirF.exists() || !dirF.isDirectory()) {
			dirF.mkdirs();
		}
		return dir;
	}
	
	public static String getDownloadDirWithoutAutoCreate() {
		// Falls back to a folder under the SD card path when no directory has been chosen.
		return SPHelper.getInstance().getString("media_download_dir", PATH.getSdcardPath() + "/善听");
	}

	/**
	 * Fixed port values; no setting can override them.
	 */
	public static int getHttpSrvPort() {
		return 9759;
	}
	
	public static int getHttpProxySrvPort() {
		return 9760;
	}
	
	@Deprecated
	public static int getPlayListQualityMode() {
		// Returns 1 when no quality mode has been stored.
		return SPHelper.getInstance().getInt("play_list_quiality", 1);
	}
	
	@Deprecated
	public static void setPlayListQualityMode(int value) {
		SPHelper.getInstance().setInt("play_list_quiality", value);
		notifyConfigurationChanged();
	}
	
	public static void setSplashStartTime(String starttime){
		SPHelper.getInstance().setString("splash_start_time", starttime);
	}
	
	public static void setSplashEndTime(String endtime){
		SPHelper.getInstance().setString("splash_end_time", endtime);
	}
	
	public static String getSplashStartTime(){
		return SPHelper.getInstance().getString("splash_start_time","");
	}
	
	public static String getSplashEndTime(){
		return SPHelper.getInstance().getString("splash_end_time","");
	}

	public static void setSplashUrl(String splashUrl) {
		SPHelper.getInstance().setString("splash_url", splashUrl);
	}
	
	public static String getSplashUrl(){
		return SPHelper.getInstance().getString("splash_url", "");
	}

}
