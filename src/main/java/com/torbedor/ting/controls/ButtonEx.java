/*
 * A Button subclass with no added behavior, whose constructors let it be built in code or inflated
 * from XML.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonEx extends Button {
	public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonEx(Context context) {
		super(context);
	}
}
