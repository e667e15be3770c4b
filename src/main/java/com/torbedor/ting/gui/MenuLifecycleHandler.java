/*
 * Single callback that implementers use to hide their menu when asked.
 */
package com.torbedor.ting.gui;

/**
 * 菜单显示/隐藏事件需要注册实现的接口
 * 
 */

public interface MenuLifecycleHandler {
	void doHideMenu();
}
