/*
 * Loads the user account for the base account workflow, first from the account repository and then
 * from a backup file on the SD card. The backup file holds four CRLF-separated key=value lines.
 * Once an account has been obtained, onAccountInfoFetched stores it and announces a Login change.
 * parseAndSave turns a server JSON reply into an account. It also fills the TingAccount profile
 * fields, starts loading the avatar image and saves the account. createUserID makes the local user
 * ID from the current time and six random digits.
 */
package com.torbedor.ting.modules.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.account.InitialzeAccountWorkflowBase;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.componments.suck.Device;
import com.torbedor.componments.suck.FILE;
import com.torbedor.componments.suck.PATH;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.RemoteResult;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class TingInitAccountWorkflow extends InitialzeAccountWorkflowBase
{
	/**
	 * Three seconds, expressed in milliseconds.
	 */
	public static final long IPC_TIMEOUT = 3 * 1000;

	/**
	 * The result stays empty unless the repository's account reports that its data is available.
	 */
	@Override
	protected RemoteResult<TorbeDorAccount> readFromAppData()
	{
		RemoteResult<TorbeDorAccount> result = new RemoteResult<TorbeDorAccount>();
		
		TorbeDorAccount acct = AccountRepo.getAccount();
		if(acct.isDataAvaliable())
			result.setResult(acct);
		
    	return result;
	}

	@Override
	protected RemoteResult<TorbeDorAccount> readFromBackup()
	{
		RemoteResult<TorbeDorAccount> result = new RemoteResult<TorbeDorAccount>();
		
		// Without a mounted SD card there can be no backup, so the result is returned empty.
		if(!Device.isSDCardMounted())
			return result;
		
		String accountPathName = PATH.getBackupDir() + "ireader2.db";
		// The file's last 2 bytes are not read. A file of 2 bytes or fewer leaves nothing to
		// parse, and this check also catches a size of zero. For example, a 50-byte file has 48
		// bytes read.
		int dataLength = (int)FILE.getSize(accountPathName);
		if(dataLength <= 2)
			return result;
		
		//最后2字节不读入
		dataLength -= 2;
		byte[] data = new byte[dataLength];
		
		// A negative return from the native loader counts as a failed read and leaves the result
		// empty.
		int readResult = Common.FileLoadDataCRC(accountPathName, data, dataLength);
		if(readResult < 0)
			return result;
		
		String text = null;
		try
		{
			// Java requires every platform to support UTF-8, so the catch below is a formality.
			text = new String(data, "utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			return result;
		}

		//4行 key=value：用户名、密码、用户类型、用户ID
		String[] infoArray = text.split("\r\n");
		// String.split drops trailing empty strings, so a file ending in a final CRLF still gives
		// four lines. Any other count is rejected.
		if(infoArray.length != 4)
			return result;
		
		TorbeDorAccount acct = new TorbeDorAccount();
		// Each value is the text after the first '='. For example, "name=a=b" gives "a=b". A line
		// without '=' gives index -1, plus 1 gives 0, so the whole line is used as the value.
		String mUserName = infoArray[0].substring(infoArray[0].indexOf('=') + 1);
		String mPassword = infoArray[1].substring(infoArray[1].indexOf('=') + 1);
		String mUserType = infoArray[2].substring(infoArray[2].indexOf('=') + 1);
		String mUserID = infoArray[3].substring(infoArray[3].indexOf('=') + 1);
		
		acct.setUserName(mUserName);acct.setPassword(mPassword);
		acct.setUserType(mUserType);acct.setUserId(mUserID);
		result.setResult(acct);
    	return result;
	}

	@Override
	protected RemoteResult<TorbeDorAccount> readFromStuffApps()
	{
		return null;
	}
    
	@Override
	protected RemoteResult<TorbeDorAccount> registerOrLogin()
	{
		return null;
	}

	@Override
	protected void onRegisterFailure()
	{
	}

	/**
	 * The account is stored in the repository before the Login change is announced.
	 */
	@Override
	protected void onAccountInfoFetched(
			TorbeDorAccount acct)
	{
		AccountRepo.saveAccount(acct);
		AccountRepo.notifyAccountChanged(EnumAccountChanged.Login);
	}

	/**
	 * Builds an 18-character ID from a two-digit year, month, day, hour, minute and second, each
	 * zero-padded to two digits. Six random digits follow.
	 */
	protected static String createUserID()
	{
		Calendar currTime = Calendar.getInstance(); 
		
		int currYear = currTime.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to get 1 to 12.
		int currMonth = currTime.get(Calendar.MONTH) + 1;
	    int currDay = currTime.get(Calendar.DATE);
	    int currHour = currTime.get(Calendar.HOUR_OF_DAY);
	    int currMinute = currTime.get(Calendar.MINUTE);
	    int currSecond = currTime.get(Calendar.SECOND);
	    
	    Random random = new Random(System.currentTimeMillis());
	    // The modulo keeps the value below 1000000, and %06d pads it to six digits.
	    int randomPart = Math.abs(random.nextInt()) % 1000000;
	    
	    String retString = String.format("%02d%02d%02d%02d%02d%02d%06d", currYear % 100, currMonth, 
	    		currDay, currHour, currMinute, currSecond, randomPart);
	    
	    return retString;
	}
	
	/**
	 * Returns the saved account on success. It returns null when status is non-zero or when any
	 * parsing step throws.
	 */
	public static TorbeDorAccount parseAndSave(String json)
	{
		try
		{
			TorbeDorAccount acct = new TorbeDorAccount();
			JSONObject jo = new JSONObject(json);

			// With a non-zero status, the server's msg is logged and null is returned without
			// saving anything.
			if(jo.getInt("status") != 0)
			{
				String strMsg = jo.getString("msg");
				LogRoot.error("tr", strMsg);
				acct = null;
			}
			else
			{
				JSONObject res_jo = jo.getJSONObject("res");
				
				String nick = res_jo.getString("nick");
				String userName = res_jo.getString("name");
				String phone = res_jo.getString("phone");
				// Only ilistener and amount are optional. Any other missing field makes getString
				// throw, and the catch below turns that into null.
				JSONObject oldAcctDataJson = res_jo.optJSONObject("ilistener");
				String avatarUrl = res_jo.getString("avatar");
				String regType = res_jo.getString("reg_type");
				long ybGold = res_jo.optLong("amount");
				
	            acct.setUserName(userName);
	            TingAccount.setNickname(nick);
	            acct.setUserType(regType);
	            // The user ID does not come from the reply. A new one is generated on every parse.
	            acct.setUserId(TingInitAccountWorkflow.createUserID());
	            TingAccount.setAvatarUrl(avatarUrl);
	            TingAccount.setFriendlyNamePhoneNumber(phone);
	            TingAccount.setYbGold(ybGold);
	            
	            int shanbeiGold = 0;
	            int vipDuration = 0;
	            
	            if(oldAcctDataJson != null)
	            {
	                vipDuration = oldAcctDataJson.getInt("vip_day");  // vip_day==0 -> 非VIP用户
	                shanbeiGold = oldAcctDataJson.getInt("point");
	            }
	            
	            TingAccount.setGoldShanbei(shanbeiGold);
	            TingAccount.setIsVip(vipDuration != 0);
	            TingAccount.setIsPatner(vipDuration != 0);
	            // One day is 86,400,000 ms. For example, vip_day 3 gives now + 259,200,000 ms. The
	            // trailing 1000L makes the last multiplication use long arithmetic.
	            TingAccount.setVipEndDate(System.currentTimeMillis() + vipDuration * 24 * 3600 * 1000L);
	            
	            if(!TextUtils.isEmpty(avatarUrl))
	            {
	    	    	// The callback ignores the bitmap, so nothing here uses the image directly.
	    	    	BitmapCache.Instance.getRemoteImageOrCache(avatarUrl, new Action<Bitmap>()
					{
		    			@Override
		    			public void execute(Bitmap args)
		    			{
		    			}
		    		});
	            }

	            // The account is saved only on this success branch.
	            AccountRepo.saveAccount(acct);
			}
			
			return acct;
		}
		catch(Exception e)
		{
			// Any exception, including a missing required JSON field, is logged and the method
			// falls through to return null.
			LogRoot.error("tr", e);
		}
		
		return null;
	}
}
