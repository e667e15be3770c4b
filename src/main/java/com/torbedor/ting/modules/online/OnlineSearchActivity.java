/*
 * Hosts the online search page in a TingWebView together with an options menu popup. onCreate
 * picks the start url from the intent, wires the back and search buttons, and activates the web
 * view; later searches encode the typed keyword and load the result into the same web view.
 * menuPop doubles as the open/closed flag: showMenu sets it, and closeMenu dismisses and clears
 * it. The menu key, the back key and taps on the shadow layer all go through these two methods,
 * while the shadow layer fades in under the popup and fades out when it closes.
 */
package com.torbedor.ting.modules.online;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.base.UrlParamsToolkit;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.config.PlayerBehavior;

import tiger.unfamous.R;

/**
 * 在线搜索页面
 */
public class OnlineSearchActivity extends TingActivityBase implements TingMenuView.OperationDelegate {

    private TingWebView webview;
    private Animation animHideShadowAnim;
    private Animation animShowShadowAnim;
    /**
     * Non-null exactly while the menu popup is showing; switchMenuState and onKeyDown test it to
     * decide whether to open or close.
     */
    private PopupWindowBase menuPop;
    private EditText etSearchBox;
    private View layoutRoot;
    private View shadowLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_online_search);

        ViewGroup webviewPanel = (ViewGroup) findViewById(R.id.webviewPanel);

        // 点击遮罩层触发隐藏菜单
        shadowLayer = findViewById(R.id.shadowLayer);
        animShowShadowAnim = AnimationUtils.loadAnimation(this, R.anim.anim_show_shadow);
        // Tapping the dim layer behind the popup closes the menu; closeMenu does nothing when no
        // menu is open.
        shadowLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        animShowShadowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {// 开始动画执行时设置遮罩层视图可见
                shadowLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {// 在动画执行结束后设置遮罩层视图可见
                // The layer becomes clickable again only once fully shown, undoing the
                // setClickable(false) from hideShadowLayerAnim.
                shadowLayer.setVisibility(View.VISIBLE);
                shadowLayer.setClickable(true);
            }
        });

        animHideShadowAnim = AnimationUtils.loadAnimation(this, R.anim.anim_hide_shadow);
        animHideShadowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shadowLayer.setVisibility(View.VISIBLE);
                // 开始动画执行时设置遮罩层视图可见
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shadowLayer.setVisibility(View.GONE);
                // 在动画执行结束后设置遮罩层视图隐藏
            }
        });

        Intent intent = getIntent();
        String url = null;
        // Start url precedence: a ready-made "search_starter" url is used as is, otherwise a
        // "keyword" extra is encoded into a search result url, otherwise the search home page
        // loads.
        if (intent.hasExtra("search_starter")) {
            url = intent.getStringExtra("search_starter");
        }
        else if (intent.hasExtra("keyword")) {
            String keyword = intent.getStringExtra("keyword");
            keyword = UrlParamsToolkit.tryEncode(keyword);
            url = OnlineConfiguration.EndPoints.getKeywordSearchUrl(keyword);
        }
        else {
            url = OnlineConfiguration.EndPoints.getSearchHome();
        }

        // The web view is built from a part descriptor whose url and current url are both the
        // start url.
        OnlinePartItemData partData = new OnlinePartItemData();
        partData.setName("search_page");
        partData.setUrl(url);
        partData.setCurrentUrl(url);

        webview = TingWebView.createWebView(this, partData);
        webviewPanel.addView(webview);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // etSearchBox is assigned further down in onCreate; this is fine because the
                // listener only reads it when clicked.
                String searchKeyword = etSearchBox.getText().toString();
                // An empty box shows a toast and loads nothing.
                if (TextUtils.isEmpty(searchKeyword)) {
                    MessageNotifyToolkit.showToast(R.string.tip_search_empty);
                    return;
                }
                openSearchPage(searchKeyword);
            }
        });

        layoutRoot = findViewById(R.id.layoutRoot);

        etSearchBox = (EditText) findViewById(R.id.etSearchBox);

        // Called last, after the web view has been attached to its panel.
        webview.onActive();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide transition runs after super.finish, so the back button and the menu's personal
        // handler both leave with the same animation.
        overridePendingTransition(R.anim.transition_slide_in_top2bottom,
            R.anim.transition_slide_out_top2bottom);
    }

    private void openSearchPage(String searchKeyword) {
        // Encoding is needed here because getKeywordSearchUrl appends the keyword verbatim.
        searchKeyword = UrlParamsToolkit.tryEncode(searchKeyword);
        String url = OnlineConfiguration.EndPoints.getKeywordSearchUrl(searchKeyword);
        webview.loadUrl(url);
    }

    private void closeMenu() {
        if (menuPop != null) {
            menuPop.dismiss();
            // Clearing the reference marks the menu as closed; the shadow fades out only when a
            // menu was actually open.
            menuPop = null;

            hideShadowLayerAnim();
        }
    }

    private void showMenu() {
        TingMenuView menu = new TingMenuView(this, this);
        // Choosing the personal entry closes this search screen.
        menu.onActivePersonalHandler = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        boolean isNoPicMode = PlayerBehavior.isWebPageNoPic();
        // The third icon code follows no-picture mode (4 when on, 3 when off), and the fourth
        // follows night mode (5 when on, 6 when off).
        int picFunction = isNoPicMode ? 4 : 3;

        boolean isNightlyMode = PlayerBehavior.isNightlyMode();
        int dayNightFunction = isNightlyMode ? 5 : 6;

        menuPop = new PopupWindowBase(menu, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.configIcons(1,
            2,
            picFunction,
            dayNightFunction,
            7,
            11);

        // The shadow animation starts before the popup appears at the bottom of the root layout.
        showShadowLayerAnim();

        menuPop.showAtLocation(layoutRoot, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key always counts as consumed; the back key is consumed here only when it
        // closes an open menu, and otherwise the base class handles it.
        boolean consumed = true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {// 菜单
            switchMenuState();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && menuPop != null) {// 返回
            closeMenu();
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    private void switchMenuState() {
        if (menuPop == null) {
            showMenu();
        }
        else {
            closeMenu();
        }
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
        // Reloads whatever page the web view currently shows.
        webview.reload();
    }

    @Override
    public void menuSubscribe() {
    }

    @Override
    public void menuUnsubscribe() {
    }

    @Override
    public void menuSwitchToPicPageMode() {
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

    public void showShadowLayerAnim() {
        shadowLayer.startAnimation(animShowShadowAnim); // 开始动画，动画结束后遮罩层可见
        // The layer is visible at once so the fade-in is drawn; after an earlier close it stays
        // non-clickable until the show animation ends.
        shadowLayer.setVisibility(View.VISIBLE); // 开始时就使遮罩层可见
    }

    public void hideShadowLayerAnim() {
        // Clickability is dropped before the fade-out starts, so taps during the fade do not reach
        // the layer's listener; the hide listener sets it to GONE at the end.
        shadowLayer.setClickable(false);
        shadowLayer.startAnimation(animHideShadowAnim); // 开始动画，动画结束后遮罩层不可见
    }

}
