/*
 * Secondary panel with a title bar, a back button and one TingWebView. bindData sets the title,
 * creates the web view from the item data and adds it to the panel. After that, every lifecycle
 * and handler call is passed straight to that web view.
 */
package com.torbedor.ting.modules.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.ting.base.webview.TingWebView;

import tiger.unfamous.R;

/**
 * in OnlineViewsFrame, it means the secondary view
 *
 */
public class OnlineSinglePageView extends OnlineSecondaryBase {
	/**
	 * The constructor inflates the layout only; the web view exists after bindData, so lifecycle
	 * calls made before it throw a NullPointerException.
	 */
	public OnlineSinglePageView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * One-shot binding: a second call throws instead of stacking a second web view in the panel.
	 */
	public void bindData(OnlinePartItemData itemData) {
		if (tingWebView != null) {
			throw new RuntimeException(
					"OnlineViewSingle2.bindData, tingWebView has already created, it would not be created twice");
		}
		tvTitle.setText(itemData.getName());
		tingWebView = TingWebView.createWebView(getContext(), itemData);
		// A single page must not open further secondary single pages from inside itself.
		tingWebView.setSupportSecondarySinglepage(false);
		webviewPanel.addView(tingWebView);
		// Activated right away, so the page is live without a separate onActive call.
		tingWebView.onActive();
	}

	/**
	 * tvTitle exists from the constructor, so the title can be set before or after bindData;
	 * bindData overwrites it with the item name.
	 */
	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setTitle(int titleResId) {
		tvTitle.setText(titleResId);
	}

	private ViewGroup webviewPanel;
	private TextView tvTitle;
	private TingWebView tingWebView;

	private void initialize() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.page_onlinesingle_view, this);
		webviewPanel = (ViewGroup) v.findViewById(R.id.webviewPanel);
		// Inflating with this as the root returns this, so both lookups search the same tree.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		v.findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is handled by onBack from the base class.
				OnlineSinglePageView.this.onBack();
			}
		});
	}

	@Override
	public String getViewId() {
		// The same fixed id for every instance of this view.
		return "online_view_single2";
	}

	@Override
	public void dispose() {
	}

	@Override
	public void onCreate() {
		tingWebView.onCreate();
	}

	@Override
	public void onActive() {
		tingWebView.onActive();
	}

	@Override
	public void onDeactive() {
		tingWebView.onDeactive();
	}

	@Override
	public void onDisposeView() {
		tingWebView.onDisposeView();
	}

	@Override
	public void setWebTouchDirectionDetectResultHandler(
			WebTouchDetectResultHandler eventsHandler) {
		// Detection is switched on before the handler is set; both calls need the web view from
		// bindData.
		tingWebView.enableDirectionDetect();
		tingWebView
				.setWebTouchDirectionDetectResultHandler(eventsHandler);
	}

	@Override
	public void setOnSwitchMenuAction(Runnable action) {
		// Requires bindData to have run first, like the lifecycle methods above.
		tingWebView.setOnSwitchMenuState(action);
	}

	/**
	 * Null until bindData has run.
	 */
	public TingWebView getTingWebView() {
		return tingWebView;
	}
}
