/*
 * Root screen of the app: it inflates the main layout, hosts four tab-bound content views in a
 * ViewsSwitcher, and adds a pull-down drawer holding the playlist of the current play bag. The
 * host calls onCreate once, then onActive and onDeactive as the screen shows and hides, and
 * onDisposeView at the end, and these calls are passed on to the child views and the drawer
 * playlist. While active, the panel is registered as a play-state observer, so player callbacks
 * rebind the drawer playlist and sync the play/pause control button. Pressing the control button
 * pauses, resumes, or restores the most recently played shelf item, and dragging it scrolls the
 * drawer when a play bag exists. The last constructed panel is kept in the static Instance field.
 */
package com.torbedor.ting.gui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ResultAction;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.DrawerLayout;
import com.torbedor.ting.controls.EnumViewState;
import com.torbedor.ting.controls.PlayerButtonGuide;
import com.torbedor.ting.controls.MergedImageButton;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.RelativeLayoutEx;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.localfiles.FileItem;
import com.torbedor.ting.modules.localfiles.LocalFileView;
import com.torbedor.ting.modules.media.EnumPlayerState;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.OnlineViewsFrame;
import com.torbedor.ting.modules.onlinenav.OnlineNavView;
import com.torbedor.ting.modules.playlist.PlaylistFrame;
import com.torbedor.ting.modules.shelf.ShelfFrame;
import com.torbedor.ting.splash.GuideConfig;
import com.torbedor.ting.thisversion.ThisVersion;

import java.io.File;
import java.util.List;

import tiger.unfamous.R;

public class RootPanel extends RelativeLayout implements IViewLifecycle, IPlayStateCallback {

	/**
	 * Needs a constructed panel in Instance, and returns null until that panel's initialize has
	 * assigned layoutRoot.
	 */
	public static View getLayoutRoot(){
		return Instance.layoutRoot;
	}
	
	/**
	 * Arrow shown only while the control button is dragged; it alternates between the move-down
	 * and move-up animations.
	 */
	private ImageView ivPlayThumbIndicator;
	
	private OnlineViewsFrame onlineView;
	
	private OnlineNavView onlineNavView;
	
	private ShelfFrame shelfView;
	private LocalFileView localFilesView;
	
	private MenuLifecycleHandler menuLifecycleHandler;
	
	/**
	 * Set true by onActive and cleared by onDeactive and onDisposeView; the delayed task in
	 * onActive rechecks it, so deactivating within 100 ms skips that task's work.
	 */
	private boolean hasActived;
	/**
	 * True from the first ACTION_MOVE of a drag on the control button until ACTION_UP; the
	 * indicator animation listeners keep restarting the arrow only while it is true.
	 */
	private boolean hasRecordingDraging;
	
	private MergedImageButton tabOnline;
	private MergedImageButton tabShelf;
	private MergedImageButton tabLocal;
	private MergedImageButton tabNavigation;
	
	private ViewsSwitcher viewsSwitcher;
	
	/**
	 * Playlist shown when the drawer layout is off its first page; it is rebound to the current
	 * play bag on activation and when media is preparing or prepared.
	 */
	private PlaylistFrame drawerPlaylistFrame;
	
    /* main layout and hengramed layout */
	private DrawerLayout layoutRoot;
	/**
	 * Button state true is the stopped/paused look and false the playing look, as
	 * refreshRootPanelUi sets it; the state handler pauses on true and resumes on false.
	 */
	private PlayerCtlButton btnPlayerCtl;
	
	private Animation showControlBarAnim;
	private Animation hideControlBarAnim;
	private Animation animIndicatorMoveup;
	private Animation animIndicatorMovedown;
	private Animation animShowShadowAnim;
	private Animation animHideShadowAnim;
	
	private RelativeLayout mainLayout;
	/**
	 * Set at once by showControlBar and hideControlBar and again by the animation end listeners,
	 * so repeated calls do not restart the same animation.
	 */
	protected boolean isControlBarShown; 
	private RelativeLayoutEx mainTabs;
	private View shadowLayer;
	private View tabsThumbArea;
	
	/**
	 * Each constructor overwrites this, so it refers to the most recently constructed panel.
	 */
	public static RootPanel Instance;
	/**
	 * Passed to the drawer playlist with each bindData; it scrolls the drawer back to its first
	 * page when it is not already there.
	 */
	private Runnable closePlaylistFrameHandler;
	public RootPanel(Context context) {
		super(context);
		Instance=this;
	}

	public RootPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		Instance=this;
	}
	
	/**
	 * Optional; while it is null, tapping the shadow layer does nothing.
	 */
	public void setMenuLifecycleHandler(MenuLifecycleHandler menuLifecycleHandler) {
		this.menuLifecycleHandler = menuLifecycleHandler;
	}

	@Override
	public String getViewId() {
		return "root_panel";
	}

	/**
	 * initialize must run first: it inflates the layout and creates the tab views that are
	 * iterated here and used by the tab-switching calls below.
	 */
	public void onCreate() {
		this.initialize();
		
		List<IViewLifecycle> views = this.viewsSwitcher.queryAllViews();
		for (IViewLifecycle view : views) {
			view.onCreate();
		}
		
		this.drawerPlaylistFrame.onCreate();
		
		// 初次判别
		int shelfCount = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayedCount();
		// With no recently played shelf items and a Wi-Fi connection, the online tab replaces the
		// shelf tab that initialize selected.
		if(shelfCount==0 && InternetStateMgr.getInstance(getContext()).hasWifi()) {
			activeOnlineNavTab();
		}
		
		TingPlayerService srv = AppModule.getPlayerService();
		// Loads the most recent play bag into the player without starting playback, unless the
		// player already has a bag or forbiddenAutoRestoreLastPlayItem was set before this call;
		// the flag is cleared after the check, so it affects only this creation.
		if(!srv.hasMediaBag()
				&& !this.forbiddenAutoRestoreLastPlayItem) {
			tryRestoreLastPlayBagWithoutPlaying();
		}
		forbiddenAutoRestoreLastPlayItem = false;
		
		// 注册帐号切换的监听方法
		AccountRepo.addAccountChangedHandler(this.onlineNavView.getAccountChangedHandler());
		
		// 旧帐号未迁移时启动导流页
		if(!ThisVersion.hasOldAccountTransfered()){
			// Opens the navigation tab on a guide page; without internet the shelf tab is then
			// checked instead.
			showOldAccountGuidePage();
			if(!InternetStateMgr.getInstance(getContext()).hasInternet()){ // 无网络时直接打开书架
				activeBookShelf();
			}
		}
	}


	/**
	 * The page is loaded once in the navigation view through activePersonalNav(String).
	 */
	protected void showOldAccountGuidePage() {
		activePersonalNav("http://app.example/user2.php?utpl=guide");
	}

	public void onDisposeView() {
		hasActived = false;
		
		// Unlike onActive, disposal reaches every child view in the switcher, not only the active
		// one.
		List<IViewLifecycle> views = this.viewsSwitcher.queryAllViews();
        for (IViewLifecycle view : views) {
            view.onDisposeView();
        }
        
        MergedImageButton.removeGroupButtons("main_tabs");
        this.drawerPlaylistFrame.onDisposeView();
	}

	public void onActive() {
		hasActived = true;
		// The work is posted 100 ms later on a Handler for the calling thread's looper. Observer
		// registration here pairs with unregistration in onDeactive.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(hasActived) {
					AppModule.getPlayerService().registerPlayStateObserver(RootPanel.this);
					
					viewsSwitcher.getActivedView().onActive();
					
					TingPlayerService srv = AppModule.getPlayerService();
					ShelfItemData playBag = srv.getCurrentPlayBag();
					drawerPlaylistFrame.bindData(playBag,closePlaylistFrameHandler);
					drawerPlaylistFrame.onActive();
					// Syncs the control button with the player state, because state changes were
					// not observed while the panel was inactive.
					refreshRootPanelUi();
					
					showControlBar();
				}
			}
		}, 100); 

	}

	public void onDeactive() {
		hasActived = false;
		
		// Runs at once, unlike the delayed work in onActive, and deactivates every child view.
		AppModule.getPlayerService().unregisterPlayStateObserver(this);
		
		List<IViewLifecycle> views = this.viewsSwitcher.queryAllViews();
        for (IViewLifecycle view : views) {
            view.onDeactive();
        }
        
        this.drawerPlaylistFrame.onDeactive();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes first to the drawer playlist. If the playlist does not handle it and the
		// drawer is off its first page, the drawer scrolls back and its menu closes. Example: Back
		// on the first page that the playlist does not handle falls through to the active tab
		// view, and then to RelativeLayout's default handling.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			boolean handled = this.drawerPlaylistFrame.onKeyDown(keyCode, event);
			if(handled)
				return true;
			else if(!layoutRoot.isLayoutFirstPage()) {
				layoutRoot.autoScrollToBottom();
				drawerPlaylistFrame.closeMenu();
				return true;
			}
		}
		
		boolean result=false;
		// Keys other than handled Back go to the playlist while the drawer is open, otherwise to
		// the active tab view and then to the default handler.
		if(!layoutRoot.isLayoutFirstPage())
			result = this.drawerPlaylistFrame.onKeyDown(keyCode, event);
		else {
			// 激活状态的子界面要支持消费onKeyDown事件
			boolean handled = this.viewsSwitcher.dispatchKeyEventToActivedView(keyCode, event);
			if(!handled)
				result = super.onKeyDown(keyCode, event);
			else
				result = true;
		}
        return result;
    }
	
	/**
	 * Sets up every field used later. It inflates R.layout.rootpanel into this panel, finds the
	 * children, loads the animations, attaches their listeners, and calls registerViews, which
	 * ends with the shelf tab selected.
	 */
	private void initialize() {

		this.closePlaylistFrameHandler = new Runnable() {
			@Override
			public void run() {
				if(RootPanel.this.layoutRoot.isLayoutFirstPage()==false) {
					RootPanel.this.layoutRoot.autoScrollToBottom();
				}
			}
		};
		
		View view = LayoutInflater.from(getContext()).inflate(R.layout.rootpanel, this);
		
		this.tabOnline = (MergedImageButton) view.findViewById(R.id.tabOnline);
		this.ivPlayThumbIndicator = (ImageView) view.findViewById(R.id.ivPlayThumbIndicator);
		
		this.tabShelf = (MergedImageButton) view.findViewById(R.id.tabShelf);
		this.tabLocal = (MergedImageButton) view.findViewById(R.id.tabLocal);
		this.tabNavigation = (MergedImageButton) view.findViewById(R.id.tabNavigation);
		
        this.viewsSwitcher=(ViewsSwitcher) view.findViewById(R.id.viewsSwitcher);
        
        this.drawerPlaylistFrame = (PlaylistFrame) findViewById(R.id.drawerPlaylist);
        drawerPlaylistFrame.setFromSliderDrawer(true);
        
        shadowLayer = findViewById(R.id.shadowLayer);
        shadowLayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(menuLifecycleHandler != null)
					menuLifecycleHandler.doHideMenu();
			}
		});
        
        animIndicatorMoveup = AnimationUtils.loadAnimation(getContext(), R.anim.transition_indicator_moveup);
        animIndicatorMovedown = AnimationUtils.loadAnimation(getContext(), R.anim.transition_indicator_movedown);
        // The two indicator animations chain: when one ends while a drag is in progress, the other
        // starts, so the arrow moves down and up until ACTION_UP clears hasRecordingDraging and
        // hidePlayThumbIndicator clears the animation.
        animIndicatorMoveup.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(hasRecordingDraging)
					showPlayThumbIndicatorDown();
			}
        	
        });
        animIndicatorMovedown.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(hasRecordingDraging)
					showPlayThumbIndicatorUp();
			}
        	
        });
        
        this.animShowShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_show_shadow);
        // The layer accepts taps only once the fade-in ends; hideShadowLayerAnim makes it
        // unclickable before fading out, so taps during the fade-out do not hide the menu.
        this.animShowShadowAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
				shadowLayer.setClickable(true);
			}
        });
        this.animHideShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_hide_shadow);
        // The layer stays visible during the fade-out and becomes GONE only when the animation
        // ends.
        this.animHideShadowAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.GONE);
			}
        	
        });

        
		registerViews();
	}
	
	/**
	 * Adds the player button guide at most once per stored GuideConfig flag; the flag is set
	 * before the guide is added.
	 */
	private void tryGuideAboutPlayerBtn() {
		boolean hasShownShelfGuide = GuideConfig.hasShownShelfGuide();
		if(hasShownShelfGuide) {
			LogRoot.debug("tr","guide2 has added");
		} else {
			GuideConfig.setShownShelfGuide(true);
			PlayerButtonGuide guide = new PlayerButtonGuide(getContext());
			this.mainLayout.addView(guide);
			LogRoot.debug("tr","guide2 added");
		}
	}
	
	/**
	 * Checking a tab fires the checked listener set in bindTab2View, which activates the bound
	 * view in the switcher.
	 */
	public void activeOnlineNavTab() {
		this.tabOnline.onThisChecked();
	}
	
	public void activeBookShelf() {
		this.tabShelf.onThisChecked();
	}

	public void activePersonalNav() {
		this.tabNavigation.onThisChecked();
		onlineView.detectWebTouchUp();
	}
	
	private void activePersonalNav(String url) {
		this.onlineNavView.alterUrlOnce(url);
		this.tabNavigation.onThisChecked();
		onlineView.detectWebTouchUp();
	}
	
	/**
	 * The auto-choose flag is set before the tab is checked, and the tab index is applied after
	 * the online view has been activated.
	 */
	public void activeOnlineNavTab(int tabIndex) {
		this.onlineView.hasFirstTabAutoChoosed = true;
		this.tabOnline.onThisChecked();
		this.onlineView.setTabIndex(tabIndex);
	}
	
	/**
	 * Read and then cleared by onCreate; set it to true before onCreate to skip restoring the last
	 * play bag that one time.
	 */
	public boolean forbiddenAutoRestoreLastPlayItem;
	
	public void activeBooksUpdateView() {
		this.tabShelf.onThisChecked();
		this.shelfView.activeBooksUpdateView();
		onlineView.detectWebTouchUp();
	}
	
	public void activeDownloadsMgr() {
		this.tabShelf.onThisChecked();
		this.shelfView.activeDownloadsMgr();
		onlineView.detectWebTouchUp();
	}
	
	public void showOnlineBottomBar() {
		onlineView.detectWebTouchUp();
	}
	
	/**
	 * Each tab view is added to the switcher, bound to its tab so checking or unchecking the tab
	 * activates or deactivates it, and then hidden. The online view also gets callbacks that show
	 * or hide the bottom tab bar.
	 */
	private void registerViews() {
		this.shelfView = new ShelfFrame(getContext());
		
		this.onlineView = new OnlineViewsFrame(getContext());
		
		this.localFilesView = new LocalFileView(getContext());
		
		this.onlineNavView = new OnlineNavView(getContext());
		
		this.viewsSwitcher.addChildren(this.shelfView);
        this.viewsSwitcher.addChildren(this.onlineView);
        this.viewsSwitcher.addChildren(this.localFilesView);
        this.viewsSwitcher.addChildren(this.onlineNavView);
        
        bindTab2View(this.tabOnline, this.onlineView);
        bindTab2View(this.tabShelf, this.shelfView);
        bindTab2View(this.tabLocal, this.localFilesView);
        bindTab2View(this.tabNavigation, this.onlineNavView);
        
        this.onlineView.setVisibility(View.GONE);
        this.shelfView.setVisibility(View.GONE);
        this.localFilesView.setVisibility(View.GONE);
        this.onlineNavView.setVisibility(View.GONE);
        
        onlineView.setOnGoShowControlBar(new Runnable() {
			public void run() {
				RootPanel.this.showControlBar();
			}
		});
        onlineView.setOnGoHideControlBar(new Runnable() {
			public void run() {
				RootPanel.this.hideControlBar();
			}
		});
        
        this.mainTabs=(RelativeLayoutEx) findViewById(R.id.mainTabs);
        showControlBarAnim = AnimationUtils.loadAnimation(getContext(),R.anim.anim_show_bottomarea);
		hideControlBarAnim = AnimationUtils.loadAnimation(getContext(),R.anim.anim_hide_bottomarea);
		// Starts true because the tabs are visible after inflation, so the first hideControlBar
		// call animates and the first showControlBar call does nothing.
		isControlBarShown = true; 
		
		// Fill before and after keep the bar at the animation's end position after it finishes,
		// since a view animation does not move the real layout.
		showControlBarAnim.setFillBefore(true);
		showControlBarAnim.setFillEnabled(true);
		showControlBarAnim.setFillAfter(true);
		hideControlBarAnim.setFillBefore(true);
		hideControlBarAnim.setFillEnabled(true);
		hideControlBarAnim.setFillAfter(true);
		
		this.showControlBarAnim.setAnimationListener(new AnimationListener () {
			@Override
			public void onAnimationStart(Animation animation) {
				RootPanel.this.mainTabs.setEnabled(true);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				RootPanel.this.isControlBarShown=true; 
			}
		});
		this.hideControlBarAnim.setAnimationListener(new AnimationListener () {
			@Override
			public void onAnimationStart(Animation animation) {
				RootPanel.this.mainTabs.setEnabled(false);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				RootPanel.this.isControlBarShown=false; 
			}
		});
		
		this.layoutRoot = (DrawerLayout)findViewById(R.id.layoutRoot);
		this.mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
		this.tabsThumbArea = this.findViewById(R.id.tabsThumbArea);
		this.btnPlayerCtl = (PlayerCtlButton) this.findViewById(R.id.btnPlayerCtl);
		// When the player has no play bag and the button is in its true state, this restores and
		// plays the most recent shelf item; with no history it shows a toast and returns false.
		// Every other case returns true.
		this.btnPlayerCtl.setPreChangedHandler(new ResultAction<Boolean>() {
			@Override
			public Boolean execute(Boolean currentState) {
				TingPlayerService playerSrv = AppModule.getPlayerService();
				
				if(!playerSrv.hasMediaBag() && currentState) {
					boolean hasPlayHistory = tryRestoreLastPlayBag();
					if(!hasPlayHistory) {
						MessageNotifyToolkit.showToast(R.string.tip_norecentplay);
						return false;
					}
				}
				return true;
			}
		});

		// changedState true pauses and false resumes; with no play bag, only the button changes.
		this.btnPlayerCtl.setOnStateChangeHandler(new Action<Boolean>() {
			@Override
			public void execute(Boolean changedState) {
				TingPlayerService playerSrv = AppModule.getPlayerService();

				if(playerSrv.hasMediaBag()) {
					if(changedState)
						playerSrv.pause();
					else
						playerSrv.resume();
				}
			}
		});
		
		this.btnPlayerCtl.setOnLongPressedListener(new Runnable() {
			@Override
			public void run() {
				RootPanel.this.tabsThumbArea.setBackgroundResource(R.drawable.menu_btn_mid_f);
			}
		});
		
		// On DOWN, the time is recorded for the toast. The first MOVE starts the drag and shows
		// the arrow if a bag exists. Later MOVEs scroll the drawer by the truncated raw Y change
		// since the previous event: 300 to 340.7 scrolls by 40. With no bag, a MOVE more than 1000
		// ms after DOWN shows the no-recent-play toast once per press.
		this.btnPlayerCtl.setDragingTouchCallback(new Action<MotionEvent>() {
			private float lastY;
			private boolean notifyDownShown;
			private long shownTime = 0;

			@Override
			public void execute(MotionEvent event) {
				int action = event.getAction();
				if(action==MotionEvent.ACTION_MOVE) {
					if(!hasRecordingDraging) {
						hasRecordingDraging = true;
						if(AppModule.getPlayerService().hasMediaBag()) {
							showPlayThumbIndicatorDown();
						}
						lastY = event.getRawY();
					} else {

						if(AppModule.getPlayerService().hasMediaBag()) {
							int yDelta = (int) (event.getRawY()-lastY);
							layoutRoot.scrollVerticalBy(yDelta);
						} else {

							if(notifyDownShown && System.currentTimeMillis()-shownTime>1000 ) {
								MessageNotifyToolkit.showToast(R.string.tip_norecentplay);
								notifyDownShown = false;
							}
						}

						lastY = event.getRawY();
					}
				} else if(action==MotionEvent.ACTION_UP) {
					// Hides the arrow, restores the tab thumb background, and ends the drag; with
					// a play bag, the drawer then settles at an end.
					hidePlayThumbIndicator();
					notifyDownShown = false;
					RootPanel.this.tabsThumbArea.setBackgroundResource(R.drawable.menu_btn_mid);
					hasRecordingDraging = false;
					
					if(AppModule.getPlayerService().hasMediaBag())
						layoutRoot.autoScrollToEndSmartly();
				} else if(action==MotionEvent.ACTION_DOWN) {
					// 控制没有播放进度时候，点在控制区域的Toast提示
					notifyDownShown = true;
					shownTime = System.currentTimeMillis();
				}
			}
		});
		
		// Starts on the shelf tab in its pressed look, with the control button in its true state.
		this.tabShelf.onThisChecked();
		this.tabShelf.changeViewState(EnumViewState.Pressed);
		this.btnPlayerCtl.changeStateAndSetNormal(true);
	    this.btnPlayerCtl.changeViewState(EnumViewState.Normal);
	}

	/**
	 * 尝试从本地获得最近的一个播放并开始播放
	 */
	private static boolean tryRestoreLastPlayBag() {
		boolean hasBag = false;
		
		Cursor cursor = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayed();
		if(cursor.getCount()<=0) {
			hasBag = false;
		} else {
			cursor.moveToFirst();
			final ShelfItemData data = ShelfDataRepo.Instance.parseFromCursor(cursor);
			cursor.close();
			ShelfDataRepo.Instance.lazyLoadChapters(data);
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					PlayTask playTask = new PlayTask(data);
					AppModule.getPlayerService().play(playTask);
				}
			});
				
			hasBag = true;
		}
		return hasBag;
	}
	
	/**
	 * Same lookup, but the bag is handed to the player without starting playback; any exception in
	 * the try block is logged and the result is false.
	 */
	private static boolean tryRestoreLastPlayBagWithoutPlaying() {
		boolean hasBag = false;
		try{
			Cursor cursor = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayed();
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				final ShelfItemData data = ShelfDataRepo.Instance.parseFromCursor(cursor);
				cursor.close();
				ShelfDataRepo.Instance.lazyLoadChapters(data);
				new Handler().post(new Runnable(){
					@Override
					public void run() {
						PlayTask playTask = new PlayTask(data);
						AppModule.getPlayerService().setPlaybagWithoutPlaying(playTask);
					}
				});
				
				hasBag = true;
			}
		}catch(Exception ex) {
			LogRoot.error("tr", ex);
		}
		return hasBag;
	}
	
	protected void openShelfItem(ShelfItemData itemData) {
		this.shelfView.openShelfItem(itemData);
	}
	
	/**
	 * The tab bar is disabled even if it is already hidden; the animation runs only on a change
	 * from shown to hidden.
	 */
	private void hideControlBar(){
		this.mainTabs.setEnabled(false);
		if(isControlBarShown) {			
			isControlBarShown=false;
			this.mainTabs.startAnimation(hideControlBarAnim);
		}
	}
	
	/**
	 * The tab bar is enabled at once; the animation runs only on a change from hidden to shown.
	 */
	private void showControlBar(){
		this.mainTabs.setEnabled(true);
		if(!isControlBarShown) { 
			isControlBarShown=true;
			this.mainTabs.startAnimation(showControlBarAnim);
		}
	}
	
	private void bindTab2View(MergedImageButton tab, final IViewLifecycle view){
		tab.setCheckedListener(new Runnable () {
			@Override
			public void run() {
				viewsSwitcher.active(view);
			}
		});
		tab.setUnCheckedListener(new Runnable () {
			@Override
			public void run() {
				viewsSwitcher.deactive(view);
			}
		});
	}

	/**
	 * Rebinding on both preparing and prepared keeps the drawer playlist on the current play bag
	 * when the player moves to a new item.
	 */
	@Override
	public void onMediaPreparing() {
		TingPlayerService srv = AppModule.getPlayerService();
		ShelfItemData playBag = srv.getCurrentPlayBag();
		drawerPlaylistFrame.bindData(playBag,closePlaylistFrameHandler);
	}
	
	@Override
	public void onMediaPrepared(long duration) {
		TingPlayerService srv = AppModule.getPlayerService();
		ShelfItemData playBag = srv.getCurrentPlayBag();
		drawerPlaylistFrame.bindData(playBag,closePlaylistFrameHandler);
	}

	@Override
	public void onMediaError(int what, int extra) {
	}

	@Override
	public void onPlayBagEnd() {
	}

	@Override
	public void onBufferingProgressChanged(int percent) {
	}

	@Override
	public void onPlayPositionChanged(int percent, long current) {
	}

	@Override
	public void onSeekCompleted() {
	}

	@Override
	public void onMediaEnd() {
		refreshRootPanelUi();
	}
	
	@Override
	public void onPlayerStateChanged(int newState) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				refreshRootPanelUi();
			}
		});
	}
	
	/**
	 * Stopped and Paused set the button to true; Preparing, Prepared and Playing set it to false;
	 * any other state leaves the button as it is. The player guide is offered only while Playing.
	 */
	private void refreshRootPanelUi() {
		int playerState = AppModule.getPlayerService().getPlayerState();
		switch(playerState) {
		case EnumPlayerState.Stopped:
		case EnumPlayerState.Paused:
			this.btnPlayerCtl.changeStateAndSetNormal(true);
			break;
		case EnumPlayerState.Preparing:
		case EnumPlayerState.Prepared:
		case EnumPlayerState.Playing:
			this.btnPlayerCtl.changeStateAndSetNormal(false);
			break;
		}
		
		if(playerState==EnumPlayerState.Playing) {
			tryGuideAboutPlayerBtn();
		}
	}
	
	@Override
	public void onHeartTicked() {
	}

	/**
	 * Starts the fade-in and makes the layer visible at once; it accepts taps only after the
	 * animation ends.
	 */
	public void showShadowLayerAnim() {
		this.shadowLayer.startAnimation(this.animShowShadowAnim);
		this.shadowLayer.setVisibility(View.VISIBLE);
	}

	public void hideShadowLayerAnim() {
		this.shadowLayer.setClickable(false);
		this.shadowLayer.startAnimation(this.animHideShadowAnim);
	}

	/**
	 * Returns true only when the path is non-empty and names an existing file that is not a
	 * directory. A missing path or a folder returns false without reaching the local files view.
	 */
	public boolean tryOpenLocalFile(String path) {
		boolean opened = false;
		LogRoot.debug("tr",path);
		if(!TextUtils.isEmpty(path)) {
			File pathF = new File(path);
			if(!pathF.exists() || pathF.isDirectory()) {
			} else {
				FileItem fileItem = new FileItem(pathF);
				this.localFilesView.onFileItemChoose(fileItem);
				
				opened = true;
			}
		}
		return opened;
	}
	
	private void hidePlayThumbIndicator() {
		// Clearing the animation before hiding stops the down/up chain started during the drag.
		this.ivPlayThumbIndicator.clearAnimation();
		this.ivPlayThumbIndicator.setVisibility(View.GONE);
	}
	
	/** 显示指示播放进度的箭头，这个箭头表示往下移动 */
	private void showPlayThumbIndicatorDown() {
		this.ivPlayThumbIndicator.setVisibility(View.VISIBLE);
		this.ivPlayThumbIndicator.setAnimation(animIndicatorMovedown);
		animIndicatorMovedown.start();
	}
	
	/**
	 * Started from the move-down animation's end listener while a drag continues, and it starts
	 * the move-down animation in turn when it ends.
	 */
	private void showPlayThumbIndicatorUp() {
		this.ivPlayThumbIndicator.setVisibility(View.VISIBLE);
		this.ivPlayThumbIndicator.setAnimation(animIndicatorMoveup);
		animIndicatorMoveup.start();
	}

	public DrawerLayout getDrawerLayout() {
		return layoutRoot;
	}

	public PlaylistFrame getDrawerPlaylistFrame() {
		return drawerPlaylistFrame;
	}
	
	/**
	 * Goes through the shelf view's click handling, whereas openShelfItem calls the shelf view's
	 * openShelfItem.
	 */
	public void tryOpenShelfItem(ShelfItemData playBag) {
		this.shelfView.onShelfItemClicked(playBag);
	}
	
}
