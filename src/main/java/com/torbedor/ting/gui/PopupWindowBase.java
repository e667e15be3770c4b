/*
 * PopupWindow subclass that applies an animation style and switches between two touch modes.
 * enableUXAction, applied at construction, leaves the popup non-focusable with no background and
 * no interceptor. disableUXAction makes it focusable, sets an empty bitmap background and installs
 * an interceptor that dismisses on any touch it receives. On each dismissal, a content view that
 * implements IDispose is disposed.
 */
package com.torbedor.ting.gui;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.torbedor.ting.base.IDispose;
import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

public class PopupWindowBase extends PopupWindow {
	
	private int animationId;

	public PopupWindowBase(View contentView,int width, int height,int animationId) {
		super(contentView,width,height);
		this.animationId=animationId;
		this.setContentView(contentView);
		this.initialize();
	}
	
	public PopupWindowBase(View contentView,int width, int height) {
		this(contentView, width, height,R.style.notifier_popup_ani_style);
	}

	@Override
	public void setContentView(View contentView){
		super.setContentView(contentView);
	}
	
	@SuppressWarnings("unchecked")
	public <X> X getTypedContentView(Class<X> viewType){
		return (X)super.getContentView();
	}
	
	/**
	 * Compares the content view's runtime class with viewType, so subclasses match; the content
	 * view must be non-null.
	 */
	public <X> boolean checkContentType(Class<X> viewType){
		View contentView=super.getContentView();
		return viewType.isAssignableFrom(contentView.getClass());
	}
	
	public void enableUXAction(){
		this.setTouchInterceptor(null);
		this.setFocusable(false);
		this.setBackgroundDrawable(null);
		this.setOutsideTouchable(true);

		this.update();		
	}
	
	public void disableUXAction(){
		this.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch that reaches the interceptor closes the popup and is consumed.
				dismiss();
				return true;
			}
		});
		
		this.setFocusable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		this.update();
	}
	
	@Override
	public void dismiss(){
		// Exceptions raised by the framework dismissal are logged rather than passed to the
		// caller.
		try{
			super.dismiss();
		}catch(Exception e){
			LogRoot.error("tr", e);
		}
	}
	
	private void initialize(){
		enableUXAction();
		
		this.setAnimationStyle(animationId);
		this.update();
		
		// Runs after every dismissal, letting content that implements IDispose release what it
		// holds.
		this.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss() {
				View contentView= getContentView();
				if(contentView instanceof IDispose){
					IDispose obj=(IDispose)contentView;
					obj.dispose();					
					LogRoot.debug("tr", "popupwindow---contentview...disposed");
				}		
			}			
		});
	}
	
	private void enableUXAction2(){
		this.setFocusable(true);  
		this.setOutsideTouchable(true);
		this.update();		
	}
}
