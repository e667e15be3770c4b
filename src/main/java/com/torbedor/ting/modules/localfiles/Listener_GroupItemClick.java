/*
 * Callback that receives a parent view and the clicked position.
 */
package com.torbedor.ting.modules.localfiles;

import android.view.View;

public interface Listener_GroupItemClick {
    public void onGroupItemClick(View parent, int position);

}
