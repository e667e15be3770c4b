/*
 * Broadcast entry point that pulls the meta and data byte extras from the intent and hands them to
 * the communicator found in Ioc.
 */
package com.torbedor.componments.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.componments.base.Ioc;

public final class MessageReceiver extends BroadcastReceiver {

	public static final String PERMISSION = "com.torbedor.componments.ipc.permission.all";
	public static final String ACTION_SEND_MESSAGE = "com.torbedor.componments.ipc.action.sendmessage";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Any exception, such as the null from Ioc.resolve when no communicator is registered, is
		// printed and swallowed here.
		try {
			byte[] metaRaw = intent.getByteArrayExtra("com.torbedor.componments.ipc.message.meta");
			byte[] dataRaw = intent.getByteArrayExtra("com.torbedor.componments.ipc.message.data");
			ICommunicator communicator = Ioc.resolve(ICommunicator.class);
			communicator.onReceive(metaRaw, dataRaw);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
