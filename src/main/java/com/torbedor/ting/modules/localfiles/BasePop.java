/*
 * Full-screen overlay added to an Activity's content view, with a bottom panel, mBaseLayout, that
 * slides in on show and out on dismiss. onCreate(Activity) must be called, and subclasses must set
 * mBaseLayout and a view id before show. show, dismiss and isShowing find the overlay in the
 * window by that id to decide whether it is attached. Every touch goes through a gesture detector,
 * and a down event above the panel dismisses the overlay. Removal is delayed on mHandler by the
 * out animation's duration, and the dismiss listener is called after that.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tiger.unfamous.R;

/**  
 * 全屏出现效果
 */
public abstract class BasePop extends RelativeLayout {
	protected Activity mActivity;
	protected Animation mAnimation;
	protected ViewGroup mBaseLayout;
	private BaseGestureDetector mBaseGestureDetector;
	protected RelativeLayout.LayoutParams mRootParams;
	protected Drawable mButtomBackgroundDrawable;

	/**
	 * Set to true by show and back to false only after the delayed removal has run.
	 */
	protected boolean isShowing;
	protected boolean mEnablePopAnimation;
	protected Handler mHandler;
	protected ListenerOnPopDismiss mOnPopDismissListener;

	public BasePop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public BasePop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public BasePop(Context context) {
		this(context, null);
	}

	
	/**
	 * 创建的容器
	 * @return
	 */
	protected LinearLayout initParent(){
		// Vertical container that fills the width, wraps its height, sits at the bottom and takes
		// weight 1 inside a LinearLayout parent.
		LinearLayout parent=new LinearLayout(getContext());
		parent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.BOTTOM;
		layoutParams.weight=1;
		parent.setLayoutParams(layoutParams);
		
		return parent;
	}
	
	protected synchronized void init(Context context, AttributeSet attrs) {
		mEnablePopAnimation = true;
		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.PopCustom);
		// When the PopCustom attribute at index 1 is present, its drawable becomes the panel
		// background applied in show.
		if (arr.hasValue(1)) {
			arr.getResourceId(1, 0);
			mButtomBackgroundDrawable = arr
					.getDrawable(1);
		}
		arr.recycle();
		// The Handler binds to the Looper of the constructing thread, so the overlay must be
		// created on a thread that has one. It forwards messages to onHandleMessage and also times
		// the delayed removal.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				onHandleMessage(msg);
			}

		};

		mBaseGestureDetector = new BaseGestureDetector(
				new BaseSimpleOnGestureListener());

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: a full-width panel of wrapped height,
		// pinned to the bottom.
		mRootParams = new RelativeLayout.LayoutParams(-1, -2);
		mRootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				BasePop.this.mBaseGestureDetector.onTouchEvent(event);
				// Returning true consumes every touch, so views under the overlay receive none.
				return true;
			}
		});

	}


	public void onHandleMessage(Message msg) {

	}

	private class BaseSimpleOnGestureListener extends
			GestureDetector.SimpleOnGestureListener {

	

		@Override
		public boolean onDown(MotionEvent e) {
			return BasePop.this.onTouchDown(e);
		}

	}

	/**
	 * A down event outside contains dismisses the overlay. It always returns true so the detector
	 * keeps tracking the gesture.
	 */
	public boolean onTouchDown(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		boolean isContain = contains(x, y);
		if (!isContain) {
			dismiss();
		}
		return true;
	}

	/**
	 * The area runs across the full width, from the panel's top to the overlay's bottom, in
	 * overlay coordinates. For example, with an overlay 1920 tall and a panel top at 1400, a touch
	 * at y 900 is outside and dismisses, while y 1500 is inside.
	 */
	protected boolean contains(int x, int y) {
		Rect rect = new Rect();
		rect.top = mBaseLayout.getTop();
		rect.right = BasePop.this.getMeasuredWidth();
		rect.left = 0;
		rect.bottom = BasePop.this.getMeasuredHeight();
		return rect.contains(x, y);
	}

	public synchronized void show() {

		// If a view with this id is already in the window, show does nothing, so the overlay is
		// never added twice.
		View tempPop = mActivity.getWindow().findViewById(getId());

		if (tempPop == null) {
			isShowing = true;
			if ((mButtomBackgroundDrawable != null)) {
				mBaseLayout.setBackgroundDrawable(mButtomBackgroundDrawable);
			}
			android.widget.FrameLayout.LayoutParams rootParams = new android.widget.FrameLayout.LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			mActivity.addContentView(BasePop.this, rootParams);
			if (mEnablePopAnimation) {
				mAnimation = AnimationUtils.loadAnimation(this.getContext(),
						R.anim.pop_in_bottom);

				// The animation is attached to the panel and runs when the panel is next drawn.
				// show(int) starts its animation directly instead.
				mBaseLayout.setAnimation(mAnimation);
			}
		}

	}

	public synchronized void show(int resAnimation) {

		View tempPop = mActivity.getWindow().findViewById(getId());

		if (tempPop == null) {
			isShowing = true;
			if ((mButtomBackgroundDrawable != null)) {
				mBaseLayout.setBackgroundDrawable(mButtomBackgroundDrawable);
			}
			android.widget.FrameLayout.LayoutParams rootParams = new android.widget.FrameLayout.LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			mActivity.addContentView(BasePop.this, rootParams);
			if (mEnablePopAnimation) {
				mAnimation = AnimationUtils.loadAnimation(this.getContext(),
						resAnimation);

				mBaseLayout.startAnimation(mAnimation);
			}
		}

	}

	public synchronized void dismiss() {

		// mAnimation must be loaded before removeContentView, which uses its duration as the
		// delay.
		mAnimation = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.slide_out_bottom);

		mBaseLayout.startAnimation(mAnimation);

		removeContentView();
	}

	public synchronized void dismiss(int resAnimation) {

		mAnimation = AnimationUtils.loadAnimation(this.getContext(),
				resAnimation);

		mBaseLayout.startAnimation(mAnimation);

		removeContentView();
	}

	private synchronized void removeContentView() {


		// The delay equals the out animation's duration, so a 300 ms slide removes the view 300 ms
		// later, once the slide has finished.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ViewGroup viewGroup = (ViewGroup) mActivity.getWindow().findViewById(
						BasePop.this.getId());
				// The view is removed only if it is still attached. A repeated dismiss still
				// clears state and calls the listener again.
				if (viewGroup != null) {
					((ViewGroup) viewGroup.getParent()).removeView(BasePop.this);
				}
				// The background is cleared, so a later show applies no background unless one is
				// set again.
				mButtomBackgroundDrawable = null;
				isShowing = false;
				if (mOnPopDismissListener != null) {
					mOnPopDismissListener.onPopDismiss();
				}

			}
		}, mAnimation.getDuration());
	}

	/**
	 * 是否弹出
	 * 
	 * @return
	 */
	public synchronized boolean isShowing() {
		// Returns true while the view is attached, including during the out animation before the
		// delayed removal, or while the flag is still set.
		View tempPop = mActivity.getWindow().findViewById(this.getId());
		if (tempPop != null) {
			return true;
		}
		return isShowing;
	}

	public void setRootLayoutParams(RelativeLayout.LayoutParams layoutParams) {

		mRootParams = layoutParams;
		// The params are stored either way and applied right away only when the panel already
		// exists.
		if (mBaseLayout != null) {
			mBaseLayout.setLayoutParams(mRootParams);
			mBaseLayout.requestLayout();
		}

	}

	public void setOnPopDismissListener(
			ListenerOnPopDismiss onPopDismissListener) {
		this.mOnPopDismissListener = onPopDismissListener;
	}

	public void onCreate(Activity ac) {
		// Must run before show, dismiss or isShowing, which all read mActivity.
		mActivity = ac;
	}

	private class BaseGestureDetector extends GestureDetector {

		public BaseGestureDetector(OnGestureListener listener) {
			super(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {

			return super.onTouchEvent(ev);
		}

	}

}
