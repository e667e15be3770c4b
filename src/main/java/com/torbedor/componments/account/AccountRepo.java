/*
 * Keeps the account and its access token. Account fields live in SharedPreferences through
 * SPHelper and are mirrored to a CRC-checked file in the backup directory when external storage is
 * mounted. The stored token wraps a DES key in RSA; the key unlocks a payload holding the session
 * id, a signing key and a device list. loadAccountToken must succeed before sign, hasToken or the
 * session getters give anything useful. Change listeners hear of changes only when a caller
 * invokes notifyAccountChanged.
 */
package com.torbedor.componments.account;

import android.text.TextUtils;

import com.torbedor.componments.base.Action;
import com.torbedor.componments.suck.BASE64;
import com.torbedor.componments.suck.DES;
import com.torbedor.componments.suck.Device;
import com.torbedor.componments.suck.FILE;
import com.torbedor.componments.suck.MD5;
import com.torbedor.componments.suck.PATH;
import com.torbedor.componments.suck.RSA;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号数据仓库：读写内存，SharedPreferences，备份
 */
public class AccountRepo {

    /**
     * Copy-on-write set: listeners may add or remove themselves while notifyAccountChanged
     * iterates, and one handler is never stored twice.
     */
    private static Set<Action<EnumAccountChanged>> handlers;

    static {
        handlers = new CopyOnWriteArraySet<Action<EnumAccountChanged>>();
    }

    public static final AccountRepo Instance = new AccountRepo();

    // 设备列表FLAG：不检查
    private final static int TOKEN_FLAG_NOT_CHECK_DEVICELIST = 1;

    /**
     * Rebuilt by each loadAccountToken call that gets past decryption; null before the first such
     * call.
     */
    private static ArrayList<String> mAccessDeviceList = null;

    /**
     * Writes all four keys before the backup, because trySaveToSharedFile rereads them through
     * getAccount.
     */
    public static void saveAccount(TorbeDorAccount acct) {
        SPHelper.getInstance().setString("UserName", acct.getUserName());
        SPHelper.getInstance().setString("Password", acct.getPassword());
        SPHelper.getInstance().setString("UserType", acct.getUserType());
        SPHelper.getInstance().setString("UserID", acct.getUserId());

        trySaveToSharedFile();
    }

    /**
     * Never returns null: missing keys come back as empty strings, so callers must check the
     * fields themselves.
     */
    public static TorbeDorAccount getAccount() {
        String mUserName = SPHelper.getInstance().getString("UserName", "");
        String mPassword = SPHelper.getInstance().getString("Password", "");
        String mUserType = SPHelper.getInstance().getString("UserType", "");
        String mUserID = SPHelper.getInstance().getString("UserID", "");

        TorbeDorAccount acct = new TorbeDorAccount();

        acct.setUserName(mUserName);
        acct.setPassword(mPassword);
        acct.setUserType(mUserType);
        acct.setUserId(mUserID);

        return acct;
    }

    public static void addAccountChangedHandler(Action<EnumAccountChanged> handler) {
        handlers.add(handler);
    }

    public static void removeAccountChangedHandler(Action<EnumAccountChanged> handler) {
        handlers.remove(handler);
    }

    /**
     * Runs handlers synchronously on the caller's thread; an exception from one handler stops the
     * rest from running.
     */
    public static void notifyAccountChanged(EnumAccountChanged changeType) {
        Iterator<Action<EnumAccountChanged>> iterator = handlers.iterator();
        while (iterator.hasNext()) {

            Action<EnumAccountChanged> handler = iterator.next();
            handler.execute(changeType);
        }
    }

    private static String mSSID;
    private static String mPrivateKey;

    /**
     * Parses the stored envelope, base64-decodes DesKey, RSA-decrypts it with the embedded public
     * key, then DES-decrypts Data. It returns true only when this all succeeds and the device
     * check passes. Any exception after the envelope parse is printed and yields false.
     */
    public static final boolean loadAccountToken() {
        boolean result = false;
        String s = getTokenDecryptedData();
        if (!TextUtils.isEmpty(s)) {
            JSONObject tokenDecryptedObject;
            try {
                tokenDecryptedObject = new JSONObject(s);
            } catch (JSONException e) {
                LogRoot.error("ipc", "ex");
                return false;
            }
            try {
                String desKey = tokenDecryptedObject.getString("DesKey"), data = tokenDecryptedObject
                        .getString("Data");
                byte[] desKeyBuffer = BASE64.decode(desKey);
                final String desKeyDecrypted = RSA.decryptPub(
                        desKeyBuffer,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB"
                );
                String sPlainData = DES.decrypt(data, desKeyDecrypted);
                JSONObject plainDataObject = new JSONObject(sPlainData);

                // 取出通登服务允许使用本产品并发用户设备列表
                // 设备列表

                mAccessDeviceList = new ArrayList<String>();

                // 设备FLAG
                int iFlag = 0;
                // 是否需要检查设备列表
                boolean isCheckDeviceList = true;
                if (plainDataObject.has("flag")) {
                    iFlag = plainDataObject.getInt("flag");
                    // Bit 1 of flag turns the device check off. Flag 3 gives 3 & 1 = 1, so the
                    // check is skipped; flag 2 gives 0, so it stays on. A missing flag leaves it
                    // on.
                    if ((iFlag & TOKEN_FLAG_NOT_CHECK_DEVICELIST) == 0) {
                        isCheckDeviceList = true;
                    } else {
                        isCheckDeviceList = false; // 如果FLAG存在，并包含了不校验FLAG，则不用检查
                    }
                }

                JSONArray arrayDevice = plainDataObject.getJSONArray("device_list");
                int iCount = arrayDevice.length();// 得到数组长度
                for (int i = 0; i < iCount; i++) {
                    String item = arrayDevice.optString(i);
                    if (item != null) {
                        mAccessDeviceList.add(item);
                    }
                }

                /** 本机MD5(HDID) */
                final String hdid = Device.getModelNumber();
                // The device id is the first 10 characters of the MD5 of the trimmed model number.
                // If the model number is blank, ud stays null or empty and the device check is
                // skipped.
                String ud = null;
                if (!TextUtils.isEmpty(hdid)) {
                    ud = hdid.trim();
                    if (!TextUtils.isEmpty(ud))
                        ud = MD5.getMD5(ud);
                    if (!TextUtils.isEmpty(ud)) {

                        ud = ud.substring(0, 10);
                    }
                }
                // 如果flag==1，则表示不进行设备控制
                if (isCheckDeviceList) {
                    if (!TextUtils.isEmpty(ud)) {
                        if (!mAccessDeviceList.contains(ud)) {
                            // Clearing AT makes every later loadAccountToken return false until
                            // saveTokenDecryptedData stores a new token.
                            SPHelper.getInstance().setString("AT", "");
                            return result;
                        }
                    }
                }

                // getString throws when a key is absent, which lands in the catch and returns
                // false.
                mSSID = plainDataObject.getString("session_id");
                mPrivateKey = plainDataObject.getString("rsa_public_key");
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    public static void saveTokenDecryptedData(String s) {
        SPHelper.getInstance().setString("AT", s);
    }

    public static String getTokenDecryptedData() {
        return SPHelper.getInstance().getString("AT", "");
    }

    public static String getPrivateKey() {
        return mPrivateKey;
    }

    public static String getSessionid() {
        return mSSID;
    }

    /**
     * Signs with the key from the payload's rsa_public_key field; mPrivateKey is null until
     * loadAccountToken succeeds.
     */
    public final static String sign(String content) {
        return RSA.sign(content, mPrivateKey);
    }

    public static final boolean hasToken() {
        return null != mSSID && null != mPrivateKey;
    }

    /**
     * Fields go in unencoded: user name u1, type 2 and id 77 give usr=u1&rgt=2&p1=77, and an empty
     * account gives usr=&rgt=&p1=.
     */
    public static String getUrlParamPart() {
        TorbeDorAccount z = getAccount();
        String userPart = "usr=" + z.getUserName() + "&rgt=" + z.getUserType() + "&p1=" + z.getUserId();
        return userPart;
    }

    /**
     * Does nothing without mounted storage or when the account fails isDataAvaliable. Otherwise it
     * writes CRLF-separated key=value lines in UTF-8 to ireader2.db through the native CRC writer
     * and deletes the file when that call returns a negative value.
     */
    private static void trySaveToSharedFile() {
        if (Device.isSDCardMounted()) {
            String backupDir = PATH.getBackupDir();
            File dir = new File(backupDir);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            String accountPathName = new StringBuilder(backupDir).append("ireader2.db")
                    .toString();

            TorbeDorAccount acct = getAccount();
            if (acct.isDataAvaliable()) {
                StringBuilder sb = new StringBuilder();
                sb.append("UserName=" + acct.getUserName() + "\r\n");
                sb.append("Password=" + acct.getPassword() + "\r\n");
                sb.append("UserType=" + acct.getUserType() + "\r\n");
                sb.append("UserID=" + acct.getUserId());

                byte[] data;
                try {
                    data = sb.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException ex) {
                    LogRoot.error("tr", ex);
                    return;
                }
                if (Common.FileSaveDataCRC(accountPathName, data, data.length) < 0)
                    FILE.delete(accountPathName);
            }
        }
    }

}
