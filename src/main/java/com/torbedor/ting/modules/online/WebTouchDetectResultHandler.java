/*
 * Receives the up or down touch direction detected by web views and secondary online pages.
 */
package com.torbedor.ting.modules.online;

public interface WebTouchDetectResultHandler {
	public void detectWebTouchUp();
	public void detectWebTouchDown();
}
