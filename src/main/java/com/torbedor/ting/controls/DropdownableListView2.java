/*
 * Wraps a ListView that registers itself as its own scroll listener and records the latest scroll
 * state. A DropdownListPanel reference and a dropdown-enable flag are only stored through setters.
 * The touch overrides pass every event straight to ListView, and onScroll does nothing.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class DropdownableListView2 extends ListView implements AbsListView.OnScrollListener {

	private int mCurrentScrollState;// 当前滚动状态

	private float mDownY;// 初次按下的y坐标

	private float mMoveY;// 当前按下的y坐标

	/**
	 * Only stored by setDropdownListPanel; no method in this class calls it.
	 */
	private DropdownListPanel dropdownListPanel;

	private boolean enableDropdown = true;

	public interface DropdownEventsHandler {

		public void onBeginDropDown();

		public void onDroping();

		public void onReleaseDrop();

	}

	public DropdownableListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DropdownableListView2(Context context) {
		this(context, null);
	}

	void init(Context context) {

		// Without this registration, onScrollStateChanged would never update mCurrentScrollState.
		this.setOnScrollListener(this);

	}

	public void setDropdownListPanel(DropdownListPanel dropdownListPanel) {
		this.dropdownListPanel = dropdownListPanel;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		return super.dispatchTouchEvent(me);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/**
	 * 滚动时触发的方法
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * 滚动状态改变时候触发的方法
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
	}

	public void setDropdownEnable(boolean enableDropdown) {
		this.enableDropdown = enableDropdown;
	}

}
