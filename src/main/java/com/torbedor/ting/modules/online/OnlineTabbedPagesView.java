/*
 * Secondary panel with a title, a tab bar and a ViewPager holding one TingWebView per tab.
 * bindData builds each tab from the data item, giving it a decoded title and a URL made from the
 * shared base URL and parameters plus the tab's number. It then hands all web views to the pager
 * through a ShelfViewAdapter and activates the first. Tab taps and swipes keep each other in step:
 * a tap moves the pager, and a newly selected page moves the tab cursor and activates its web
 * view. Lifecycle and handler calls go to every web view.
 */
package com.torbedor.ting.modules.online;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.UrlParamsToolkit;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.TabItemData;
import com.torbedor.ting.controls.TabItemView;
import com.torbedor.ting.controls.TabsBar;
import com.torbedor.ting.modules.shelf.ShelfViewAdapter;

import java.util.ArrayList;
import java.util.Map;

import tiger.unfamous.R;

/**
 * 单页面多内容在线页面体
 */
public class OnlineTabbedPagesView extends OnlineSecondaryBase {

    private TabsBar tabsTitles;
    private ViewPager webViewsPager;
    /**
     * One web view per tab, in tab order; the pager adapter is built on this same list.
     */
    private ArrayList<TingWebView> mainWebViews;
    private ShelfViewAdapter webViewsAdapter;
    private TextView tvTitle;
    /**
     * Tab items in the order of mainWebViews, so one index names both a tab and its page; null
     * before bindData.
     */
    private ArrayList<TabItemData<?>> tabItems;

    public OnlineTabbedPagesView(Context context) {
        super(context);
        initialize();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private void initialize() {
        View layout = LayoutInflater.from(getContext()).inflate(
            R.layout.page_onlinesingletabs_view, this);

        tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        // Inflating with this as root returns this, so both lookups search the same tree.
        tabsTitles = (TabsBar) findViewById(R.id.tabsTitles);

        layout.findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        layout.findViewById(R.id.btnViewMode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mainWebViews = new ArrayList<TingWebView>();

        webViewsPager = (ViewPager) layout.findViewById(R.id.webViewsPager);

        tabsTitles.setOnTabSelectedHandler(new Action<TabItemView>() {
            @Override
            public void execute(TabItemView item) {
                // The tab's position in tabItems is the pager page index; tabs and pages are built
                // in the same order in bindData.
                TabItemData<OnlinePartItemData> data = (TabItemData<OnlinePartItemData>) item.getItemData();
                // indexOf matches by reference, as TabItemData has no equals, so the tapped item
                // must be one of the objects passed to setTabItemsData. The generic type in the
                // cast is erased, and only the reference is used.
                webViewsPager.setCurrentItem(tabItems.indexOf(data));
            }
        });

        webViewsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                TabItemData<Integer> data = (TabItemData<Integer>) tabItems.get(position);
                // Moves the tab highlight to follow a swipe.
                tabsTitles.transitionTabCursor(data);

                // The newly selected page is activated; the page left behind gets no onDeactive
                // here.
                mainWebViews.get(position).onActive();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void bindData(SecondaryTabsPageDataItem data) {
        // The title and each tab name go through tryDecode before being shown.
        String title = UrlParamsToolkit.tryDecode(data.getTitle());
        tvTitle.setText(title);

        ArrayList<String> tabsName = data.getTabsName();
        tabItems = new ArrayList<TabItemData<?>>();
        ArrayList<OnlinePartItemData> tabsItemData = new ArrayList<OnlinePartItemData>();
        String baseUrl = data.getBaseUrl();
        Map<String, String> paramsMap = data.getParamsMap();

        // Tab numbers in "currenttab" start at 1. The same paramsMap is changed on each pass, so
        // each URL must be built before the next put.
        int currentTabIndex = 0;
        for (String tabName : tabsName) {
            currentTabIndex++;
            // Three tabs give currenttab=1, 2 and 3 on their URLs, with every other parameter
            // shared.
            paramsMap.put("currenttab", new StringBuilder(String.valueOf(currentTabIndex))
                .toString());
            String tabUrl = UrlParamsToolkit.appendParams(baseUrl, paramsMap);
            String decodeTabName = UrlParamsToolkit.tryDecode(tabName);

            // The tab's data is a constant 0: tabs differ only by title and are found by
            // reference.
            TabItemData<Integer> tabItemData = new TabItemData<Integer>(0, decodeTabName);
            tabItems.add(tabItemData);

            tabsItemData.add(new OnlinePartItemData(decodeTabName, tabUrl));
        }

        // mainWebViews is appended to and never cleared, so calling bindData twice would add web
        // views beyond the tabs.
        tabsTitles.visibleTabsNum = 3;
        tabsTitles.setTabItemsData(tabItems);

        for (OnlinePartItemData partData : tabsItemData) {
            TingWebView webview = TingWebView.createWebView(getContext(), partData);
            // Pages inside tabs must not open further tabbed pages themselves.
            webview.setSupportSecondaryTabsPage(false);
            mainWebViews.add(webview);
        }

        // Built after every web view exists, so the pager gets the full list in one adapter.
        webViewsAdapter = new ShelfViewAdapter(getContext(), mainWebViews);
        webViewsPager.setAdapter(webViewsAdapter);

        // Assumes at least one tab; an empty tab list makes get(0) throw. Only the first page is
        // activated here; other pages are activated in onPageSelected.
        mainWebViews.get(0).onActive();
    }

    @Override
    public String getViewId() {
        return null;
    }

    @Override
    public void onCreate() {
        // Before bindData the list is empty, so this and the other forwarding methods do nothing.
        for (TingWebView webView : mainWebViews) {
            webView.onCreate();
        }
    }

    @Override
    public void onActive() {
        // Unlike a page swipe, this activates every tab's web view, not only the one shown.
        for (TingWebView webView : mainWebViews) {
            webView.onActive();
        }
    }

    @Override
    public void onDeactive() {
        for (TingWebView webView : mainWebViews) {
            webView.onDeactive();
        }
    }

    @Override
    public void onDisposeView() {
        for (TingWebView webView : mainWebViews) {
            webView.onDisposeView();
        }
    }

    @Override
    public void setWebTouchDirectionDetectResultHandler(WebTouchDetectResultHandler handler) {
        // Direction detection applies only to web views already created, so this should be called
        // after bindData.
        for (TingWebView webView : mainWebViews) {
            webView.enableDirectionDetect();
            webView.setWebTouchDirectionDetectResultHandler(handler);
        }
    }

    @Override
    public void setOnSwitchMenuAction(Runnable onSwitchMenu) {
        // Like the touch handler, this reaches only web views that exist at call time.
        for (TingWebView webView : mainWebViews) {
            webView.setOnSwitchMenuState(onSwitchMenu);
        }
    }

}
