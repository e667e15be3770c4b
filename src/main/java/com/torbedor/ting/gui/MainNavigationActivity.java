/*
 * Entry screen that hosts a RootPanel and turns launch intents into navigation. If AppModule has
 * no player service yet, onCreate passes the intent's action and data on to SplashActivity and
 * finishes; otherwise it builds the panel and runs tryParseIntentActions, which onNewIntent also
 * calls for later intents. Start, stop and destroy reach the panel as onActive, onDeactive and
 * onDisposeView. A usage-licence dialog appears on start until it is accepted, and an unhandled
 * back key asks to exit the app.
 */
package com.torbedor.ting.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.seldato.socialfactory.BehaviorCollector;
import com.seldato.socialfactory.FeedbackAgent;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.DrawerLayout;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.CheckAppUpgradeFetcher;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.modules.online.SingleOnlineActivity;
import com.torbedor.ting.splash.GuideConfig;
import com.torbedor.ting.splash.NewGuideActivity;
import com.torbedor.ting.splash.SplashActivity;

import java.io.IOException;
import java.io.InputStream;

import tiger.unfamous.R;

/**
 * 主导航区
 * 
 */
public class MainNavigationActivity extends TingActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if(AppModule.getPlayerService() == null) {		//如果播放服务未被启动，重开启动页。
			final Intent cpIntent = new Intent(this, SplashActivity.class);
			// Carries the launching intent's action and data over, so the splash screen receives
			// the same request.
			cpIntent.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
			startActivity(cpIntent);
			// Finishing inside onCreate skips onStart, so rootPanel stays null on this path;
			// onDestroy checks for that.
			this.finish();
		}
		else {
			rootPanel = new RootPanel(this);
			setContentView(rootPanel);
			final Uri uri = intent.getData();
			// Set before rootPanel.onCreate, so the panel is created with this flag already on
			// whenever the intent carries a URI path.
			if(uri!= null && !TextUtils.isEmpty(uri.getPath()))
				rootPanel.forbiddenAutoRestoreLastPlayItem = true;
			rootPanel.onCreate();
			tryParseIntentActions(intent);
			initSocialDependencies();
			tryNewIndicator(); //第一次启动向导
		}
	}
	
	/**
	 * 第一次安装启动向导
	 */
	private boolean tryNewIndicator() {
		// When the guide was already shown, starts an upgrade check and returns false. Otherwise
		// it opens NewGuideActivity with no transition animation and returns true, forwarding the
		// intent's parameters through ParamsRefPool when it has an intent_useage extra or data.
		if (GuideConfig.hasShownEnterGuide()) {
			new CheckAppUpgradeFetcher().beginFetchAsync();
			return false;
		} else {
			Intent ints = getIntent();
			Intent intent = new Intent(MainNavigationActivity.this, NewGuideActivity.class);
			if(ints.hasExtra("intent_useage") || ints.getData() != null) {
				ParamsRefPool.Instance.fillIntentParameter(ints, intent);
			}			
			MainNavigationActivity.this.startActivity(intent);
			MainNavigationActivity.this.overridePendingTransition(R.anim.anim_empty, R.anim.anim_empty);
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppModule.setCurrentActivity(this);
		tryParseIntentActions(intent);
	}
	
	private void tryParseIntentActions(Intent intent) {
		// Order matters: the zyting.odata scheme is handled first and returns; any other URI with
		// a path is opened as a local file; only intents without such a URI send the refresh
		// broadcast and dispatch on intent_useage. An unknown or missing usage does nothing beyond
		// the broadcast.
		final Uri uri = intent.getData();
		if(uri != null && "zyting.odata".equals(uri.getScheme())) {
			processOdataProtocol(uri);
			return;
		}
		
		if(uri != null && !TextUtils.isEmpty(uri.getPath())) {
			String path = uri.getPath();
			rootPanel.tryOpenLocalFile(path);
		}
		else {
			final Intent refreshWidgetIntent = new Intent("com.sopaco.corp.tiger.contracts.emptyrefresh");
			sendBroadcast(refreshWidgetIntent);
			
			if(intent.hasExtra("intent_useage")) {
				final String useage = intent.getStringExtra("intent_useage");
				if("current_playing".equals(useage)) {
					final TingPlayerService srv = AppModule.getPlayerService();
					// With no current play bag nothing is opened.
					final ShelfItemData playBag = srv.getCurrentPlayBag();
					if(playBag != null) 
						rootPanel.tryOpenShelfItem(playBag);
				}
				else if("notice".equals(useage)){
					final String title = intent.getStringExtra("notice_title");
					final String content = intent.getStringExtra("notice_content");
					MessageNotifyToolkit.clearNotifier(MessageNotifyToolkit.NotifierIds.OnGoing_NoticeNewsId);
					MessageNotifyToolkit.showTipDialog2(AppModule.getString(R.string.tip_noticenewstitle), title, content);
					LogRoot.info("tr", "notifition useage:notice");
				}
				else if("booksupdate".equals(useage)){
					// These usages call backToMain first, then switch the panel to the requested
					// view.
					backToMain();
					rootPanel.activeBooksUpdateView();
					MessageNotifyToolkit.clearNotifier(MessageNotifyToolkit.NotifierIds.OnGoing_BooksUpdate);
					LogRoot.info("tr", "notifition useage:booksupdate");
				}
				else if("download_mgr".equals(useage)){	
					backToMain();
					rootPanel.activeDownloadsMgr();
					LogRoot.info("tr", "notifition useage:download_mgr");
				}
				else if("open_online".equals(useage)){
					backToMain();
					if(intent.hasExtra("NAVIGATION_TARGET_ONLINE_INDEX")){
						// The default of 1 applies only when the extra exists but does not hold an
						// int.
						int onlineTabIndex = intent.getIntExtra("NAVIGATION_TARGET_ONLINE_INDEX", 1);
						rootPanel.activeOnlineNavTab(onlineTabIndex);
					}
					else{
						rootPanel.activeOnlineNavTab();
					}					
					LogRoot.info("tr", "notifition useage:online");
				}
				else if("openshelfmedia".equals(useage)){
					// -1 marks a missing id; negative ids are ignored.
					int tid = intent.getIntExtra("openshelfmedia_id", -1);
					if(tid >= 0) {
						ShelfItemData itemData = ShelfDataRepo.Instance.queryShelfItemByTid(tid);
						if(itemData != null) {
							rootPanel.openShelfItem(itemData);
						} else {
							//小部件上面显示已删除的书籍只是数据延迟显示，不进行此处理
							LogRoot.debug("tr", "book deleted but opened from widget by old data");
						}
					}
				}
				else if("retry_failure_downloads".equals(useage)){
					DownloadSrvFacade.Instance.retryFailureDownloads();
				}
			}
		}
	}
	

	private void processOdataProtocol(Uri uri) {
		// Dispatches on the URI host and reads the first path segment; a missing segment or a
		// non-numeric tab index throws and is only logged by the catch below.
		try {
			if("store".equals(uri.getHost())) { 
				final String bookId = uri.getPathSegments().get(0);
				final TingWebView wb = TingWebView.createWebView(this, new OnlinePartItemData());
				new JsInteractive(wb).OpenMediaDetail(bookId);
			}
			else if("navtab".equals(uri.getHost())) {
				// Example: a path of /2 gives tab index 2; the call without an index runs before
				// the indexed one.
				final int tabIndex = Integer.parseInt(uri.getPathSegments().get(0));
				rootPanel.activeOnlineNavTab();
				rootPanel.activeOnlineNavTab(tabIndex);
			}
			else if("openurl".equals(uri.getHost())) {
				// substring(1) drops the path's leading slash; the URL opens in
				// SingleOnlineActivity only when OnlineConfiguration accepts it, and is otherwise
				// just logged.
				final String url = uri.getPath().substring(1);
				if(!OnlineConfiguration.isUrlCouldOpenInStore(url)) {
					LogRoot.info("warn", "url transfered from odata protocol is not certificated..." + url);						
				}
				else {
					final Intent intent = new Intent(this, SingleOnlineActivity.class);
					intent.putExtra("nav_url", url);
					startActivity(intent);
				}
			}
		}
		catch(Exception ex) {
			LogRoot.error("tr", ex);
		}
	}
	
	private void backToMain(){
		// Off the first page, the drawer is scrolled back and the playlist menu closed; on the
		// first page, finishAllActivitiesButThis is called instead.
		DrawerLayout layoutRoot = rootPanel.getDrawerLayout();
		if(!layoutRoot.isLayoutFirstPage()){
			layoutRoot.autoScrollToBottom();	
			rootPanel.getDrawerPlaylistFrame().closeMenu();
		}
		else{			
			finishAllActivitiesButThis();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		rootPanel.onActive();
		showLisence();
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		rootPanel.onDeactive();
		
		// Dropping the dialog on stop means onStart builds and shows it again while the licence is
		// still not accepted.
		if(licenceDlg != null){
			licenceDlg.dismiss();
			licenceDlg = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(rootPanel != null) rootPanel.onDisposeView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The panel gets the key first; an unhandled back key becomes an exit confirmation instead
		// of closing this activity, and other unhandled keys fall through to the default handling.
		boolean handled = rootPanel.onKeyDown(keyCode, event);
		if(false == handled) {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				MediaBackgroundDirector.Instance.confirmExitApp();
				handled = true;
			}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}	
	
	private RootPanel rootPanel;	
	
	private FeedbackAgent agent;
	private SaAlertDialog licenceDlg;
	private void initSocialDependencies() {		
		BehaviorCollector.enableUncaughtExceptionHandler(this);			
		agent = new FeedbackAgent(this);
		agent.syncData();		
	}
	
	//使用协议对话框
	private void showLisence() {
		// Shown only while the licence has not been accepted and hasShownEnterGuide returns
		// true. Rejecting it exits the app.
		final boolean isAllowed = hasLisenceAllowed();
		if(!isAllowed && GuideConfig.hasShownEnterGuide()) {
			final InputStream inputStream = this.getResources().openRawResource(R.raw.lisence);
			byte[] textRaw;
			// A read failure leaves the dialog with empty text; the bytes are decoded with the
			// platform default charset.
			try {
				textRaw = StreamToolkit.readRawFromStream(inputStream);
			}
			catch (IOException e) {
				textRaw = "".getBytes();
				e.printStackTrace();
			}
			
			final String text = new String(textRaw);
			
			licenceDlg = new SaAlertDialog(this);
			licenceDlg.configText("使用协议", text);
			licenceDlg.configYesButton(R.string.tip_dlg_lisence_accept, new Runnable(){
				public void run() {
					MainNavigationActivity.this.setLisenceAllowed();
					licenceDlg = null;
				}				
			});
			licenceDlg.configNoButton(R.string.tip_dlg_lisence_reject, new Runnable(){
				@Override
				public void run() {
					AppModule.exitApp();		
				}				
			});
			licenceDlg.setContentTextSize(15);
			licenceDlg.setButtonNum(2);
			// Not cancelable, so the user must pick accept or reject.
			licenceDlg.setCancelable(false);
			licenceDlg.show();
		}
	}
	
	private boolean hasLisenceAllowed() {
		// Stored under app_lisence_allowed and false until setLisenceAllowed runs.
		return SPHelper.getInstance().getBoolean("app_lisence_allowed", false);
	}
	
	protected void setLisenceAllowed() {
		SPHelper.getInstance().setBoolean("app_lisence_allowed", true);
	}
	
}
