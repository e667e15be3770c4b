/*
 * Looks up drawable and string resources by their R field name through reflection, or decodes a
 * drawable by its numeric id. Name-based lookups log any failure and return a fallback: null for a
 * bitmap, "N/A" for text.
 */
package com.torbedor.ting.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

public class ResourceUtil {

	public static Bitmap getBitmapInResource(Context context, String fieldId) {

		Bitmap bitmap = null;
		try {
			// fieldId must match a static field of R.drawable exactly; get(null) can read it
			// because the field is static.
			Integer res = (Integer) R.drawable.class.getField(fieldId).get(
					null);
			bitmap = BitmapFactory.decodeResource(context.getResources(), res);
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapInResource(Context context, int id) {
		Resources res = context.getResources();
		Drawable dr = res.getDrawable(id);
		return BitmapUtil.drawableToBitmap(dr);
	}

	public static int getStringIdInResource(String fieldId) throws Exception {
			// A missing field throws NoSuchFieldException to the caller instead of returning a
			// fallback.
			return (Integer) R.string.class.getField(fieldId).get(null);
	}
	
	public static String getStringInResource(Context ctx, String fieldId) {
		
		String text = "N/A";
		try {
			Resources res = ctx.getResources();
			int resId = ResourceUtil.getStringIdInResource(fieldId);
			text = res.getString(resId);
			
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}
		return text;
	}
}
