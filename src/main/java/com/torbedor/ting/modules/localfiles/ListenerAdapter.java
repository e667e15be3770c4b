/*
 * Click and long-click callbacks carrying the position, the item data, the view and the
 * AdapterBase.
 */
package com.torbedor.ting.modules.localfiles;

import android.view.View;

public interface ListenerAdapter {

	public void onClickListener(int pos, Object data, View view, AdapterBase adapter);

	public void onLongClickListener(int pos, Object data, View view, AdapterBase adapter);

}
