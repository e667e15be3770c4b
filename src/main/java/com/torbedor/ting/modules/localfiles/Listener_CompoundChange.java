/*
 * Callback that GroupButtonUnSelected fires with the clicked button's text, its index and the
 * current value.
 */
package com.torbedor.ting.modules.localfiles;

import android.view.View;

public interface Listener_CompoundChange {
	public void onCompoundChangeListener(View v, CharSequence text, int id, Object obj);

}
