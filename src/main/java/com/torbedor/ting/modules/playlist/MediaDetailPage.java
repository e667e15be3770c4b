/*
 * Hosts one web view, built for a single online part item and added to the web area of the
 * inflated layout. Each IViewLifecycle call and reload is passed straight to the web view, so the
 * owner must drive onCreate, onActive, onDeactive and onDisposeView on this page for the web view
 * to receive them. The web view is created in the constructor, so getDetailWebPageView returns it
 * right after construction.
 */
package com.torbedor.ting.modules.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.online.OnlinePartItemData;

import tiger.unfamous.R;

public class MediaDetailPage extends RelativeLayout implements IViewLifecycle {

	private OnlinePartItemData onlinePartItemData;
	private TingWebView detailWebView;

	public MediaDetailPage(Context context,
			OnlinePartItemData onlinePartItemData) {
		super(context);
		this.onlinePartItemData = onlinePartItemData;
		initialize();
	}
	
	public TingWebView getDetailWebPageView() {
		return detailWebView;
	}

	private void initialize() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.mediadetailpage, this);

		ViewGroup areaWebPage = (ViewGroup) view
				.findViewById(R.id.areaWebPage);
		detailWebView = TingWebView.createWebView(getContext(), onlinePartItemData);
		areaWebPage.addView(detailWebView);
	}

	@Override
	public String getViewId() {
		return "media_detail_page";
	}

	@Override
	public void onCreate() {
		detailWebView.onCreate();
	}

	@Override
	public void onActive() {
		detailWebView.onActive();
	}

	@Override
	public void onDeactive() {
		detailWebView.onDeactive();
	}

	@Override
	public void onDisposeView() {
		detailWebView.onDisposeView();
	}
	
	public void reload() {
		detailWebView.reload();
	}
}
