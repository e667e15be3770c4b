/*
 * Pauses the shared player service when a headset-plug broadcast reports the headset removed.
 * onReceive returns early until the app is initialized, when no player service exists, or when the
 * intent or its action is missing.
 */
package com.torbedor.ting.modules.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.media.TingPlayerService;

class HeadSetPlugReceiver extends BroadcastReceiver {
    /*
     * android.intent.action.HEADSET_PLUG
     * state. 0 means unplugged and 1 means plugged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LogRoot.debug("tr", "HeadSetPlugReceiver..." + intent.getAction());
        if (!AppModule.hasApplicationInitialized())
            return;
        
        final TingPlayerService srv = AppModule.getPlayerService();
        if (srv == null)
            return;
        
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (action == null)
            return;
        
        if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 0); // 0为拔出
                // Only unplugging acts; a plug-in event or a broadcast without the state extra
                // changes nothing, and playback is never resumed here.
                if (state == 0) {
                    if (srv.isPreparingOrPlaying()) {
                        srv.pause();
                    }
                }
            }
        }
    }

}
