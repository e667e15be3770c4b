/*
 * Declares what a player view offers: two progress percents, the current name, duration, refresh,
 * previous and next moves, skip, a popup and state changes.
 */
package com.torbedor.ting.modules.media;

public interface PlayerInterface {

	public abstract void setFirstProgress(int percent) ;

	public abstract void setSecondProgress(int percent) ;

	public abstract void updateCurPlaySongName(String name) ;

	public abstract void updateView() ;

	public abstract boolean playPreviousSong() ;

	public abstract boolean playNextSong() ;

	public abstract void setmDuration(long duration) ;

	public abstract boolean currentSongSkipPlay() ;

	public abstract void showPopAd() ;

	public void onStateChanged(int previousState) ;



}
