/*
 * Single access point to one preferences file. The instance exists from class load, but it can be
 * used only after init has opened the file. Every getter and setter goes through getPreferences,
 * which throws IllegalStateException until then. Getters return the given default when a key is
 * missing.
 */
package com.torbedor.ting.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store: every key lives in one SharedPreferences file. Startup calls both
 * initialize(ctx) and getInstance().init(ctx); the second call changes nothing. Each set* writes
 * through at once with commit(), so a value survives the System.exit of AppModule.exitApp.
 */
public class SPHelper {
	private static final String PREFERENCES_NAME = "ting_settings";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null, even before init.
	 */
	private static final SPHelper instance = new SPHelper();

	private SharedPreferences preferences;

	private SPHelper() {
	}

	public static SPHelper getInstance() {
		return instance;
	}

	public static void initialize(Context ctx) {
		instance.init(ctx);
	}

	/**
	 * Opens the preferences file once; later calls keep the file already opened.
	 */
	public synchronized void init(Context ctx) {
		// Only the first context counts; a context passed in any later call is ignored.
		if (preferences != null) {
			return;
		}
		Context appCtx = ctx.getApplicationContext();
		if (appCtx == null) {
			appCtx = ctx;
		}
		// MODE_PRIVATE limits the file to this app.
		preferences = appCtx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences getPreferences() {
		// The field is read into a local once, so the null check and the return see the same
		// value.
		SharedPreferences sp = preferences;
		if (sp == null) {
			throw new IllegalStateException("SPHelper is used before SPHelper.initialize(ctx)");
		}
		return sp;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		// commit() writes to disk on the calling thread before it returns; its success flag is not
		// passed on, and the same holds for every setter below.
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public void setString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public void remove(String key) {
		// Removing a key that is not there changes nothing; later reads of it return the default.
		getPreferences().edit().remove(key).commit();
	}
}
