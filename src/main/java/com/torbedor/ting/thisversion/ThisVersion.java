/*
 * Keeps two boolean flags in SPHelper, both false by default. The first-run flag's key ends with
 * DeviceData.p3, so a new p3 starts it over. The old-account-transfer flag uses a fixed key, so it
 * stays set when p3 changes.
 */
package com.torbedor.ting.thisversion;

import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.SPHelper;

public class ThisVersion {

	public static boolean hasThisVersionFirstRun() {
		return SPHelper.getInstance().getBoolean("this_verion_firstrun_"+ DeviceData.p3, false);
	}

	public static void setThisVersionFirstRun(boolean value) {
		SPHelper.getInstance().setBoolean("this_verion_firstrun_"+ DeviceData.p3, value);
	}
	
	public static boolean hasOldAccountTransfered() {
		return SPHelper.getInstance().getBoolean("has_oldacct_transfered", false);
	}
	
	public static void setOldAccountTransfered(boolean value) {
		SPHelper.getInstance().setBoolean("has_oldacct_transfered", value);
	}
}
