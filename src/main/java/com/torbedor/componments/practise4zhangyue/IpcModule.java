/*
 * Module that, on start, builds the communicator, wires it to the demo decoder and encoder, and
 * registers it in Ioc as a single instance, then removes it on exit.
 */
package com.torbedor.componments.practise4zhangyue;

import android.content.Context;

import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.base.ModuleBase;
import com.torbedor.componments.ipc.DefaultCommunicator;
import com.torbedor.componments.ipc.ICommunicator;

public class IpcModule extends ModuleBase {

    private Context context;

    private ICommunicator communicator;

    public IpcModule(Context context) {
        this.context = context;
    }

    @Override
    public String getModuleId() {
        return "com.torbedor.componments.ipc";
    }

    @Override
    public void onStart() throws Exception {
        communicator = new DefaultCommunicator(context);
        // Runs before registration, so whatever resolves the communicator from Ioc gets one
        // already given its codec.
        communicator.init(new DemoProtocolDecoder(), new DemoProtocolEncoder());
        Ioc.registerSingleInstance(communicator);

    }

    @Override
    public void onExit() {
        // Depends on onStart having run; before that the field is still null.
        Ioc.unregisterSingleInstance(communicator);
    }

    public Context getContext() {
        return context;
    }
}
