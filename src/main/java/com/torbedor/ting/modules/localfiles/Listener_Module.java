/*
 * Callback that receives a view and a Module value.
 */
package com.torbedor.ting.modules.localfiles;

import android.view.View;

public interface Listener_Module {
    public void onModule(View view, Module uri);

}
