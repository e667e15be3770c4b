/*
 * Activity that shows one URL, passed as the "nav_url" intent extra, in a single-page online view
 * whose back action finishes the activity. It registers itself for page events and turns loading,
 * network-error and known-title events into the view's title text.
 */
package com.torbedor.ting.modules.online;

import android.os.Bundle;

import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.base.webview.IWebPageEventDelegate;
import com.torbedor.ting.base.webview.TingWebView;

import tiger.unfamous.R;

public class SingleOnlineActivity extends TingActivityBase implements IWebPageEventDelegate {
	private OnlineSinglePageView onlineView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onlineView = new OnlineSinglePageView(this);
		onlineView.setOnBackHandler(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		OnlinePartItemData itemData = new OnlinePartItemData();
		itemData.setName(SingleOnlineActivity.class.getSimpleName());
		String url = super.getIntent().getStringExtra("nav_url");
		itemData.setUrl(url);
		onlineView.bindData(itemData);
		TingWebView tingWebView = onlineView.getTingWebView();
		tingWebView.setWebPageEventsHandler(this);
		// The title starts blank until a page event sets it.
		onlineView.setTitle("");
		setContentView(onlineView);
		onlineView.onActive();
	}

	@Override
	public void onLoading(String url) {
		// Shows the loading text until onKnownPageTitle replaces it with the page's own title.
		onlineView.setTitle(R.string.playerctl_loading);
	}

	@Override
	public void onLoadCompleted() {
	}

	@Override
	public void onNetworkError() {
		onlineView.setTitle(R.string.tip_checkupgrade_failure);
	}

	@Override
	public void onKnownPageTitle(String title) {
		onlineView.setTitle(title);
	}
}
