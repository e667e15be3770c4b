/*
 * Turns media-button broadcasts from headsets and remote controls into calls on the player
 * service. onReceive steps aside while telephony is in use. Otherwise it runs internalOnReceive,
 * logs any exception and aborts the ordered broadcast so lower-priority receivers do not get it.
 * internalOnReceive acts only once the application is initialized and a media bag is loaded, and
 * only on key-down events.
 */
package com.torbedor.ting.modules.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.config.PlayerBehavior;

public class MediaButtonsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This early return skips the abortBroadcast in finally, so during a call the button event
        // goes on to other receivers.
        if (AppModule.isTelephonyUsing()) {
            LogRoot.debug("tr", "telephony is using, don't intercept media buttons");
            return;
        }
        try {
            internalOnReceive(context, intent);
        }catch (Exception ex) {
            LogRoot.error("tr",ex);
        } finally {
            // Sits in finally, so the broadcast is aborted even when handling throws.
            abortBroadcast();
        }

    }

    public void internalOnReceive(Context context, Intent intent) {
        LogRoot.debug("tr","MediaButtonsReceiver..."+intent.getAction());
        if (!AppModule.hasApplicationInitialized()) {
            return;
        }
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // 不处理此事件
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Null when the intent carries no key event, and then nothing happens.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                return;
            }

            // Key-up and other actions are dropped, so each press acts once, on key-down.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                abortBroadcast();
                return;
            }

            int keyCode = keyEvent.getKeyCode();
            TingPlayerService srv = AppModule.getPlayerService();

            if (!srv.hasMediaBag()) {// 当前没有可播放的文件，不处理介质传过来的事件
                return;
            }

            switch (keyCode) {

                // Headset hook and play/pause both switch between pause and resume according to
                // isPlaying().
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (srv.isPlaying()) {
                        srv.pause();
                    } else {
                        srv.resume();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    srv.stop();
                    break;
                // 快进快退键：按设置执行快进快退或调节音量
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // When isVolumeToStep() is true the key seeks forward by 5; otherwise it
                    // raises music volume by one step. The previous key mirrors this.
                    if (PlayerBehavior.isVolumeToStep()) {
                        srv.playForward(5);
                    } else {
                        TingMediaPlayer.setMusicVolumeByStep(context, AudioManager.ADJUST_RAISE);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (PlayerBehavior.isVolumeToStep()) {
                        srv.playBackward(5);
                    } else {
                        TingMediaPlayer.setMusicVolumeByStep(context, AudioManager.ADJUST_LOWER);
                    }
                    break;
                // The play key only resumes. Any key code not matched in this switch is ignored.
                case KeyEvent.KEYCODE_MEDIA_PLAY:// 播放键
                    srv.resume();
                    break;
            }

        }
    }
}
