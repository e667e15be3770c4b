/*
 * Static store for the local user's identity and profile values. The user id is resolved once when
 * the class is first loaded and is then held in memory. Profile fields (VIP, partner, coins,
 * notices, nicknames, avatar) are read and written through SPHelper under fixed keys, and each
 * getter returns a default such as "", false or 0 when nothing is stored.
 */
package com.torbedor.ting.modules.account;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;

public class TingAccount {
	public static final String ACCOUNT_INIT = "accountinit";
	/**
	 * Flag set once the stored id is known to come from the device IMEI; initializeOnce reads it
	 * as "registered".
	 */
	public static final String PREF_CHECK_CDMA_IMEI = "checkedCDMAImei";
	
	private static final String PREF_ISPATNER_ID = "is_patner";
	private static final String PREF_ISVIP_ID = "is_vip";
	private static final String PREF_GOLD_SHANBEI_ID = "gold_shanbei";
	private static final String PREF_VIP_LEFTDAYS = "vip_left_days";
	private static final String PREF_TODAY_NOTICE = "today_notice";
	private static final String PREF_ACCOUNT_NICKNAME = "account_nickname";
	private static final String PREF_USER_BROADCAST = "user_broadcast";
	private static final String PREF_USER_Avator = "user_avator";
	
	private static final String PREF_USER_ID = "userID";
	private static boolean mAccountInited;
	private static boolean mIsRegistered;
	private static String userId;

	static {
		// Runs when the class is first used; a failure is logged and rethrown, which makes class
		// initialization fail, so no method of this class can then be used.
		try {
		initializeOnce();
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * A stored empty id triggers device-based registration. A stored id without the registered
	 * flag is checked against the IMEI. Otherwise the stored id is used as is.
	 */
	public static void initializeOnce() {
		Context ctx = AppModule.getContext();
		userId = SPHelper.getInstance().getString(PREF_USER_ID, "");
		mIsRegistered = SPHelper.getInstance().getBoolean(PREF_CHECK_CDMA_IMEI, false);
		//第一次使用先获取UserID
		if (TextUtils.isEmpty(userId)){
			registerNewUserID(ctx);		
		}else if (!mIsRegistered){
			haveUserIdButNoRegistered(ctx);
		}
	}

	private static boolean userIdIsCompliance(String userId){
		// An id counts as usable only if it is non-null and has at least 4 characters.
		return userId != null && userId.length()>=4;
	}
	
	//未存在User，进行注册
	private static void registerNewUserID(Context context){
		// 尝试获取IMEI
		userId = ((TelephonyManager)context.getSystemService(
				Context.TELEPHONY_SERVICE)).getDeviceId();
		// Sources are tried in order: IMEI, then the Wi-Fi MAC address, then ANDROID_ID. Each
		// later source is used only if the earlier result is not usable, and only an IMEI sets the
		// registered flag.
		if(userIdIsCompliance(userId)){
			SPHelper.getInstance().setBoolean(PREF_CHECK_CDMA_IMEI, true);
		}
		// 尝试使用网卡的MAC地址
		if(!userIdIsCompliance(userId)) {
			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				// Colons are removed and a "mac" prefix added, so the id cannot collide with an
				// IMEI-style value.
				userId = "mac" + wifiInfo.getMacAddress().replace(":", "");
			}
		}
		// 万不得已，使用ANDROID安装时生成的固定唯一ID
		if(!userIdIsCompliance(userId)) {
			userId = Settings.Secure.getString(context.getApplicationContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Nothing is saved if all three sources fail, so the next launch tries registration again.
		if (userIdIsCompliance(userId)) {
			userId = userId.trim();
			saveAccount(userId);
		}
	}
	
	//已存在用户ID，验证IMEI号码是否存在，并保存
	private static void haveUserIdButNoRegistered(Context context) {
		String imeiString = ((TelephonyManager)context.getSystemService(
				Context.TELEPHONY_SERVICE)).getDeviceId();
		// If the IMEI is unusable, nothing changes. If it differs from the stored id, the
		// in-memory id becomes the IMEI and the flag is stored as false, without calling
		// saveAccount. If it matches, ignoring case, the flag is stored as true.
		if(userIdIsCompliance(imeiString))
			if (!userId.equalsIgnoreCase(imeiString)){
				userId = imeiString;
				mAccountInited = false;
				SPHelper.getInstance().setBoolean(PREF_CHECK_CDMA_IMEI, mAccountInited);
			} else {
				SPHelper.getInstance().setBoolean(PREF_CHECK_CDMA_IMEI, true);
			}
	}
	
	private static void saveAccount(String userId) {
		SPHelper.getInstance().setString(PREF_USER_ID, userId);
	}
	
	public static String getShantingUserId() {
		return userId;
	}

	public static void setGoldShanbei(long goldNum){
		SPHelper.getInstance().setLong(PREF_GOLD_SHANBEI_ID, goldNum);
	}
	
	public static long getGoldShanbei(){
		return SPHelper.getInstance().getLong(PREF_GOLD_SHANBEI_ID, 0l);
	}
	
	public static void setIsVip(boolean isVip){
		SPHelper.getInstance().setBoolean(PREF_ISVIP_ID, isVip);
		
	}
	
	public static boolean getIsVip(){
		return SPHelper.getInstance().getBoolean(PREF_ISVIP_ID, false);
	}
	
	public static int getIsVipInt(){
		return getIsVip() ? 1 : 0;
	}
	
	public static String getTodayNoticeText(){
		return SPHelper.getInstance().getString(PREF_TODAY_NOTICE, "");
	}
	
	public static void setTodayNoticeText(String content){
		SPHelper.getInstance().setString(PREF_TODAY_NOTICE, content);
	}
	
	public static void setIsPatner(boolean isPatner){
		SPHelper.getInstance().setBoolean(PREF_ISPATNER_ID, isPatner);
		
	}
	
	public static int getIsPatnerInt(){
		return getIsPatner() ? 1 : 0;
	}
	
	public static boolean getIsPatner(){
		return SPHelper.getInstance().getBoolean(PREF_ISPATNER_ID, false);
	}
	
	public static void setVipEndDate(long vipLeftDays){
		SPHelper.getInstance().setLong(PREF_VIP_LEFTDAYS, vipLeftDays);
	}
	
	public static int getVipLeftDays(){
		final long endDate = SPHelper.getInstance().getLong(PREF_VIP_LEFTDAYS, 0l);
		// The stored value is an end time in milliseconds, despite the key name. Integer division
		// truncates, so an end time 2.5 days ahead gives 2.
		return (int)((endDate - System.currentTimeMillis()) / DateUtils.DAY_IN_MILLIS);
	}
	
	public static int getVipLeftDays2(){
		// Adds a day and clamps at zero: 2 becomes 3, and an end time 3.5 days past gives -3 + 1 =
		// -2, which is returned as 0.
		final int days = getVipLeftDays()+1;
		return days<0 ? 0 : days;
	}
	
	public static String getFriendlyNamePhoneNumber(){
		return SPHelper.getInstance().getString("friendlyname_pn", "");
	}
	
	public static void setFriendlyNamePhoneNumber(String pnNick){
		SPHelper.getInstance().setString("friendlyname_pn", pnNick);
	}
	
	public static String getFriendlyNameSina(){
		return SPHelper.getInstance().getString("friendlyname_sina", "");
	}
	
	public static void setFriendlyNameSina(String sinanick){
		SPHelper.getInstance().setString("friendlyname_sina", sinanick);
	}
	
	public static String getFriendlyNameQQ(){
		return SPHelper.getInstance().getString("friendlyname_qq", "");
	}
	
	public static void setFriendlyNameQQ(String qqnick){
		SPHelper.getInstance().setString("friendlyname_qq", qqnick);
	}
	
	public static void setNickname(String nickname){
		SPHelper.getInstance().setString(PREF_ACCOUNT_NICKNAME, nickname);
	}
	
	public static String getNickname(){
		// The first non-empty name wins, in the order phone number, Sina, QQ, then the stored
		// nickname; the result is "" if all are empty.
		return !TextUtils.isEmpty(getFriendlyNamePhoneNumber())?
				getFriendlyNamePhoneNumber() : (
				!TextUtils.isEmpty(getFriendlyNameSina())? getFriendlyNameSina() : 
					(!TextUtils.isEmpty(getFriendlyNameQQ())?
					getFriendlyNameQQ() :
					SPHelper.getInstance().getString(PREF_ACCOUNT_NICKNAME, "")));
	}
	
	public static void clearAccountInfo(){
		throw new RuntimeException("TingAccount.clearAccountInfo not implemented!");
	}
	
	/** 如果账号名为空，则返回用户ID。
	 * */
	public static String getUserIdOrNickname() {
		String nickname = TingAccount.getNickname();
		// The literal text "null" is treated as empty, so the user id is shown instead.
		if (TextUtils.isEmpty(nickname) || "null".equalsIgnoreCase(nickname))
			nickname = TingAccount.userId;
		
		return nickname;
	}
	
	public static String getUserBroadcastText(){
		return SPHelper.getInstance().getString(PREF_USER_BROADCAST, "");
	}
	
	public static void setUserBroadcastText(String text){
		SPHelper.getInstance().setString(PREF_USER_BROADCAST, text);
	}
	
	public static void setAvatarUrl(String avatarUrl){
		SPHelper.getInstance().setString(PREF_USER_Avator, avatarUrl);
	}
	
	public static String getAvatarUrl(){
		return SPHelper.getInstance().getString(PREF_USER_Avator, "");
	}
	
	public static void setYbGold(long ybGold){
		SPHelper.getInstance().setLong("gold_yb", ybGold);
	}
	
	public static long getYbGold(){
		return SPHelper.getInstance().getLong("gold_yb", 0l);
	}
}
