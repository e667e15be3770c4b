/*
 * Gathers static helpers that show toasts, confirmation dialogs and status-bar notifications from
 * anywhere in the app. Toasts and most dialogs are built inside Runnables handed to
 * AppModule.runOnDispatcher, so callers on any thread only supply strings or resource ids. The int
 * overloads resolve ids through AppModule.getString and then delegate to the String overloads.
 * Notifications open MainNavigationActivity, looked up by class name, and pass the reason in the
 * "intent_useage" extra. The download notices share one id, and showDownloadingTip and
 * updateDownloadTipIcon also share one cached Notification plus its last title and content, so
 * showDownloadingTip must run before updateDownloadTipIcon reposts anything.
 */
package com.torbedor.ting.controls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.componments.suck.MD5;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;

import java.util.ArrayList;

import tiger.unfamous.R;

/**
 * Controls 类型的工具箱，用来统一管理一些通用的窗口、对话框、Notify图标。
 */
public class MessageNotifyToolkit {
	

	/**
	 * Shared by showDownloadingTip and updateDownloadTipIcon so both edit the same ongoing
	 * download notification; whichever of them runs first creates it.
	 */
	private static Notification downloadTipNotification;

	public static void showNoFreeSpaceToast() {
		showToast(R.string.tip_download_no_space);	
	}
	
	/**
	 * 显示一个简单的提示信息toast。
	 * 
	 * @param message
	 */
	public static void showToast(final String message) {

		
		// Posted to the dispatcher so the toast is built there rather than on the caller's thread;
		// any exception from creating or showing it is logged under "tr" and dropped.
		AppModule.runOnDispatcher(new Runnable() {

			public void run() {
				try {
					Toast.makeText(AppModule.getContext(), message,
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
				}
			}

		});
	}

	/**
	 * 显示一个简单的提示信息toast。
	 * 
	 * @param stringResourceId
	 */
	public static void showToast(final int stringResourceId) {
		// The string is resolved on the calling thread, before the toast is posted.
		final String msg = AppModule.getString(stringResourceId);
		showToast(msg);
	}

	/**
	 * 显示一个确认对话框。点击“确定”触发yesAction，点击“取消”触发cancelAction。
	 * 
	 * @param titleResId
	 * @param contentResId
	 * @param yesAction
	 * @param cancelAction
	 */
	public static void showConfirmDialog(final int titleResId, final int contentResId,
			final Runnable yesAction, final Runnable cancelAction) {

		final String title = AppModule.getString(titleResId);
		final String content = AppModule.getString(contentResId);
		showConfirmDialog(title, content, yesAction, cancelAction);

	}

	/**
	 * 显示一个确认对话框。点击“确定”触发yesAction，点击“取消”触发cancelAction。
	 * 
	 * @param title
	 * @param content
	 * @param yesAction
	 * @param cancelAction
	 */
	public static void showConfirmDialog(final String title,
			final String content, final Runnable yesAction,
			final Runnable cancelAction) {

		// The dialog is built on the dispatcher with the context from AppModule.getContext, and
		// the two Runnables are handed to the OK and cancel buttons as given.
		AppModule.runOnDispatcher(new Runnable() {

			public void run() {
				SaAlertDialog dlg = new SaAlertDialog(AppModule.getContext());
				dlg.configText(title, content);
				dlg.configYesButton(R.string.tip_dlg_ok, yesAction);
				dlg.configNoButton(R.string.tip_dlg_cancel, cancelAction);
				dlg.show();
			}

		});
	}
	
	/**
	 * Resolves the three resource ids and delegates; the neutral text becomes the label of a check
	 * box, not of a third button.
	 */
	public static void showThreeConfirmDialog(final int titleResId, final int contentResId,
			final Runnable yesAction, final Runnable natureAction, final Runnable cancelAction,final int neutralTextResId) {

		final String title = AppModule.getString(titleResId);
		final String content = AppModule.getString(contentResId);
		final String neutralText = AppModule.getString(neutralTextResId);
		showThreeConfirmDialog(title, content, yesAction, natureAction, cancelAction, neutralText);

	}

	public static void showThreeConfirmDialog(final String title,
			final String content, final Runnable yesAction,final Runnable natureAction,
			final Runnable cancelAction,final String neutralText) {
		// The check box state is remembered per content text: the key joins "fakedlg_" with
		// MD5.getMD5 of the content, so two dialogs with the same content share one stored state.
		final String fakeKey = "fakedlg_" + MD5.getMD5(content);

		// Read on the calling thread before posting, and used as the check box's starting state.
		boolean checked = SPHelper.getInstance().getBoolean(fakeKey, false);
		AppModule.runOnDispatcher(new Runnable() {

			public void run() {
				try {
					SaAlertDialog dlg = new SaAlertDialog(AppModule.getContext());
					dlg.configText(title, content);
					dlg.configYesButton(R.string.tip_dlg_ok, yesAction);
					dlg.configNoButton(R.string.tip_dlg_cancel, cancelAction);
					// Each change of the box saves the new value under fakeKey; natureAction runs
					// only when the box becomes checked, so unchecking just records false.
					dlg.configCheckBox(neutralText, new Action<Boolean>() {

						@Override
						public void execute(Boolean obj) {
							SPHelper.getInstance().setBoolean(fakeKey, obj);
							if (obj) {
								if (natureAction != null) {
									natureAction.run();
								}
							}
						}

					}, checked);
					dlg.show();
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
				}
			}

		});
	}	
	
	/**
	 * The argument order differs from showThreeConfirmDialog: the middle button's text comes third
	 * and natureAction comes last.
	 */
	public static void showThreeButtonsDialog(final int titleResId, final int contentResId,
			final int natureTextResId,final Runnable yesAction, final Runnable cancelAction,
			final Runnable natureAction) {

		final String title = AppModule.getString(titleResId);
		final String content = AppModule.getString(contentResId);
		final String natureText = AppModule.getString(natureTextResId);
		showThreeButtonsDialog(title, content, natureText, yesAction, cancelAction, natureAction);
	
	}	

	public static void showThreeButtonsDialog(final String title,
			final String content,final String natureText,final Runnable yesAction,
			final Runnable cancelAction,final Runnable natureAction) {
		AppModule.runOnDispatcher(new Runnable() {

			public void run() {
				try {
					SaAlertDialog dlg = new SaAlertDialog(AppModule.getContext());
					dlg.configText(title, content);
					dlg.configYesButton(R.string.tip_dlg_ok, yesAction);
					dlg.configNoButton(R.string.tip_dlg_cancel, cancelAction);
					// The middle button gets natureText and natureAction, alongside the fixed OK
					// and cancel texts.
					dlg.configMiddleButton(natureText, natureAction);
					dlg.setButtonNum(3);
					dlg.show();
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
				}
			}

		});
	}

	/**
	 * 以toast形式显示提示内容，标题和cancelAction不会被使用。
	 * 
	 * @param titleResId
	 * @param contentResId
	 * @param cancelAction
	 */
	public static void showTipToast(final int titleResId, final int contentResId,
			final Runnable cancelAction) {

		// Both strings are resolved even though only the content is shown.
		final String title = AppModule.getString(titleResId);
		final String content = AppModule.getString(contentResId);
		showTipToast(title, content, cancelAction);

	}

	/**
	 * 以toast形式显示提示内容，标题和cancelAction不会被使用。
	 * 
	 * @param title
	 * @param content
	 * @param cancelAction
	 */
	public static void showTipToast(final String title, final String content,
			final Runnable cancelAction) {

		// Only the content is shown, as a short toast. The title and
		// cancelAction are ignored.
		AppModule.runOnDispatcher(new Runnable() {

			public void run() {
				Toast.makeText(AppModule.getContext(), content,
						Toast.LENGTH_SHORT).show();
			}

		});
	}
	
	public static void showTipDialog2(final String title, final String content, final String secondaryContent)
	{
		// Unlike the other dialogs this is not posted to the dispatcher: it is built and shown on
		// the caller's thread, with AppModule.getCurrentActivity as its context.
		SaAlertDialog dlg = new SaAlertDialog(AppModule.getCurrentActivity());
		dlg.configText(title, content, secondaryContent);
		dlg.setButtonNum(1);
		dlg.configYesButton(R.string.tip_dlg_ok, null);
		dlg.show();

	}

	/**
	 * Builds an intent for MainNavigationActivity resolved by class name; if that class cannot be
	 * loaded, the error is logged and no notification appears.
	 */
	public static void showNoticeCast(final String title, final String text) {

		Intent intent2Fire;
		try {
			intent2Fire = new Intent(
					AppModule.getContext(),
					Class.forName("com.torbedor.ting.gui.MainNavigationActivity"));
			// addFlags keeps any flags already set and combines CLEAR_TOP, which brings an
			// existing instance forward by finishing the activities above it, with
			// LAUNCHED_FROM_HISTORY.
			intent2Fire.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		} catch (ClassNotFoundException e) {
			LogRoot.error("tr", e);
			return;
		}

		// These extras are the only data handed to the activity: the purpose "notice" under
		// "intent_useage", plus the title and text.
		intent2Fire.putExtra("intent_useage", "notice");
		intent2Fire.putExtra("notice_title", title);
		intent2Fire.putExtra("notice_content", text);
		// Posting is delegated to NotificationToolkit under OnGoing_NoticeNewsId.
		NotificationToolkit.showTextNotification(
				NotifierIds.OnGoing_NoticeNewsId, title, text, intent2Fire);
	}
	
	public static void showUpdateBooks(final String title, final String text)
	{
		Intent intent2Fire;
		try {
			intent2Fire = new Intent(AppModule.getContext(), Class.forName("com.torbedor.ting.gui.MainNavigationActivity"));
			// setFlags replaces all flags, so only LAUNCHED_FROM_HISTORY is set here, without
			// CLEAR_TOP.
			intent2Fire.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		} catch (ClassNotFoundException e) {
			LogRoot.error("tr", e);
			return;
		}

		// Only the purpose is passed; the title and text reach the notification but not the
		// activity.
		intent2Fire.putExtra("intent_useage", "booksupdate");
		NotificationToolkit.showTextNotification(
				NotifierIds.OnGoing_BooksUpdate, title, text, intent2Fire);
	}
	
	private static String lastDownloadingItemsNum;
	/**
	 * lastDownloadTipTitle starts empty, and that keeps updateDownloadTipIcon from posting
	 * anything until showDownloadingTip has stored a title.
	 */
	private static String lastDownloadTipTitle = "";
	private static String lastDownloadContent = "";
	/**
	 * Posts the download tip through NotificationToolkit instead of the shared
	 * downloadTipNotification, so it neither reads nor updates the cached title and content.
	 */
	public static void showDownloadingTipOld(final String downloadingItemsNum) {
		Intent intent2Fire;
		try {
			intent2Fire = new Intent(AppModule.getContext(), Class.forName("com.torbedor.ting.gui.MainNavigationActivity"));
			intent2Fire.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		} catch (ClassNotFoundException e) {
			LogRoot.error("tr", e);
			return;
		}

		intent2Fire.putExtra("intent_useage", "download_mgr");
		NotificationToolkit.showTextNotification(
				NotifierIds.OnGoingOrRunning_DownloadMgr,
				 downloadingItemsNum + "项任务正在下载",
				"正在下载内容，点击查看详情", intent2Fire, true);
	}	
	
	/**
	 * The small icon is applied only to the cached Notification. The big icon goes into a fresh
	 * RemoteViews that also gets the cached title and content, and the result is reposted under
	 * OnGoingOrRunning_DownloadMgr only when a title is cached. Example: after
	 * showDownloadingTip("3"), a call redraws "3项任务正在下载" with the new icons; before any such call
	 * it only stores the small icon.
	 */
	public static void updateDownloadTipIcon(int smallIconResId, int bigIconResId) {
		if (downloadTipNotification == null) {
            downloadTipNotification = new Notification(smallIconResId, null, System.currentTimeMillis());
        }
		downloadTipNotification.icon = smallIconResId;
        // OR-ing keeps the other flags, so repeating it on every call is harmless; an ongoing
        // notification cannot be swiped away by the user.
        downloadTipNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(AppModule.getContext()
				.getPackageName(), R.layout.ctl_normal_notification);
		contentView.setImageViewResource(R.id.ivTipIcon, bigIconResId);
        if (!TextUtils.isEmpty(lastDownloadTipTitle)) {
        	 contentView.setTextViewText(R.id.tvTitle, lastDownloadTipTitle);
     		contentView.setTextViewText(R.id.tvContent, lastDownloadContent);
     		downloadTipNotification.contentView = contentView;
             NotificationManager nm = (NotificationManager) AppModule.getContext()
                     .getSystemService(Context.NOTIFICATION_SERVICE);
             
     		Intent appIntent;
     		try {
     			Class activityClass = Class.forName("com.torbedor.ting.gui.MainNavigationActivity");
     			appIntent = new Intent(AppModule.getContext(), activityClass);
     			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		} catch (ClassNotFoundException e) {
     			LogRoot.error("tr", e);
     			return;
     		}
     		appIntent.putExtra("intent_useage", "download_mgr");
     		// Request code OnGoingOrRunning_DownloadMgr with FLAG_UPDATE_CURRENT reuses the
     		// PendingIntent that showDownloadingTip creates and refreshes its extras instead of
     		// making a second one.
     		PendingIntent pintent = PendingIntent.getActivity(AppModule.getContext(),
     				NotifierIds.OnGoingOrRunning_DownloadMgr, appIntent,
     				PendingIntent.FLAG_UPDATE_CURRENT);

     		downloadTipNotification.contentIntent = pintent;
     		nm.notify(NotifierIds.OnGoingOrRunning_DownloadMgr,
     				downloadTipNotification);
        }
	}
	
	/**
	 * Shows or refreshes the ongoing download notification for the given count text. Each call
	 * rebuilds the content view, stores the title and content for updateDownloadTipIcon, and
	 * reposts the shared Notification under OnGoingOrRunning_DownloadMgr, replacing whatever that
	 * id currently shows, including a completion notice.
	 */
	public static void showDownloadingTip(final String downloadingItemsNum) {

        if (downloadTipNotification == null) {
            downloadTipNotification = new Notification(R.drawable.icon_border, null, System.currentTimeMillis());
        }
        downloadTipNotification.tickerText = downloadingItemsNum+"项任务正在下载";
        downloadTipNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        // A new content view on each call drops any big icon set earlier by updateDownloadTipIcon.
        RemoteViews contentView = new RemoteViews(AppModule.getContext().getPackageName(), R.layout.ctl_normal_notification);
        downloadTipNotification.contentView = contentView;
        ArrayList<RemoteViews> notifyViews = new ArrayList<RemoteViews>();
        notifyViews.add(contentView);
        // 缓存标题和内容，供updateDownloadTipIcon复用
        lastDownloadingItemsNum = downloadingItemsNum;
        lastDownloadTipTitle = downloadingItemsNum+"项任务正在下载";
        lastDownloadContent = "点击进入下载管理";
        contentView.setTextViewText(R.id.tvTitle, lastDownloadTipTitle);
        contentView.setTextViewText(R.id.tvContent, lastDownloadContent);

		Intent appIntent;
		try {
			Class activityClass = Class.forName("com.torbedor.ting.gui.MainNavigationActivity");
			appIntent = new Intent(AppModule.getContext(), activityClass);
			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} catch (ClassNotFoundException e) {
			LogRoot.error("tr", e);
			return;
		}
		appIntent.putExtra("intent_useage", "download_mgr");
		PendingIntent pintent = PendingIntent.getActivity(AppModule.getContext(),
				NotifierIds.OnGoingOrRunning_DownloadMgr, appIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		downloadTipNotification.contentIntent = pintent;
		NotificationManager nm = (NotificationManager) AppModule.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NotifierIds.OnGoingOrRunning_DownloadMgr,
				downloadTipNotification);
    }
	
	/**
	 * Cancels only the id shared by the download tip and the completion notices. The cached
	 * downloadTipNotification and titles remain, so updateDownloadTipIcon can post the tip again
	 * afterwards.
	 */
	public static void cancelDownloadTipNotification() {
        NotificationManager nm = (NotificationManager) AppModule.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NotifierIds.OnGoingOrRunning_DownloadMgr);
    }
	
	/**
	 * Replaces the download tip, under the same id, with a completion notice that FLAG_AUTO_CANCEL
	 * removes when it is tapped.
	 */
	@SuppressWarnings("deprecation")
	public static void showAllDownloaded() {
		Notification notification = new Notification(R.drawable.dynamic_download_completed_mini,
				AppModule.getString(R.string.tip_notify_alldownloaded_title),
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(AppModule.getContext()
				.getPackageName(), R.layout.ctl_normal_notification);
		contentView.setImageViewResource(R.id.ivTipIcon, R.drawable.dynamic_download_completed);
		notification.contentView = contentView;
        ArrayList<RemoteViews> notifyViews = new ArrayList<RemoteViews>();
        notifyViews.add(contentView);
        contentView.setTextViewText(R.id.tvTitle, AppModule.getString(R.string.tip_notify_alldownloaded_title));
        contentView.setTextViewText(R.id.tvContent, AppModule.getString(R.string.tip_notify_clicktoenterdownloadmgr));

        Intent appIntent;
        try {
        	Class activityClass = Class.forName("com.torbedor.ting.gui.MainNavigationActivity");
            appIntent = new Intent(AppModule.getContext(), activityClass);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        } catch (ClassNotFoundException e) {
            LogRoot.error("tr", e);
            return;
        }
        appIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        appIntent.putExtra("intent_useage", "download_mgr");
        // The PendingIntent is requested with flags 0, so if one with this request code and target
        // already exists, it is returned unchanged rather than updated.
        PendingIntent pintent = PendingIntent.getActivity(
                AppModule.getContext(), NotifierIds.OnGoingOrRunning_DownloadMgr, appIntent, 0);

        notification.contentIntent = pintent;
        NotificationManager nm = (NotificationManager) AppModule.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NotifierIds.OnGoingOrRunning_DownloadMgr, notification);
	}
	
	/**
	 * Completion notice posted through NotificationToolkit from resource ids, under the same
	 * download id as the tip.
	 */
	public static void showAllDownloadedOld() {

		Intent intent2Fire;
		try {
			intent2Fire = new Intent(
					AppModule.getContext(),
					Class.forName("com.torbedor.ting.gui.MainNavigationActivity"));
			intent2Fire.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		} catch (ClassNotFoundException e) {
			LogRoot.error("tr", e);
			return;
		}

		intent2Fire.putExtra("intent_useage", "download_mgr");
		NotificationToolkit.showTextNotification(
				NotifierIds.OnGoingOrRunning_DownloadMgr,
				R.string.tip_notify_alldownloaded_title,
				R.string.tip_notify_clicktoenterdownloadmgr, intent2Fire);
	}
	
	/**
     * 清除所有已显示的请求消息提示,包括正在下载和下载完成的
     * 
     */
    public static void clearAllNotifier() {
        NotificationManager nm = (NotificationManager) AppModule.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the download ones.
        nm.cancelAll();
    }
    
    /**
     * 清除指定id的消息提示
     * 
     */
    public static void clearNotifier(int notifierId) {
        NotificationManager nm = (NotificationManager) AppModule.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(notifierId);
    }
	
	/**
	 * Replaces the download tip with a notice for tasks that did not finish. The count is put into
	 * the string resource by replacing each literal "{0}"; for example, 2 puts "2" in every "{0}"
	 * position. Tapping sends a broadcast with the retry action instead of opening an activity,
	 * and without FLAG_AUTO_CANCEL the notice stays after tapping until it is cleared.
	 */
	@SuppressWarnings("deprecation")
	public static void showPartialDownloaded(int numberOfContracts) {
		Notification notification = new Notification(R.drawable.dynamic_download_partial_mini,
				"全部任务已处理完成",
				System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(AppModule.getContext()
				.getPackageName(), R.layout.ctl_normal_notification);
		contentView.setImageViewResource(R.id.ivTipIcon, R.drawable.dynamic_download_partial);
		notification.contentView = contentView;
        ArrayList<RemoteViews> notifyViews = new ArrayList<RemoteViews>();
        notifyViews.add(contentView);
        contentView.setTextViewText(R.id.tvTitle, "全部任务已处理完成");
        String tip = AppModule.getString(R.string.tip_notify_clicktoretryfailuredownloads);
        tip = tip.replace("{0}", numberOfContracts+"");
        contentView.setTextViewText(R.id.tvContent, tip);
        
        Intent intent2Fire = new Intent("com.sopaco.corp.tiger.contracts.retryfailuredownloads");
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one broadcast PendingIntent across
        // calls.
        PendingIntent pIntent = PendingIntent.getBroadcast(AppModule.getContext(), 10091,
                intent2Fire, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.contentIntent = pIntent;
        NotificationManager nm = (NotificationManager) AppModule.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NotifierIds.OnGoingOrRunning_DownloadMgr, notification);
	}	

	/**
	 * Notification ids for NotificationManager. OnGoingOrRunning_DownloadMgr is also the request
	 * code of the download-manager PendingIntents, so the tip and the completion notices replace
	 * each other in one slot.
	 */
	public static class NotifierIds {
		public final static int OnGoing_NoticeNewsId = 101;
		public final static int OnGoingOrRunning_DownloadMgr = 102;
		public final static int OnGoing_BooksUpdate = 104;
		public final static int OnUpgradingDownload = 105;
	}
}
