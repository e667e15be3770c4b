/*
 * Base activity that registers itself with AppModule as the current activity in several lifecycle
 * callbacks and keeps every created instance in a static set until it is destroyed. It tracks
 * whether it is started and holds back queued Runnables until onStart or onRestart. It writes
 * screen size and system bar heights into ScreenInfo, sets window brightness from night mode or
 * the system setting, and applies the configured transition animations when activities start and
 * finish. The DialogProgress it owns is created in onCreate and released in onDestroy, so the
 * progress-dialog methods only work between those two calls.
 */
package com.torbedor.ting.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.seldato.socialfactory.BehaviorCollector;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.DialogProgress;
import com.torbedor.ting.modules.config.PlayerBehavior;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class TingActivityBase extends Activity {
	
	/**
	 * Shared by every subclass: onCreate adds to it and onDestroy removes from it. It is a
	 * HashSet, so the bulk-finish methods visit activities in no set order.
	 */
	private static Set<TingActivityBase> activities = new HashSet<TingActivityBase>();
	
	/**
	 * Animation resource ids for the forward and back transitions; a pair is applied when either
	 * id of the pair is non-zero.
	 */
	public static int windowSlideInAni;
	public static int windowSlideOutAni;
	public static int windowSlideBackInAni;
	public static int windowSlideBackOutAni;
	
	/**
	 * True from onStart or onRestart until onStop; runOnlyWhenActive checks it.
	 */
	protected boolean isActivityActive;
	/**
	 * FIFO queue of deferred actions, drained by runAllActiveActions.
	 */
	private Queue<Runnable> activeActions = new LinkedList<Runnable>();
	private DialogProgress mDialogProgress;
	
    public TingActivityBase() {
    	
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	DeviceData.initPValue(this);
        AppModule.startupOnce(this);
        
        // Stores pixel width and height before later setup reads ScreenInfo.
        initScreenInfo();

        AppModule.setCurrentActivity(this);
        activities.add(this);
        
        // Created here and nulled in onDestroy; the progress-dialog methods dereference it without
        // checks.
        mDialogProgress = new DialogProgress();
        mDialogProgress.init();
        
        refreshScreenBrightness();
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		initScreenInfo();
	}

	protected void onResume() {
		super.onResume();
    	AppModule.startupOnce(this);
        AppModule.setCurrentActivity(this);
        
        initSysStatusBar();
        refreshScreenBrightness();
		
		BehaviorCollector.onActivityResume(this);
		
		// Runs the bar measurement again one second later, on the thread that called onResume. If
		// the first pass stored a status height of 0, this retries it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initSysStatusBar();
			}
		}, 1000);
	}

	protected void onStart() {
		super.onStart();
    	AppModule.startupOnce(this);
		AppModule.setCurrentActivity(this);
		
		this.isActivityActive = true;
		
		// Actions queued while stopped run here on the UI thread, in the order they were queued.
		runAllActiveActions();

		AppModule.hideIndicator();

		AppModule.activeMediaButtonsReceiver();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppModule.setCurrentActivity(this);
		
		this.isActivityActive = true;
		
		runAllActiveActions();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.isActivityActive = false;
	}

	@Override
	protected void onDestroy() {
		mDialogProgress.release();
		mDialogProgress = null;
		
		AppModule.releaseCurrentActivity(this);
		activities.remove(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		initSysStatusBar();
		BehaviorCollector.onActivityPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-registers this activity before result handling, since another activity was current
		// while this one waited for the result.
		AppModule.setCurrentActivity(this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		
		tryNavigateDefaultTransition();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		
		tryNavigateDefaultTransition();
	}
	
	protected void finishAllActivitiesButThis() {
		// Only calls finish on the others; each one leaves the set later, in its own onDestroy.
		for (TingActivityBase act : TingActivityBase.activities) {
			if(act != this) {
				act.finish();
			}
		}
	}

	/**
	 * Posts the finish to the UI thread so the back transition is set right after super.finish,
	 * which is when overridePendingTransition takes effect.
	 */
	public void finish() {
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				TingActivityBase.super.finish();			
				tryNavigateBackDefaultTransition();
			}
		});
	}

	/**
	 * Status bar height comes from ScreenInfo, then the saved preference, then the top of the
	 * window's visible frame; the frame value is saved for later. Footer height is the screen
	 * height minus the frame bottom and is not saved. For example, 1920 − 1776 = 144 is stored,
	 * but 1920 − 1600 = 320 is at least 200, so it is dropped and ScreenInfo keeps its old value.
	 * Any exception is logged.
	 */
	public void initSysStatusBar() {
		try {
			// 头部系统栏
			int headerHei = ScreenInfo.getWindowStatusBarHeight();
			if (headerHei == 0) {
				// 缓存, 从上次覆盖取出
				headerHei = SPHelper.getInstance().getInt("SYSTEM_INFOR_STATUS_HEI", 0);
				if (headerHei == 0) {
					// 尝试从系统获取
					Rect frame = new Rect();
					this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					headerHei = frame.top;// 获得状况栏高度
					// 覆盖
					SPHelper.getInstance().setInt("SYSTEM_INFOR_STATUS_HEI", headerHei);
				}
			}
			ScreenInfo.setWindowStatusBarHeight(headerHei);

			// 底部系统栏
			int footerHei = ScreenInfo.getWindowFooterHeight();
			if (footerHei == 0) {

				Rect frame = new Rect();
				this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				footerHei = ScreenInfo.getScreenHeight() - frame.bottom;// 获取高度
			}
			if(footerHei<200){
				ScreenInfo.setWindowFooterHeight(footerHei);
			}

		} catch (Exception e) {
			LogRoot.error("tr", e);
		}
	}

	/**
	 * Called from onCreate and onConfigurationChanged, so a rotation swaps the stored width and
	 * height.
	 */
	private void initScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenInfo.setScreenWidth(dm.widthPixels);
		ScreenInfo.setScreenHeight(dm.heightPixels);
	}
	
	/**
	 * Runs the action now on the calling thread if active; otherwise it waits in the queue for the
	 * next start.
	 */
	protected void runOnlyWhenActive(Runnable action) {
		if(this.isActivityActive) {
			action.run();
		}
		else {
			activeActions.offer(action);
		}
	}

	/**
	 * A pair with one zero id passes 0 for that side, which overridePendingTransition treats as no
	 * animation for it.
	 */
	private void tryNavigateDefaultTransition() {
		//如果未配置切换效果，使用系统默认
		if(windowSlideInAni!=0 || windowSlideOutAni!=0){
			overridePendingTransition(windowSlideInAni, windowSlideOutAni);
		}
	}
	
	private void tryNavigateBackDefaultTransition() {
		//如果未配置切换效果，使用系统默认
		if(windowSlideBackInAni!=0 || windowSlideBackOutAni!=0){
			overridePendingTransition(windowSlideBackInAni, windowSlideBackOutAni);
		}
	}

	/**
	 * Polls until the queue is empty, so an action that queues another while running also runs in
	 * this loop.
	 */
	private void runAllActiveActions() {
		while(true) {
			Runnable delayAction = activeActions.poll();
			if(delayAction==null) {
				break;
			}
			
			delayAction.run();
		}
	}
	
	public void refreshScreenBrightness() {
		try {
			// Night mode fixes brightness at 0.1. Otherwise the system value is scaled by 255, so
			// 128 gives about 0.502. A missing setting is logged and leaves the window unchanged.
			boolean nightModeEnabled = PlayerBehavior.isNightlyMode();

			Window window = getWindow();
			WindowManager.LayoutParams winLayout = getWindow().getAttributes();

			if(nightModeEnabled) {
				//在窗口中设置成较低的亮度
				winLayout.screenBrightness = 0.1f;
			}
			else {
				// The system setting is an integer, usually from 0 to 255, scaled to the 0 to 1
				// field.
				int systemBrightness = getSystemBrightness();
				//使用系统设置的亮度值
				winLayout.screenBrightness = systemBrightness / 255f;
			}

			window.setAttributes(winLayout);
		} catch (Settings.SettingNotFoundException e) {
			LogRoot.error("tr", e);
		}
	}
	
	public void showProgressDialog(String pointStr) {
		mDialogProgress.show(pointStr);
	}
	
	/**
	 * The listener and tag are set before show, so the listener is in place while the dialog is
	 * showing.
	 */
	public void showProgressDialog(String pointStr, DialogProgress.OnDialogEventListener listen, Object tag) {
		setDialogListener(listen, tag);
		showProgressDialog(pointStr);
	}

	public void cancelProgressDialog() {
		mDialogProgress.cancel();
	}
	
	public void hideProgressDialog() {
		mDialogProgress.hide();
	}
	
	public void setDialogListener(DialogProgress.OnDialogEventListener listen, Object tag) {
		mDialogProgress.setDialogListener(listen, tag);
	}
	
	/**
	 * Clears the set right away; each onDestroy that follows then removes an entry that is already
	 * gone.
	 */
	public static void destroyAllActivies() {
		for(Activity act : activities) {
			act.finish();
		}
		
		activities.clear();
	}
	
	private int getSystemBrightness() throws Settings.SettingNotFoundException {
		return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}
	
	public void lockIndicator() {
		mDialogProgress.lockIndicator();
	}
}
