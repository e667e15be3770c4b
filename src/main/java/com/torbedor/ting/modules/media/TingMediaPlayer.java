/*
 * Implements IPlayer on top of one Android MediaPlayer. Each play call records a start position,
 * reports Preparing, resets the player, sets the source and calls prepareAsync; remote sources do
 * that setup on a background task. The prepared callback starts playback, seeks to the recorded
 * position and reports Playing; the other MediaPlayer callbacks are forwarded to the
 * IPlayStateCallback observer. playerState mirrors the last reported state and decides when
 * position and duration may be queried. A timer started in the constructor sends a heartbeat and a
 * progress report to the observer on each tick until dispose stops it.
 */
package com.torbedor.ting.modules.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.parallel.TaskTimer;

import java.io.File;

public class TingMediaPlayer implements IPlayer {

	private MediaPlayer mediaPlayer;
	private IPlayStateCallback eventsObserver;
	private boolean isRemoteMedia;
	/**
	 * Set only by dispose. A prepare that completes afterwards stops the player instead of
	 * starting it.
	 */
	private boolean hasDisposed;
	private TaskTimer taskTimer;
	/**
	 * Set by onError and cleared by the next completion, so a completion that follows an error is
	 * not reported as the media's end. Each play call clears it as well.
	 */
	private boolean hasLastError;
	/**
	 * Position to seek to once prepared; only values above 0 cause a seek.
	 */
	private int initPlayedPosition;
	/**
	 * Last state reported through notifyPlayerStateChanged, or Stopped set directly by
	 * downSoundToStop. Position, duration, progress reports and the fade-out all read it.
	 */
	private int playerState;
	/**
	 * Music stream volume recorded when a fade-out begins and written back when the fade ends or
	 * is interrupted.
	 */
	private int lastVolume;

	public TingMediaPlayer(IPlayStateCallback eventsObserver) {
		mediaPlayer = new MediaPlayer();
		registerPlayerEventHandlers();
		this.eventsObserver = eventsObserver;
		taskTimer = new TaskTimer();
		// Ticks run for the whole life of the instance, not only while playing;
		// tryReportPlayPosition filters by state.
		taskTimer.setInterval(1000);
		taskTimer.setOnTickedHandler(new Runnable() {

			@Override
			public void run() {
				tryReportPlayPosition();
			}
		});
		taskTimer.start();
	}

	@Override
	public boolean knownMedia(String localMedia) {
		boolean known = false;
		if (!TextUtils.isEmpty(localMedia)) {
			File file = new File(localMedia);
			if (file.exists()) {
				String lowerMedia = localMedia.toLowerCase();
				if (lowerMedia.endsWith(".mp3") || lowerMedia.endsWith(".amr")) {
					known = true;
				}
			}
		}

		return known;
	}

	@Override
	public synchronized void playLocalMedia(String localMedia) {
		isRemoteMedia = false;
		playLocalMedia(localMedia, 0);
	}

	@Override
	public void playRemoteMedia(String remoteUrl) {
		isRemoteMedia = true;
		playRemoteMedia(remoteUrl, 0);

	}

	@Override
	public void resume() {
		mediaPlayer.start();
		notifyPlayerStateChanged(EnumPlayerState.Playing);

	}

	/**
	 * Every reported state change goes through here so playerState and the observer stay in step.
	 * With no observer, only the field is updated.
	 */
	private void notifyPlayerStateChanged(int playerState) {
		this.playerState = playerState;
		if (eventsObserver != null)
			eventsObserver.onPlayerStateChanged(playerState);

	}

	@Override
	public void pause() {
		mediaPlayer.pause();
		notifyPlayerStateChanged(EnumPlayerState.Paused);

	}

	@Override
	public void stop() {
		mediaPlayer.stop();
		notifyPlayerStateChanged(EnumPlayerState.Stopped);
	}

	private void registerPlayerEventHandlers() {
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogRoot.debug("tr", "media player error..." + what + ","
						+ extra);
				hasLastError = true;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					onUnknownMediaError(extra);
					break;
				case MediaPlayer.MEDIA_ERROR_IO:
					break;
				case -38:
					LogRoot.error("tr",
							"media not prepared but somting like getDuration invoked...");
					break;
				default:
					break;

				}
				if (eventsObserver != null) {
					eventsObserver.onMediaError(what, extra);

				}
				notifyPlayerStateChanged(EnumPlayerState.Error);
				return true;
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (hasDisposed)
					mp.stop();
				else {
					if (eventsObserver != null)
						eventsObserver.onMediaPrepared(mp.getDuration());
					mp.start();
					if (initPlayedPosition > 0)
						mp.seekTo(initPlayedPosition);
					notifyPlayerStateChanged(EnumPlayerState.Playing);

				}
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Copied to a local first so a dispose that clears the field between the null
				// check and the call cannot cause a NullPointerException.
				IPlayStateCallback eventsObserverTmp = eventsObserver;
				if (eventsObserverTmp != null)
					eventsObserverTmp.onBufferingProgressChanged(percent);

			}

		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (eventsObserver != null)
					eventsObserver.onSeekCompleted();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				if (hasLastError)
					hasLastError = false;
				else if (eventsObserver != null) {
					eventsObserver.onMediaEnd();
					notifyPlayerStateChanged(EnumPlayerState.Stopped);
				}

			}
		});

	}

	@Override
	public int getPlayedPosition() {
		int pos = 0;
		if (playerState == EnumPlayerState.Stopped
				|| playerState == EnumPlayerState.Preparing
				|| playerState == EnumPlayerState.Prepared
				|| playerState == EnumPlayerState.VisualOnlyPreparing) {
			pos = 0;
		} else if (mediaPlayer != null)
			pos = mediaPlayer.getCurrentPosition();
		return pos;
	}

	@Override
	public long getDuration() {
		long duration = 0;
		if (!(playerState == EnumPlayerState.Stopped
				|| playerState == EnumPlayerState.Preparing
				|| playerState == EnumPlayerState.Prepared
				|| playerState == EnumPlayerState.VisualOnlyPreparing))
			duration = mediaPlayer.getDuration();
		return duration;
	}

	@Override
	public void playLocalMedia(String localMedia, int position) {
		isRemoteMedia = false;
		try {
			LogRoot.debug("tr", "playing local media..." + localMedia);
			initPlayedPosition = position;
			hasLastError = false;
			notifyPlayerStateChanged(EnumPlayerState.Preparing);
			mediaPlayer.reset();
			if (localMedia.startsWith("content://")) {
				mediaPlayer.setDataSource(AppModule.getContext(),
						Uri.parse(localMedia));
			} else
				mediaPlayer.setDataSource(localMedia);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (Exception ex) {
			LogRoot.error("tr", ex);

		}

	}

	@Override
	public void playRemoteMedia(final String remoteUrl, int position) {
		isRemoteMedia = true;
		try {
			LogRoot.debug("tr", "playing remote media..." + remoteUrl);
			initPlayedPosition = position;
			hasLastError = false;
			notifyPlayerStateChanged(EnumPlayerState.Preparing);
			// Remote setup runs off the caller's thread, and like the local path it resets before
			// setDataSource.
			ParallelOperator.doAsync(new Runnable() {

				@Override
				public void run() {
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(remoteUrl);

					} catch (Exception ex) {
						LogRoot.error("tr", ex);
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();

				}
			});

		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}

	}

	@Override
	public void seekTo(long position) {
		mediaPlayer.seekTo((int) position);

	}

	@Override
	public boolean isPlayingRemoteMedia() {
		return isRemoteMedia;
	}

	/**
	 * Setting playerState to Stopped is what lets internalDownSoundToStop start stepping the
	 * volume down. The state is set without notifying the observer.
	 */
	public void downSoundToStop() {
		recordVolume();
		playerState = EnumPlayerState.Stopped;
		internalDownSoundToStop();
	}

	private void recordVolume() {
		lastVolume = getMusicVolume(AppModule.getAppContext());

	}

	protected void restoreVolume() {
		setMusicVolumeDirect(AppModule.getAppContext(), lastVolume);
	}

	/**
	 * Lowers the music volume one step every 200 ms on a Handler of the calling thread, so that
	 * thread needs a Looper. If playerState leaves Stopped meanwhile, for example through resume,
	 * the recorded volume is restored and fading ends. At volume 0 the player stops and the volume
	 * is restored. Starting from 3, it steps to 2, 1 and 0 at 200, 400 and 600 ms, then stops at
	 * 800 ms.
	 */
	public void internalDownSoundToStop() {
		if (playerState != EnumPlayerState.Stopped) {
			restoreVolume();
		}

		else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final Context ctx = AppModule.getAppContext();
					int volume = getMusicVolume(ctx);
					if (volume > 0) {
						setMusicVolumeByStep(ctx, AudioManager.ADJUST_LOWER);
						internalDownSoundToStop();
					} else {

						mediaPlayer.stop();
						restoreVolume();

					}
				}
			}, 200);
		}
	}

	private void tryReportPlayPosition() {
		// The heartbeat goes out on every tick while an observer is set. The position report is
		// skipped in the listed states or when there is no player.
		if (eventsObserver != null) {
			eventsObserver.onHeartTicked();

			if (playerState == EnumPlayerState.Stopped
					|| playerState == EnumPlayerState.Preparing
					|| playerState == EnumPlayerState.Prepared
					|| playerState == EnumPlayerState.Error
					|| mediaPlayer == null)
				return;
			// Long math, for example 45000 * 100 / 180000 = 25; a duration of zero or less reports
			// 0.
			long duration = mediaPlayer.getDuration();
			int percent = duration > 0 ? (int) (mediaPlayer.getCurrentPosition() * 100L
					/ duration) : 0;
			eventsObserver.onPlayPositionChanged(percent,
					mediaPlayer.getCurrentPosition());
		}

	}

	/**
	 * These volume helpers act on the music stream, the same stream the player is set to.
	 */
	public static void setMusicVolumeByStep(Context context, int oneStepValue) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, oneStepValue,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	public static void setMusicVolumeDirect(Context context, int volumeValue) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeValue,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	public static int getMusicVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getMusicMaxVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void onUnknownMediaError(int extra) {
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			// 媒体文件无法编码...
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			break;

		}

	}

	@Override
	public void reset() {
		mediaPlayer.reset();

	}

	/**
	 * The observer is cleared first so no callbacks follow; release ends the MediaPlayer's use,
	 * also after an error state in which stop throws.
	 */
	@Override
	public void dispose() {
		// hasDisposed is set before anything else so an onPrepared still pending stops the player
		// instead of starting it.
		hasDisposed = true;
		eventsObserver = null;
		taskTimer.tryStop();
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException ex) {
			LogRoot.error("tr", ex);
		}
		mediaPlayer.reset();
		mediaPlayer.release();
	}

	@Override
	public void disposeAsync() {
		eventsObserver = null;
		taskTimer.tryStop();
		ParallelOperator.doAsync(new Runnable() {

			@Override
			public void run() {
				dispose();

			}
		});

	}

	@Override
	public void aquirePlayerWakeLocker() {
		mediaPlayer.setWakeMode(AppModule.getAppContext(),
				PowerManager.PARTIAL_WAKE_LOCK);

	}

	@Override
	public void releasePlayerWakeLocker() {

	}
}
