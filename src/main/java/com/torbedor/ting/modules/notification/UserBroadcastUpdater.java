/*
 * Keeps the user broadcast text in TingAccount current by downloading a JSON document and storing
 * its "title" value. DayOnceFetcherBase calls isNeedFetch to decide whether to run, then
 * fetchImpl, which downloads the data and hands the bytes to onDataArrive. Constructing with
 * ignorePermit set to true skips every time check.
 */
package com.torbedor.ting.modules.notification;

import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBroadcastUpdater extends DayOnceFetcherBase {

	public UserBroadcastUpdater() {
		this(false);
	}
	
	public UserBroadcastUpdater(boolean ignorePermit) {
		ignorePermission = ignorePermit;
	}
	private boolean ignorePermission;

	private void onDataArrive(byte[] data) throws JSONException, IOException {
		try {
			// An empty body clears the stored text. A parse failure, such as a missing "title", is
			// logged and also clears it, so old text never survives a download that succeeded.
			if ( 0 == data.length ) {
				TingAccount.setUserBroadcastText("");
			}
			else {
				String sData = new String(data, "utf-8");
				JSONObject obj = new JSONObject(sData);
				String broatcast = obj.getString("title");
				TingAccount.setUserBroadcastText(broatcast);
			}
		} catch(Exception e) {
			LogRoot.error("tr", e);
			TingAccount.setUserBroadcastText("");
		}
	}
	
	@Override
	protected String getUpdaterKey() {
		return "UserBroadcastUpdater"; 
	}

	@Override
	protected boolean isNeedFetch() {
		if ( ignorePermission ) {
			return true;
		}
		
		// Without the override, a fetch needs one hour since the last update and two hours since
		// the last check; an update 30 minutes ago gives false.
		final long updated = super.getLastUpdateTime();
		if ( System.currentTimeMillis() - updated < UPDATE_INTERNAL )
		{
			LogRoot.info("tr", "UserBroadcastUpdater.fetch today has fetched, not fetch today..." + this.getUpdaterKey());
			return false;
		}
		
		if ( System.currentTimeMillis() - getLastCheckTime() < 7200*1000  )
		{
			LogRoot.info("tr", "UserBroadcastUpdater.fetch already check recent time, not fetch again now..." + this.getUpdaterKey());
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean fetchImpl() throws JSONException, IOException {
		byte[] data = HttpConnProxy.downloadData(OnlineConfiguration.EndPoints.getUserBoradcastUrl());
		// A null download leaves the stored text unchanged and reports failure.
		if ( null != data ) {
			onDataArrive(data);
			return true;
		} else {
			LogRoot.info("tr", "fetch user broadcast data failure");
			return false;
		}
	}

	public static long UPDATE_INTERNAL =  3600 * 1000;
	
}
