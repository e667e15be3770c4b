/*
 * Checks for a broadcast notice at most once an hour, and not within two hours of the last check.
 * A reply is shown only if its numeric id is higher than the last id stored in preferences, so
 * each notice appears once.
 */
package com.torbedor.ting.modules.notification;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeNewsUpdater extends DayOnceFetcherBase {
	public static long UPDATE_INTERNAL=3600000L;

	@Override
	protected String getUpdaterKey() {
		return "NoticeNewsUpdater";
	}

	@Override
	protected boolean isNeedFetch() {
		boolean needFetch=false;
		long lastUpdateTime=super.getLastUpdateTime();
		
		if(System.currentTimeMillis()-lastUpdateTime<UPDATE_INTERNAL){
			LogRoot.info("tr", "DayOnceFetcherBase.fetch today has fetched, not fetch today..."+getUpdaterKey());
		}else{
			// The check gap here is 120*60*1000 ms, that is two hours.
			if(System.currentTimeMillis()-getLastCheckTime()<120*60*1000){
				LogRoot.info("tr", "DayOnceFetcherBase.fetch already check recent time, not fetch again now..."+getUpdaterKey());
			}else{
				needFetch=true;
			}
		}
		
		return needFetch;
	}

	@Override
	protected boolean fetchImpl() throws JSONException, IOException {
		byte[] rawData=HttpConnProxy.downloadData(OnlineConfiguration.EndPoints.getNoticeNewsUrl());
		if(rawData!=null){
			onDataArrive(rawData);
			return true;
		}else{
			LogRoot.info("tr", "fetch notice news data failure");
			return false;
		}
	}
	
	private void onDataArrive(byte[] rawData) throws JSONException, IOException{
		String rawDataStr=new String(rawData,"utf-8");
		JSONObject jsonObj=new JSONObject(rawDataStr);
		// A reply containing a "status" key carries no notice and is ignored. This still counts as
		// a successful fetch.
		if(jsonObj.has("status")){
			return;
		}
		
		int id=jsonObj.getInt("id");
		String text=jsonObj.getString("text");
		String content=jsonObj.getString("actiontext");
		
		// The default of -1 lets the first notice with id 0 or higher through. The id is saved
		// before the notice is shown, so an id that was already handled is never shown again.
		int lastNoticeId=SPHelper.getInstance().getInt("last_notice_id",-1);
		if(id>lastNoticeId){
			// 更新公告通知
			TingAccount.setTodayNoticeText(content);
			SPHelper.getInstance().setInt("last_notice_id", id);
			MessageNotifyToolkit.showNoticeCast(text, content);
		}
	}
	
}
