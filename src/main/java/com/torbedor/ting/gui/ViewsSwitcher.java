/*
 * A container that shows one child at a time by setting visibility and sending the IViewLifecycle
 * callbacks, and routes key presses to the most recently activated child. Callers must pair active
 * and deactive themselves, because active does not hide the previous view.
 */
package com.torbedor.ting.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/** 管理子视图的显示与隐藏，并把按键事件转发给当前激活的视图。
 * */
public class ViewsSwitcher extends RelativeLayout {
	private IViewLifecycle activedView;
	
	public ViewsSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The argument must be both a View and an IViewLifecycle, or the cast throws
	 * ClassCastException.
	 */
	public void addChildren(IViewLifecycle view) {
		super.addView((View)view);
	}
	
	public IViewLifecycle getActivedView() {
		return activedView;
	}
	
	public void active(IViewLifecycle view) {
		this.activedView = view;
		((View)view).setVisibility(View.VISIBLE);
		view.onActive();
	}
	
	/**
	 * activedView is left unchanged, so key events still go to a deactivated view until another
	 * view is activated.
	 */
	public void deactive(IViewLifecycle view) {
		((View)view).setVisibility(View.GONE);
		view.onDeactive();
	}
	
	public List<IViewLifecycle> queryAllViews() {
		int viewNum = super.getChildCount();
		List<IViewLifecycle> views = new ArrayList<IViewLifecycle>();
		for (int i = 0; i < viewNum; i++) {
			// Every child must implement IViewLifecycle; a child added through plain addView would
			// make this cast throw.
			views.add((IViewLifecycle)super.getChildAt(i));
		}
		
		return views;
	}
	
	public boolean dispatchKeyEventToActivedView(int keyCode, KeyEvent event) {
		// Returns false when nothing has been activated; otherwise it returns the view's own
		// onKeyDown result.
		return activedView == null ? false : ((View)activedView)
				.onKeyDown(keyCode, event);
	}
}
