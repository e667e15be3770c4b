/*
 * Turns any Drawable into a Bitmap, either by reusing the bitmap it already holds or by drawing it
 * onto a new one.
 */
package com.torbedor.ting.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (1 pixel where it has none).
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null) {
				// The drawable's own bitmap is returned, not a copy, so recycling the result also
				// affects the drawable.
				return bitmap;
			}
		}
		// Drawables without an intrinsic size, such as a ColorDrawable, report -1, so max(1, -1)
		// yields a 1 x 1 bitmap.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		// Any drawable not reported as OPAQUE needs an alpha channel, so it gets ARGB_8888; opaque
		// ones use RGB_565, which takes half the memory per pixel.
		Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE)
				? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
