/*
 * Base dialog that loads a layout in its constructor, lets the subclass build its views through
 * onBuildView, and positions its window by gravity when it is shown. Every constructor goes
 * through initContentView, which resets gravity to CENTER and then calls onBuildView. onBuildView
 * therefore runs inside the base constructor, before any subclass field initializers have run.
 * Key, touch and trackball events are reported to the owning Activity as user interaction.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**  
 * 自定义Dialog基类
 */
public abstract class BaseDialogScreenButtom extends Dialog {
	private Context mContext;
	private int mLayoutId;
	private int mGravity;
	private int mAnimationId;

	/**
	 * 默认都是垂直居中
	 * 
	 * @param context
	 * @param themeResId
	 * @param layoutId
	 */
	public BaseDialogScreenButtom(Context context, int themeResId, int layoutId) {
		super(context, themeResId);
		initContentView(context, layoutId);
	}

	public BaseDialogScreenButtom(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, int layoutId) {
		super(context, cancelable, cancelListener);
		initContentView(context, layoutId);
	}

	public BaseDialogScreenButtom(Context context, int themeResId,
			int layoutId, int animationId) {
		super(context, themeResId);
		this.mAnimationId = animationId;
		initContentView(context, layoutId);
	}

	/**
	 * 
	 * @param context
	 * @param themeResId
	 * @param layoutId
	 * @param animationId
	 *            动画id(过渡的效果)
	 * @param gravity
	 *            方向(Gravity.TOP,Gravity.BOTTOM)
	 */
	public BaseDialogScreenButtom(Context context, int themeResId,
			int layoutId, int animationId, int gravity) {
		super(context, themeResId);
		this.mAnimationId = animationId;
		initContentView(context, layoutId);
		// Gravity is assigned after initContentView because that method resets it to CENTER.
		this.mGravity = gravity;
	}

	private void initContentView(Context ctx, int layoutId) {
		mContext = ctx;
		mLayoutId = layoutId;
		mGravity = Gravity.CENTER;
		// A touch outside the dialog cancels it.
		setCanceledOnTouchOutside(true);
		setContentView(this.mLayoutId);
		onBuildView();
	}

	public abstract void onBuildView();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}

	private void notifyUserInteraction() {
		// The interaction is reported only when the dialog was created with an Activity; any other
		// Context is ignored.
		if (this.mContext instanceof Activity) {
			Activity activity = (Activity) this.mContext;
			activity.onUserInteraction();
		}
	}

	/**
	 * 首次显示前按方向设置窗口大小、位置和动画
	 */
	@Override
	public void show() {
		// Window attributes are applied only when the dialog is not already showing. A setGravity
		// or setAnimationId call made while it is visible takes effect on the next show after it
		// has been hidden.
		if (!isShowing()) {
			int gravity = this.mGravity;
			WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

			// CENTER wraps the content. TOP or BOTTOM stretches the window into a full-width strip
			// at that edge.
			p.width = (gravity == Gravity.CENTER) ? WindowManager.LayoutParams.WRAP_CONTENT
					: WindowManager.LayoutParams.MATCH_PARENT;
			p.height = WindowManager.LayoutParams.WRAP_CONTENT;
			p.gravity = gravity;
			getWindow().setAttributes(p);
			// An animation id of 0 keeps the theme's window animation.
			if (this.mAnimationId != 0) {
				getWindow().setWindowAnimations(this.mAnimationId);
			}
		}
		super.show();
	}

	public void setGravity(int gravity) {
		this.mGravity = gravity;
	}

	/**
	 * 若外部要对自定义动画赋值时刻才执行此方法
	 */
	public void setAnimationId(int animationId) {
		this.mAnimationId = animationId;
	}

}
