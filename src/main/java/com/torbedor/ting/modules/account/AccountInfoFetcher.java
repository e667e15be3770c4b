/*
 * A DayOnceFetcherBase subclass, registered under a fixed key, that refreshes the signed-in user's
 * profile from the server and then announces the change to account listeners.
 */
package com.torbedor.ting.modules.account;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.online.OnlineConfiguration;

public class AccountInfoFetcher extends DayOnceFetcherBase {

	@Override
	protected String getUpdaterKey() {
		return "AccountInfoFetcher";
	}

	@Override
	public boolean fetchImpl() throws Exception {
		TorbeDorAccount acctData = AccountRepo.getAccount();
		if (!acctData.isDataAvaliable())
			return false;
	
		byte[] raw = HttpConnProxy.downloadData(OnlineConfiguration.EndPoints.getQueryUserInfoUrl());
		String jsonStr = new String(raw, "utf-8");
		
		TingInitAccountWorkflow.parseAndSave(jsonStr);
		
		AccountRepo.notifyAccountChanged(EnumAccountChanged.DataUpdated);
		return true;
	}

}
