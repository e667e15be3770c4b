/*
 * Single playback listener that keeps the player service's notification in step with playback.
 * Each callback that matters (error, end, end of play bag, state change, position tick) calls
 * onUpdate2State with a playing flag. That method builds the title, the cover bitmap and a status
 * line, then passes them to TingPlayerService.showNotification.
 */
package com.torbedor.ting.modules.notification;

import android.graphics.Bitmap;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.EnumPlayerState;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.TingPlayerService;

import tiger.unfamous.R;

public class NotificationObserver implements IPlayStateCallback {

	public static final NotificationObserver Instance=new NotificationObserver();
	
	@Override
	public void onMediaPrepared(long duration) {
		
	}

	@Override
	public void onMediaError(int what, int extra) {
		onUpdate2State(false);
	}

	@Override
	public void onBufferingProgressChanged(int percent) {
				
	}

	@Override
	public void onSeekCompleted() {
		
	}

	@Override
	public void onMediaEnd() {
		onUpdate2State(false);
	}

	@Override
	public void onMediaPreparing() {
		
	}

	@Override
	public void onPlayerStateChanged(int state) {
		// Prepared, Preparing and Playing count as playing; every other state shows the
		// notification as paused.
		if(state==EnumPlayerState.Prepared || 
		   state==EnumPlayerState.Preparing ||
		   state==EnumPlayerState.Playing){
			onUpdate2State(true);
		}else{
			onUpdate2State(false);
		}
	}

	@Override
	public void onPlayBagEnd() {
		onUpdate2State(false);
	}
	
	/**
	 * Status priority: buffering tip while preparing, then an error text, then "position/duration"
	 * once prepared, then the last chapter's stored duration, otherwise empty. Any exception, for
	 * example from a missing play bag, is logged and the notification is left as it was.
	 */
	private void onUpdate2State(boolean isPlaying){
		try{
			TingPlayerService srv=AppModule.getPlayerService();
			ShelfItemData playBag=srv.getCurrentPlayBag();
			String title=playBag.getTitle();
			
			String path=PATH.getCoverPath(title);
			Bitmap coverBitmap=BitmapCache.Instance.getFileImageOrCache(path);
			
			String content="";
			if(srv.isPrepareBeforePlaying() && srv.hasMediaPrepared()==false){
				content=AppModule.getString(R.string.tip_notify_buffering);
			}else if(srv.isPlayerError()){
				content="出错了!";
			}else if(srv.hasMediaPrepared()){
				long curPosition=srv.getPlayedPosition(),totalDuration=srv.getPlayingMediaDuration();
				content=new StringBuilder().append(TimeToolkit.timeToMediaString(curPosition)).append("/").append(TimeToolkit.timeToMediaString(totalDuration)).toString();
			}else if(srv.hasMediaBag()){
				Chapter chapter=playBag.getLastPlayedChapter();
				long duration=chapter.getDuration();
				if(duration>0){
					content=TimeToolkit.timeToMediaString(duration);
				}else{
					content="";
				}
			}else{
				content="";
			}
			
			// A failure to build the chapter title is caught separately, so the notification still
			// shows with the book title.
			try{
				Chapter chapter=playBag.getLastPlayedChapter();
				title=playBag.combineChapterName(chapter);
			}catch(Exception e){
				LogRoot.error("tr",e);
			}
			srv.showNotification(title, content,coverBitmap,isPlaying,!playBag.isFromOnline());
		}catch(Exception e){
			LogRoot.error("tr",e);
		}
	}

	@Override
	public void onPlayPositionChanged(int percentage, long positionMs) {
		TingPlayerService srv=AppModule.getPlayerService();
		this.onUpdate2State(srv.isPreparingOrPlaying());
	}

	@Override
	public void onHeartTicked() {
	}

}
