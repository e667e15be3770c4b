/*
 * Shows the welcome guide the first time for a given p3 value, and otherwise leaves straight away.
 * The shown flag is set as soon as the guide view is built, before the user acts on it. Pressing
 * enter, pressing back, or having seen the guide before all go through navigateToMain, which
 * copies any launch parameters into a new intent and finishes this activity with a slide and fade
 * animation.
 */
package com.torbedor.ting.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.online.CheckAppUpgradeFetcher;

import tiger.unfamous.R;

public class NewGuideActivity extends TingActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(GuideConfig.hasShownEnterGuide()) {
			navigateToMain();
			finish();
		}
		else {
			NewerFragment newGuideView = new NewerFragment(this);
			// Set at creation, not on enter, so leaving the guide early still counts as shown.
			GuideConfig.setShownEnterGuide(true);
			newGuideView.onEnterAction = new Runnable() {
				@Override
				public void run() {
					navigateToMain();
				}
			};
			super.setContentView(newGuideView);
			// The upgrade fetch is started only on the guide path, not when the guide is skipped.
			new CheckAppUpgradeFetcher().beginFetchAsync();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handled the same way as entering.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			navigateToMain();
			return true;
		}
		else 
			return super.onKeyDown(keyCode, event);
	}
	
	private void navigateToMain() {
		Intent splashIntent = this.getIntent();
		
		Intent intent = new Intent(this, MainNavigationActivity.class);
		// Parameters are copied only when the launch intent has an "intent_useage" extra or a data
		// URI.
		if(splashIntent.hasExtra("intent_useage") || splashIntent.getData() != null)
		{
			ParamsRefPool.Instance.fillIntentParameter(splashIntent, intent);
		}
		
		finish();
		
		final int anim_in = R.anim.slide_in_alpha;
		final int anim_out = R.anim.slide_out_alpha;
		overridePendingTransition(anim_in, anim_out);
	}
}
