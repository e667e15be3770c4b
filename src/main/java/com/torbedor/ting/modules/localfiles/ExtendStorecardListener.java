package com.torbedor.ting.modules.localfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.ting.controls.MessageNotifyToolkit;

/**
 * Receiver for media mount changes of the storage card; tracks whether the
 * storage is mounted and marks the local file list for reloading.
 */
public class ExtendStorecardListener extends BroadcastReceiver {
	/**
	 * Static and process-wide; it starts true until the first unmount broadcast arrives.
	 */
	public static boolean hasStorageMounted = true; //用来判断Sdcard是否存在
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MessageNotifyToolkit.showToast(action);
		// Eject and unmount both count as removal. Other actions still show a toast but change no
		// state.
		if (action.equals(Intent.ACTION_MEDIA_EJECT)
				|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			// Clearing the flag makes LocalFileView load the file list again for the new storage
			// state.
			LocalFileView.hasFirstLoaded = false;
			hasStorageMounted = false;
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			LocalFileView.hasFirstLoaded = false;
			hasStorageMounted = true;
		}
	}
}
