/*
 * Callback that receives one FileItem together with an int visibility value.
 */
package com.torbedor.ting.modules.localfiles;

public interface ListenerSearch {

	public void onSearchItem(FileItem fileItem, int visibility);

}
