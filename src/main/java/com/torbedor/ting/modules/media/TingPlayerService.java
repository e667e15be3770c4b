/*
 * Runs audiobook playback as an Android service. It holds one IPlayer and the current shelf item
 * (the "play bag"), and for each chapter it picks a downloaded file, a local path or a remote URL.
 * Player events come in through the IPlayStateCallback methods the service implements
 * (TingMediaPlayer is built with this service), update playerState, and are passed on to every
 * registered observer. onMediaEnd drives chapter advance and the stop-after-N-chapters schedule,
 * and onHeartTicked drives the timed stop. Clients reach the instance through LocalBinder. Resume
 * and seek need a bag set by playDirect or setPlaybagWithoutPlaying, and otherwise fall back to
 * the most recently played shelf item.
 */
package com.torbedor.ting.modules.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.common.AppInitializer;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.IShelfDataChangedHandler;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.PersistPlayState;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.notification.NotificationObserver;
import com.torbedor.ting.modules.remote.MediaDataService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tiger.unfamous.R;

public class TingPlayerService extends Service implements IPlayStateCallback,
		IShelfDataChangedHandler {

	/**
	 * Returned from onBind so that in-process clients can call the service instance directly
	 * through LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
		public TingPlayerService getService() {
			return TingPlayerService.this;
		}
	}
	
	private IPlayer player;
	/**
	 * Static but replaced in each constructor, so observers registered on an earlier instance are
	 * dropped. A copy-on-write set lets observers unregister during a fan-out loop without a
	 * ConcurrentModificationException, and it ignores duplicate registrations.
	 */
	private static Set<IPlayStateCallback> playerStateCallbacks;
	// 0 空闲, 1/2 准备中, 3 播放中, 4 暂停, 5 错误, 6 已设置但未播放
	private int playerState;
	/**
	 * Null until playDirect, setPlaybagWithoutPlaying or tryRestoreLastPlayBag sets it;
	 * clearPlaybag sets it back to null.
	 */
	private ShelfItemData playBag;
	/**
	 * -1 means no chapter is selected; stop() resets it to -1, so playDirect's same-chapter
	 * shortcut cannot match afterwards.
	 */
	private int currentPlayIndex = -1;
	/**
	 * Absolute wall-clock milliseconds at which onHeartTicked pauses playback; set by
	 * notifyBeginTimedNumStop.
	 */
	private long scheduledStopTimePoint;
	private boolean hasInterruptedByOtherApps;
	public int lastBufferedProgress;
	/**
	 * Set by stop() so that onMediaEnd does not auto-advance; cleared whenever a new bag is set.
	 */
	private boolean hasStopedByUser;
	/**
	 * Counts chapters finished since the chapter-count auto-stop was enabled; onMediaEnd compares
	 * it with PlayerBehavior.getAutoStopChaptersNum.
	 */
	private int playedChaptersSinceSetAutoChaptersStop;

	/**
	 * Used both as the foreground notification id and as the request code of the notification's
	 * content PendingIntent.
	 */
	public static final int PlayQuickBarId = 999;
	
	public TingPlayerService() {
		playerStateCallbacks = new CopyOnWriteArraySet<IPlayStateCallback>();
	}
	
	@Override
	public void onCreate() //服务启动
	{
		super.onCreate();
		
		LogRoot.debug("tr", "ting player service created");	
		
		// Both observers are added at creation, so they receive every state fan-out for the life
		// of the service.
		registerPlayStateObserver(MediaBackgroundDirector.Instance);
		registerPlayStateObserver(NotificationObserver.Instance);
		ShelfDataRepo.Instance.addDataChangledObserver(this);
	}
	
	@SuppressWarnings("deprecation")
	private void recreateMediaPlayer() {
		onPlayerStateChanged(EnumPlayerState.Paused);
		onPlayerStateChanged(EnumPlayerState.Stopped);
		
		if(player != null)
		{
			player.disposeAsync();
		}
		
		player = new TingMediaPlayer(this); //初始化播放器
	}

	Notification notification;
	/**
	 * Reuses a single Notification but rebuilds its RemoteViews on each call. The compact layout
	 * depends on SDK > 11, and on SDK 16+ an expanded view is added. Both views get the same
	 * buttons and texts. startForeground with the fixed id replaces any earlier notification and
	 * keeps the service in the foreground.
	 */
	public void showNotification(String title, String time, Bitmap cover, boolean isPlaying, boolean local){
		if(notification == null){
			notification = new Notification(R.drawable.icon_border, AppModule.getString(R.string.app_name), System.currentTimeMillis());
		}
		
		RemoteViews views;
		if(Build.VERSION.SDK_INT > 11){
			views = new RemoteViews(getPackageName(), R.layout.notify_playbar); 
		}else{
			views = new RemoteViews(getPackageName(), R.layout.notify_staybar);  
		}
		notification.contentView = views;
		List<RemoteViews> list = new ArrayList<RemoteViews>();
		list.add(views);
		if(Build.VERSION.SDK_INT >= 16){
			RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.notify_advanced_playbar);
			list.add(bigView);
			notification.bigContentView = bigView;
		}
		for (RemoteViews view : list) {
			// The single play/pause button broadcasts "play" while not playing and "pause" while
			// playing, so each refresh flips its action.
			if(!isPlaying){
				view.setOnClickPendingIntent(R.id.ivPlay, PendingIntent.getBroadcast(TingPlayerService.this, 0, new Intent("com.sopaco.corp.tiger.contracts.play"), 0));  
				view.setImageViewResource(R.id.ivPlay, R.drawable.drawable_notify_play);
			}else{
				view.setOnClickPendingIntent(R.id.ivPlay, PendingIntent.getBroadcast(TingPlayerService.this, 0, new Intent("com.sopaco.corp.tiger.contracts.pause"), 0));  
				view.setImageViewResource(R.id.ivPlay, R.drawable.drawable_notify_pause);
			}
			view.setOnClickPendingIntent(R.id.ivNext, PendingIntent.getBroadcast(TingPlayerService.this, 0, new Intent("com.sopaco.corp.tiger.contracts.next"), 0));  
			view.setOnClickPendingIntent(R.id.ivPrevious, PendingIntent.getBroadcast(TingPlayerService.this, 0, new Intent("com.sopaco.corp.tiger.contracts.backward"), 0));  
			view.setTextViewText(R.id.tvTitle, title);
			view.setTextViewText(R.id.tvTime, time); 
			// Without a cover bitmap, local books show the book drawable and online books show the
			// online default cover.
			if( cover != null){
				view.setImageViewBitmap(R.id.ivCover, cover);
			}else{
				if(local){
					view.setImageViewResource(R.id.ivCover, R.drawable.book);
				}else{
					view.setImageViewResource(R.id.ivCover, R.drawable.online_default_cover);
				}
			}
		}
		
		Intent notificationIntent = new Intent(this, MainNavigationActivity.class);
		// Tells MainNavigationActivity to open the current-playing view when the notification is
		// tapped.
		notificationIntent.putExtra("intent_useage", "current_playing");
		PendingIntent intent = PendingIntent.getActivity(this,
				TingPlayerService.PlayQuickBarId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = intent;
		startForeground(PlayQuickBarId, notification);
	}

	/**
	 * Lets other components put their own notification in the foreground slot.
	 */
	public void makeNotificationAsForeground(int notificationId,
			Notification notification) {
		startForeground(notificationId, notification);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)  //服务启动
	{
		super.onStart(intent, startId);
		
		LogRoot.debug("tr", "ting player service started");
		
		// Each start intent is forwarded to MediaControlReceiver, so control actions can also
		// arrive as service starts.
		MediaControlReceiver.internalOnReceive(this, intent); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The default implementation calls onStart, which is where start intents are handled.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() //服务关闭(从后台强行移出，或手动杀进程)
	{
		super.onDestroy();
		
		LogRoot.debug("tr", "ting player service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}
	
	public void registerPlayStateObserver(IPlayStateCallback playerObserver)
	{
		playerStateCallbacks.add(playerObserver);
	}
	
	public void unregisterPlayStateObserver(IPlayStateCallback playerObserver)
	{
		playerStateCallbacks.remove(playerObserver);
	}
	
	/**
	 * Same as playDirect, except that PlayerBehavior is told its configuration changed afterwards.
	 */
	public void play(PlayTask playTask)
	{
		playDirect(playTask);
		PlayerBehavior.notifyConfigurationChanged();
	}
	
	/**
	 * Same book with currentPlayIndex equal to the bag's lastPlayIndex: Playing returns at once
	 * and Paused resumes. Any other state, or a different chapter (for example current 3,
	 * requested 4), rebuilds the player, persists the bag, turns off chapter-count auto-stop and
	 * plays from the stored position.
	 */
	public synchronized void playDirect(PlayTask task)
	{
		ShelfItemData playBag = task.getPlayItem();
		
		if (this.hasMediaBag() //最好断定正在播放的chapterIndex，而不是playBag
				&& ShelfItemData.isSameBook(this.playBag, playBag)
				&& (currentPlayIndex == playBag.getLastPlayIndex()))
		{
			if (playerState == EnumPlayerState.Playing)
			{
				return;
			}
			else if(playerState == EnumPlayerState.Paused)
			{
				this.resume();
				return;
			}
		}
		
		recreateMediaPlayer();
		
		hasStopedByUser = false;
		playedChaptersSinceSetAutoChaptersStop = 0;
		saveLastPlayBag(playBag);
	
		// Passing false turns the schedule off without firing the fly-mode or exit actions of
		// onScheduleEnd.
		onAutoChaptersScheduleEnd(false); //to setEnableAutoStopChaptersNum false
		
		this.changePlayBag(playBag);
		internalPlayMedia((int)playBag.getPosition());
	}
	
	/**
	 * Loads a bag for display only. The state becomes VisualOnlyPreparing, so resume, seek and
	 * getPlayedPosition treat the bag as selected but not started, and the player is not touched.
	 * Observers get onMediaPrepared(0) so the UI can show the chapter, and each call is wrapped so
	 * that one failing observer does not stop the rest.
	 */
	public synchronized void setPlaybagWithoutPlaying(PlayTask task)
	{
		playerState = EnumPlayerState.VisualOnlyPreparing;//重置状态
		hasStopedByUser = false;
		playedChaptersSinceSetAutoChaptersStop = 0;
		ShelfItemData playBag = task.getPlayItem();
		
		onAutoChaptersScheduleEnd(false); //to setEnableAutoStopChaptersNum false
		
		this.changePlayBag(playBag);
		
		ShelfDataRepo.Instance.updateLastPlayedIndex(playBag);  //考虑到播放器没有准备好，仅仅保存书架锁选中状态
		
		currentPlayIndex = playBag.getLastPlayIndex();
		
		for (IPlayStateCallback callback : playerStateCallbacks) {
			try {
				callback.onMediaPrepared(0);
			} catch (Exception e) {
				LogRoot.error("tr", e);
			}
		}
	}

	/**
	 * Records the bag's tid as the last played bag, stamps the played time, and makes sure the
	 * item is on the shelf.
	 */
	private void saveLastPlayBag(ShelfItemData playBag)
	{
		PlayerBehavior.setLastPlayBagTid(playBag.getTid());
		playBag.setLastPlayedTime(System.currentTimeMillis());
		ShelfDataRepo.Instance.updateLastPlayedTime(playBag);
		//save playbag into shelf
		ShelfDataRepo.Instance.updateAddToShelf(playBag);
	}
	
	/**
	 * Only swaps the reference; it does not stop or start playback.
	 */
	public void changePlayBag(ShelfItemData playBag)
	{
		this.playBag = playBag;
	}
	
	/**
	 * Announces preparing, loads chapters and upserts the shelf item before playing. When the bag
	 * has no last-played chapter, online items fetch the chapter list asynchronously and play once
	 * it arrives. Local items fail with a toast. The position is applied to whichever chapter is
	 * resolved.
	 */
	private void internalPlayMedia(final int position) {

		onMediaPreparing();
		
		ShelfDataRepo.Instance.lazyLoadChapters(playBag);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(playBag, false);
		
		final boolean isOnline = playBag.isFromOnline();
		
		Chapter lastPlayedChapter = playBag.getLastPlayedChapter();
		if(lastPlayedChapter == null)
		{
			if(playBag.isFromOnline() )
			{
				MessageNotifyToolkit.showToast(R.string.tip_fetching_chapters);
				
				MediaDataService.Instance.fetchAllChaptersAsync(playBag, new TupleAction<List<Chapter>,Integer>(){
					@Override
					public void execute(List<Chapter> t1, Integer t2) {
						
						playBag.loadChaptersFrom(t1);
						
						Chapter tchapter = playBag.getLastPlayedChapter();
						
						if (tchapter == null) {
							MessageNotifyToolkit.showToast(R.string.tip_fetch_chapters_failure);
						} else {
							internalPlay(isOnline, tchapter, position);
						}
					}});
			}
			else
			{
				MessageNotifyToolkit.showToast(R.string.tip_fetch_chapters_failure);
				LogRoot.error("tr", "fetch local chapters failure");
			}
		}
		else
		{
			internalPlay(isOnline, lastPlayedChapter, position);
		}
		
	}

	/**
	 * Sets currentPlayIndex from the chapter being played. Online chapters use the downloaded file
	 * for the current quality when the player knows that path, and otherwise the remote URL for
	 * that quality. Local chapters use their stored path. Home-screen widgets are refreshed
	 * afterwards.
	 */
	private void internalPlay(boolean isOnline, Chapter chapter, int position) {
		if(player == null)
		{
			recreateMediaPlayer();
		}

		lastBufferedProgress = 0;

		this.currentPlayIndex = chapter.getChapterIndex();
		playBag.initQualitySetting(); //init quality setting

		if (isOnline) {
			String localMedia = PATH.getDownloadedChapterPath(playBag, chapter, playBag.getLastPlayedQuality());
			if(player.knownMedia(localMedia))
			{
				player.playLocalMedia(localMedia, position);
			}
			else
			{
				String remoteUrl = playBag.combineRemoteUrl(chapter, playBag.getLastPlayedQuality());
				playRemoteMedia(remoteUrl, position);
			}
		} else {
			player.playLocalMedia(chapter.getLocalPath(), position);
		}

		MediaControlReceiver
				.notifyWidgetAllViewData(AppModule.getContext()); 

	}

	/**
	 * With traffic protection on and a mobile connection, playback starts only from the confirm
	 * dialog's Runnable. Otherwise it starts directly.
	 */
	private void playRemoteMedia(final String remoteUrl ,final int position) {
		InternetStateMgr ism = InternetStateMgr.getInstance(null);
		if (PlayerBehavior.isTrafficProtectionEnable()
				&& ism.hasMobile()) {

			MessageNotifyToolkit.showConfirmDialog(
					R.string.tip_confirm_title,
					R.string.trafficprotection_confirm_play,
					new Runnable() {
						@Override
						public void run() {
							player.playRemoteMedia(remoteUrl,
									position);
						}
					}, null);
		} else {
			player.playRemoteMedia(remoteUrl, position);
		}
	}

	public void resume()
	{
		// State 6 loads from the stored position. With no bag, the most recently played shelf
		// item is restored instead.
		if(playerState == EnumPlayerState.VisualOnlyPreparing)
		{
			internalPlayMedia((int)playBag.getPosition());
		}
		else if(!hasMediaBag())
		{
			tryRestoreLastPlayBag();
		}
		else if(!hasMediaPrepared())
		{
			// A bag that is not prepared (for example Stopped) goes to resumeOrPlayLast. Its
			// condition is then false, so tryRestoreLastPlayBag may replace the bag with the most
			// recently played shelf item.
			resumeOrPlayLast();
		}
		else
		{
			player.resume();
		}
	}
	
	/**
	 * Returns true when it resumed or restored a bag, and false only when the shelf has no
	 * recently played rows.
	 */
	public boolean resumeOrPlayLast() {
		boolean result;
		
		if((hasMediaBag() && hasMediaPrepared()) || playerState == EnumPlayerState.VisualOnlyPreparing)
		{
			resume();
			result = true;
		}
		else
		{
			result = tryRestoreLastPlayBag();
		}
		
		return result;
	}

	/**
	 * Takes the first row of the recent-played query and closes the cursor before loading
	 * chapters. It plays through play(), so playDirect's same-book check still applies.
	 */
	private boolean tryRestoreLastPlayBag() {
		
		boolean result;
		
		Cursor cur = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayed();

		if (cur.getCount() <= 0) {
			cur.close();
			result = false;
		}
		else
		{
			cur.moveToFirst();
			
			ShelfItemData playBag = ShelfDataRepo.Instance.parseFromCursor(cur);
			
			cur.close();
			
			ShelfDataRepo.Instance.lazyLoadChapters(playBag);
			
			PlayTask playTask = new PlayTask(playBag);
			play(playTask);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * When the media is not prepared (preparing, error or stopped), nothing can be paused, so the
	 * player is torn down and Stopped is reported. Otherwise the player reports its own state
	 * change.
	 */
	public void pause()
	{
		if(!hasMediaPrepared())
		{        
			//notify play state
			recreateMediaPlayer();
			onPlayerStateChanged(EnumPlayerState.Stopped);
		}
		else
		{
			//notify play state changed in helper
			player.pause();
		}
	}

	/**
	 * onPlayerStateChanged stores Error before calling this, so the player is rebuilt.
	 * recreateMediaPlayer leaves the state at Stopped, so a repeated call does nothing.
	 */
	private void stopByError() {

		if(playerState != EnumPlayerState.Stopped)
		{
			recreateMediaPlayer();
	
			LogRoot.debug("tr", "stopByError raised!");
		}

	}

	/**
	 * Exceptions from the player are logged and swallowed, so the user-stop flag and the chapter
	 * reset below are always applied.
	 */
	public void stop() {
		
		try
		{
			if(player != null)
			{
				player.stop();
			}
		}
		catch(Exception e)
		{
			LogRoot.error("tr", e);
		}
		
		hasStopedByUser = true;
		
		currentPlayIndex = -1;
	}
	
	public void restorePersistedState() {
	}
	
	public void savePersistedState() {
	}
	
	public PersistPlayState getLastPersistedState()
	{
		return null;
	}
	
	/**
	 * Persists the chapter index first, then notifies observers. Unlike onMediaError these calls
	 * are not wrapped, so an exception stops the remaining observers and the notification update.
	 * The notification shows the formatted duration, a cached cover looked up by title, and the
	 * playing icon.
	 */
	@Override
	public void onMediaPrepared(long duration) {
		
		ShelfDataRepo.Instance.updateLastPlayedIndex(playBag); //保存播放的章节
		
		for (IPlayStateCallback callback : playerStateCallbacks) {
			callback.onMediaPrepared(duration);
		}
		String txt = TimeToolkit.timeToMediaString(duration);
		String t = this.playBag.getTitle();
		String coverPath = PATH.getCoverPath(t);
		Bitmap cover = BitmapCache.Instance.getFileImageOrCache(coverPath);
		this.showNotification(t, txt, cover, true, !this.playBag.isFromOnline());
	}

	/**
	 * Each observer is isolated so that one exception does not skip the others.
	 */
	@Override
	public void onMediaError(int what, int extra) {
		
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			try
			{
				callback.onMediaError(what, extra);
			}
			catch (Exception e)
			{
				LogRoot.error("tr", e);
			}
		}
	}

	@Override
	public void onBufferingProgressChanged(int percent) {
		
		// Stored so that later readers can see the buffering percent without waiting for the next
		// event.
		lastBufferedProgress = percent;
		
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onBufferingProgressChanged(percent);
		}
	}

	@Override
	public void onSeekCompleted() {
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onSeekCompleted();
		}
	}

	/**
	 * Observers hear first. With chapter-count auto-stop at 2, the first end makes the count 1 and
	 * playback continues; the second makes it 2, ends the bag and fires the schedule actions.
	 * Otherwise auto-next plays the next chapter from 0 unless the user stopped, and a missing
	 * next chapter ends the bag. With auto-next off, the stored position is reset to 0 so the
	 * chapter restarts next time.
	 */
	@Override
	public void onMediaEnd() {
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onMediaEnd();
		}
		
		if (PlayerBehavior.hasEnableAutoStopChaptersNum()) {
			playedChaptersSinceSetAutoChaptersStop++;
			if (playedChaptersSinceSetAutoChaptersStop >= PlayerBehavior.getAutoStopChaptersNum()) {

				onPlayBagEnd();

				onAutoChaptersScheduleEnd(true);

				return;
			}
		}
		
		if(PlayerBehavior.isAutoPlayNextChapter() && !hasStopedByUser )
		{
			if(!playBag.tryUseNextChapterIndex())
			{
				onPlayBagEnd();
			}
			else
			{
				recreateMediaPlayer();
				internalPlayMedia(0);
			}
		}
		else
		{
			onPlayBagEnd();
			
			playBag.setPosition(0);
			ShelfDataRepo.Instance.updatePlayPosition(playBag);
		}
	}

	@Override
	public void onPlayerStateChanged(int state) {
		// Stored before the fan-out so that observers calling getPlayerState see the new value;
		// Error handling runs after all observers.
		playerState = state;
		
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			try
			{
				callback.onPlayerStateChanged(state);
			}
			catch(Exception e)
			{
				LogRoot.error("tr", e);
			}
		}
		
		if(state == EnumPlayerState.Error)
		{
			stopByError();
		}
	}
	
	@Override
	public void onPlayBagEnd() {
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onPlayBagEnd();
		}
	}
	
	public ShelfItemData getCurrentPlayBag() {				
		return playBag;
	}
	
	public Chapter getCurrentPlayChapter()
	{
		return playBag == null ? null : playBag.getChapterAt(currentPlayIndex);
	}
	
	public int getCurrentPlayIndex()
	{		
		return currentPlayIndex;
	}
	
	public boolean hasMediaBag() {
		return playBag != null;
	}
	
	public int getPlayerState() {
		return playerState;
	}

	public boolean isPreparingOrPlaying() {
		// Covers both preparing states and Playing, but not Paused.
		return playerState == EnumPlayerState.Preparing || playerState == EnumPlayerState.Prepared || playerState == EnumPlayerState.Playing;
	}

	/**
	 * Only Paused and Playing count; Prepared and VisualOnlyPreparing do not.
	 */
	public boolean hasMediaPrepared() {
		return hasMediaBag()
				&& (playerState == EnumPlayerState.Paused || playerState == EnumPlayerState.Playing)
				&& player != null;
	}

	public boolean isPrepareBeforePlaying() {
		return playerState == EnumPlayerState.Preparing || playerState == EnumPlayerState.Prepared;
	}

	public boolean isPlaying() {
		return playerState == EnumPlayerState.Playing;
	}
	
	public boolean isPaused() {
		return hasMediaBag() && playerState == EnumPlayerState.Paused;
	}
	
	@Override
	public void onPlayPositionChanged(int percent, long position) {
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onPlayPositionChanged(percent, position);
		}
	}
	
	/**
	 * In VisualOnlyPreparing the player has loaded nothing, so the bag's stored position is
	 * reported. Without a player the result is 0.
	 */
	public int getPlayedPosition() {
		
		if(playerState == EnumPlayerState.VisualOnlyPreparing && playBag != null)
		{
			return (int)playBag.getPosition();
		}
		else
		{
			return player == null ? 0 : player.getPlayedPosition();
		}
	}

	public void aquirePlayerWakeLocker() {
		player.aquirePlayerWakeLocker();
	}
	
	public void releasePlayerWakeLocker(){
		player.releasePlayerWakeLocker();
	}

	/**
	 * Example: position 30000 with duration 120000 gives 25. A duration of -1 gives a negative
	 * value, clamped to 0. 0/0 is NaN, which casts to 0, and x/0 is infinite, which is clamped to
	 * 100.
	 */
	public int getPlayedPercent() {
		
		//在这里暂且不判断待播放章节中的时间，而是交给上层调用者
		
		int percent = (int)(getPlayedPosition() * 1.0f / getPlayingMediaDuration() * 100);
		
		if(percent < 0)
		{
			percent = 0;
		}
		else if(percent > 100)
		{
			percent = 100;
		}
		
		return percent;
	}
	
	/**
	 * Returns -1 while preparing, in error or in VisualOnlyPreparing, because the player has no
	 * duration then.
	 */
	public long getPlayingMediaDuration() {
		return !isPrepareBeforePlaying() && !isPlayerError() 
				&& playerState != EnumPlayerState.VisualOnlyPreparing ? player.getDuration() : -1;
	}
	
	public boolean isPlayerError()
	{
		return playerState == EnumPlayerState.Error;
	}
	
	/**
	 * 是否已知此音频
	 */
	public boolean knownMedia(String mediaKey)
	{
		return player.knownMedia(mediaKey);
	}
	
	/**
	 * 尝试重新获取播放地址并继续播放
	 */
	public void reloadMediaEndpoint()
	{
		if(playBag != null && hasMediaPrepared())
		{
			final boolean isOnline = playBag.isFromOnline();

			if(!isOnline)
			{
				LogRoot.warn("tr", "local media, not support this operation...reloadMediaEndPoint");
				return;
			}
			
			final int lastPosition = player.getPlayedPosition();
			
			recreateMediaPlayer();
			
			final Chapter chapter = playBag.getChapterAt(currentPlayIndex);
			// change to play local media directly			
			final String localMedia = PATH.getDownloadedChapterPath(playBag, chapter, playBag.getLastPlayedQuality());
			if(player.knownMedia(localMedia))
			{
				player.playLocalMedia(localMedia, lastPosition);
			}
			else
			{
				String remoteUrl = playBag.combineRemoteUrl(chapter, playBag.getLastPlayedQuality());
				player.playRemoteMedia(remoteUrl, lastPosition);
			}
		}
	}
	
	/**
	 * percent runs from 0 to 100. With a duration of 600000 and 25, the seek goes to 150000. In
	 * VisualOnlyPreparing it starts playback at that share of the chapter's stored duration, using
	 * chapter 0 when there is no last-played chapter. Other states are ignored.
	 */
	public void seekToPercent(float percent)
	{
		if(playerState == EnumPlayerState.Playing || playerState == EnumPlayerState.Paused)
		{
			long position = (long)(player.getDuration() * percent / 100);
			
			player.seekTo((int)position);
		}
		else if(playerState == EnumPlayerState.VisualOnlyPreparing)
		{			
			Chapter lastPlayedChapter = playBag.getLastPlayedChapter();
			
			if (lastPlayedChapter == null) {
				lastPlayedChapter = playBag.getChapterAt(0);
			}
			
			internalPlayMedia(lastPlayedChapter == null ? 0 : (int) (lastPlayedChapter.getDuration() * percent / 100));
		}
	}
	
	/**
	 * position is in milliseconds. In VisualOnlyPreparing the seek starts playback at that offset;
	 * other states are ignored.
	 */
	public void seekToPosition(long position)
	{
		if(playerState == EnumPlayerState.Playing || playerState == EnumPlayerState.Paused)
		{
			player.seekTo((int)position);
		}
		else if(playerState == EnumPlayerState.VisualOnlyPreparing)
		{
			internalPlayMedia((int) position);
		}
	}

	@Override
	public void onDataChanged() {
		
		getCurrentPlayBag();
		
	}
	
	@Override
	public void onDataChanged(String propertyName) {
		
	}

	public void clearPlayedChaptersSinceSetAutoChaptersStop() {
		playedChaptersSinceSetAutoChaptersStop = 0;
	}
	
	/**
	 * Resets the counter and turns the chapter-count schedule off. Only a true argument fires the
	 * configured end actions.
	 */
	private void onAutoChaptersScheduleEnd(boolean raiseScheduleEndEvent) {

		playedChaptersSinceSetAutoChaptersStop = 0;

		PlayerBehavior.setEnableAutoStopChaptersNum(false);
		
		if(raiseScheduleEndEvent)
		{
			onScheduleEnd();
		}
	}
	
	/**
	 * Notifies configuration observers, then switches to fly mode and/or exits the app according
	 * to the settings.
	 */
	private void onScheduleEnd() {
		PlayerBehavior.notifyConfigurationChanged();
		
		if(PlayerBehavior.isAutoFlyMode())
		{
			AppModule.switchToFlyMode();
		}
		
		if (PlayerBehavior.isAutoReturn()) {
			
			AppModule.exitApp();
		}
	}
	
	/**
	 * Compares the wall clock with scheduledStopTimePoint on each tick. Once it has passed,
	 * playback pauses and the timed schedule is disabled, so later ticks do not fire again.
	 */
	@Override
	public void onHeartTicked() {
		
		//check if timedstop enable
		
		if(PlayerBehavior.hasEnableTimedNumStop())
		{
			long curTime = System.currentTimeMillis();
			
			if(curTime >= scheduledStopTimePoint)
			{
				this.pause();
				
				onAutoTimedScheduleEnd(true);
			}
		}
		
	}
	
	/**
	 * getTimedAutoStop is added as a millisecond offset, so 1800000 sets the deadline thirty
	 * minutes from now.
	 */
	public void notifyBeginTimedNumStop() {
		scheduledStopTimePoint = System.currentTimeMillis() + PlayerBehavior.getTimedAutoStop();
	}
	
	public boolean isPlayingRemoteMedia() {
		return player.isPlayingRemoteMedia();
	}

	/**
	 * The flag is cleared at once. The dispatched task then forces Stopped before stop() so that
	 * later checks see a stopped player, and runs the schedule end actions.
	 */
	private void onAutoTimedScheduleEnd(boolean raisedFromScheduled) {
		
		PlayerBehavior.setEnableTimedNumStop(false);
		
		if(raisedFromScheduled)
		{
			AppModule.runOnDispatcher(new Runnable(){
				@Override
				public void run() {
					playerState = EnumPlayerState.Stopped; //correct old state
					
					stop();
					
					onScheduleEnd();
				}});
			
		}
	}

	/**
	 * From index 0 the index becomes -1 and is clamped back to 0 with a toast, and false is
	 * returned without restarting. Otherwise the index is saved into the bag and the chapter is
	 * played from its start on a fresh player.
	 */
	public boolean playPreviousChapter() {
		boolean result = false;
		
		if(playBag != null)
		{
			currentPlayIndex--;
			
			if(currentPlayIndex < 0)
			{
				currentPlayIndex = 0;
				MessageNotifyToolkit.showToast(R.string.mediaplayer_alreadyfirstchapter);
			}
			else
			{
				playBag.setLastPlayIndex(currentPlayIndex);
				
				pause();
				recreateMediaPlayer();
				internalPlayMedia(0);
				
				result = true;
			}
		}
		return result;
	}

	/**
	 * With 10 chapters, index 9 becomes 10 and is clamped back to 9 with a toast, and false is
	 * returned. Otherwise the next chapter plays from 0 on a fresh player.
	 */
	public boolean playNextChapter() {
		boolean result = false;
		
		if(playBag != null)
		{
			currentPlayIndex++;
			
			if(currentPlayIndex >= playBag.getChaptersNum())
			{
				currentPlayIndex = playBag.getChaptersNum() - 1;
				MessageNotifyToolkit.showToast(R.string.mediaplayer_alreadylastchapter);
			}
			else
			{			
				playBag.setLastPlayIndex(currentPlayIndex);
				
				pause();
				recreateMediaPlayer();
				internalPlayMedia(0);
				
				result = true;
			}
			
		}
		return result;
	}

	/**
	 * Example: at 60000 ms, moving forward 15 seconds seeks to 75000.
	 */
	public void playForward(int aimSecond) {
		// 秒换算成毫秒
		int nowSecond = getPlayedPosition()+aimSecond*1000;
		seekToPosition(nowSecond);	
	}

	public void playBackward(int aimSecond) {
		// 秒换算成毫秒
		int nowSecond = getPlayedPosition()-aimSecond*1000;
		seekToPosition(nowSecond);
	}

	public boolean isHasInterruptedByOtherApps() {
		return hasInterruptedByOtherApps;
	}

	public void setHasInterruptedByOtherApps(boolean hasInterruptedByOtherApps) {
		this.hasInterruptedByOtherApps = hasInterruptedByOtherApps;
	}

	/**
	 * Only saves while Playing or Paused. A position of 0 is skipped so that a fresh start does
	 * not overwrite the stored resume point.
	 */
	public void savePlayerPosition() {
		if((playBag != null && player != null) && (playerState == EnumPlayerState.Playing ||playerState == EnumPlayerState.Paused) ){
			int second = getPlayedPosition();
			if(second != 0){
				playBag.setPosition(getPlayedPosition());
				ShelfDataRepo.Instance.updatePlayPosition(playBag);
			}
		}
	}

	/**
	 * Drops the foreground notification, detaches from the repository, disposes the app
	 * initializer and stops the service.
	 */
	public void dispose() {
		stopForeground(true);
		ShelfDataRepo.Instance.removeDataChangedObserver(this);
		AppInitializer.dispose();
		stopService(new Intent());
		this.stopSelf();
	}

	public boolean isMediaVisualOnlyPreparing() {
		return playerState == EnumPlayerState.VisualOnlyPreparing;
	}

	public int getCurrentPlayingQuality() {
		return playBag.getLastPlayedQuality();
	}
	
	/**
	 * Persists the quality; the next internalPlay or reloadMediaEndpoint uses it to pick the file
	 * path or URL.
	 */
	public void setCurrentPlayingQuality(int value) {
		playBag.setLastPlayedQuality(value);
		ShelfDataRepo.Instance.updateLastPlayedQuality(playBag);
	}

	/**
	 * Matches by title only, not by ShelfItemData.isSameBook as playDirect does.
	 */
	public boolean isPlayThisBag(ShelfItemData shelfItem) {
		
		if(playBag != null && shelfItem != null)
		{
			return playBag.getTitle().equals(shelfItem.getTitle());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Drops the bag and the foreground notification without stopping the player.
	 */
	public void clearPlaybag() {
		playBag = null;
		stopForeground(true);
	}

	@Override
	public void onMediaPreparing() {
		for(IPlayStateCallback callback : playerStateCallbacks)
		{
			callback.onMediaPreparing();
		}
	}
}
