/*
 * RelativeLayout base whose three constructors all end by calling the overridable buildView hook.
 * While disabled, it intercepts touches so its children get none. It also exposes its context as
 * an Activity.
 */
package com.torbedor.ting.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutEx extends RelativeLayout{

	public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		buildView();
	}

	public RelativeLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		buildView();
	}

	public RelativeLayoutEx(Context context) {
		super(context);
		
		buildView();
	}

	/**
	 * Runs at the end of construction, before any subclass field initializers, so overrides must
	 * not rely on subclass fields.
	 */
	protected void buildView() {
		
	}
	
	protected void onBeginProfileDraw(){
		
	}
	
	protected void onEndProfileDraw(){
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while disabled takes every touch away from the children.
		if(super.isEnabled()==false){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public Activity getActivity(){
		// Only valid when the view was inflated with an Activity context; any other context throws
		// ClassCastException.
		return (Activity)this.getContext();
	}
}
