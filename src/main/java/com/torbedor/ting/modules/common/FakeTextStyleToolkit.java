/*
 * Applies the text color and shadow for a top tab's unchecked and checked states.
 */
package com.torbedor.ting.modules.common;

import android.widget.TextView;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

public class FakeTextStyleToolkit
{
	public static void applyTabUncheckedStyle(TextView tv)
	{
		tv.setTextColor(AppModule.getColor(R.color.toptab_text_normal));
		int shadowColor = AppModule.getColor(R.color.text_greenbtn_nonrmal);
		// The unchecked style uses a 3-pixel blur shadow offset 1 pixel down. The checked style
		// passes radius 0, which Android treats as removing the shadow layer.
		tv.setShadowLayer(3.0f, 0.0f, 1.0f, shadowColor);
	}
	
	public static void applyTabCheckedStyle(TextView tv)
	{
		tv.setTextColor(AppModule.getColor(R.color.toptab_text_pressed));
		int shadowColor = AppModule.getColor(R.color.text_adv_board_text_black);
		tv.setShadowLayer(0.0f, 0.0f, 1.0f, shadowColor);
	}
}
