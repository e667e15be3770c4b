/*
 * Hooks playback into phone and audio-focus events. On FROYO or later, initialize requests audio
 * focus through a TingAudioFocus kept in a static field and registers a TeleListenerSimple for
 * call state; older releases register a TeleListener instead. On FROYO or later, dispose releases
 * that focus and needs initialize to have run first.
 */
package com.torbedor.ting.modules.common;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateHandler {
    private static TingAudioFocus tingAudioFocusMgr;

    public static void initialize(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            tingAudioFocusMgr = new TingAudioFocus(ctx);
            tingAudioFocusMgr.requestAudioFocus();

            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(new TeleListenerSimple(),
                    PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(new TeleListener(),
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public static void dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            tingAudioFocusMgr.abandonAudioFocus();
        }
    }

}
