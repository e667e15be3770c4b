/*
 * Extends HorizontalScrollView to forward each scroll-position change, after the base handling, to
 * an optional handler. Other code can then react to scrolling without subclassing. Only the most
 * recently set handler receives events.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 可扩展事件的HorizontalScrollView
 * 
 * <li>滚动条滚动时触发
 * 
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {

	public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	public void setOnScrollChangedHandler(ScrollChangedEventHandler handler) {
		this.scrollChangedHandler = handler;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Until a handler is set, scroll changes get only the base handling.
		if (this.scrollChangedHandler != null) {
			scrollChangedHandler.onScrollChanged(l, t, oldl, oldt);
		}
	}


	private ScrollChangedEventHandler scrollChangedHandler;

	private void initialize() {
	}

	/**
	 * OnScrollChanged事件处理
	 * 
	 */
	public interface ScrollChangedEventHandler {

		/**
		 * OnScrollChanged事件处理函数
		 * 
		 * @param l
		 * @param t
		 * @param oldl
		 * @param oldt
		 */
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

}
