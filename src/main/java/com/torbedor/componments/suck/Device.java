/*
 * Answers storage and device-model queries through static calls to Android's Environment and Build
 * classes; getStorageDir returns the external storage path with "/" appended.
 */
package com.torbedor.componments.suck;

import android.os.Build;
import android.os.Environment;

public class Device {
	/**
	 * 判断SDCard是否存在(判断SD卡是否可用，并不能完全保证应用层一定可以写)
	 */
	public static boolean isSDCardMounted() {
		final String MOUNTED = "mounted";
		return MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getModelNumber() {
		return Build.MODEL;
	}

	public static String getStorageDir() {
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		builder.append("/");
		return builder.toString();
	}

}
