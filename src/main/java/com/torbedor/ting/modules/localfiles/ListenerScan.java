/*
 * Callback that receives an array of path strings through onScan.
 */
package com.torbedor.ting.modules.localfiles;

public interface ListenerScan {

	public void onScan(String[] pathList);

}
