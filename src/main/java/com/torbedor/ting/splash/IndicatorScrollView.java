/*
 * ScrollView that passes the new vertical offset of every scroll change to a public callback
 * field; horizontal offsets are not passed on.
 */
package com.torbedor.ting.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.torbedor.ting.base.Action;

/**
 * 滚动时通知滚动位置的ScrollView
 * 
 * <li>滚动条滚动时以新的顶部位置调用onScrollChanged
 * 
 */
public class IndicatorScrollView extends ScrollView {

	/**
	 * Receives the new scroll top after each scroll; a null handler is skipped.
	 */
	public Action<Integer> onScrollChanged;

	/**
	 * Code-only constructor; layout inflation uses the two-argument one below.
	 */
	public IndicatorScrollView(Context context) {
		super(context);
	}

	public IndicatorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The handler runs after the base update, so it sees the new scroll position.
		super.onScrollChanged(l, t, oldl, oldt);
		if (this.onScrollChanged != null) {
			onScrollChanged.execute(t);
		}
	}
}
