/*
 * Module that, when started, builds this process's DefaultCommunicator with the demo protocol
 * codecs and publishes it through Ioc, where MessageReceiver looks it up for every incoming
 * broadcast; on exit it withdraws it again.
 */
package com.torbedor.componments.account.ipcsupport;

import android.content.Context;

import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.base.ModuleBase;
import com.torbedor.componments.ipc.DefaultCommunicator;
import com.torbedor.componments.ipc.ICommunicator;
import com.torbedor.componments.practise4zhangyue.DemoProtocolDecoder;
import com.torbedor.componments.practise4zhangyue.DemoProtocolEncoder;

public class AccountIpcModule extends ModuleBase {

	private Context context;
	private ICommunicator communicator;
	
	public AccountIpcModule(Context context) {
		this.context = context;
	}
	
	@Override
	public String getModuleId() {
		return "com.torbedor.componments.account.ipc";
	}

	@Override
	public void onStart() throws Exception {
		communicator = new DefaultCommunicator(context);
		// Codecs are set before registering, so a broadcast that resolves the communicator through
		// Ioc never reaches one without a decoder.
		communicator.init(new DemoProtocolDecoder(),new DemoProtocolEncoder());
		Ioc.registerSingleInstance(communicator);
	}

	@Override
	public void onExit() {
		Ioc.unregisterSingleInstance(communicator);
	}

	public Context getContext() {
		return context;
	}

}
