/*
 * Answers whether and how the device is online. getState and every has* check go through
 * getActiveNetwork, which treats a missing ConnectivityManager, no active network and a network
 * that is not connected all as offline. Only the context is kept between calls.
 */
package com.torbedor.ting.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as ConnectivityManager reports it. Every query reads the current active network,
 * so the process-wide instance never holds a stale state.
 */
public class InternetStateMgr {
	public static final int STATE_NONE = 0;
	public static final int STATE_WIFI = 1;
	public static final int STATE_MOBILE = 2;

	private static InternetStateMgr instance;

	private Context context;

	public InternetStateMgr(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		// The application context is kept, not the caller's, so this long-lived instance never
		// holds on to an activity; the fallback covers a getApplicationContext that returns null.
		this.context = (appCtx != null) ? appCtx : ctx;
	}

	/**
	 * The first call creates the instance (AppInitializer does so at startup); later calls return
	 * it and may pass null. Before startup a null context falls back to AppModule's context.
	 */
	public static synchronized InternetStateMgr getInstance(Context ctx) {
		if (instance == null) {
			Context c = (ctx != null) ? ctx : AppModule.getAppContext();
			if (c == null) {
				throw new IllegalStateException("InternetStateMgr needs a context before startup");
			}
			instance = new InternetStateMgr(c);
		}
		return instance;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info;
	}

	/**
	 * @return 1 (STATE_WIFI) on Wi-Fi, 2 (STATE_MOBILE) on a mobile network, otherwise 0
	 */
	public int getState() {
		NetworkInfo info = getActiveNetwork();
		if (info == null) {
			return STATE_NONE;
		}
		// Any other connected type, for example Ethernet or Bluetooth, is reported as 0
		// (STATE_NONE), even though hasInternet is true at the same moment.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return STATE_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
		// Every mobile sub-type counts as a mobile network.
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			return STATE_MOBILE;
		default:
			return STATE_NONE;
		}
	}

	public boolean hasInternet() {
		return getActiveNetwork() != null;
	}

	public boolean hasWifi() {
		// Each has* call queries the system again, so two calls in a row can disagree if the
		// network changes between them.
		return getState() == STATE_WIFI;
	}

	public boolean hasMobile() {
		return getState() == STATE_MOBILE;
	}
}
