/*
 * Turns telephony call-state callbacks into one app-wide flag: idle clears it, and ringing or an
 * active call sets it.
 */
package com.torbedor.ting.modules.common;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torbedor.ting.base.AppModule;

/**
 * Call listener for Froyo and later, where TingAudioFocus already pauses and resumes playback when
 * a call takes the audio focus: this one only records whether the phone is in use, so the media
 * buttons are not intercepted during a call.
 */
class TeleListenerSimple extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // Any state value other than these three leaves the flag as it was.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle means no call is ringing or active.
                AppModule.setIsTelephonyUsing(false);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                AppModule.setIsTelephonyUsing(true);
                break;
        }
    }
}
