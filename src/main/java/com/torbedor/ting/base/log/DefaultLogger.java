/*
 * Writes each log level to Android's Log with the caller's tag prefixed by "spy_", so a tag "tr"
 * appears as "spy_tr".
 */
package com.torbedor.ting.base.log;

import android.util.Log;

/**
 * 默认的日志记录器
 */
public class DefaultLogger implements ILogger{

	@Override
	public void info(String whereaboutsTag,String msg) {
		Log.i("spy_" + whereaboutsTag, msg);
	}

	@Override
	public void warn(String whereaboutsTag,String warn) {
		Log.w("spy_" + whereaboutsTag, warn);
	}

	@Override
	public void error(String whereaboutsTag,String error) {
		Log.e("spy_" + whereaboutsTag, error);
	}

	@Override
	public void error(String whereaboutsTag,Exception ex1) {
		// An exception without a message logs a fixed text; otherwise toString gives class name
		// and message, and the stack trace then goes separately to standard error.
		String info = null;
		if (ex1.getMessage() == null) {
			info = "error occurs...";
		}else{
			info = ex1.toString();
		}
		Log.e("spy_" + whereaboutsTag, info);
		ex1.printStackTrace();
	}

	@Override
	public void debug(String whereaboutsTag, String info) {
		Log.d("spy_" + whereaboutsTag, info);
	}

}
