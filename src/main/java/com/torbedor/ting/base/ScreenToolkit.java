/*
 * Converts between dip and pixels using the display density.
 */
package com.torbedor.ting.base;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ScreenToolkit {

	public static final int dipToPixel(Context context, int dip) {
		// Adds 1 before truncating, so 10 dip at density 1.5 gives 15 + 1 = 16 px.
		return (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip, 
				context.getResources().getDisplayMetrics()) + 1);
	}
	public static final int dipToPixel(Context context, float dip) {
		return (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()) + 1);
	}

	public static final int dipToPixel(Resources r, int dip) {
		return (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip, 
				r.getDisplayMetrics()) + 1);
	}
	
	public static int pixelxToDip(Context context, float pxValue) {
		final float p = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest value: 16 px at density 1.5 is 10.67 + 0.5, truncated
		// to 11.
		return (int) (pxValue / p + 0.5f);
	}
}
