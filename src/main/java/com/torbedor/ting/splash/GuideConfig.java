/*
 * Records whether each onboarding guide has been shown, as boolean flags kept by SPHelper, and
 * every getter returns false when no value is stored. Only the welcome flag goes through
 * appendKey, so it is tied to the current DeviceData.p3 value. The shelf, online and play-control
 * flags use fixed keys, so they stay set whatever p3 becomes.
 */
package com.torbedor.ting.splash;

import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.SPHelper;

public class GuideConfig {

	private static final String SP_KEY_WELCOME = "shared_preferences_guide_welcome";
	private static final String SP_KEY_GUIDE_ONE = "shared_preferences_guide_1";
	private static final String SP_KEY_GUIDE_TWO = "shared_preferences_guide_2";
	private static final String SP_KEY_GUIDE_THREE = "shared_preferences_guide_3";

	/**
	 * True means the welcome guide was already shown; the key is suffixed with
	 * DeviceData.p3, so a new p3 value starts over at false.
	 */
	public static boolean hasShownEnterGuide() {
		String key = appendKey(SP_KEY_WELCOME);
		return SPHelper.getInstance().getBoolean(key, false);
	}
	
	/**
	 * Writes under the same suffixed key that hasShownEnterGuide reads, so the two must keep using
	 * appendKey together.
	 */
	public static void setShownEnterGuide(boolean value) {
		String key = appendKey(SP_KEY_WELCOME);
		SPHelper.getInstance().setBoolean(key, value);
	}
	
	/**
	 * The key here is the bare constant, with no p3 suffix, unlike the welcome flag.
	 */
	public static boolean hasShownShelfGuide() {
		String key = SP_KEY_GUIDE_ONE;
		return SPHelper.getInstance().getBoolean(key, false);
	}
	
	public static boolean hasShownOnlineGuide() {
		String key = SP_KEY_GUIDE_TWO;
		return SPHelper.getInstance().getBoolean(key, false);
	}
	
	public static boolean hasShownAdvPlayCtlGuide() {
		String key = SP_KEY_GUIDE_THREE;
		return SPHelper.getInstance().getBoolean(key, false);
	}

	public static void setShownShelfGuide(boolean value) {
		String key = SP_KEY_GUIDE_ONE;
		SPHelper.getInstance().setBoolean(key, value);
	}
	
	public static void setShownOnlineGuide(boolean value) {
		String key = SP_KEY_GUIDE_TWO;
		SPHelper.getInstance().setBoolean(key, value);
	}
	
	public static void setShownAdvPlayCtlGuide(boolean value) {
		String key = SP_KEY_GUIDE_THREE;
		SPHelper.getInstance().setBoolean(key, value);
	}

	/**
	 * Builds key + "_" + p3, so if p3 were 5 the welcome key would read
	 * "shared_preferences_guide_welcome_5"; String.valueOf turns a null key into "null" instead of
	 * throwing.
	 */
	public static String appendKey(String key) {
		return new StringBuilder(String.valueOf(key)).append("_").append(DeviceData.p3).toString();
	}
}
