/*
 * Relays playback commands that arrive as broadcasts, such as next, pause, play or skip, to the
 * player service. It also builds the broadcasts that give a widget its title, time, progress,
 * cover and play state. onReceive ignores intents with an empty action. Before the application has
 * started, it starts the application and forwards the action to TingPlayerService; after that,
 * internalOnReceive acts on the service directly. The notify methods read live values from the
 * service obtained from AppModule.
 */
package com.torbedor.ting.modules.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.notification.BooksInfoDataUpdater;

import tiger.unfamous.R;

public class MediaControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			LogRoot.debug("tr", "MediaControlReceiver..." + action);
			// knownAction rejects only null or empty actions. An unrecognised non-empty action
			// reaches internalOnReceive, matches no branch there and so does nothing.
			if (knownAction(action)) {
				// internalOnReceive also requires hasApplicationInitialized and would do nothing
				// here. So the app is started first and the action is handed to the service as a
				// start intent.
				if(!AppModule.hasApplicationInitialized()){
					AppModule.startupOnce(context);
					Intent srvIntent = new Intent(context,TingPlayerService.class);
					srvIntent.setAction(intent.getAction());// 转发广播
					context.startService(srvIntent);
				}else{
					internalOnReceive(context,intent);
				}
			}

		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}

	}

	private static boolean knownAction(String action) {
		return !TextUtils.isEmpty(action);
	}

	/**
	 * Maps each known action string to one player service call. A null intent, an empty action or
	 * an uninitialized app leads to no call.
	 */
	public static void internalOnReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (knownAction(action) && AppModule.hasApplicationInitialized()) {
				TingPlayerService srv = AppModule.getPlayerService();
				// The widget init request is tested in its own if, ahead of the command chain. So
				// it only triggers a full widget data broadcast and matches none of the branches
				// below.
				if ("com.sopaco.corp.tiger.contracts.widgetinireq".equals(action)) {
					MediaControlReceiver.notifyWidgetAllViewData(context);

				}
				if ("com.sopaco.corp.tiger.contracts.next".equals(action)) {
					srv.playNextChapter();
				} else if ("com.sopaco.corp.tiger.contracts.pause".equals(action)) {
					srv.pause();
				} else if ("com.sopaco.corp.tiger.contracts.play".equals(action)) {
					srv.resume();
				} else if ("com.sopaco.corp.tiger.contracts.forward".equals(action)) {
					srv.playForward(5);
				} else if ("com.sopaco.corp.tiger.contracts.backward".equals(action)) {
					srv.playBackward(5);
				} else if ("com.sopaco.corp.tiger.contracts.previous".equals(action)) {
					srv.playPreviousChapter();
				} else if ("com.sopaco.corp.tiger.contracts.playorpause".equals(action)) {
					// Toggles playback: pause while playing, otherwise resume or fall back to the
					// last played media. A false result means nothing could be played, which is
					// shown as a short toast.
					if (srv.isPlaying()) {
						srv.pause();
					} else {
						boolean hasMediaToPlay = srv.resumeOrPlayLast();
						if (!hasMediaToPlay) {
							Toast.makeText(context,
									R.string.tip_notify_nomedia2play,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if ("com.sopaco.corp.tiger.contracts.retryfailuredownloads".equals(action)) {
					DownloadSrvFacade.Instance.retryFailureDownloads();
				}
			}
		}
	}

	/**
	 * Broadcasts only the new play state, under the same extra key that notifyWidgetAllViewData
	 * uses.
	 */
	public static void notifyWidgetPlayStateChanged(Context ctx, int newPlayState) {
		Intent intent = new Intent("com.sopaco.corp.tiger.contracts.widget_playstate_changed");
		intent.putExtra("Widget_DATAFILL_PLAY_STATE", newPlayState);
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Reads played percent, buffered percent, position and duration from the service and joins the
	 * two TimeToolkit strings into one position/duration text.
	 */
	public static void notifyWidgetPlayPercentChanged(Context ctx, int percent) {
		Intent intent = new Intent("com.sopaco.corp.tiger.contracts.widget_progress_changed");
		TingPlayerService srv = AppModule.getPlayerService();
		long playedPosition = srv.getPlayedPosition();
		long duration = srv.getPlayingMediaDuration();
		String positionStr = TimeToolkit.timeToMediaString(playedPosition);
		String durationStr = TimeToolkit.timeToMediaString(duration);
		String timeStr = positionStr + "/" + durationStr;
		intent.putExtra("Widget_DATAFILL_MEDIA_PERCENT",
				srv.getPlayedPercent());
		intent.putExtra("Widget_DATAFILL_MEDIA_SECONDARYPERCENT",
				srv.lastBufferedProgress);

		intent.putExtra(
				"Widget_DATAFILL_MEDIA_TIMESTR",
				timeStr);

		ctx.sendBroadcast(intent);

	}
	
	/**
	 * Sends the full widget snapshot as the widgetiniresp broadcast. The item shown is the
	 * service's current play bag, else the repository's last played item, else an empty
	 * ShelfItemData. The empty case sets hasAnyPlayBag false, which gives the app name as title
	 * and no cover.
	 */
	public static void notifyWidgetAllViewData(Context ctx) {
		boolean hasAnyPlayBag = true;
		TingPlayerService srv = AppModule.getPlayerService();
		ShelfItemData lastPlayedItem = srv
				.getCurrentPlayBag();
		if (lastPlayedItem == null) {
			lastPlayedItem = ShelfDataRepo.Instance
					.queryLastPlayedMedia();
			// Chapters are loaded for an item taken from the repository before
			// getLastPlayedChapter is read below.
			if (lastPlayedItem != null)
				ShelfDataRepo.Instance.lazyLoadChapters(lastPlayedItem);
			else {
				hasAnyPlayBag = false;
				lastPlayedItem = new ShelfItemData();
			}
		}

		String mediaTitle = ctx.getString(R.string.app_name);
		String timeStr = "00:00";
		String coverPath = "";
		int updatedBooksNum = 0;
		int percent = 0;
		int secondaryPercent = 0;
		if (lastPlayedItem != null) {
			Chapter chapter = lastPlayedItem.getLastPlayedChapter();
			if (!hasAnyPlayBag)
				chapter = new Chapter();
			if (hasAnyPlayBag) {
				mediaTitle = lastPlayedItem
						.combineChapterName(chapter);
			} else {
				mediaTitle = AppModule
						.getString(R.string.app_name);
			}
			long playedPosition = 0;
			long duration = 0;
			// While playing, position, buffer and duration come live from the service. Otherwise
			// they come from the item's saved position and the chapter's duration, and the
			// buffered percent stays 0.
			if (srv.isPlaying()) {
				playedPosition = srv.getPlayedPosition();
				secondaryPercent = srv.lastBufferedProgress;
				duration = srv.getPlayingMediaDuration();
			} else {
				playedPosition = lastPlayedItem.getPosition();
				duration = chapter.getDuration();
			}
			long maxProgress = 100;
			// Float math scaled by 100. For example, position 45000 of duration 180000 gives 0.25
			// * 100 = 25.
			percent = (int) (playedPosition * 1.0f / duration * maxProgress);
			// While the service is preparing, the time text is replaced with the buffering tip.
			if (srv.isPrepareBeforePlaying()) {
				timeStr = ctx.getString(R.string.tip_notify_buffering);
			} else {
				String positionStr = TimeToolkit.timeToMediaString(playedPosition);
				String durationStr = TimeToolkit.timeToMediaString(duration);
				timeStr = positionStr + "/" + durationStr;
			}
			if (hasAnyPlayBag)
				coverPath = PATH.getCoverPath(lastPlayedItem
						.getTitle());

			updatedBooksNum = BooksInfoDataUpdater.getTodayNewBooksNum();
		}

		Intent intent = new Intent("com.sopaco.corp.tiger.contracts.widgetiniresp");
		intent.putExtra("Widget_DATAFILL_MEDIA_TITLE", mediaTitle);
		intent.putExtra("Widget_DATAFILL_MEDIA_TIMESTR", timeStr);
		intent.putExtra("Widget_DATAFILL_MEDIA_BOOKSUPDATENUM",
				updatedBooksNum);

		intent.putExtra("Widget_DATAFILL_MEDIA_BOOKSUPDATE_LASTHOUR",
				BooksInfoDataUpdater.getLastCheckedTimeIntervalStr());

		intent.putExtra("Widget_DATAFILL_MEDIA_PERCENT", percent);

		intent.putExtra("Widget_DATAFILL_MEDIA_SECONDARYPERCENT",
				secondaryPercent);

		intent.putExtra("Widget_DATAFILL_MEDIA_COVERPATH", coverPath);

		intent.putExtra("Widget_DATAFILL_MEDIA_ISFROMONLINE",
				lastPlayedItem.isFromOnline());

		int playState = srv.getPlayerState();
		intent.putExtra("Widget_DATAFILL_PLAY_STATE", playState);
		
		// The id comes only from the live play bag, so a repository fallback item sends no
		// openshelfmedia_id extra.
		ShelfItemData playBag = srv.getCurrentPlayBag();
		if(playBag!=null)
		intent.putExtra("openshelfmedia_id", playBag.getTid());
		ctx.sendBroadcast(intent);
	}

}
