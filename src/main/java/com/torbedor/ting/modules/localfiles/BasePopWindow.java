/*
 * A PopupWindow base class that keeps itself and its content view focusable, closes on an outside
 * touch, and sends key and touch events on the content view to overridable hooks. Every
 * constructor ends in initFocusableInTouchMode, which installs both listeners and calls the
 * overridden update(). Every show method sets focusable again before it delegates. Key events go
 * to onKeyWindow, which dismisses on a Menu or Search press or a Back release. Touches go to the
 * subclass's dismissWindow. Subclasses must also implement onCreate and setTheme, which nothing
 * here calls.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopWindow extends PopupWindow implements
		View.OnClickListener {

	public BasePopWindow(View contentView) {
		// The default size is the parent's full width and the content's own height, with focus
		// enabled.
		super(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		initFocusableInTouchMode(contentView);
	}

	public BasePopWindow(View contentView, int width, int height) {
		super(contentView, width, height, true);
		initFocusableInTouchMode(contentView);
	}

	public BasePopWindow(View contentView, int width, int height,
			boolean focusable) {
		// The focusable argument reaches PopupWindow, but initFocusableInTouchMode then sets
		// focusable to true, so passing false does not stick.
		super(contentView, width, height, focusable);
		initFocusableInTouchMode(contentView);
	}
	
	private void initFocusableInTouchMode(View contentView){
		setFocusable(true);
		setOutsideTouchable(true);
		// Both listeners are field initializers, which run after super() and before this body, so
		// they are already non-null here.
		contentView.setOnKeyListener(mOnKeyListener);
		contentView.setOnTouchListener(mOnTouchListener);
		// This calls the override below, which only sets focus flags. It does not reach
		// PopupWindow.update.
		update();
	}

	@Override
	public void update() {
		setFocusable(true);
		// The content view must be able to take focus in touch mode, because key events go to the
		// focused view. Without this, mOnKeyListener would not see Back or Menu.
		getContentView().setFocusableInTouchMode(true);
		getContentView().setFocusable(true);
	}

	public abstract void onCreate(View layout);

	public abstract void setTheme();

	public static View getLayout(Context context, int resourceId) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout params of the inflated root element are dropped, so the
		// size comes only from the constructor arguments.
		View view = layoutInflater.inflate(resourceId, null);
		return view;
	}

	public void showWindow(View parent) {
		setFocusable(true);
		// The window is pinned to the bottom centre of the parent's window, with zero offsets.
		super.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void showWindow(View parent, int y) {
		setFocusable(true);
		// With NO_GRAVITY, y counts down from the top of the parent's window and x is fixed at 0.
		super.showAtLocation(parent, Gravity.NO_GRAVITY, 0, y);
	}

	public void onClick(View v) {

	}

	/**
	 * Handles a touch on the content view.
	 * 
	 * @param view
	 * @param event
	 */
	public abstract void dismissWindow(View view, MotionEvent event);

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		setFocusable(true);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@Override
	public void showAsDropDown(View anchor) {
		setFocusable(true);
		super.showAsDropDown(anchor);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		setFocusable(true);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * View Height.
	 * 
	 * @return View Height.
	 */
	protected int viewHeight() {
		// This returns 0 until the content view has been laid out.
		return getContentView().getHeight();
	}

	/**
	 * Whether the touch is outside (above) the window.
	 * 
	 * @param y
	 */
	public boolean isTouchOut(int y) {
		// This only detects a y above the top edge, such as a view-relative MotionEvent y of -5. A
		// touch below or beside the window returns false.
		return y < 0;
	}

	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			onKeyWindow(keyCode, event);
			// Returning true consumes every key, including the ones onKeyWindow ignores, so none
			// of them pass on to other handlers.
			return true;
		}
	};

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			dismissWindow(v, event);
			// Returning true claims the gesture, so the later MOVE and UP events also reach
			// dismissWindow.
			return true;
		}
	};

	/**
	 * Answer to the key events.
	 * 
	 * @param keyCode
	 * @param event
	 */
	public void onKeyWindow(int keyCode, KeyEvent event) {

		// Menu and Search act on press, Back on release. Pressing Back gives DOWN (ignored) and
		// then UP (dismiss), so the window closes once. ACTION_MULTIPLE is ignored.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				dismiss();
				break;
			}
			break;

		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				break;
			}

			break;

		case KeyEvent.ACTION_MULTIPLE:
			break;
		}
	}
}
