/*
 * Callback with no arguments, invoked through onPopDismiss.
 */
package com.torbedor.ting.modules.localfiles;

public interface ListenerOnPopDismiss {

    public void onPopDismiss();
}
