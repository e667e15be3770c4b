/*
 * Turns a ListView into a pull-down list whose first row is a header, kept hidden by selecting
 * position 1. Touch-scrolling onto the header while idle moves the state from NONE to ENTER. On
 * finger-up, a worker thread posts REFRESH_BACKING messages every 5 ms; the handler shrinks the
 * header's top padding by a quarter each time until it reaches 1 or less. The thread then posts
 * REFRESH_BACED, which runs RefreshListener.refreshing on another thread and reports through
 * REFRESH_DONE, or REFRESH_RETURN, which resets the header and may call onReleaseDrop. The state,
 * header padding and refresh result are shared between the UI thread and these worker threads.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

public class DropdownableListView extends ListView implements AbsListView.OnScrollListener {
	private static final int NONE_PULL_REFRESH = 0;

	/** 进入下拉刷新状态 */
	private static final int ENTER_PULL_REFRESH = 1;

	/** 超过下拉刷新状态 */
	private static final int OVER_PULL_REFRESH = 2;

	/** 退出下拉刷新状态 */
	private static final int EXIT_PULL_REFRESH = 3;

	/** 下拉显示的提示文字 */
	private String dropdownShowMenuTip;

	private int mPullRefreshState;// 当前刷新状态

	private int mCurrentScrollState;// 当前滚动状态

	private LinearLayout mHeaderLinearLayout;// 下拉刷新的头部

	private TextView mHeaderTextView;// 文字

	/**
	 * Written by the refresh worker thread and read when REFRESH_DONE is handled.
	 */
	private Object mRefreshObject;// 需要刷新的对象

	/**
	 * Measured once in init, and used as a threshold both in onScroll and when the header springs
	 * back.
	 */
	private int mHeaderHeight;// 头部高度

	private float mDownY;// 初次按下的y坐标

	private float mMoveY;// 当前按下的y坐标

	/**
	 * No-op defaults let REFRESH_RETURN call onReleaseDrop before setDropdownEvenetsHandler
	 * installs a real handler.
	 */
	private DropdownEventsHandler dropdownEventsHandler = new DropdownEventsHandler() {

		@Override
		public void onReleaseDrop() {
			// the default implement
		}

		@Override
		public void onDroping() {
			// the default implement
		}

		@Override
		public void onBeginDropDown() {
		}
	};

	private RefreshListener mRefreshListener;// 刷新监听接口

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.mRefreshListener = refreshListener;
	}

	/**
	 * 接口：下拉刷新监听事件
	 */
	public interface RefreshListener {

		/**
		 * 刷新监听开始
		 */
		public Object refreshing();

		/**
		 * 刷新监听完成
		 */
		public void refreshed(Object result);

		public void more();
	}

	/**
	 * Within this class only onReleaseDrop is invoked, from REFRESH_RETURN.
	 */
	public interface DropdownEventsHandler {

		public void onBeginDropDown();

		public void onDroping();

		public void onReleaseDrop();

	}

	public DropdownableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DropdownableListView(Context context) {
		this(context, null);
	}

	void init(Context context) {
		dropdownShowMenuTip = AppModule
				.getString(R.string.tip_dropdown_showmenutip);

		mPullRefreshState = NONE_PULL_REFRESH;

		// 给listView添加一个头部
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.ctl_dropdownlistview_refresh_header, null);
		// The header is added during construction, so it exists before any setAdapter call.
		this.addHeaderView(mHeaderLinearLayout);
		mHeaderTextView = (TextView) this.findViewById(R.id.tvDropdownHeaderText);

		// 在一开始就选择header之后的第一条item，隐藏header
		setSelection(1);

		setOnScrollListener(this);

		// 测量头部的高度
		measureView(mHeaderLinearLayout);
		// Because measureView leaves the height unconstrained, this is the header's natural
		// content height.
		mHeaderHeight = mHeaderLinearLayout.getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// The spring-back thread starts only from ENTER or OVER. Once loading sets EXIT, a
			// later finger-up starts nothing.
			if (mPullRefreshState == OVER_PULL_REFRESH
					|| mPullRefreshState == ENTER_PULL_REFRESH) {

					new Thread() {
						public void run() {
							// The thread only reads the padding; the handler changes it when each
							// message is processed, so several messages can be queued per step. A
							// padding of 1 or less, including 0, skips the loop entirely.
							while (mHeaderLinearLayout.getPaddingTop() > 1) {
								Message msg = mHandler.obtainMessage();
								msg.what = REFRESH_BACKING;
								mHandler.sendMessage(msg);
								try {
									sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Message msg = mHandler.obtainMessage();
							// The state read after the loop ends decides whether a refresh runs or
							// the header just returns.
							if (mPullRefreshState == OVER_PULL_REFRESH) {
								msg.what = REFRESH_BACED;
							} else {
								msg.what = REFRESH_RETURN;
							}
							mHandler.sendMessage(msg);
						};
					}.start();
				
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveY = ev.getY();
			
			if (mPullRefreshState == OVER_PULL_REFRESH) {
				// The header's top padding follows a third of the finger travel: down at 100 and
				// moved to 250 gives 50 px.
				mHeaderLinearLayout.setPadding(mHeaderLinearLayout.getPaddingLeft(), (int) ((mMoveY-mDownY)/3), mHeaderLinearLayout.getPaddingRight(), mHeaderLinearLayout.getPaddingBottom());
			}
			
			break;
		default:
			break;
		}

		// Events are always passed on, so the list still scrolls normally during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * 滚动时触发的方法
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// While touch-scrolling with the header as the first visible row, NONE becomes ENTER, in
		// both header-bottom ranges. Scrolling away while touching drops ENTER back to NONE. A
		// fling that reaches the header while NONE snaps it hidden again with setSelection(1).
		if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL
				&& firstVisibleItem == 0
				&& mHeaderLinearLayout.getBottom() >= 0
				&& mHeaderLinearLayout.getBottom() < mHeaderHeight) {
			if (mPullRefreshState == NONE_PULL_REFRESH) {
				mPullRefreshState = ENTER_PULL_REFRESH;
			}
		} else if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL
				&& firstVisibleItem == 0
				&& mHeaderLinearLayout.getBottom() >= mHeaderHeight) {
			if (mPullRefreshState == NONE_PULL_REFRESH) {
				mPullRefreshState = ENTER_PULL_REFRESH;
			}
		} else if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL
				&& firstVisibleItem != 0) {
			if (mPullRefreshState == ENTER_PULL_REFRESH) {
				mPullRefreshState = NONE_PULL_REFRESH;
			}
		} else if (mCurrentScrollState == SCROLL_STATE_FLING
				&& firstVisibleItem == 0) {
			if (mPullRefreshState == NONE_PULL_REFRESH) {
				setSelection(1);
			}
		}

	}

	/**
	 * 滚动状态改变时候触发的方法
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Saved so onScroll can tell a finger drag from a fling.
		mCurrentScrollState = scrollState;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Position 0 is the header, so selecting 1 keeps it hidden whenever a new adapter is set.
		setSelection(1);
	}

	public void resetToFirstPosition() {
		setSelection(1);
	}

	private static final int REFRESH_BACKING = 0;
	/** 回弹动画到底 */
	private static final int REFRESH_BACED = 1;
	/** 回弹回来 */
	private static final int REFRESH_RETURN = 2;
	/** 刷新完毕 */
	private static final int REFRESH_DONE = 3;
	/**
	 * Created with no looper argument, so messages run on the thread that built the view. This
	 * keeps every header text and padding change off the worker threads.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFRESH_DONE: {
				mHeaderTextView.setText(dropdownShowMenuTip);
				mHeaderLinearLayout.setPadding(
						mHeaderLinearLayout.getPaddingLeft(),
						0,
						mHeaderLinearLayout
								.getPaddingRight(),
						mHeaderLinearLayout
								.getPaddingBottom());
				mPullRefreshState = NONE_PULL_REFRESH;// 设置进入正常状态
				setSelection(1);
				
				// refreshed receives whatever refreshing returned, and that is null if no listener
				// was set when loading started.
				if (mRefreshListener != null) {
					mRefreshListener
							.refreshed(mRefreshObject);
				}
			}
				break;
			case REFRESH_BACED: {

				mHeaderTextView.setText("正在加载...");
				// EXIT blocks a second spring-back while loading, because onScroll only leaves
				// NONE or ENTER.
				mPullRefreshState = EXIT_PULL_REFRESH;// 退出下拉刷新状态

				// refreshing runs off the handler thread so it may block; its result comes back as
				// a REFRESH_DONE message.
				new Thread() {
					public void run() {
						if (mRefreshListener != null) {
							mRefreshObject = mRefreshListener
									.refreshing();
						}

						Message msg = mHandler.obtainMessage();
						msg.what = REFRESH_DONE;
						mHandler.sendMessage(msg);

					}
				}.start();

			}
				break;
			case REFRESH_BACKING: {

				// Integer truncation ensures the loop condition ends it: for example 40 → 30 → 22
				// → 16 → 12 → 9 → 6 → 4 → 3 → 2 → 1.
				mHeaderLinearLayout.setPadding(
						mHeaderLinearLayout.getPaddingLeft(),
						(int) (mHeaderLinearLayout.getPaddingTop() * 0.75f),
						mHeaderLinearLayout
								.getPaddingRight(),
						mHeaderLinearLayout
								.getPaddingBottom());

			}
				break;
			case REFRESH_RETURN: {
				
				mHeaderTextView.setText(dropdownShowMenuTip);
				mHeaderLinearLayout.setPadding(
						mHeaderLinearLayout.getPaddingLeft(),
						0, 
						mHeaderLinearLayout
								.getPaddingRight(),
						mHeaderLinearLayout
								.getPaddingBottom());

				mPullRefreshState = NONE_PULL_REFRESH;// 设置进入正常状态
				setSelection(1);
				
				// onReleaseDrop fires only if the header's bottom is at least two-thirds of its
				// height; a 90 px header needs a bottom of 60 or more.
				if (mHeaderLinearLayout.getBottom() >= (mHeaderHeight/1.5d)) {
					dropdownEventsHandler.onReleaseDrop();
				}
			}
				break;
			default:
				break;
			}

		}

	};

	public void setDropdownEvenetsHandler(DropdownEventsHandler dropdownHandler) {
		dropdownEventsHandler = dropdownHandler;
	}

	/**
	 * Measures a view not yet laid out. A parent spec of 0 is UNSPECIFIED, so the width is
	 * unconstrained unless the layout params give a fixed width. A fixed positive height is used
	 * exactly, and any other height is left unconstrained. Views inflated without a root have no
	 * params, so fill-width and wrap-height are assumed.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
