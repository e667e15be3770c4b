/*
 * Runs the app's one-time startup. It sets the context and preferences, forces the account class
 * to load and restores the saved tab configuration. It then starts the background fetchers and two
 * local HTTP servers, registers the media-button and headset receivers, and wires the account IPC
 * message dealers. startupFetcher is public and is also called on connectivity changes, and each
 * call creates new updater instances. dispose undoes the phone-state handler and the headset
 * receiver registration.
 */
package com.torbedor.ting.modules.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.componments.account.ipcsupport.AccountIpcModule;
import com.torbedor.componments.account.ipcsupport.FetchAccountDealer;
import com.torbedor.componments.account.ipcsupport.NotifyAccountChangedDealer;
import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.ipc.ICommunicator;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.liteserver.CacheProxyHandler;
import com.torbedor.ting.base.net.http.liteserver.PkgImageResourceHandler;
import com.torbedor.ting.base.net.http.liteserver.SimpleHttpServer;
import com.torbedor.ting.base.net.http.liteserver.WebServerConfiguration;
import com.torbedor.ting.modules.account.AccountInfoFetcher;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.SplashFetcher;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.downloads.FakeFilesCleanUp;
import com.torbedor.ting.modules.dynamicconfig.DynamicConfigFetcher;
import com.torbedor.ting.modules.media.MediaButtonsReceiver;
import com.torbedor.ting.modules.notification.BooksInfoDataUpdater;
import com.torbedor.ting.modules.notification.NoticeNewsUpdater;
import com.torbedor.ting.modules.notification.UserBroadcastUpdater;
import com.torbedor.ting.pageinside.Resources;

public class AppInitializer
{
    /**
     * Held in a static field so that dispose unregisters the same instance that was registered.
     */
    private static HeadSetPlugReceiver mHeadSetReceiver = new HeadSetPlugReceiver();
	public static void initializeOnce(Context ctx)
	{
		ParallelOperator.optParallel(1);
		// The context and the preference helper are set up before the steps below that may go
		// through AppModule or SPHelper.
		AppModule.setContext(ctx);

		SPHelper.getInstance().init(ctx);
        InternetStateMgr.getInstance(ctx);
		ShelfDataRepo.Instance.clearDownloadBadDataRecordAsync();
        try
        {
            // Class.forName loads and initialises TingAccount, running its static initialisers
            // now. If the class cannot be found, startup is aborted with a RuntimeException.
            Class.forName("com.torbedor.ting.modules.account.TingAccount");
        }
        catch(ClassNotFoundException e)
        {
            throw new RuntimeException("initialize account error!");
        }
        //恢复动态配置
        new DynamicConfigFetcher().restoreLastTabsData();
        
        if(Resources.Instance.needRestoreFromAsset())
        	Resources.Instance.copyFromAssetDir("");
		
		startupFetcher();
		startWebProxyService();
		
		// Cleanup failures are ignored so that the rest of startup still runs.
		try
		{
			FakeFilesCleanUp.cleanUpAsync();
		}
		catch(Exception e)
		{
		}
		AppModule.detectDebugMode();
		AppModule.signSelf();
		registerMediaButtonReceiver();
		registerHeadSetEventsReceiver();
		PhoneStateHandler.initialize(AppModule.getAppContext());
		
		addErrorHook();
		
		AppModule.registerExtendStorageListener();
		
		// IPC setup failures are logged and not rethrown. Each dealer is registered with the
		// resolved communicator under its own message ID.
		try
		{
			AccountIpcModule accountIpcModule = new AccountIpcModule(ctx);
			accountIpcModule.onStart();
			Ioc.resolve(ICommunicator.class).registerDealer(FetchAccountDealer.PROC_MSGID, new FetchAccountDealer());
			Ioc.resolve(ICommunicator.class).registerDealer(NotifyAccountChangedDealer.PROC_MSGID, new NotifyAccountChangedDealer());
		}
		catch(Exception e)
		{
			LogRoot.error("tr", e);
		}
	}
	
	/**
	 * The receiver is stored in AppModule so that unregisterMediaButtonReceiver can find it.
	 * Priority Integer.MAX_VALUE puts it first among ordered receivers for media-button
	 * broadcasts.
	 */
	private static void registerMediaButtonReceiver()
	{
		Context ctx = AppModule.getAppContext();
		
		AppModule.mediaButtonReceiver = new MediaButtonsReceiver();
        IntentFilter mediaButtonIntent = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setPriority(Integer.MAX_VALUE);
        ctx.registerReceiver(AppModule.mediaButtonReceiver, mediaButtonIntent);
	}

	public static void unregisterMediaButtonReceiver()
	{
		try
		{
			// Android throws IllegalArgumentException for a receiver that is not registered. That
			// case is caught and logged.
			AppModule.getAppContext().unregisterReceiver(AppModule.mediaButtonReceiver);
		}
		catch(Exception e)
		{
			LogRoot.error("tr", e);
		}
	}

	/**
	 * Starts two servers on ports from PlayerBehavior, and both get the package-image handler.
	 * Only the proxy server also gets the cache proxy handler, which is added after its startAsync
	 * call.
	 */
	private static void startWebProxyService()
	{
		WebServerConfiguration downloadServerConfig = new WebServerConfiguration();
		downloadServerConfig.setPort(PlayerBehavior.getHttpSrvPort());
		
		AppModule.HttpDownloadServer = new SimpleHttpServer(downloadServerConfig);
		AppModule.HttpDownloadServer.registerResourceUriHandler(new PkgImageResourceHandler());
		AppModule.HttpDownloadServer.startAsync();
		
		WebServerConfiguration proxyServerConfig = new WebServerConfiguration();
		proxyServerConfig.setPort(PlayerBehavior.getHttpProxySrvPort());
		
		AppModule.HttpProxyServer = new SimpleHttpServer(proxyServerConfig);
		AppModule.HttpProxyServer.registerResourceUriHandler(new PkgImageResourceHandler());
		AppModule.HttpProxyServer.startAsync();
		AppModule.HttpProxyServer.registerResourceUriHandler(new CacheProxyHandler());
	}
	
    private static void addErrorHook()
    {
    }

	public static void dispose()
	{
		PhoneStateHandler.dispose();
		if(null != mHeadSetReceiver)
			AppModule.getAppContext().unregisterReceiver(mHeadSetReceiver);
	}
    private static void registerHeadSetEventsReceiver()
    {
        if(null != mHeadSetReceiver)
        {
            IntentFilter localIntentFilter = new IntentFilter();
            // This action string is the same value as Intent.ACTION_HEADSET_PLUG.
            localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
            AppModule.getAppContext().registerReceiver(mHeadSetReceiver, localIntentFilter);
        }
    }
	
	/**
	 * The timed task captures the books and notice updater instances created here and re-runs both
	 * of them on each roll. The task is keyed by the books updater's key.
	 */
	public static void startupFetcher()
	{
		//每次启动或变更为联网状态，查询个人动态
		new UserBroadcastUpdater().beginFetchAsync();
		
		//每次启动或变更为联网状态，检测通告信息
		final NoticeNewsUpdater noticeNewsUpdater = new NoticeNewsUpdater();
		noticeNewsUpdater.beginFetchAsync();
		//更换为联网状态，检测动态配置
		new DynamicConfigFetcher().beginFetchAsync();
		
		//每次更换为联网状态，检测图书最新数据
		final BooksInfoDataUpdater booksInfoDataUpdater = new BooksInfoDataUpdater();
		booksInfoDataUpdater.beginFetchAsync();
		
		TimedRollTask.Instance.addTask(booksInfoDataUpdater.getUpdaterKey(), new Runnable()
		{
			@Override
			public void run()
			{
				booksInfoDataUpdater.beginFetchAsync();
				noticeNewsUpdater.beginFetchAsync();
			}
		});
		TimedRollTask.Instance.startOrResume();
		
		//启动时、联网状态，检测开机动画
		new SplashFetcher().beginFetchAsync();
		new AccountInfoFetcher().beginFetchAsync();
	}
}
