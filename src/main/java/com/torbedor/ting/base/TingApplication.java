/*
 * Application subclass that runs AppModule's global startup with the application context when the
 * process starts, and AppModule.onAppExit on terminate, logging both; the other overrides only
 * call super.
 */
package com.torbedor.ting.base;

import android.app.Application;
import android.content.res.Configuration;

import com.torbedor.ting.base.log.LogRoot;

public class TingApplication extends Application {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		LogRoot.debug("tr", "application...created");
		super.onCreate();
		
		//进行全局的基础框架初始化
		AppModule.onStartup(getApplicationContext());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		LogRoot.debug("tr", "application...terminated");
		AppModule.onAppExit();
		
		super.onTerminate();
	}
}
