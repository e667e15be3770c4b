/*
 * Callbacks through which a player reports heartbeats, position, buffering percentage,
 * preparation, seeks, state codes, errors and the end of media.
 */
package com.torbedor.ting.modules.media;

public interface IPlayStateCallback {
	void onHeartTicked();
	void onPlayPositionChanged(int trackIndex, long timestamp);	
	void onBufferingProgressChanged(int percentage);
	void onMediaPrepared(long duration);
	void onMediaPreparing();
	void onSeekCompleted();
	void onPlayerStateChanged(int stateID);
	void onMediaError(int what, int extra);
	void onMediaEnd();
	void onPlayBagEnd();
}
