/*
 * Reads screen size, SIM state, device identifiers and build strings into public static fields,
 * then derives the numbered p fields from them. initPValue(Activity) does this once per process:
 * it reads the raw data first, then calls initPValue() to compute a screen code, digit-shifted
 * identifiers, an operator code and device strings cut to 32 characters. TelephoneMgr.findMethod()
 * chooses between the plain TelephonyManager calls and the per-slot Gemini calls, which use the
 * first slot whose SIM is ready. sendSms sends a text in parts and waits on a shared lock for each
 * part.
 */
package com.torbedor.ting.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 用来收集设备和版本相关
 * */
public class DeviceData {
	/**
	 * Default 0 until iniImeiAndImsi sets them. With mMcc left at 0, operatorType returns 2.
	 */
	public static int mMcc = 0;
	public static int mMnc = 0;
	public static String mImsi; // sim卡号
	public static String mImei; // 手机串号
	public static String mDeviceName; // 机型
	public static String mAndroidVersion; // android version
	public static String mDeviceRom; // ROM
	public static int mScreen_height; // 屏幕高
	public static int mScreen_width; // 屏幕宽

	/**
	 * Set by operatorType in initPValue().
	 */
	public static int p9; // 运营商编号

	public static final String VERSION = "";
	public static final String DOWNLOAD_RECORD_FILENAME = "DOWNLOAD_RECORD_SHAREPREFERENCE";
	public static final String COLLECTION_SHAREPRENCE_FILENAME = "COLLECTION_SHAREPREFERENCE";
	public static int pc = 10;
	public static String p1 = "";

	public final static String IREADER_DOMAIN = "portal.example";
	public final static String RECORDFILE_STRING = "iReader_id.rms";
	public final static String ENCODE = "UTF-8";

	public final static String DEFAULT_COLLECTION_COVER = "/res/raw/imgnull";

	public static String p2 = "118077";
	/**
	 * Stored as last_run_version by AppModule.onStartup.
	 */
	public static String p3 = "8011";
	public static String p19 = "1.8.0.1";
	public static int p4 = 501603;
	public static int p15 = 120909;
	public static int p5 = 14;
	public static String p6 = "";
	public static String p7 = "";
	public static String p16 = "";
	public static String p22 = "";
	public static String p23 = "";
	public static String p21 = "";

	/**
	 * Guards only initPValue(Activity); every other public method repeats its work on each call.
	 */
	private static boolean hasInitialized = false;

	// 封面存放路径
	public static final String SUB_COVER_FILEDIR = "/data/data/com.chaozh.iReader/cover/";

	public static void
	initPValue(Activity activity){
		if(!hasInitialized){
	        // Order matters: the screen and telephony fields must be filled before initPValue()
	        // derives codes from them. initDeviceInfo repeats initScreen and iniImeiAndImsi, so
	        // both run twice on the first call.
	        initScreen(activity);
	        initSimAndUim(activity);
	        iniImeiAndImsi(activity);
	        initDeviceInfo(activity);
	        initPValue();
	        hasInitialized = true;
		}
	}
	
	public static boolean
	initDeviceInfo(Activity activity){
		initScreen(activity);
		iniImeiAndImsi(activity);
		// Always returns false.
		return false;
	}

	private static void
	initScreen(Activity activity){
		// 屏幕宽和高
		DisplayMetrics dm = new DisplayMetrics();
		// Pixel size in the orientation at the time of the call, so width and height swap with
		// rotation; screenType lists both orders for several sizes.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreen_width = dm.widthPixels;
		mScreen_height = dm.heightPixels;
	}

	private static void iniImeiAndImsi(final Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (!TelephoneMgr.findMethod()) {
			Log.e("LOG", "Not MTK");
			// The build strings are stored URL-encoded.
			mDeviceName = builEncode(android.os.Build.MODEL);
			mAndroidVersion = builEncode(android.os.Build.VERSION.RELEASE);
			mDeviceRom = builEncode(android.os.Build.DISPLAY);

			// 手机串号
			mImei = tm.getDeviceId();
			if (mImei != null) {
				mImei = mImei.trim();
			}
			// sim卡号
			mImsi = tm.getSimSerialNumber();

			// These defaults remain when the serial is null or shorter than 6 characters.
			mMcc = 460;
			mMnc = 4;

			if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
				mMnc = 10;
			} else {
				if (mImsi != null && mImsi.length() >= 6) {
					mImsi = mImsi.trim();
					// Characters 4 and 5 give mMnc. For example, "01" loses its leading zero and
					// parses to 1, "12" gives 12, and "0A" fails to parse and falls back to 3.
					String _mnc = mImsi.substring(4, 6);
					try {
						if (_mnc.charAt(0) == '0') {
							mMnc = Integer.parseInt(_mnc.substring(1));
						} else {
							mMnc = Integer.parseInt(_mnc);
						}
					} catch (Exception e) {
						mMnc = 3;
					}
				}

				// A null serial on a CDMA phone gives 3.
				if (mImsi == null) {
					// CDMA
					if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
						mMnc = 3;
					}
				}
			}
		} else {
			Log.e("LOG", "MTK");
			if (tm == null) {
				mImei = null;
				mImsi = null;
				mMnc = 4;
				mDeviceName = builEncode(android.os.Build.MODEL);
				mAndroidVersion = builEncode(android.os.Build.VERSION.RELEASE);
				mDeviceRom = builEncode(android.os.Build.DISPLAY);
			} else {
				int useSimId = 0;
				// Slot 0 wins over slot 1 when both are ready.
				if (TelephoneMgr.getSimStateGemini(tm, 0) == TelephonyManager.SIM_STATE_READY) {
					useSimId = 0;
				} else if (TelephoneMgr.getSimStateGemini(tm, 1) == TelephonyManager.SIM_STATE_READY) {
					useSimId = 1;
				} else {
					mImei = null;
					mImsi = null;
					mMnc = 10;
					// Returning here leaves mDeviceName, mAndroidVersion and mDeviceRom untouched,
					// so the short strings derived from them are "" unless set earlier.
					return;
				}
				mImei = TelephoneMgr.getDeviceIdGemini(tm, useSimId);
				if (mImei != null) {
					mImei = mImei.trim();
				}
				// sim卡号
				mImsi = TelephoneMgr.getSimSerialNumberGemini(tm, useSimId);

				mMcc = 460;
				mMnc = 4;

				if (mImsi != null && mImsi.length() >= 6) {
					mImsi = mImsi.trim();
					String _mnc = mImsi.substring(4, 6);
					try {
						if (_mnc.charAt(0) == '0') {
							mMnc = Integer.parseInt(_mnc.substring(1));
						} else {
							mMnc = Integer.parseInt(_mnc);
						}
					} catch (Exception e) {
						mMnc = 3;
					}
				}

				if (mImsi == null) {
					// CDMA
					if (TelephoneMgr.getPhoneTypeGemini(tm, useSimId) == TelephonyManager.PHONE_TYPE_CDMA) {
						mMnc = 3;
					}
				}

				// 机型
				mDeviceName = builEncode(android.os.Build.MODEL);
				// android版本
				mAndroidVersion = builEncode(android.os.Build.VERSION.RELEASE);
				// ROM
				mDeviceRom = builEncode(android.os.Build.DISPLAY);
			}
		}
	}

	/**
	 * Returns whether a SIM is ready, in either slot on the Gemini path; initPValue(Activity)
	 * ignores the result.
	 */
	public static boolean initSimAndUim(Context activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (!TelephoneMgr.findMethod()) {
			int simState = tm.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) {
				return true;
			}
			return false;
		} else {
			if ((TelephoneMgr.getSimStateGemini(tm, 0) == TelephonyManager.SIM_STATE_READY) || (TelephoneMgr
							.getSimStateGemini(tm, 1) == TelephonyManager.SIM_STATE_READY)) {
				return true;
			}
			return false;
		}
	}

	public static void
	initPValue(){
		p5 = screenType();
		p6 = encodeImsi();
		p7 = encodeImei();
		p9 = operatorType();
		p16 = shortDeviceName();
		p22 = shortAndroidVersion();
		p23 = shortDeviceRom();
	}
	
    /**
     * Only exact size matches count. Unlisted sizes fall back to 15, the same code as the 600x1024
     * group; for example 720x1280 gives 15, and 480x854 gives 14. No size maps to 13.
     */
    private static int
    screenType(){
    	final int w = mScreen_width;
		final int h = mScreen_height;
		if (w == 128 && h == 128){
			return 1;
		} else if (w == 128 && h == 160) {
			return 2;
		} else if (w == 176 && h == 220) {
			return 3;
		} else if ((w == 240 && h == 320) || (w == 280 && h == 320)) {
			// 280 or 240 320*240
			return 4;
		} else if (w == 240 && h == 400)
			return 5;
		else if (w == 240 && h == 432){
			return 6;
		} else if (w == 320 && h == 240)
			return 7;
		else if (w == 400 && h == 240){
			return 8;
		} else if (w == 432 && h == 240)
			return 9;
		else if (w == 320 && h == 480){
			return 10;
		} else if (w == 480 && h == 320)
			return 11;
		else if ((w == 480 && h == 800) || (w == 480 && h == 640) || (w==640&&h==480)) {
			// 640 or 480 640*480
			return 12;
		} else if(w == 480&&h == 854){
			return 14;
		} else if ((w == 600 && h == 1024) || (w==1024&&h==600)||(w==540&&h==960)||(w==960&&h==540)){
			return 15;
		}  else if ((w == 1280 && h == 800) || (w==800&&h==1280)){
			return 16;
		} else if ((w == 600 && h == 800) || (w==800&&h==600)){
			return 17;
		} else if((w == 768 && h ==1024) || (w==1024&&h==768)){
			return 18;
		} else {
			return 15;
		}
    }

	private static String encodeImsi() {
		String s = "";
		if (DeviceData.mImsi != null) {
			for (int i = 0; i < DeviceData.mImsi.length(); i++) {
				char c = DeviceData.mImsi.charAt(i);
				if (c >= '0' && c <= '9') {
					// Moves each digit 0x11 up, so '0' (0x30) becomes 'A' and '9' becomes 'J';
					// other characters are kept. For example, "4600" becomes "EGAA", and null
					// gives "".
					c += 0x11;
				}
				s += c;
			}
			return s;
		}
		return s;
	}

	private static String encodeImei() {
		String s = "";
		if (DeviceData.mImei != null) {
			for (int i = 0; i < DeviceData.mImei.length(); i++) {
				char c = DeviceData.mImei.charAt(i);
				if (c >= '0' && c <= '9') {
					c += 0x11;
				}
				s += c;
			}
			return s;
		}
		return s;
	}

	/**
	 * Any mMcc other than 460 gives 2. Under 460, mMnc values 0, 2, 5 and 7 give 0, 1 gives 1, 3
	 * gives 3, and anything else, such as the 10 set when no SIM is ready, gives 2.
	 */
	private static int operatorType() {
		int operatorType = 2;
		if (mMcc == 460) { // 中国
			if (mMnc == 0 || mMnc == 2 || mMnc == 7) {
				// 移动
				operatorType = 0;
			} else if (mMnc == 1) { // 联通
				operatorType = 1;
			} else if (mMnc == 3) { // 电信
				operatorType = 3;
			} else if (mMnc == 5) {
				operatorType = 0;
			} else {
				operatorType = 2;
			}
		}
		return operatorType;
	}

	private static String shortDeviceName() {
		String shortDeviceName = "";
		if (mDeviceName != null) {
			// The cut applies to the URL-encoded text, so an escape such as %20 counts as three
			// characters.
			if (mDeviceName.length() > 32) {
				shortDeviceName = mDeviceName.substring(0, 32);
			} else {
				shortDeviceName = mDeviceName;
			}
		}
		return shortDeviceName;
	}

	private static String shortAndroidVersion() {
		String shortAndoridVersion = "";
		if (mAndroidVersion != null) {
			if (mAndroidVersion.length() > 32) {
				shortAndoridVersion = mAndroidVersion.substring(0, 32);
			} else {
				shortAndoridVersion = mAndroidVersion;
			}
		}
		return shortAndoridVersion;
	}

	private static String shortDeviceRom() {
		String shortDeviceRom = "";
		if (mDeviceRom != null) {
			if (mDeviceRom.length() > 32) {
				shortDeviceRom = mDeviceRom.substring(0, 32);
			} else {
				shortDeviceRom = mDeviceRom;
			}
		}
		return shortDeviceRom;
	}

	/**
	 * Null or empty input returns "". Otherwise the text is encoded as UTF-8 form data, so "A B"
	 * becomes "A+B".
	 */
	public static final String builEncode(String key) {
		if (key == null || key.equals("")) {
			return "";
		}
		try {
			key = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * sendSms counts a part as sent only if sendsmsOK is true once the wait on waiter ends.
	 */
	public static Object waiter = new Object();
	public static boolean sendsmsOK = false;
	public static boolean 
	sendSms(String mob, String text){
		boolean result = false;
		try{
			SmsManager smsManager = SmsManager.getDefault();
			// divideMessage splits the text into parts that each fit one SMS, and each part is
			// sent and confirmed in turn.
			ArrayList<String> msgArray = smsManager.divideMessage(text);
			Iterator<String> msgIterator = msgArray.iterator();
			while(msgIterator.hasNext()){
				text = msgIterator.next();
				sendsmsOK = false;
				synchronized(waiter){
					smsManager.sendTextMessage(mob, null, text
						, PendingIntent.getBroadcast(AppModule.getContext(), 0
						, new Intent("tiger.unfamous.contracts.action.sendsms"), 0), null);
					// wait releases the lock on waiter, so a notify from another thread can end it
					// early; otherwise it times out after 20 seconds.
					waiter.wait(20000L);
	            }
				if(!sendsmsOK){
					// Any unconfirmed part makes the method return false, but earlier parts have
					// already gone out. Every exception is swallowed.
					throw new Exception();
				}
			}
			result = true;
		}catch(Exception ex){
		}
		return result;
	}
	
	public static boolean
	stayPrimal(){
		// True below API level 14.
		return Build.VERSION.SDK_INT < 14;
	}
}
