/*
 * Posts a status-bar notification with a title, a text and an Intent that opens an activity when
 * the notification is tapped. The resource-id overload resolves its strings through AppModule. The
 * four-argument overload posts a clearable notification. Both end in the five-argument method,
 * which builds and posts the notification.
 */
package com.torbedor.ting.controls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

class NotificationToolkit {
	
	/**
	 * Request code for the next PendingIntent, starting at 1 and increased after every post, so
	 * each notification gets a distinct PendingIntent and FLAG_UPDATE_CURRENT never rewrites the
	 * extras of an earlier one.
	 */
	public static int NEXT_INTENT_NUM = 1;

	public static void showTextNotification(final int notifierId,
			final int titleResId, final int textResId, final Intent intent) {
		final String title = AppModule.getString(titleResId);
		final String text = AppModule.getString(textResId);

		showTextNotification(notifierId, title, text, intent);
	}

	public static void showTextNotification(final int notifierId,
			final String title, final String text, final Intent intent,
			final boolean isRunning) {
		final Context ctx = AppModule.getContext();
		final NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		final Notification notification = new Notification(
				R.drawable.icon_border, title, System.currentTimeMillis());

		// A running notification is ongoing and cannot be cleared by the user. In both cases,
		// re-posting under the same id alerts only once.
		if (isRunning) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		} else {
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}

		final CharSequence contentTitle = title;
		final CharSequence contentText = text;
		final PendingIntent contentItent = PendingIntent.getActivity(ctx,
				NEXT_INTENT_NUM++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(ctx, contentTitle, contentText,
				contentItent);
		// Posting again with the same notifierId replaces the notification already shown under
		// that id.
		notificationManager.notify(notifierId, notification);
	}

	public static void showTextNotification(final int notifierId,
			final String title, final String text, final Intent intent) {
		showTextNotification(notifierId, title, text, intent, false);
	}

}
