/*
 * Shares one "yyyy/MM/dd HH:mm:ss " formatter, with a trailing space, and one Date instance.
 */
package com.torbedor.ting.base;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class FakedUtils {
	public final static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
	public final static Date mDate = new Date();
}
