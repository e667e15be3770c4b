/*
 * Callbacks for a view's lifecycle stages, plus a way to read its id.
 */
package com.torbedor.ting.gui;

/**
 * 视图生命周期接口
 * 
 *
 */
public interface IViewLifecycle {

	void onActive();
	
	void onDeactive();
	
	void onDisposeView();

	void onCreate();
	
	String getViewId();
}
