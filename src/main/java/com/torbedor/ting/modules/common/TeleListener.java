/*
 * Pauses playback while a call rings or is active and resumes it afterwards, recording on
 * AppModule whether the phone is in use.
 */
package com.torbedor.ting.modules.common;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.media.TingPlayerService;

class TeleListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        final TingPlayerService srv = AppModule.getPlayerService();
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                AppModule.setIsTelephonyUsing(false);
                // The ringing and off-hook branch sets the interrupted flag only when it pauses
                // playback, so resume follows only once that flag is set, and the flag is cleared
                // first.
                if (srv.isHasInterruptedByOtherApps()) {
                    srv.setHasInterruptedByOtherApps(false);
                    srv.resume();
                }
            }
                break;
    
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING: {
                AppModule.setIsTelephonyUsing(true);
                if (srv.isPreparingOrPlaying()) {
                    srv.pause();
                    srv.setHasInterruptedByOtherApps(true);
                }
            }
                break;    
        }
    }
}
