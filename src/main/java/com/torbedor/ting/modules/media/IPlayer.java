/*
 * Player contract extending IDispose. It covers reset, seeking in milliseconds, pause, resume and
 * stop, starting local or remote media optionally at a track index, and querying duration and
 * position. It also holds and releases wake locks and disposes asynchronously.
 */
package com.torbedor.ting.modules.media;

import com.torbedor.ting.base.IDispose;

public interface IPlayer extends IDispose {
	
	void reset ();
	void seekTo(long milliSeconds);
	void resume();
	void pause();
	void stop();
	void playLocalMedia (String filePath);
	void playLocalMedia (String filePath, int trackIndex);
	void playRemoteMedia (String url);
	void playRemoteMedia (String url, int trackIndex);
	long getDuration ();
	int getPlayedPosition ();
	void aquirePlayerWakeLocker ();
	void releasePlayerWakeLocker ();
	boolean isPlayingRemoteMedia ();
	boolean knownMedia (String mediaID);
	void disposeAsync ();
}
