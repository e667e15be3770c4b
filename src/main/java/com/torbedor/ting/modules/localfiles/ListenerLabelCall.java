/*
 * Callback with no arguments, invoked through onLabelCallBack.
 */
package com.torbedor.ting.modules.localfiles;

public interface ListenerLabelCall {

	public void onLabelCallBack();

}
