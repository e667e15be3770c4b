/*
 * Draws and refreshes a home-screen media-control widget from broadcasts sent elsewhere in the
 * app. onReceive picks a branch by action string, builds a fresh RemoteViews from one layout, and
 * fills only the fields that action carries. Every branch ends in refreshImmediately, which
 * attaches all button click intents and pushes the views to every placed instance of this widget.
 * On APPWIDGET_UPDATE it draws an empty layout and sends a widgetinireq broadcast; the
 * widgetiniresp branch is the only one that fills every field. The only shared state is the Random
 * used for activity request codes.
 */
package com.torbedor.ting.modules.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.media.EnumPlayerState;

import java.util.Calendar;
import java.util.Random;

import tiger.unfamous.R;

public class DesktopWidget extends AppWidgetProvider {

	/**
	 * Only used by getRandomRequestCode.
	 */
	private Random random = new Random();

	/**
	 * Layout work for updates is done in onReceive, which matches APPWIDGET_UPDATE itself rather
	 * than relying on this callback.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is ignored while no instance of this widget is placed. The count is
		// queried from AppWidgetManager on each call.
		if (getWidgetCount(context) > 0) {
			String sAction = intent.getAction();
			if ("android.appwidget.action.APPWIDGET_UPDATE".equals(sAction)) {
				initApperance(context);
			} else if ("com.sopaco.corp.tiger.contracts.widget_playstate_changed".equals(sAction)) {
				// A missing extra falls back to 0, which is passed to the EnumPlayerState checks
				// like any other state.
				int playState = intent.getIntExtra("Widget_DATAFILL_PLAY_STATE", 0);

				RemoteViews views = createRemoteViews(context);
				if (EnumPlayerState.isPreparingOrPlayingState(playState)) {
					views.setImageViewResource(R.id.widgetIvPlayOrPause,
							R.drawable.drawable_widget_pause);
				} else {
					views.setImageViewResource(R.id.widgetIvPlayOrPause,
							R.drawable.drawable_widget_play);
				}

				// The loading text replaces the time only while preparing; in other states tvTime
				// is not set by this branch.
				if (EnumPlayerState.isPreparingState(playState)) {
					views.setTextViewText(R.id.tvTime, context.getString(R.string.playerctl_loading));
				}

				refreshImmediately(context, views);
			} else if ("com.sopaco.corp.tiger.contracts.widget_progress_changed".equals(sAction)) {
				int mediaPercent = intent.getIntExtra("Widget_DATAFILL_MEDIA_PERCENT", 0);
				int mediaSecondaryPercent = intent.getIntExtra(
						"Widget_DATAFILL_MEDIA_SECONDARYPERCENT", 0);
				String time = intent.getStringExtra("Widget_DATAFILL_MEDIA_TIMESTR");

				RemoteViews views = createRemoteViews(context);
				// The maximum is fixed at 100, so the extras are percentages; a value of 37 fills
				// 37 of 100.
				views.setProgressBar(R.id.pbWidget, 100, mediaPercent, false);
				views.setProgressBar(R.id.pbWidgetSecondary, 100, mediaSecondaryPercent, false);
				views.setTextViewText(R.id.tvTime, time);
				refreshImmediately(context, views);
			} else if ("com.sopaco.corp.tiger.contracts.widgetiniresp".equals(sAction)) {
				String newestMediaName = intent.getStringExtra("Widget_DATAFILL_MEDIA_TITLE");
				// Defaults to -1 when absent and is forwarded unchanged to the cover click intent
				// below.
				int newestMediaId = intent.getIntExtra("openshelfmedia_id", -1);
				String time = intent.getStringExtra("Widget_DATAFILL_MEDIA_TIMESTR");
				int bookUpdateNum = intent.getIntExtra("Widget_DATAFILL_MEDIA_BOOKSUPDATENUM", 0);
				String bookupdate_lasthour = intent
						.getStringExtra("Widget_DATAFILL_MEDIA_BOOKSUPDATE_LASTHOUR");
				int mediaPercent = intent.getIntExtra("Widget_DATAFILL_MEDIA_PERCENT", 0);
				int mediaSecondaryPercent = intent.getIntExtra(
						"Widget_DATAFILL_MEDIA_SECONDARYPERCENT", 0);
				int playState = intent.getIntExtra("Widget_DATAFILL_PLAY_STATE", 0);
				String coverPath = intent.getStringExtra("Widget_DATAFILL_MEDIA_COVERPATH");
				boolean isFromOnline = intent.getBooleanExtra("Widget_DATAFILL_MEDIA_ISFROMONLINE",
						false);

				RemoteViews views = createRemoteViews(context);
				views.setTextViewText(R.id.tvUpdatedNums, bookUpdateNum + "");
				views.setTextViewText(R.id.tvTitle, newestMediaName);
				views.setTextViewText(R.id.tvLastUpdated, bookupdate_lasthour + "前");
				views.setTextViewText(R.id.tvTime, time);

				if (EnumPlayerState.isPreparingOrPlayingState(playState)) {
					views.setImageViewResource(R.id.widgetIvPlayOrPause,
							R.drawable.drawable_widget_pause);
				} else {
					views.setImageViewResource(R.id.widgetIvPlayOrPause,
							R.drawable.drawable_widget_play);
				}

				if (EnumPlayerState.isPreparingState(playState)) {
					views.setTextViewText(R.id.tvTime, context.getString(R.string.playerctl_loading));
				}

				// An empty or null path picks a drawable by isFromOnline. A path whose bitmap the
				// cache cannot return always falls back to the online default cover, whatever
				// isFromOnline says.
				if (TextUtils.isEmpty(coverPath)) {
					if (isFromOnline) {
						views.setImageViewResource(R.id.ivCover, R.drawable.online_default_cover);
					} else {
						views.setImageViewResource(R.id.ivCover, R.drawable.book);
					}
				} else {
					Bitmap cover = BitmapCache.Instance.getFileImageOrCache(coverPath);
					if (cover == null) {
						views.setImageViewResource(R.id.ivCover, R.drawable.online_default_cover);
					} else {
						views.setImageViewBitmap(R.id.ivCover, cover);
					}
				}

				views.setProgressBar(R.id.pbWidget, 100, mediaPercent, false);
				views.setProgressBar(R.id.pbWidgetSecondary, 100, mediaSecondaryPercent, false);

				/** 图片设置点击后跳转逻辑 **/
				Intent openShelfIntent = new Intent(context, MainNavigationActivity.class);
				openShelfIntent.putExtra("intent_useage", "openshelfmedia");
				openShelfIntent.putExtra("openshelfmedia_id", newestMediaId);
				// A random request code with FLAG_UPDATE_CURRENT keeps this intent apart from the
				// title-area activity intent, which targets the same activity with different
				// extras.
				PendingIntent openShelfItemPendingIntent = PendingIntent.getActivity(context,
						getRandomRequestCode(), openShelfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.ivCover, openShelfItemPendingIntent);

				refreshImmediately(context, views);
			} else if ("com.sopaco.corp.tiger.contracts.emptyrefresh".equals(sAction)) {
				// Pushes a layout that carries only the click handlers added by
				// refreshImmediately.
				RemoteViews views = createRemoteViews(context);
				refreshImmediately(context, views);
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		getWidgetCount(context);
	}

	/**
	 * 获取这个控件当前数量
	 */
	private int getWidgetCount(Context context) {
		// Returns 0 when none are placed, which stops onReceive from doing anything.
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int[] appIds = mgr.getAppWidgetIds(getThisWiget(context));
		return appIds.length;
	}

	private ComponentName getThisWiget(Context context) {
		return new ComponentName(context, DesktopWidget.class);
	}

	/* 初始化外观 */
	private void initApperance(Context context) {
		// The blank layout goes out first so the buttons are clickable before any data comes back
		// for the broadcast below.
		RemoteViews views = createRemoteViews(context);
		refreshImmediately(context, views);

		// 发送请求，用来初始widget的外观
		Intent initIntent = new Intent("com.sopaco.corp.tiger.contracts.widgetinireq");
		context.sendBroadcast(initIntent);
	}

	/** 创建我们的视图 **/
	private RemoteViews createRemoteViews(Context context) {
		return new RemoteViews(context.getPackageName(), R.layout.widget_media_control);
	}

	/**
	 * Each caller passes a newly created RemoteViews, so every click handler is attached again
	 * here on each refresh. The broadcast PendingIntents all use request code 0 but differ by
	 * action, so each stays a separate intent.
	 */
	public void refreshImmediately(Context context, RemoteViews views) {
		/** 播放与暂停按钮触摸响应逻辑 **/
		Intent playOrPauseIntent = new Intent("com.sopaco.corp.tiger.contracts.playorpause");
		PendingIntent pauseOrPlay = PendingIntent
				.getBroadcast(context, 0, playOrPauseIntent, 0);
		views.setOnClickPendingIntent(R.id.widgetIvPlayOrPause, pauseOrPlay);

		/** 快进按钮触摸响应逻辑 **/
		Intent forwardIntent = new Intent("com.sopaco.corp.tiger.contracts.forward");
		PendingIntent pForward = PendingIntent.getBroadcast(context, 0, forwardIntent, 0);
		views.setOnClickPendingIntent(R.id.widgetIvForward, pForward);

		/** 下一首按钮触摸响应逻辑 **/
		Intent nextIntent = new Intent("com.sopaco.corp.tiger.contracts.next");
		PendingIntent pNext = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		views.setOnClickPendingIntent(R.id.widgetIvNext, pNext);

		/** 回退按钮触摸响应逻辑 **/
		Intent backwardIntent = new Intent("com.sopaco.corp.tiger.contracts.backward");
		PendingIntent pBackward = PendingIntent.getBroadcast(context, 0, backwardIntent, 0);
		views.setOnClickPendingIntent(R.id.widgetIvBackward, pBackward);

		/** 上一首按钮触摸响应逻辑 **/
		Intent prevIntent = new Intent("com.sopaco.corp.tiger.contracts.previous");
		PendingIntent pPrevious = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
		views.setOnClickPendingIntent(R.id.widgetIvPrevious, pPrevious);

		/** 标题更新区域触摸响应逻辑 **/
		Intent areaTitleUpdateIntent = new Intent(context, MainNavigationActivity.class);
		areaTitleUpdateIntent.putExtra("intent_useage", "open_online");
		areaTitleUpdateIntent.putExtra("NAVIGATION_TARGET_ONLINE_INDEX", 0);
		PendingIntent pTitleArea = PendingIntent.getActivity(context, getRandomRequestCode(),
				areaTitleUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.areaTitleUpdate, pTitleArea);

		onUpdateWidgetView(context, views);
	}

	/**
	 * Any exception from the update is logged with tag "tr" and not rethrown, so onReceive
	 * finishes even when the push fails.
	 */
	private void onUpdateWidgetView(Context context, RemoteViews views) {
		try {
			notifyUpdateWidget(context, views);
		} catch (Exception e) {
			LogRoot.error("tr", e);
		}
	}

	private void notifyUpdateWidget(Context context, RemoteViews remoteMsg) {
		AppWidgetManager updateMgr = AppWidgetManager.getInstance(context);
		int[] updateAppIds = updateMgr.getAppWidgetIds(getThisWiget(context));
		// The same views go to every instance, so all placed widgets always show identical
		// content.
		updateMgr.updateAppWidget(updateAppIds, remoteMsg);
	}

	private int getRandomRequestCode() {
		// Seconds of the current minute (0–59) plus 0–999 gives 0–1058; at second 30 with a random
		// 412 the code is 442. Two calls can still produce the same value.
		return Calendar.getInstance().getTime().getSeconds() + random.nextInt(1000);
	}

}
