/*
 * Holds the app's process-wide static state: the application context, the current activity, a
 * Handler for posting work, the bound player service, an indicator counter and the Wi-Fi and wake
 * locks. Startup goes through startupOnce or onStartup, which set up preferences and the app,
 * start and bind TingPlayerService, and begin account setup asynchronously; the service reference
 * arrives later through mediaSrvConnection. onAppExit tears these down in a fixed order and clears
 * hasInitialized so startup can run again. Startup needs appCtx set first, through setContext or
 * setCurrentActivity, because getAppContext is used without null checks.
 */
package com.torbedor.ting.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.liteserver.SimpleHttpServer;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.account.TingInitAccountWorkflow;
import com.torbedor.ting.modules.common.AppInitializer;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.localfiles.ExtendStorecardListener;
import com.torbedor.ting.modules.media.MediaButtonsReceiver;
import com.torbedor.ting.modules.media.TingPlayerService;

/**
 * 模块对象
 */
public class AppModule {
	/**
	 * Both servers are stopped and set to null by stopWebProxy; volatile makes a write from one
	 * thread visible to the others.
	 */
	public static volatile SimpleHttpServer HttpProxyServer = null;
	public static volatile SimpleHttpServer HttpDownloadServer = null;
	public static MediaButtonsReceiver mediaButtonReceiver;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it. This one is made at
	 * class load, and setCurrentActivity replaces it on each call.
	 */
	private static Handler dispatcher = new Handler();
    private static TingPlayerService playerService;
    private static Activity activity;
    private static Context appCtx;
    /**
     * startup sets hasInitialized true and hasAppExit false, and exit does the reverse, so each of
     * the two runs once per cycle.
     */
    private static boolean hasInitialized = false;
    private static boolean hasAppExit = false;
    
    public static boolean
    hasApplicationInitialized(){
    	return hasInitialized;
    }
    
	/**
	 * Synchronized on the class so two callers cannot both see hasInitialized false. onStartup
	 * itself is public and unguarded, so calling it directly repeats every step.
	 */
	public static synchronized void
	startupOnce(Context ctx){
		if(!hasInitialized){
			onStartup(ctx);
		}
	}

	public static synchronized void
    onStartup(Context ctx){
        // 一些初始化的工作
        SPHelper.initialize(ctx);
        AppInitializer.initializeOnce(ctx);
        // Binding is asynchronous, so playerService is normally still null when this returns, as
        // the log at the end of that method reports.
        tryStartAndBindService();
        hasInitialized = true;
        hasAppExit = false;
        initAccount();
        // Relies on SPHelper.initialize at the top of this method having already run.
        SPHelper.getInstance().setString(
        		"last_run_version", DeviceData.p3);
        LogRoot.debug("tr", "AppModule...onStartup");
    }

	private static void initAccount() {
		TingInitAccountWorkflow ia = new TingInitAccountWorkflow();
		// Not awaited; startup finishes while the account workflow is still running.
		ia.beginAsync();
	}

	/**
	 * Runs at most once per startup. It clears hasInitialized so that onStartup can run again. If
	 * playerService is not bound yet, the player steps are skipped.
	 */
	public static synchronized void
    onAppExit(){
		if(!hasAppExit){
	        resetIndicatorCountRef();
	        DownloadSrvFacade.Instance.resetLocker();
	        endWifiOpenStatus();
	        if(playerService != null){
	        	// The position is saved before stop so that it reflects the playback that was
	        	// still running.
	        	playerService.savePlayerPosition();
	        	playerService.stop();
	        }

	        // Activities are destroyed before the service is disposed and unbound.
	        TingActivityBase.destroyAllActivies();  // 释放所有Activity对象

	        if(playerService != null) playerService.dispose();
	        getAppContext().unbindService(mediaSrvConnection);
	        // Cleared here directly because onServiceDisconnected is not called when the client
	        // itself unbinds.
	        playerService = null;
	        MessageNotifyToolkit.clearAllNotifier();
	        AppInitializer.unregisterMediaButtonReceiver();

	        stopWebProxy();
	        unregisterExtendStoreListener();

	        hasAppExit = true;
	        // Clearing this lets startupOnce run onStartup again in the same process.
	        hasInitialized = false;
		}
    }

    public static synchronized void
    tryStartAndBindService(){
        if(playerService == null){
            /**
             *  初始化service信息
             * */
            Context ctx = getAppContext();
            Intent srvIntent = new Intent(ctx, TingPlayerService.class);
            // Starting the service before binding keeps it alive on its own terms, so it does not
            // depend only on this binding.
            ctx.startService(srvIntent);

            Intent sridx = new Intent(ctx, TingPlayerService.class);

            getAppContext().bindService(sridx, mediaSrvConnection, Context.BIND_AUTO_CREATE);
            LogRoot.debug("tr_temp", (playerService == null) ? "play service is still null" : "playservice has instance");
        }
    }

    /**
     * Registers MediaButtonsReceiver by component name with AudioManager. Any exception, such as
     * one from a missing context, is logged and swallowed.
     */
    public static void
    activeMediaButtonsReceiver(){
        try{
            Context ctx = getAppContext();
            AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            ComponentName mbCN = new ComponentName(ctx.getPackageName(), MediaButtonsReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mbCN);
        }catch(Exception ex){
            LogRoot.error("tr", ex);
        }
    }

    public static void
    setContext(Context curCtx){
        appCtx = curCtx;
    }

    /**
     * May still return null right after a bind request, because the connection callback comes
     * later; callers must handle null.
     */
    public static TingPlayerService
    getPlayerService(){
        if(playerService != null)return playerService;
        tryStartAndBindService();
        return playerService;
    }

    public static TingApplication
    getApplication(){
    	return (TingApplication) appCtx.getApplicationContext();
    }
    
    /**
     * Adopts the activity's application context only if none is set yet. It also recreates the
     * dispatcher on the calling thread. Passing null clears the activity but keeps the context.
     */
    public static void
    setCurrentActivity(Activity act){
        if(appCtx == null && act != null){
            setContext(act.getApplicationContext());
        }
        activity = act;
        dispatcher = new Handler();
    }

    public static Activity
    getCurrentActivity(){
        return activity;
    }

    public static Context
    getAppContext(){
    	return appCtx;
    }
    
    public static Context
    getContext(){
    	return activity != null ? activity : appCtx;
    }
    
    /**
     * Clears only when the given activity is the current one, so the teardown of an older activity
     * does not clear a newer one that has already registered.
     */
    public static void
    releaseCurrentActivity(Activity act){
        if(activity == act){
            activity = null;
        }
    }
    
    /**
     * With an activity set, runOnUiThread runs the task at once if the caller is on the UI thread,
     * and otherwise posts it. Without one, the task is posted to the dispatcher. Returns false
     * only when both are null; an exception from runOnUiThread is logged and still returns true.
     */
    public static boolean
    runOnDispatcher(Runnable task){
    	boolean result = true;
        if(activity == null){
            if(dispatcher != null){
                dispatcher.post(task);
            }else{
                result = false;
            }
        }else{
            try{
                activity.runOnUiThread(task);
            }catch(Exception ex){
                LogRoot.error("tr", ex);
            }
        }
        return result;
    }
    
    /**
     * If there is no activity, or it is not a TingActivityBase, the exception is logged and the
     * task is dropped; the result is true either way.
     */
    public static boolean
    runOnDispatcherWhenActive(Runnable task){
    	try{
    		TingActivityBase act = (TingActivityBase)activity;
    		act.runOnlyWhenActive(task);
    	}catch(Exception ex){
    		LogRoot.error("tr", ex);
    	}
    	return true;
    }
    
    public static void
    runOnDispatcherViaHandler(Runnable task){
    	runOnDispatcherViaHandler(task, 0);
    }
    
    /**
     * The delay is in milliseconds, and the task runs on the dispatcher's looper thread.
     */
    public static void
    runOnDispatcherViaHandler(Runnable task, long delay){
    	dispatcher.postDelayed(task, delay);
    }
    
    /**
     * Does nothing when no activity is current.
     */
    public static synchronized void
    openURLByBrowser(String url){
        Uri u = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, u);
        if(activity != null)activity.startActivity(it);
    }
    
    public static boolean
    navigateToActivity(Class<? extends Activity> actClass){
    	boolean result = true;
    	if(activity == null){
    		result = false;
    	}else{
	    	Intent intent = new Intent(activity, actClass);
	    	activity.startActivity(intent);
    	}
    	return result;
    }
    
    public static Resources
    getResources(){
    	return appCtx.getResources();
    }
    
    public static String
    getString(int resId){
    	return appCtx.getString(resId);
    }

    /**
     * Requires a current activity; unlike tryNavigateToActivity, it does not check for one.
     */
    public static void
    navigateToActivity(Intent intent){
        getCurrentActivity().startActivity(intent);
    }

    /** 使用当前的ApplicationContext来进行访问。 */
    public static void
    navigateToActivityWithAppContext(Intent intent){
        getAppContext().startActivity(intent);
    }
    
    public static boolean
    tryNavigateToActivity(Intent intent){
        boolean result = true;
        Activity act = getCurrentActivity();
        if(act == null){
            result = false;
        }else{
            act.startActivity(intent);
        }
        return result;
    }
    
    public static boolean
    navigateToActivity(Class<? extends Activity> actClass, int transitionIn, int transitionOut){
    	boolean result = true;
	    	// With no current activity this returns false.
	    	Activity act = activity;
	    	if(act == null) return false;
	    	Intent intent = new Intent(act, actClass);
	    	// The intent is built against this activity, but the launch is posted and uses
	    	// whichever activity is current when the task runs.
	    	navigateToActivity(intent, transitionIn, transitionOut);
    	return result;
    }
    
    public static void
    navigateToActivity(
    		final Activity act,
    		final Intent intent,
    		final int transitionIn,
    		final int transitionOut){
    	// overridePendingTransition has to follow startActivity to affect that launch, so both
    	// calls run together in one dispatched task.
    	runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				act.startActivity(intent);
				OldThings.overridePendingTransition(act, transitionIn, transitionOut);
			}
		});
    }
    
    public static void
    navigateToActivity(
    		final Intent intent,
    		final int transitionIn,
    		final int transitionOut){
    	runOnDispatcher(new Runnable() {
			@Override
			public void run() {
		    	// The current activity is read when the task runs, not when it is posted; if there
		    	// is none, the launch is silently dropped.
		    	Activity act = getCurrentActivity();
		    	if(act == null) return;
		    	act.startActivity(intent);
				OldThings.overridePendingTransition(act, transitionIn, transitionOut);
			}
		});
    }
    
    public static String getPackageName() {
		// Requires either an activity or appCtx to be set.
		return getContext().getPackageName();
	}

    /**
     * 退回到桌面，但不代表长时间的退出应用程序。
     */
    public static void
    backToHome(){
    		// A MAIN intent with the HOME category opens the launcher. It is started from the
    		// current activity, which must exist.
    		Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            navigateToActivity(intent);
    }
    
    /**
     * 仅退回到桌面。
     */
    public static void
    exitAppWeakly(){
    	backToHome();
    }
    
    public static void
    exitApp(){
    	// Cleanup runs before System.exit so the player position is saved and the service is
    	// unbound before the process ends.
    	onAppExit();
        System.exit(0);
    }
    
    public static void
    switchToFlyMode(){
    	// Any exception from writing the setting or sending the broadcast is logged and ignored.
    	if(PlayerBehavior.isAutoFlyMode()){
    		try{
    			Context ctx = getContext();
				Settings.System.putInt(ctx.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 1);
				Intent airplaneIntent = new Intent("android.intent.action.AIRPLANE_MODE")
					.putExtra("state", true);
				ctx.sendBroadcast(airplaneIntent);
    		}catch(Exception ex){
    			LogRoot.error("tr", ex);
    		}
    	}
    }
    
    public static int
    getColor(int colorId){
    	return getResources().getColor(colorId);
    }
    
    /**
     * Counts outstanding showIndicator calls. For example, two shows and one hide leave the count
     * at 1 and the dialog stays up; a second hide brings it to 0 and hides it.
     */
    private static int indicatorNum = 0;
    public static synchronized void 
    showIndicator(int textId){
        final String text = getString(textId);
        showIndicator(text);
    }
    
    public static synchronized void
    showIndicatorWithoutCountRef(final String text){
    	// The current activity must be a TingActivityBase, or the cast throws. This shows the
    	// dialog without changing the count.
    	final TingActivityBase act = (TingActivityBase)getCurrentActivity();
        if(act != null){
            act.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                	act.showProgressDialog(text);
                }}
            );
        }
    }
    
    public static synchronized void 
    showIndicator(final String text){
    	indicatorNum ++;
    	showIndicatorWithoutCountRef(text);
    }

    public static synchronized void
    hideIndicator(){
    	indicatorNum --;
    	// Clamping keeps extra hides from driving the count negative, so a later single show and
    	// hide pair still works.
    	if(indicatorNum < 0) indicatorNum = 0;
    	if(indicatorNum <= 0){
	    	final TingActivityBase act = (TingActivityBase)getCurrentActivity();
	        if(act != null){
	            act.runOnUiThread(new Runnable(){
	                @Override
	                public void run(){
	                    act.hideProgressDialog();
	                }}
	            );
	        }
    	}
    }

    public static void stopWebProxy() {
		// Each server is stopped on its own. A reference is cleared only if stop did not throw.
		if (HttpDownloadServer != null) {
			try {
				HttpDownloadServer.stop();
				HttpDownloadServer = null;
			} catch (Exception ex) {
				LogRoot.error("tr", ex);
			}
		}

		if (HttpProxyServer != null) {
			try {
				HttpProxyServer.stop();
				HttpProxyServer = null;
			} catch (Exception ex) {
				LogRoot.error("tr", ex);
			}
		}
	}
    
    public static void
	detectDebugMode(){
		// When AntiRepack.signCurrentPackage returns true for this value, both the Android logger
		// and the app logger are turned off.
		if(AntiRepack.signCurrentPackage("66906C06798F560955A6E84B7FDZ89Z9")){
			LogRoot.disableLogger();	// disable Android logger.
			LogRoot.setAllowDebug(false);	// disable application logger.
		}
	}
    
	public static boolean 
	isDebugMode(){
		return !AntiRepack.signCurrentPackage("F900AA98700892D06D94C20FD75AE092");
	}
    
	public static void 
	signSelf(){
		// Ends the process when the check for this value returns false.
		if(!AntiRepack.signCurrentPackage("F900AA98700892D06D94C20FD75AE092")){
			System.exit(0);
		}
	}

	/**
	 * Makes lock and end idempotent. The lock objects are created once, lazily, and reused
	 * afterwards.
	 */
	private static boolean hasLockWifiStatus = false;
	private static WifiManager.WifiLock mWifiLock;
	private static PowerManager.WakeLock mWakeLock;
	
    public static synchronized void
    lockWifiOpenStatus(){
    	if(hasLockWifiStatus){
    		return;
    	}
    	hasLockWifiStatus = true;
        if(mWifiLock == null){
        	WifiManager wManager = (WifiManager)getAppContext().getSystemService(Context.WIFI_SERVICE);
        	mWifiLock = wManager.createWifiLock("PlayWifiLock");
        }
        if(mWakeLock == null){
        	PowerManager pManager = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock
            // keeps the radio up.
            mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayWakeLock");
        }
        // Wake locks are reference-counted by default, so checking isHeld keeps the count at one
        // acquire, which a single release undoes.
        if(mWakeLock != null && !mWakeLock.isHeld()){
        	mWakeLock.acquire();
        }
        if(mWifiLock != null && !mWifiLock.isHeld()){
        	mWifiLock.acquire();
        }
    }
    
    public static synchronized void
    endWifiOpenStatus(){
    	if(!hasLockWifiStatus){
    		return;
    	}
    	hasLockWifiStatus = false;
        if(mWakeLock != null && mWakeLock.isHeld()){
        	mWakeLock.release();
        }
        if(mWifiLock != null && mWifiLock.isHeld()){
        	mWifiLock.release();
        }
    }
    
    public static void
    resetIndicatorCountRef(){
    	// Resets the counter without hiding any dialog already shown.
    	indicatorNum = 0;
    }
    
    public static void
    lockIndicator(){
    	TingActivityBase act = (TingActivityBase)getCurrentActivity();
    	// From MAX_VALUE, hideIndicator calls effectively never bring the count to zero, so the
    	// dialog stays until resetIndicatorCountRef. A current activity is required.
    	indicatorNum = Integer.MAX_VALUE;
    	act.lockIndicator();
    }
    
    public static void
    registerExtendStorageListener(){
    }
    
    public static void
    unregisterExtendStoreListener(){
    }
    
    /** 设置电话是否在使用中。 */
    public static void
    setIsTelephonyUsing(boolean b){
    	isTelephonyUsing = b;
    }
    
    /** 返回电话是否在使用中。 */
    public static boolean
    isTelephonyUsing(){
    	return isTelephonyUsing;
    }

	/**
	 * The binder is cast to TingPlayerService.LocalBinder, which only works for an in-process
	 * service. Clearing the reference on disconnect makes the next getPlayerService call bind
	 * again.
	 */
	protected static ServiceConnection mediaSrvConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componmentName,
				IBinder binder) {
			playerService = ((TingPlayerService.LocalBinder) binder)
					.getService();
			LogRoot.debug("tr", "ting player service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogRoot.debug("tr", "ting player service disconnected");
			playerService = null;
		}
	};
	private static boolean isTelephonyUsing;
	private static ExtendStorecardListener extendStorecardListner;
}
