/*
 * Hosts a navigation page inside a web view, with a top bar, a title, a back button and a pop-up
 * menu. alterBaseUrl builds a new web view for each base URL and replaces the old one in
 * layoutRoot. webViewItemData holds that base URL, and both the back handling and the top bar
 * rules compare against it. menuPop records whether the menu is open. onCreate must run before any
 * other call, because it finds layoutRoot and creates the first web view.
 */
package com.torbedor.ting.modules.onlinenav;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.webview.IWebPageEventDelegate;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.gui.MenuLifecycleHandler;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.account.AccountInfoFetcher;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.notification.UserBroadcastUpdater;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.thisversion.ThisVersion;

import tiger.unfamous.R;

/**
 * 在线导航页，内容由 web 视图承载
 */
public class OnlineNavView extends RelativeLayout implements IViewLifecycle, IWebPageEventDelegate, TingMenuView.OperationDelegate {

	/**
	 * The local home page. It is the starting URL, and it is also the target of the back-to-home
	 * fallback, which checks for it with contains rather than equality.
	 */
	private static final String DEFAULT_URL = "file:///data/data/tiger.unfamous/inner_web/index.html";

	private ViewGroup layoutRoot;
	private View areaTopbar;
	private TextView tvTitle;
	private TingWebView webView;

	public OnlineNavView(Context context) {
		super(context);
	}

	@Override
	public String getViewId() {
		return "online_nav_view";
	}

	@Override
	public void onCreate() {
		// The layout is inflated into this view. layoutRoot is the container that holds each web
		// view.
		View page = LayoutInflater.from(getContext()).inflate(R.layout.page_online_nav, this);
		layoutRoot = (ViewGroup)page.findViewById(R.id.layoutRoot);
		areaTopbar = findViewById(R.id.areaTopbar);
		tvTitle = (TextView)findViewById(R.id.tvTitle);

		// This comes after the layoutRoot lookup because the runnable adds the web view to it. On
		// the UI thread, runOnUiThread runs at once, so webView exists when onCreate returns.
		alterBaseUrl(DEFAULT_URL);

		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					// History is empty here. Only a base URL that is not home leads anywhere: a
					// reload of home (when hasOldAccountTransfered allows it) and then
					// skipPageGuide. When the base is already home, the click does nothing.
					if (!webViewItemData.getUrl().contains(DEFAULT_URL)) {
						if (ThisVersion.hasOldAccountTransfered()) {
							alterBaseUrl(DEFAULT_URL);
							// The rebuild has just run synchronously on the UI thread, so this
							// activates the new web view, not the replaced one.
							webView.onActive();
						}
						skipPageGuide();
					}
				}
			}
		});

	}

	/**
	 * Replaced on each alterBaseUrl call. Its URL is the base the page started from, not the page
	 * shown now.
	 */
	private OnlinePartItemData webViewItemData;

	public void alterBaseUrl(final String url) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call discards the old web view and its history, then creates a fresh one
				// with the same settings, event handler and script interface.
				webViewItemData = new OnlinePartItemData("online_nav", url);
				if (webView != null) {
					layoutRoot.removeView(webView);
				}
				webView = TingWebView.createWebView(getContext(), webViewItemData);
				webView.disableGpuAcceleratorEnable();
				webView.setDropdownEnable(false);
				webView.setWebPageEventsHandler(OnlineNavView.this);
				webView.alterJavascriptInterface(new OnlineNavJSInteractive(webView));
				layoutRoot.addView(webView);
			}
		});
	}

	@Override
	public void onActive() {
		webView.onActive();

	}

	@Override
	public void onDeactive() {
	}

	@Override
	public void onDisposeView() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is tried in this order: close an open menu, step back in web history, fall back to
		// home. The key goes to super only when none of these applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuPop != null) {
				closeMenu();
				return true;
			}
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				// Unlike the button, the key returns to super when the account check fails, rather
				// than calling skipPageGuide.
				if (!webViewItemData.getUrl().contains(DEFAULT_URL)) {
					if (ThisVersion.hasOldAccountTransfered()) {
						alterBaseUrl(DEFAULT_URL);
						webView.onActive();
						skipPageGuide();
					} else {
						return super.onKeyDown(keyCode, event);
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			switchMenuState();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Non-null exactly while the menu pop-up is open. closeMenu resets it, which lets
	 * switchMenuState toggle the menu.
	 */
	private PopupWindowBase menuPop;

	private void switchMenuState() {
		if (menuPop == null) {
			showMenu();
		} else {
			closeMenu();
		}
	}

	private void closeMenu() {
		if (menuPop != null) {
			RootPanel.Instance.hideShadowLayerAnim();
			menuPop.dismiss();
			menuPop = null;
		}
	}

	private void showMenu() {
		TingMenuView menuView = new TingMenuView(getContext(), this);

		boolean isNoPicMode = PlayerBehavior.isWebPageNoPic();
		// Picks one of two icon codes for configIcons, based on the current no-picture setting.
		// The same applies to the night-mode code below.
		int menuPicIcon = isNoPicMode ? 4 : 3;

		boolean isNightlyMode = PlayerBehavior.isNightlyMode();
		int menuLightIcon = isNightlyMode ? 5 : 6;

		menuView.configIcons(
			1,
			2,
			menuPicIcon,
			menuLightIcon,
			7,
			11);
		menuPop = new PopupWindowBase(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		RootPanel.Instance.showShadowLayerAnim();
		RootPanel.Instance.setMenuLifecycleHandler(new MenuLifecycleHandler() {
			@Override
			public void doHideMenu() {
				// The handler unregisters itself before closing, so the root panel stops routing
				// hide requests to a menu that no longer exists.
				RootPanel.Instance.setMenuLifecycleHandler(null);
				closeMenu();
			}
		});

		menuPop.showAtLocation(RootPanel.getLayoutRoot(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onLoading(String url) {
		onPageNavigated(url);
	}

	private void onPageNavigated(String url) {
	}

	@Override
	public void onLoadCompleted() {
		String url = webView.getUrl();
		if (!TextUtils.isEmpty(url)) {
			// 本地首页、引导页等页面隐藏顶栏
			if ((url.contains(webViewItemData.getUrl()) && !webView.isPageError() && url.contains(DEFAULT_URL))
					|| url.contains("utpl=guide")
					|| (url.contains(webViewItemData.getUrl()) && url.startsWith("file://"))) {
				areaTopbar.setVisibility(View.GONE);
			} else {
				areaTopbar.setVisibility(View.VISIBLE);
			}
			if (webView.isErrorPage()) {
				onPageNavigated(webView.getUrl());
			}
		}

	}

	@Override
	public void onNetworkError() {
	}

	@Override
	public void onKnownPageTitle(final String title) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread. This rule is looser than in onLoadCompleted: any
				// error-free page whose URL contains the base hides the bar, whatever the base is.
				// A page titled 个人中心 hides it too.
				tvTitle.setText(title);
				LogRoot.debug("tr", "title..." + title);
				String url = webView.getUrl();
				// 个人中心、引导页等页面隐藏顶栏
				if ("个人中心".equals(title)
						|| (url.contains(webViewItemData.getUrl()) && !webView.isPageError())
						|| url.contains("utpl=guide")
						|| (url.contains(webViewItemData.getUrl()) && url.startsWith("file://"))) {
					areaTopbar.setVisibility(View.GONE);
				} else {
					areaTopbar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Posts onActive so that it runs after any rebuild already queued by alterBaseUrl, and so
	 * reaches the current web view.
	 */
	public void skipPageGuide() {

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onActive();
			}
		});

	}

	@Override
	public void menuExitApp() {
		AppModule.exitApp();
	}

	@Override
	public void menuOnExitMenu() {
		closeMenu();
	}

	@Override
	public void menuGoSetting() {
	}

	@Override
	public void menuRefreshPage() {
		(new UserBroadcastUpdater(true)).beginFetchAsync();
		// The page reloads at once. If the background account fetch later succeeds, it reloads a
		// second time on the UI thread. A failed fetch or an exception only gets logged, and the
		// first reload stands.
		webView.reload();

		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				try {
					AccountInfoFetcher fetcher = new AccountInfoFetcher();
					boolean success = fetcher.fetchImpl();
					if (success) {
						((Activity) getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.reload();
							}
						});
					}
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
				}
			}
		});
	}

	@Override
	public void menuSubscribe() {
	}

	@Override
	public void menuUnsubscribe() {
	}

	@Override
	public void menuSwitchToPicPageMode() {
	}

	@Override
	public void menuSwitchToNoPicPageMode() {
	}

	@Override
	public void menuSwitchToDailyMode() {
	}

	@Override
	public void menuSwitchToNightlyMode() {
	}


	@Override
	public void menuBeginBatchDownload() {
	}

	@Override
	public void menuPauseBatchDownload() {
	}

	@Override
	public void menuClearAll() {

	}

	/**
	 * 提供给外部使用，改变网页地址
	 */
	public void alterUrlOnce(String url) {
		// Replaces the whole web view, so history from the previous address is lost.
		alterBaseUrl(url);
	}

	public Action<EnumAccountChanged> getAccountChangedHandler() {
		return accountChangedHandler;
	}

	/**
	 * Account changes are received here but cause no action.
	 */
	private Action<EnumAccountChanged> accountChangedHandler = new Action<EnumAccountChanged>() {
		@Override
		public void execute(EnumAccountChanged args) {
		}
	};

	/**
	 * 暴露给网页调用的 JS 接口
	 */
	class OnlineNavJSInteractive extends JsInteractive {
		public OnlineNavJSInteractive(TingWebView webView) {
			super(webView);
		}

		/**
		 * The navigation calls are posted with runOnUiThread before they touch the web view.
		 */
		public void OnlineNav_GoBack() {
			((Activity) OnlineNavView.this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OnlineNavView.this.webView.goBack();
				}
			});
		}

		public void OnlineNav_GoHome() {
			((Activity) OnlineNavView.this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alterBaseUrl(DEFAULT_URL);
					OnlineNavView.this.webView.onActive();
				}
			});
		}

		public void SkipPageGuide() {
			// Both calls go through runOnUiThread, so the rebuild to home runs before onActive,
			// which then reaches the new web view.
			alterBaseUrl(DEFAULT_URL);
			OnlineNavView.this.skipPageGuide();
		}

		public void OnlineNav_SetNick(String nickname) {
			// Stores the nickname directly, with no UI thread hop and no refresh of the page.
			TingAccount.setNickname(nickname);
		}
	}

}
