/*
 * Pauses and resumes the shared player service as the system grants or takes audio focus. The
 * constructor builds the listener, and requestAudioFocus fetches the AudioManager on first use and
 * asks for lasting focus on the music stream. abandonAudioFocus hands that same listener back, so
 * it depends on requestAudioFocus having run.
 */
package com.torbedor.ting.modules.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.media.TingPlayerService;

public class TingAudioFocus {
    private AudioManager mAudioManager;
    private Context ctx;
    private OnAudioFocusChangeListener mAudioFocusListener;

    public TingAudioFocus(Context ctx) {
        this.ctx = ctx;
        mAudioFocusListener = new OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                TingPlayerService srv = AppModule.getPlayerService();

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN: // resume playback
                        // Resumes only when a loss branch set the interrupted flag and the service
                        // is still paused; the flag is cleared either way, so a later gain does
                        // nothing.
                        if (srv.isHasInterruptedByOtherApps()) {
                            srv.setHasInterruptedByOtherApps(false);
                            if (srv.isPaused()) {
                                srv.resume();
                            }
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (srv.isPreparingOrPlaying()) {
                            srv.setHasInterruptedByOtherApps(true);
                            srv.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (srv.isPreparingOrPlaying()) {
                            srv.setHasInterruptedByOtherApps(true);
                            srv.pause();
                        }
                        break;

                    // All three loss kinds act alike: a duckable loss also pauses rather than
                    // lowering the volume, and nothing happens when playback was not under way.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (srv.isPreparingOrPlaying()) {
                            srv.setHasInterruptedByOtherApps(true);
                            srv.pause();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    public void requestAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }
}
