/*
 * Shows a splash screen, then moves on to the main navigation screen. The background comes from
 * SplashFetcher when a splash is available and from a bundled drawable otherwise. If that fails,
 * the error is only logged and the layout's own image stays. A delayed callback calls
 * navigateToMain, which forwards the launch parameters, starts MainNavigationActivity and finishes
 * the splash with empty animations.
 */
package com.torbedor.ting.splash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.config.SplashFetcher;

import tiger.unfamous.R;

public class SplashActivity extends TingActivityBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.splash);
		
		tryAlterBackground();		
		// The 500 ms delay starts after tryAlterBackground returns, so any download time and the
		// 500 ms sleep inside it come first and add to the wait.
		new Handler().postDelayed(
				new Runnable(){ @Override public void run() { navigateToMain();	}},
				500);
	}
	
	private void tryAlterBackground() {
		try {
			if(SplashFetcher.IsSplashAvaliable()) {
				// This call runs on the thread that called onCreate. A null result leaves ivBg as
				// the layout defined it.
				Bitmap image = SplashFetcher.getOrDownloadSplash();
				if(image != null) {
					BitmapDrawable bmpDrawable = new BitmapDrawable(image);
					
					ImageView imageView = (ImageView) findViewById(R.id.ivBg);
					imageView.setImageDrawable(bmpDrawable);
					Thread.sleep(500);
				}
			}
			else {
				ImageView imageView = (ImageView) findViewById(R.id.ivBg);
				imageView.setImageResource(R.drawable.splash_background);
			}
		}
		catch(Exception ex) {
			// Any exception, such as a missing ivBg view or an interrupted sleep, is only logged,
			// and navigation still goes ahead.
			LogRoot.error("tr", ex);
		}
	}
	
	// Swallow all keys while the splash screen is shown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void navigateToMain() {
		// The Handler created in onCreate posts on that thread's looper, so this block runs right
		// away on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				Intent splashIntent = SplashActivity.this.getIntent();
				
				Intent intent = new Intent(SplashActivity.this, MainNavigationActivity.class);
				// Same rule as the guide screen: copy parameters only for an "intent_useage" extra
				// or a data URI.
				if(splashIntent.hasExtra("intent_useage") || splashIntent.getData() != null)
				{
					ParamsRefPool.Instance.fillIntentParameter(splashIntent, intent);
				}
				
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
				
				// Both animations are anim_empty, which replaces the default activity transition.
				final int anim_in = R.anim.anim_empty;
				final int anim_out = R.anim.anim_empty;
				overridePendingTransition(anim_in, anim_out);
			}});

	}
}
