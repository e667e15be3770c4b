/*
 * Reacts to connectivity broadcasts. It makes sure the app has started and refetches the splash.
 * With traffic protection on and the state at 2, it stops downloads and pauses remote playback.
 * With Wi-Fi auto-download on and the state at 1, it starts downloading everything. The startup
 * fetchers run again only when internet is available.
 */
package com.torbedor.ting.modules.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.SplashFetcher;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.TingPlayerService;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// Exceptions are logged here so that none leaves onReceive.
    	try
    	{
    		internalOnReceive(context, intent);
    	}
    	catch(Exception e)
    	{
    		LogRoot.error("tr", e);
    	}
    }

	public void internalOnReceive(Context context, Intent intent)
	{
		// Startup runs first so that the player and download services used below are in place.
		AppModule.startupOnce(context);
		doTrafficProtection(context);
		new SplashFetcher().beginFetchAsync();
		doAutoDownloadWhenWifiActived(context);
		
		// The splash fetch and the download checks above run even without internet. The other
		// fetchers run only when it is available.
		if(!InternetStateMgr.getInstance(context).hasInternet())
			return;
		AppInitializer.startupFetcher();
	}

    private void doAutoDownloadWhenWifiActived(Context context)
    {
        if(PlayerBehavior.isWifiAutoDownload())
        {
            InternetStateMgr stateMonitor = new InternetStateMgr(context);
            // 1: wifi
            if(stateMonitor.getState() == 1)
                DownloadSrvFacade.Instance.startDownloadAll();
        }
    }
    private void doTrafficProtection(Context context)
    {
        if(PlayerBehavior.isTrafficProtectionEnable())
        {
            InternetStateMgr stateMonitor = new InternetStateMgr(context);
            // 2: mobile network
            if(stateMonitor.getState() == 2)
            {
                DownloadSrvFacade.Instance.stopDownloadAll(false);
                TingPlayerService srv = AppModule.getPlayerService();
                // Only media that is loaded, preparing or playing, and remote gets paused. Local
                // playback keeps running.
                if(srv.hasMediaBag() && srv.isPreparingOrPlaying() && srv.isPlayingRemoteMedia())
                	srv.pause();
            }
        }
    }
}
