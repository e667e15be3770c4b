/*
 * Embeds the app's online pages in a WebView that sends special links to app screens instead of
 * loading them, and reports loading, completion, errors and titles to an IWebPageEventDelegate.
 * Every in-place load goes through the overridden loadUrl, which records the URL in the bound
 * OnlinePartItemData, appends common parameters and picks a cache mode from the network state. The
 * WebViewClient callbacks keep the shared flags isPageError, hasPageLoadCompleted and
 * lastPageLoadTime up to date. onActive reads those flags to decide whether to reload when the
 * view is shown again. bindData must be called before any page loads, because loading reads and
 * writes itemData.
 */
package com.torbedor.ting.base.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.UrlParamsToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.config.ConfigurationChangedHandler;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.modules.online.OnlineSearchActivity;
import com.torbedor.ting.modules.online.SecondaryTabsPageDataItem;
import com.torbedor.ting.modules.online.WebTouchDetectResultHandler;

import java.util.Map;

import tiger.unfamous.R;

public class TingWebBrowser extends WebView implements
        IViewLifecycle,
        ConfigurationChangedHandler {

    /**
     * One hour in milliseconds (3,600,000); a completed page older than this is reloaded by
     * onActive.
     */
    private static final long PAGE_EXPIRE_DATE = 60 * 60 * 1000L; // 1hour
    /**
     * Once this many image resources have loaded after the indicator was shown, the indicator is
     * hidden before the page finishes.
     */
    public static final int LimitLoadedImageResources = 2;
    /**
     * Scroll threshold for an upward gesture; the accumulated scroll must fall below it.
     */
    public static final int GestureMoveDownLength = -40;
    /**
     * Scroll threshold for a downward gesture; the accumulated scroll must rise above it.
     */
    public static final int GestureMoveUpLength = 80;
    private TupleAction<String, String> onNavTab;
    private TingWebView container;
    private Action<SecondaryTabsPageDataItem> onNavigateToSecondaryPageHandler;
    private IWebPageEventDelegate webPageEventHandler;

    private boolean hasDroppingDown;
    private float lastPointerY;
    private boolean enableDirectionDetect;
    private WebTouchDetectResultHandler webTouchDetectResultHandler;
    private float totalMovedLengthY;

    private DropdownListPanel dropdownListPanel;
    private OnlinePartItemData itemData;
    private boolean isSupportSecondaryTabsPage = true;
    protected boolean isSupportSecondarySinglepage = true;

    private boolean isNoPic;
    private boolean enableDropdown = true;
    private boolean isPageError;
    protected boolean isPreviousPageError;

    /**
     * Set by loadUrl when the network state is neither 1 nor 2, so that onActive reloads the page
     * later even if it is fresh.
     */
    private boolean hasThisPageFromBadCache;
    private boolean hasPageLoadCompleted;
    /**
     * Stays 0 until a page finishes without error, so hasPageDataExpired reports true before the
     * first load.
     */
    protected long lastPageLoadTime;

    private int lastScrollY;

    /**
     * Counts image loads since the indicator was last shown; reset by showIndicator and by the
     * delayed hide.
     */
    private int loadedResourceNum;
    private boolean isIndicatorShown;
    private Action<OnlinePartItemData> onNavigateToSecondarySinglePageHandler;

    public TingWebBrowser(Context context, TingWebView container, IWebPageEventDelegate webPageEventHandler) {
        super(context);
        this.container = container;
        this.webPageEventHandler = webPageEventHandler;
        // Runs after container and webPageEventHandler are assigned, because initialize hands
        // container to JsInteractive and the callbacks use the delegate.
        initialize();
        setHorizontalScrollBarEnabled(false);
        // 去掉长按事件
        this.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // never runs.
                return true;
            }
        });
    }

    public void setOnNavTabHandler(TupleAction<String, String> onNavTab) {
        this.onNavTab = onNavTab;
    }

    public void setOnNavigateToSecondaryPageHandler(Action<SecondaryTabsPageDataItem> onNavigateToSecondaryPageHandler) {
        this.onNavigateToSecondaryPageHandler = onNavigateToSecondaryPageHandler;
    }

    public void setOnNavigateToSecondarySinglePageHandler(Action<OnlinePartItemData> onNavigateToSecondarySinglePageHandler) {
        this.onNavigateToSecondarySinglePageHandler = onNavigateToSecondarySinglePageHandler;
    }

    public void alterJavascriptInterface(Object interactive) {
        // Uses the same name as the interface registered in initialize, so the given object
        // replaces JsInteractive for pages loaded after this call.
        this.addJavascriptInterface(interactive, "player");
    }

    @SuppressLint("JavascriptInterface")
    private void initialize() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheMaxSize(1024L * 1024 * 8);

        isNoPic = PlayerBehavior.isWebPageNoPic();
        enableNoImageMode(isNoPic);

        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        // Pages reach JsInteractive through the global "player" object.
        addJavascriptInterface(new JsInteractive(container), "player");

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Rules are checked in order and the first match wins: outside browser, navtab,
                // opensearch, tab=1, tab=0, and otherwise an in-place load. True is always
                // returned, so the WebView never loads a clicked link by itself.
                Map<String, String> paramsMap;
                // show separate browser
                if (url.toLowerCase().contains("launch=outside")) {
                    // Only the exact lowercase "?launch=outside" text is removed before the URL is
                    // handed to the system browser.
                    AppModule.openURLByBrowser(url.replace("?launch=outside", ""));
                } else if ((onNavTab != null) &&
                        ((paramsMap = UrlParamsToolkit.parseParamsFromUrl(url)).containsKey("navtab"))) {
                    String tabIndex = paramsMap.get("navtab");
                    // Only reached when a navtab handler is set; without one, navtab URLs fall
                    // through to the later rules.
                    onNavTab.execute(tabIndex, url);
                    return true;
                } else if (url.toLowerCase().contains("opensearch=1")) {
                    Intent intent = new Intent(AppModule.getCurrentActivity(), OnlineSearchActivity.class);
                    intent.putExtra("search_starter", url);
                    AppModule.navigateToActivity(
                            intent,
                            R.anim.transition_slide_in_bottom2top,
                            R.anim.transition_slide_out_bottom2top);
                } else {
                    //float fullscreen mode
                    if ( isSupportSecondaryTabsPage && (paramsMap = UrlParamsToolkit.parseParamsFromUrl(url)).containsKey("tab") &&  "1".equals(paramsMap.get("tab"))) {
                        // For example "...?tab=1&..." opens a full-screen tabbed page when
                        // tabs-page support is on.
                        SecondaryTabsPageDataItem secondaryPageDataItem = SecondaryTabsPageDataItem.parseFrom(url, paramsMap);
                        // The handler must be set before such a link is clicked; onDisposeView
                        // sets it to null.
                        onNavigateToSecondaryPageHandler.execute(secondaryPageDataItem);
                    } else if (isSupportSecondarySinglepage && !isSecondarySinglePage(url) &&
                            (paramsMap = UrlParamsToolkit.parseParamsFromUrl(url)).containsKey("tab") &&  "0".equals(paramsMap.get("tab"))) {
                        // For example "...?tab=0&title=X" opens a single page named with the
                        // decoded title. Here isSecondarySinglePage always returns false, so a
                        // subclass override can exclude URLs from this route.
                        String title = paramsMap.get("title");
                        title = UrlParamsToolkit.tryDecode(title);
                        OnlinePartItemData singlePageDataModel = new OnlinePartItemData(title, url);
                        onNavigateToSecondarySinglePageHandler.execute(singlePageDataModel);
                    } else {
                        // Goes through the overridden loadUrl, so the URL is recorded and gets the
                        // common parameters.
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL at load start, so onActive can reload it if the WebView has no
                // URL of its own.
                itemData.setCurrentUrl(url);
                if (!OnlineConfiguration.EndPoints.isLocalResource(url)) {
                    // Local resources load without the loading indicator.
                    showIndicator();
                }
                LogRoot.info("tr", "spy...onPageStarted:" + url);
                if (!isPageError) {
                    // Error pages do not report loading, so the delegate keeps its error state.
                    webPageEventHandler.onLoading(url);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideIndicator();
                LogRoot.info("tr", "spy...onPageFinished:" + url);
                if (!isPageError) {
                    // Only a load without error counts as completed and resets the expiry clock.
                    hasPageLoadCompleted = true;
                    lastPageLoadTime = System.currentTimeMillis();
                    webPageEventHandler.onLoadCompleted();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                LogRoot.debug("tr", "spy...onLoadResource:" + url);
                if (url.startsWith("file://") && !(url.contains("android-weberror"))) {
                    // The container's holder is dismissed once any local file other than the error
                    // page loads.
                    container.dismissHolder();
                }

                if (isImageUrl(url)) {
                    loadedResourceNum++;
                    if (loadedResourceNum >= LimitLoadedImageResources) {
                        hideIndicator();
                    }
                }
                // This check runs before the error check, so a URL matching both ends with
                // isPageError set to true.
                if (isPageExtraResource(url)) {
                    isPageError = false;
                }
                if (url.contains("android-weberror")) {
                    isPageError = true;
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // isPreviousPageError is set together with isPageError, but no code in this class
                // clears it. hasPageLoadCompleted is cleared so that onActive reloads the page.
                isPageError = true;
                isPreviousPageError = true;
                hasPageLoadCompleted = false;
                webPageEventHandler.onNetworkError();
                LogRoot.info("tr", "spy...onNetworkError:" + failingUrl + "," + description);
            }

        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                MessageNotifyToolkit.showTipToast("\u63d0\u793a", message,
                        new Runnable() {

                            @Override
                            public void run() {
                                result.confirm();
                            }
                        });
                // The tip is a toast, which never runs its action: the alert is answered here so
                // that the page's script goes on.
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A fixed title is replaced by another fixed title before the delegate sees it.
                if ("\u627e\u4e0d\u5230\u7f51\u9875".equals(title)) {
                    title = "\u7f51\u7edc\u4e0d\u7ed9\u529b";
                }
                webPageEventHandler.onKnownPageTitle(title);
            }
        });
    }

    protected boolean isPageExtraResource(String url) {
        // Scripts, styles, images and localhost servers count as page resources; loading any of
        // them clears the error flag in onLoadResource.
        return (url.endsWith(".js") || url.endsWith(".css") ||
                url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith(".gif") ||
                url.startsWith("http://localhost:") || url.startsWith("http://127.0.0.1:"));
    }

    protected synchronized void hideIndicator() {
        // The flag is cleared at once, so a showIndicator call within the next 200 ms shows the
        // indicator again. The posted task then hides the indicator and resets the image count.
        isIndicatorShown = false;
        AppModule.runOnDispatcherViaHandler(new Runnable() {
            @Override
            public void run() {
                AppModule.hideIndicator();
                loadedResourceNum = 0;
                isIndicatorShown = false;
            }
        }, 200);
    }

    private synchronized void showIndicator() {
        // The flag makes repeated page starts show the indicator only once and reset the image
        // count only once.
        if (!isIndicatorShown) {
            isIndicatorShown = true;
            loadedResourceNum = 0;
            AppModule.showIndicator(R.string.tip_loading);
        }
    }

    protected boolean isImageUrl(String url) {
        // Only jpg, jpeg and png files count toward LimitLoadedImageResources; gif does not.
        return (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png"));
    }

    protected boolean isSecondarySinglePage(String url) {
        return false;
    }

    public void setImageVisibility(boolean enableShowImage) {
        // Takes the opposite of enableNoImageMode's argument, on the same setting.
        this.getSettings().setBlockNetworkImage(!enableShowImage);
    }

    @Override
    public String getViewId() {
        return "ting_web_browser";
    }

    /**
     * Called when the view becomes active again.
     */
    @Override
    public void onActive() {
        boolean hasNetworkAvaliable = InternetStateMgr.getInstance(getContext()).hasInternet();
        //1.error页面，网络可用，重新加载
        //2.已过期页面，重新加载
        //3.正常页面，但缓存不存在，重新加载
        if ((isPageError && !hasNetworkAvaliable) || (!hasPageDataExpired() && pageLoadCompleted() && !hasThisPageFromBadCache)) {
            return;
        }
        String url = getUrl();
        // An empty URL means the WebView has shown nothing yet, so the last URL recorded in
        // itemData is used.
        if (TextUtils.isEmpty(url)) {
            // WebView尚未加载过任何网页，可能是后台回收，或是刚初始化，此时运行itemData的URL
            // Load the web page, saved in itemData.
            url = itemData.getCurrentUrl();
        }
        // A loaded remote page is kept as is when there is no network.
        if (pageLoadCompleted() && !OnlineConfiguration.EndPoints.isLocalResource(url) && !hasNetworkAvaliable) {
            return;
        }
        // Goes through the overridden loadUrl, which sets the cache mode for the current network
        // state.
        loadUrl(url);
    }

    public boolean pageLoadCompleted() {
        return this.hasPageLoadCompleted;
    }

    private boolean hasPageDataExpired() {
        // True before the first completed load, because lastPageLoadTime starts at 0.
        return System.currentTimeMillis() - lastPageLoadTime > PAGE_EXPIRE_DATE;
    }

    /**
     * Now is hidden.
     */
    @Override
    public void onDeactive() {
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public void loadUrl(String url) {
        // Loading a local file clears the error state, so its callbacks report normally.
        if (url.startsWith("file://")) {
            isPageError = false;
        }
        // javascript: URLs are passed through unchanged and are neither recorded nor given the
        // common parameters.
        if (!url.startsWith("javascript:")) {
            itemData.setCurrentUrl(url);
            //url需要公用参数的地方只有这个入口
            url = OnlineConfiguration.appendUrlBasicParamters(url);
        }
        InternetStateMgr networkMgr = InternetStateMgr.getInstance(getContext());
        // State 1 loads normally and state 2 prefers the cache. Any other state also prefers the
        // cache but marks the page so that onActive reloads it later.
        if (networkMgr.getState() == 1) {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            hasThisPageFromBadCache = false;
        } else if (networkMgr.getState() == 2) {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            hasThisPageFromBadCache = false;
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            hasThisPageFromBadCache = true;
        }
        super.loadUrl(url);
    }

    @Override
    public String getTitle() {
        // Returns the bound item's name, not the page's own title.
        return itemData.getName();
    }

    public void bindData(OnlinePartItemData itemData) {
        this.itemData = itemData;
    }

    @Override
    public void onCreate() {
        // Paired with the removal in onDisposeView; without that, PlayerBehavior keeps this view
        // registered after disposal.
        PlayerBehavior.addConfigurationChangedHandler(this);
    }

    /**
     * Inner webpage browsing history snapshot
     * If has history, return true;
     */
    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    /**
     * Navigate through inner webpage browsing history
     */
    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onDisposeView() {
        PlayerBehavior.removeConfigurationChangedHandler(this);
        webTouchDetectResultHandler = null;
        onNavigateToSecondaryPageHandler = null;
        onNavigateToSecondarySinglePageHandler = null;
        dropdownListPanel = null;
    }

    public void setSupportSecondaryTabsPage(boolean supportSecondaryTabsPage) {
        this.isSupportSecondaryTabsPage = supportSecondaryTabsPage;
    }

    public void setSupportSecondarySinglepage(boolean isSupportSecondarySinglepage) {
        this.isSupportSecondarySinglepage = isSupportSecondarySinglepage;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        lastScrollY = t;
        if (!enableDirectionDetect) {
            return;
        }

        if (webTouchDetectResultHandler == null) {
            LogRoot.warn("tr", "onScrollChanged...enableDirectionDetect is true, but " +
                    "webTouchDetectResultHandler is null!");
            return;
        }


        boolean isArriveTop = (getScrollY() == 0);
        // Example: scroll steps of +50 and +40 make 90, which is over 80 while not at the top, so
        // a downward result is reported and the total resets. Reaching the top always reports
        // upward.
        totalMovedLengthY += (t - oldt);
        // Detect up or down gesture with this rules：
        // 1.totalMovedLengthY accumulates every scroll offset.
        // 2.GestureMoveUpLength and GestureMoveDownLength are
        // threshold values to filter error movements which are created accidentally.
        if (totalMovedLengthY > GestureMoveUpLength && !isArriveTop) {
            webTouchDetectResultHandler.detectWebTouchDown();
            totalMovedLengthY = 0f;
        } else if ((totalMovedLengthY < GestureMoveDownLength || isArriveTop)) {
            webTouchDetectResultHandler.detectWebTouchUp();
            totalMovedLengthY = 0f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * The touch direction detection module is disabled by default.
     * It can be enabled by calling.
     */
    public void enableDirectionDetect() {
        this.enableDirectionDetect = true;
    }

    public void setWebTouchDirectionDetectResultHandler(WebTouchDetectResultHandler webTouchDetectResultHandler) {
        this.webTouchDetectResultHandler = webTouchDetectResultHandler;
    }

    public void setDropdownListPanel(DropdownListPanel dropdownListPanel) {
        this.dropdownListPanel = dropdownListPanel;
    }

    @Override
    public void onConfigurationChanged() {
        boolean isNoPic = PlayerBehavior.isWebPageNoPic();
        // Reloads only when the no-picture preference actually changed, so that images can be
        // blocked or shown again.
        if (this.isNoPic != isNoPic) {
            this.isNoPic = isNoPic;
            enableNoImageMode(isNoPic);
            reload();
        }
    }

    public void enableNoImageMode(boolean enableNoImageMode) {
        getSettings().setBlockNetworkImage(enableNoImageMode);
    }

    public void setDropdownEnable(boolean enable) {
        this.enableDropdown = enable;
    }

    public boolean isPageError() {
        return isPageError;
    }

    public void setPageLoadCompleted(boolean completed) {
        // Lets callers clear the completed flag, which makes the next onActive reload the page.
        this.hasPageLoadCompleted = completed;
    }

    public boolean isNeedSign() {
        return false;
    }
}
