/*
 * Builds one web view per configured online tab and pages between them with a ViewPager that stays
 * in step with a tab bar. It can also swap the whole main area for a secondary page. Web views
 * send navigation requests back through handlers registered in initilize, which either open a tab
 * or build a tabbed or single secondary view and pass it to showOnlineSecondary. Touch direction
 * reports run show/hide control bar actions supplied by the owner, and a popup menu is toggled by
 * the menu key or by the views. The back key closes the menu first, then the secondary page, then
 * steps back in the current web view's history.
 */
package com.torbedor.ting.modules.online;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.OnlineGuide;
import com.torbedor.ting.controls.TabItemData;
import com.torbedor.ting.controls.TabItemView;
import com.torbedor.ting.controls.TabsBar;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.gui.MenuLifecycleHandler;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.shelf.ShelfViewAdapter;
import com.torbedor.ting.splash.GuideConfig;

import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

/**
 * A frame view containing the tabbed web views
 */
public class OnlineViewsFrame extends RelativeLayout implements IViewLifecycle, WebTouchDetectResultHandler,
		TingMenuView.OperationDelegate {
	/**
	 * Kept so the guide view can be created later; it holds the same context passed to super.
	 */
	private Context mContext;

	public OnlineViewsFrame(Context context) {
		super(context);
		mContext = context;
		initilize();
	}

	private ViewPager webViewsPager;
	private ShelfViewAdapter webViewsAdapter;
	private ArrayList<TingWebView> mainWebViews;
	private TabsBar tabsTitles;
	/**
	 * Set on the first onActive; until then onActive forces page 1 instead of activating the
	 * current web view.
	 */
	public boolean hasFirstTabAutoChoosed;
	/**
	 * Parallel to mainWebViews: index i holds the tab data for web view i, which is how a tapped
	 * tab is mapped to a pager position.
	 */
	private ArrayList<TabItemData<? extends Object>> mainTabsItemsData;
	private View layoutRoot;
	private View layoutOnlineMain;
	private ViewGroup layoutOnlineSecondary;
	/**
	 * Non-null only while a secondary page is shown; onKeyDown uses it to decide whether back
	 * returns to the main tabs.
	 */
	private OnlineSecondaryBase secondaryView;

	private void initilize() {
		// A web view passes a tab index as text plus a URL, and this handler switches to that page
		// and loads the URL there. An index that is not a number, or is out of range (for example
		// "7" with three tabs), throws, and the exception is only logged.
		TupleAction<String, String> onNavTabHandler = new TupleAction<String, String>() {
			@Override
			public void execute(String tabnum, String tabUrl) {
				try {
					int nCurrentTab = Integer.parseInt(tabnum);
					webViewsPager.setCurrentItem(nCurrentTab);
					TingWebView pwv = (TingWebView) mainWebViews.get(nCurrentTab);
					pwv.loadUrl(tabUrl);
				} catch (Exception e) {
					LogRoot.error("tr", e);
				}
			}
		};
		// The two handlers differ only in argument type, which picks the tabbed or the single-page
		// overload of onNavigateToSecondaryPage.
		Action<SecondaryTabsPageDataItem> onNavigateToSecondaryPageHandler = new Action<SecondaryTabsPageDataItem>() {
			@Override
			public void execute(SecondaryTabsPageDataItem pageDataItem) {
				onNavigateToSecondaryPage(pageDataItem);
			}
		};
		Action<OnlinePartItemData> onNavigateToSecondarySinglePageHandler = new Action<OnlinePartItemData>() {
			@Override
			public void execute(OnlinePartItemData pageDataItem) {
				onNavigateToSecondaryPage(pageDataItem);
			}
		};
		// Inflates with this frame as the root, so the layout's children attach here and
		// findViewById on this frame finds them as well.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.page_onlineview, this);
		layoutRoot = v.findViewById(R.id.layoutRoot);
		webViewsPager = (ViewPager) v.findViewById(R.id.webViewsPager);
		webViewsPager.setOffscreenPageLimit(0);
		List<OnlinePartItemData> tabsItemData = OnlineConfiguration.ConfiguredTabParts;
		mainWebViews = new ArrayList<TingWebView>();
		mainTabsItemsData = new ArrayList<TabItemData<? extends Object>>();
		for (OnlinePartItemData itemData : tabsItemData) {
			// Views are created in configuration order, so a web view's list index equals its
			// pager position and its tab index.
			TingWebView webview = TingWebView.createWebView(getContext(), itemData);
			webview.setOnNavTabHandler(onNavTabHandler);
			webview.setOnNavigateToSecondaryPageHandler(onNavigateToSecondaryPageHandler);
			webview.setOnNavigateToSecondarySinglePageHandler(onNavigateToSecondarySinglePageHandler);
			webview.enableDirectionDetect();
			webview.setWebTouchDirectionDetectResultHandler(this);
			mainWebViews.add(webview);
			// indexOf in the tab handler relies on getting back this same TabItemData object.
			mainTabsItemsData.add(new TabItemData<Object>(itemData, itemData.getName()));
			webview.setOnSwitchMenuState(new Runnable() {
				@Override
				public void run() {
					switchMenuState();
				}
			});
		}
		webViewsAdapter = new ShelfViewAdapter(getContext(), mainWebViews);
		webViewsPager.setAdapter(webViewsAdapter);
		tabsTitles = (TabsBar) v.findViewById(R.id.tabsTitles);
		tabsTitles.enableAutoTabItemWidth = true;
		tabsTitles.setOnTabSelectedHandler(new Action<TabItemView>() {
			@Override
			public void execute(TabItemView t) {
				// Maps the tapped tab back to its pager position by looking up its data object in
				// mainTabsItemsData.
				TabItemData<OnlinePartItemData> tabItem = (TabItemData<OnlinePartItemData>) t.getItemData();
				webViewsPager.setCurrentItem(mainTabsItemsData.indexOf(tabItem));
			}
		});
		webViewsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TabItemData<OnlinePartItemData> tabItem = (TabItemData<OnlinePartItemData>) mainTabsItemsData
						.get(position);
				tabsTitles.transitionTabCursor(tabItem);
				TingWebView wv = mainWebViews.get(position);
				wv.onActive();
				// Runs showControlBarAction, so setOnGoShowControlBar must have been called before
				// any page change.
				detectWebTouchUp();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		tabsTitles.setTabItemsData(mainTabsItemsData);

		layoutOnlineMain = findViewById(R.id.layoutOnlineMain);
		layoutOnlineSecondary = (ViewGroup) findViewById(R.id.layoutOnlineSecondary);

		// Preselects the second tab, index 1, in the bar; onActive moves the pager to the matching
		// page on first activation.
		tabsTitles.setCurrentTabIndex(1);
		findViewById(R.id.btnSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppModule.navigateToActivity(OnlineSearchActivity.class, R.anim.transition_slide_in_bottom2top,
						R.anim.transition_slide_out_bottom2top);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press that finds no menu, no secondary page and no history falls through to the
		// else below and returns false, leaving it to the caller.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// cancel menu
			if (menuPop != null) {
				closeMenu();
				return handled;
			}
			// if secondary page, the return to main page
			if (secondaryView != null) {
				showOnlineMain();
				return handled;
			}

			// if the browser can back, then page back
			int pos = webViewsPager.getCurrentItem();
			TingWebView webView = mainWebViews.get(pos);
			if (webView.canGoBack()) {
				webView.goBack();
				return handled;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			switchMenuState();

		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Non-null exactly while the menu popup is shown; switchMenuState uses it as the open flag.
	 */
	private PopupWindowBase menuPop;

	private void switchMenuState() {
		if (menuPop == null) {
			showMenu();
		} else {
			closeMenu();
		}
	}

	private void showMenu() {
		TingMenuView menuView = new TingMenuView(getContext(), this);
		// The icon choice follows the current no-picture and night-mode settings.
		int menuPicIcon = PlayerBehavior.isWebPageNoPic() ? 4 : 3;
		int menuNightIcon = PlayerBehavior.isNightlyMode() ? 5 : 6;
		menuView.configIcons(1, 2, menuPicIcon, menuNightIcon, 7, 11);
		menuPop = new PopupWindowBase(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RootPanel.Instance.showShadowLayerAnim();
		// When RootPanel asks to hide the menu, the handler unregisters itself from RootPanel and
		// then closes the popup.
		RootPanel.Instance.setMenuLifecycleHandler(new MenuLifecycleHandler() {
			@Override
			public void doHideMenu() {
				RootPanel.Instance.setMenuLifecycleHandler(null);
				closeMenu();
			}
		});
		menuPop.showAtLocation(RootPanel.getLayoutRoot(), Gravity.BOTTOM, 0, 0);
	}

	private void closeMenu() {
		// The guard makes repeated calls harmless, and clearing menuPop lets the next
		// switchMenuState open a fresh menu.
		if (menuPop != null) {
			RootPanel.Instance.hideShadowLayerAnim();
			menuPop.dismiss();
			menuPop = null;
		}
	}

	@Override
	public String getViewId() {
		return "OnlineView";
	}

	@Override
	public void onActive() {
		// On the first activation the pager is moved to page 1 and the current web view's onActive
		// is skipped. Later activations call onActive on whichever page is current.
		if (!hasFirstTabAutoChoosed) {
			// 预先选中的界面
			webViewsPager.setCurrentItem(1);
		}
		int pos = webViewsPager.getCurrentItem();
		TingWebView webView = mainWebViews.get(pos);
		if (hasFirstTabAutoChoosed) {
			webView.onActive();
		}
		if (!hasFirstTabAutoChoosed) {
			hasFirstTabAutoChoosed = true;
		}

		tryGuideAboutTouchLeftRight();
	}

	private void tryGuideAboutTouchLeftRight() {
		// The flag is recorded before the guide is added, so later activations skip the guide once
		// GuideConfig reports it as shown.
		if(!GuideConfig.hasShownOnlineGuide()){
			GuideConfig.setShownOnlineGuide(true);
			View guide = new OnlineGuide(mContext);
			addView(guide);
		}
	}

	@Override
	public void onDeactive() {
	}

	@Override
	public void onCreate() {
		for (IViewLifecycle wv : mainWebViews) {
			wv.onCreate();
		}
	}

	@Override
	public void onDisposeView() {
		closeMenu();

		// Every web view is deactivated before any of them is disposed.
		for (IViewLifecycle wv : mainWebViews) {
			wv.onDeactive();
		}
		for (IViewLifecycle wv : mainWebViews) {
			wv.onDisposeView();
		}
	}

	/**
	 * The secondary view is removed from the layout before being deactivated and disposed, and the
	 * reference dropped.
	 */
	public void showOnlineMain() {
		layoutOnlineMain.setVisibility(View.VISIBLE);
		layoutOnlineSecondary.setVisibility(View.GONE);
		layoutOnlineSecondary.removeAllViews();
		if (secondaryView != null) {
			secondaryView.onDeactive();
			secondaryView.onDisposeView();
			secondaryView.dispose();
			secondaryView = null;
		}
	}

	public void showOnlineSecondary(OnlineSecondaryBase onlineView) {
		// Any previous secondary view is torn down with the same deactivate, dispose sequence as
		// in showOnlineMain before it is replaced.
		RootPanel.Instance.showOnlineBottomBar();
		if (secondaryView != null) {
			secondaryView.onDeactive();
			secondaryView.onDisposeView();
			secondaryView.dispose();
		}
		secondaryView = onlineView;
		layoutOnlineMain.setVisibility(View.GONE);
		layoutOnlineSecondary.removeAllViews();
		layoutOnlineSecondary.setVisibility(View.VISIBLE);
		// The secondary view reports touch direction and menu toggles to this frame, just as the
		// main web views do.
		onlineView.setWebTouchDirectionDetectResultHandler(this);
		onlineView.setOnSwitchMenuAction(new Runnable() {
			@Override
			public void run() {
				switchMenuState();
			}
		});
		layoutOnlineSecondary.addView(onlineView);
	}

	private void onNavigateToSecondaryPage(SecondaryTabsPageDataItem pageDataItem) {
		// Shows the loading tip before the secondary view is built and bound.
		AppModule.showIndicatorWithoutCountRef(getContext().getString(R.string.tip_loading));
		OnlineTabbedPagesView view = new OnlineTabbedPagesView(getContext());
		// The view's back action returns to the main tabs, which tears this view down.
		view.setOnBackHandler(new Runnable() {
			@Override
			public void run() {
				showOnlineMain();
			}
		});
		view.bindData(pageDataItem);
		showOnlineSecondary(view);
	}

	private void onNavigateToSecondaryPage(OnlinePartItemData pageDataItem) {
		AppModule.showIndicatorWithoutCountRef(getContext().getString(R.string.tip_loading));
		OnlineSinglePageView view = new OnlineSinglePageView(getContext());
		view.setOnBackHandler(new Runnable() {
			@Override
			public void run() {
				showOnlineMain();
			}
		});
		view.bindData(pageDataItem);
		showOnlineSecondary(view);
	}

	/**
	 * Supplied by the owner through the setters below. detectWebTouchUp and detectWebTouchDown
	 * call them without a null check, so both must be set before any touch or page change.
	 */
	private Runnable showControlBarAction;
	private Runnable hideControlBarAction;

	@Override
	public void detectWebTouchUp() {
		showControlBarAction.run();
	}

	@Override
	public void detectWebTouchDown() {
		hideControlBarAction.run();
	}

	public void setOnGoShowControlBar(Runnable runnable) {
		showControlBarAction = runnable;
	}

	public void setOnGoHideControlBar(Runnable runnable) {
		hideControlBarAction = runnable;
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
		// Reloads the main-tab web view under the pager, even while a secondary page covers it.
		int pos = webViewsPager.getCurrentItem();
		TingWebView webView = mainWebViews.get(pos);
		webView.reload();
	}

	@Override
	public void menuSubscribe() {
	}

	@Override
	public void menuUnsubscribe() {
	}

	@Override
	public void menuSwitchToPicPageMode() {
		// Only stores the setting; no page is reloaded here.
		PlayerBehavior.setIsWebPageNoPic(false);
	}

	@Override
	public void menuSwitchToNoPicPageMode() {
		PlayerBehavior.setIsWebPageNoPic(true);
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

	@Override
	public void menuExitApp() {
		AppModule.exitApp();
	}

	/**
	 * Sets both the pager and the tab bar directly; the pager listener also moves the tab cursor
	 * when the page changes.
	 */
	public void setTabIndex(int tabIndex) {
		webViewsPager.setCurrentItem(tabIndex);
		tabsTitles.setCurrentTabIndex(tabIndex);
	}
}
