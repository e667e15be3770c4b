/*
 * Displays one shelf item (a book) and controls its playback and downloads. A ViewPager holds a
 * playlist page and, for online items only, a detail web page and a comments web page, with a tab
 * cursor animated between them. The bottom area shows one of three control modes, chosen by
 * comparing the player service's current bag with this item and by the static
 * isMediaCtlAdvanceMode flag. bindData must run first: it stores shelfItemData and calls
 * buildView, whose initialize call inflates the layout and wires every handler; most fields stay
 * null until then. onActive registers the frame as play-state observer and configuration handler
 * and onDeactive unregisters it. The play, batch and download-all paths first fetch the full
 * chapter list when isNeedFetchAllChapters is true, persist the item through ShelfDataRepo, and
 * only then continue.
 */
package com.torbedor.ting.modules.playlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.ScreenInfo;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.EnumViewState;
import com.torbedor.ting.controls.AdvPlayCtlGuide;
import com.torbedor.ting.controls.MergedImageButtonOld;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.PlayerControlPanel;
import com.torbedor.ting.controls.QualityListDialog;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.gui.MenuLifecycleHandler;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.common.FakeTextStyleToolkit;
import com.torbedor.ting.modules.config.ConfigurationChangedHandler;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.RemoteMediaMeta;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.EnumPlayerState;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.modules.remote.MediaDataService;
import com.torbedor.ting.modules.shelf.ShelfViewAdapter;
import com.torbedor.ting.modules.sns.ShareModule;
import com.torbedor.ting.splash.GuideConfig;

import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

/**
 * Implements five interfaces so that lifecycle events, player callbacks, configuration changes,
 * the advanced control's buttons and the popup menu's items all end up in this one class and share
 * its fields.
 */
public class PlaylistFrame extends RelativeLayout implements
		IViewLifecycle, IPlayStateCallback,
		ConfigurationChangedHandler,
		IAdvancedinterfaceContract, TingMenuView.OperationDelegate {

	/**
	 * Anchor view for the popup menu, which showMenu places at the bottom of this root.
	 */
	private ViewGroup layoutRoot;

	private MenuLifecycleHandler menuLifecycleHandler;
	/**
	 * Dimming layer drawn under the popup menu; once fully shown it takes taps and closes the
	 * menu.
	 */
	private View shadowLayer;
	private Animation animShowShadowAnim;
	private Animation animHideShadowAnim;
	/**
	 * Non-null exactly while the popup menu is open; switchMenuState, onKeyDown and closeMenu use
	 * it as the open/closed flag.
	 */
	private PopupWindowBase menuPop;

	private MediaDetailPage mediaDetailPage;

	private View playlistTabs;

	private TextView tvPlaylistTitle;
	private TextView tvDetailTitle;
	private TextView tvCommentsTitle;

	private ViewPager vpContainer;
	private ShelfViewAdapter pagesAdapter;
	/**
	 * Pages of the ViewPager in tab order: playlist at 0, then detail at 1 and comments at 2 for
	 * online items only, so a page index equals its tab index.
	 */
	private ArrayList<IViewLifecycle> views;
	private PlaylistView playlistView;

	private ImageView ivSimpleCtlDetailMidPlay;
	private TextView tvSimpleCtlDetailMidPlay;
	private MergedImageButtonOld btnSimpleCtlBatch;
	private MergedImageButtonOld btnSimpleCtlClose;

	private PlayerControlPanel playerCtlPanel;
	private AdvancedPlayControl advancedPlayControl;
	private View mediaSimpleCtl;
	private ViewGroup areaAdvMediaControl;
	private ViewGroup areaMediaControl;

	private Animation bottomBarAniEnter;
	private Animation bottomBarAniExit;
	/**
	 * Both flags are reset to false by the end listeners of the bottom bar animations and are
	 * checked by showAdvancedPlayControl and hideAdvancedPlayControl before changing visibility.
	 */
	private boolean isAdvanceAniShowing;
	private boolean isAdvanceAniHiding;

	/**
	 * Built in initialize; it saves the list quality for temporary online items, moves to the
	 * playlist tab and starts or toggles playback.
	 */
	protected Runnable onPlayOrPauseHandler;
	/**
	 * Dropdown quality picker shown under the playlist tab; it is rebuilt on every initialize
	 * call.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Quality the playlist shows: 0 and 1 are picked by the popup rows or the batch dialog, and -1
	 * is used when the item has none recorded.
	 */
	private int currentListQuality;
	/**
	 * Tab the cursor was last animated to; the page listener updates it only when it actually
	 * starts an animation.
	 */
	protected int currIndex;

	/**
	 * When set and the bound item changes, bindData opens the playlist tab instead of the detail
	 * tab.
	 */
	private boolean fromSliderDrawer;
	private String lastMediaTitle;
	private long lastDuration;
	/**
	 * Static, so the chosen control mode is shared by every PlaylistFrame and survives rebinding
	 * to another item.
	 */
	private static boolean isMediaCtlAdvanceMode;
	/**
	 * When set, bindData opens the playlist tab for a new item regardless of fromSliderDrawer.
	 */
	private boolean firstNav2Playlist;

	public void setCurrentListQuality(int currentListQuality) {
		this.currentListQuality = currentListQuality;
	}

	public int getCurrentListQuality() {
		return currentListQuality;
	}

	/**
	 * Each constructor keeps the context; several methods cast getContext() to Activity, so the
	 * frame has to be created with an Activity context.
	 */
	public PlaylistFrame(Context context) {
		super(context);
		mContext = context;
	}

	public PlaylistFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public PlaylistFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	private View areaCursor;
	private View pageCursor;
	private View areaComments;
	private TextView tvComments;
	private View mAngle;
	/**
	 * The item on display; null before the first bindData and after bindData(null), which
	 * hasInitialized relies on.
	 */
	private ShelfItemData shelfItemData;

	private Context mContext;

	/**
	 * Rebuilds the whole view tree for the current shelfItemData and wires every handler;
	 * pageIndex and position are handed to the playlist page.
	 */
	private void initialize(int pageIndex, int position) {
		// Runs before removeAllViews so mPopupWindow is never null for the tab click handler and
		// updateListData.
		initPopupWindow();
		removeAllViews();
		// Copies the item's last played quality, with -1 meaning nothing has been recorded.
		if (shelfItemData.getLastPlayedQuality() != -1) {
			setCurrentListQuality(shelfItemData.getLastPlayedQuality());
		} else {
			setCurrentListQuality(-1);
		}
		// Inflating with this as root attaches the layout directly to the frame, so findViewById
		// on the frame finds the new children.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.page_playlist_frame, this);

		shadowLayer = findViewById(R.id.shadowLayer);
		tvPlaylistTitle = (TextView) findViewById(R.id.tvPlaylistTitle);
		tvDetailTitle = (TextView) findViewById(R.id.tvDetailTitle);
		tvCommentsTitle = (TextView) findViewById(R.id.tvCommentsTitle);
		mAngle = findViewById(R.id.angle);
		// Tapping the shadow hides the menu through menuLifecycleHandler when one is set.
		shadowLayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuLifecycleHandler != null) {
					menuLifecycleHandler.doHideMenu();
				}
			}
		});

		animShowShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_show_shadow);
		animShowShadowAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
				shadowLayer.setClickable(true);
			}
		});
		animHideShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_hide_shadow);
		animHideShadowAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.GONE);
			}
		});

		// The shadow layer is looked up again in the inflated view, and the listener and
		// animations below replace the ones just set.
		mediaSimpleCtl = view.findViewById(R.id.mediaSimpleCtl);
		shadowLayer = view.findViewById(R.id.shadowLayer);
		// This listener replaces the one above, so a tap on the shadow closes the menu through
		// closeMenu, which also clears menuPop.
		shadowLayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		// These are the animation objects that showShadowLayerAnim and hideShadowLayerAnim start
		// from here on.
		animShowShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_show_shadow);
		animShowShadowAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The layer becomes clickable only once fully shown, so a tap during the fade-in does
			// not close the menu at once.
			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
				shadowLayer.setClickable(true);
			}
		});
		animHideShadowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_hide_shadow);
		animHideShadowAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				shadowLayer.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// GONE is applied only at the end, so the layer stays visible while it fades out.
			public void onAnimationEnd(Animation animation) {
				shadowLayer.setVisibility(View.GONE);
			}
		});

		layoutRoot = (ViewGroup) view.findViewById(R.id.layoutRoot);

		playerCtlPanel = (PlayerControlPanel) view.findViewById(R.id.playerCtlPanel);
		// Wrapped in a Runnable so onBatchHandler is read when the button is clicked; it is
		// assigned further down in this method.
		playerCtlPanel.setOnClickBatchHandler(new Runnable() {
			@Override
			public void run() {
				onBatchHandler.run();
			}
		});
		// Switches to the advanced control and stores the choice in the static flag, so other
		// frames also open in advanced mode.
		playerCtlPanel.setOnClickAdvanceHandler(new Runnable() {
			@Override
			public void run() {
				isMediaCtlAdvanceMode = true;
				refreshMediaCtlArea();
			}
		});
		// closeHandler comes from setOnCloseAction and is read only when the button is clicked.
		playerCtlPanel.setOnClickCloseHandler(new Runnable() {
			@Override
			public void run() {
				closeHandler.run();
			}
		});
		playerCtlPanel.setOnClickPlayOrPauseHandler(new Runnable() {
			@Override
			public void run() {
				onPlayRaisedFromThisList();
			}
		});
		playerCtlPanel.setOnClickShareHandler(new Runnable() {
			@Override
			public void run() {
				// Local items have no online page to share, so the user gets a tip instead.
				if (!shelfItemData.isFromOnline()) {
					MessageNotifyToolkit.showTipToast(R.string.tip_confirm_title, R.string.tip_share_nothingtolocal,
							null);
				} else {
					ShareModule.shareShelfItemData(shelfItemData);
				}
			}
		});
		playerCtlPanel.setOnClickTogbMediaRateListener(new Runnable() {
			@Override
			public void run() {
				// Ignored until onActive has completed once; after that the list reloads using the
				// quality last stored on the item.
				if (hasActiveRaised) {
					setCurrentListQuality(shelfItemData.getLastPlayedQuality());
					updateListData();
				}
			}
		});

		pageCursor = view.findViewById(R.id.pageCursor);
		ViewGroup.LayoutParams cursorLp = pageCursor.getLayoutParams();
		// Each of the three tabs gets a third of the screen width, for example 360 px on a 1080 px
		// wide screen.
		cursorLp.width = ScreenInfo.getScreenWidth() / 3;
		pageCursor.setLayoutParams(cursorLp);
		playlistTabs = findViewById(R.id.playlistTabs);
		areaCursor = view.findViewById(R.id.areaCursor);

		vpContainer = (ViewPager) view.findViewById(R.id.vpContaner);
		views = new ArrayList<IViewLifecycle>();
		// The playlist page reports a shelf item back through this action, and its comment count
		// is copied into the counter next to the tabs.
		playlistView = new PlaylistView(getContext(), new Action<ShelfItemData>() {
			@Override
			public void execute(ShelfItemData tmpShelfItem) {
				// 更新评论数量显示
				setComments(tmpShelfItem.getCommentsNum());
			}
		}, this);
		playlistView.setSwitchMenuState(new Runnable() {
			@Override
			public void run() {
				switchMenuState();
			}
		});

		// The page must know the item, the start page, the position and the quality before it is
		// bound to the control panel and added to the pager.
		playlistView.setCurrentShelfItem(shelfItemData, pageIndex, position, getCurrentListQuality());

		playerCtlPanel.bindData(shelfItemData);
		playlistView.setOnChangeMediaCtlTitle(new Action<String>() {
			@Override
			public void execute(final String title) {
				// The new title is applied through the dispatcher, since the playlist page may
				// report it from another thread.
				AppModule.runOnDispatcher(new Runnable() {
					@Override
					public void run() {
						setMediaTitle(title);
					}
				});
			}
		});
		views.add(playlistView);
		// Only online items get detail and comments pages; local items keep a single page and
		// their tabs are hidden later by buildView.
		if (shelfItemData.isFromOnline()) {
			String detailPageUrl = OnlineConfiguration.EndPoints.getMediaDetailUrl(shelfItemData.getClassId(),
					shelfItemData.getBookId());
			String commentsPageUrl = OnlineConfiguration.EndPoints.getMediaCommentsUrl(shelfItemData.getClassId(),
					shelfItemData.getBookId());
			mediaDetailPage = new MediaDetailPage(getContext(), new OnlinePartItemData(getContext().getString(
					R.string.tab_playlist), detailPageUrl));
			TingWebView detailWebView = mediaDetailPage.getDetailWebPageView();
			// The detail page's JavaScript bridge is replaced with JsInteractivePl, so page
			// scripts can add to the shelf, play, batch-download or switch tabs here.
			detailWebView.alterJavascriptInterface(new JsInteractivePl(detailWebView));
			detailWebView.setOnSwitchMenuState(new Runnable() {
				@Override
				public void run() {
					switchMenuState();
				}
			});
			views.add(mediaDetailPage);
			TingWebView commentsWebView = TingWebView.createWebView(getContext(), new OnlinePartItemData(getContext()
					.getString(R.string.tab_comments), commentsPageUrl));
			commentsWebView.setOnSwitchMenuState(new Runnable() {
				@Override
				public void run() {
					switchMenuState();
				}
			});
			views.add(commentsWebView);
		}

		batchDownloadThisPageAction = new Runnable() {
			@Override
			public void run() {
				batchDownloadThisPage();
			}
		};
		// The batch buttons of both control panels call this Runnable, which forwards to
		// batchDownloadThisPageAction, which opens the quality dialog.
		onBatchHandler = new Runnable() {
			@Override
			public void run() {
				batchDownloadThisPageAction.run();
			}
		};

		onPlayOrPauseHandler = new Runnable() {
			@Override
			public void run() {
				// Only temporary online items copy the list quality here; other items get it
				// stored in onPlayRaisedFromThisListDirectly when a new play starts.
				if (shelfItemData.isTempFromOnline()) {
					shelfItemData.setLastPlayedQuality(getCurrentListQuality());
				}
				navigateToPlaylistView();
				onPlayRaisedFromThisList();
			}
		};

		// The adapter gets the same list that views refers to, so page positions match list
		// indices.
		pagesAdapter = new ShelfViewAdapter(getContext(), views);

		vpContainer.setAdapter(pagesAdapter);
		vpContainer.setOffscreenPageLimit(0);

		// A first tap on the playlist tab goes to that tab; tapping it again toggles the quality
		// popup when the item has a high-quality version and shows a toast otherwise.
		findViewById(R.id.tabPlaylist).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (vpContainer.getCurrentItem() != 0) {
					navigateToPlaylistView();
				} else {
					if (!shelfItemData.getHasHighQuality()) {
						MessageNotifyToolkit.showToast("本作品暂时无高品质");
					} else {
						if (!mPopupWindow.isShowing()) {
							mPopupWindow.showAsDropDown(arg0);
						} else {
							mPopupWindow.dismiss();
						}
					}
				}
			}
		});
		findViewById(R.id.tabDetail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTabIndex(1);
			}
		});
		findViewById(R.id.tabComments).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTabIndex(2);
			}
		});
		FakeTextStyleToolkit.applyTabCheckedStyle(tvPlaylistTitle);

		vpContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Cursor offsets are computed once per listener; for a 1080 px screen tab 1 sits at
			// 360 px and tab 2 at 720 px.
			private int tab1CursorX = ScreenInfo.getScreenWidth() / 3;
			private int tab2CursorX = tab1CursorX * 2;

			@Override
			public void onPageSelected(int position) {
				// The newly selected page is activated before the tab styles change; position % 3
				// maps the position onto the three tabs.
				views.get(position % 3).onActive();
				Animation animation = null;
				int index = position % 3;
				switch (index) {
				case 0:
					FakeTextStyleToolkit.applyTabCheckedStyle(tvPlaylistTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvDetailTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvCommentsTitle);
					// The cursor slides from the tab it was on to the new tab, for example from
					// 720 to 0 when going from comments to playlist.
					if (currIndex == 1) {
						animation = new TranslateAnimation(tab1CursorX, 0, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(tab2CursorX, 0, 0, 0);
					}
					break;
				case 1:
					FakeTextStyleToolkit.applyTabCheckedStyle(tvDetailTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvPlaylistTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvCommentsTitle);
					if (currIndex == 0) {
						animation = new TranslateAnimation(2, tab1CursorX, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(tab2CursorX, tab1CursorX, 0, 0);
					}
					// Leaving the playlist tab hides the quality popup, since it belongs only to
					// that tab.
					hidePopupWindow();
					break;
				case 2:
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvDetailTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvPlaylistTitle);
					FakeTextStyleToolkit.applyTabCheckedStyle(tvCommentsTitle);

					// 切换到评论后，恢复播放列表标题
					tvPlaylistTitle.setText(AppModule.getString(R.string.tab_playlist));

					if (currIndex == 0) {
						animation = new TranslateAnimation(2, tab2CursorX, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(tab1CursorX, tab2CursorX, 0, 0);
					}
					hidePopupWindow();
					break;
				default:
					// A non-negative position modulo 3 is always 0, 1 or 2, so this branch is
					// reached only with a negative position.
					throw new RuntimeException("tab cursor position error..." + position);
				}
				// The title is refreshed on every page change so it shows the quality on the
				// playlist tab and the plain label elsewhere.
				updateListTitle();
				// No animation is created when the selected tab is the one the cursor is already
				// on, for example when the same page is selected again, so currIndex is left
				// unchanged and the case is logged.
				if (animation == null) {
					LogRoot.error(
							"tr",
							"PlaylistFrame:vpContainer.setOnPageChangeListener animation is unset...position:"
									+ position + "tab index:" + currIndex);
				} else {
					currIndex = position % 3;
					// A TranslateAnimation moves only the drawing of the cursor, so fillAfter
					// keeps it at the end position after the 300 ms run.
					animation.setFillAfter(true);
					animation.setDuration(300);
					pageCursor.startAnimation(animation);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		ivSimpleCtlDetailMidPlay = (ImageView) view.findViewById(R.id.ivDetailMidPlay);
		tvSimpleCtlDetailMidPlay = (TextView) view.findViewById(R.id.tvDetailMidPlay);

		// 批量下载
		btnSimpleCtlBatch = (MergedImageButtonOld) view.findViewById(R.id.btnSimpleBatch);
		btnSimpleCtlBatch.setCheckedListener(new Runnable() {
			@Override
			public void run() {
				// The merged button is set back to Normal before the action runs, so it behaves as
				// a push button, not a toggle.
				btnSimpleCtlBatch.changeViewState(EnumViewState.Normal);
				onBatchHandler.run();
			}
		});

		// 关闭
		btnSimpleCtlClose = (MergedImageButtonOld) view.findViewById(R.id.btnSimpleClose);
		btnSimpleCtlClose.setCheckedListener(new Runnable() {
			@Override
			public void run() {
				btnSimpleCtlClose.changeViewState(EnumViewState.Normal);
				closeHandler.run();
			}
		});

		// The big play button of the simple control goes through beginPlayOrContine, which asks
		// before replacing a book that is playing.
		view.findViewById(R.id.beginPlay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				beginPlayOrContine();
			}
		});

		// The advanced control is added hidden to the normal control area; refreshMediaCtlArea
		// decides later whether it is shown.
		advancedPlayControl = new AdvancedPlayControl(getContext(), PlaylistFrame.this);

		areaMediaControl = (ViewGroup) findViewById(R.id.areaMediaControl);
		areaAdvMediaControl = (ViewGroup) findViewById(R.id.areaAdvMediaControl);
		advancedPlayControl.setVisibility(View.GONE);
		areaMediaControl.addView(advancedPlayControl);
		bottomBarAniEnter = AnimationUtils.loadAnimation(getContext(), R.anim.notifier_popup_bottom_enter2);
		bottomBarAniExit = AnimationUtils.loadAnimation(getContext(), R.anim.notifier_popup_bottom_exit2);
		bottomBarAniEnter.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				areaAdvMediaControl.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The end listeners clear the in-progress flags that show/hideAdvancedPlayControl
			// check.
			public void onAnimationEnd(Animation animation) {
				areaAdvMediaControl.setVisibility(View.VISIBLE);
				isAdvanceAniShowing = false;
			}
		});
		bottomBarAniExit.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				areaAdvMediaControl.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				areaAdvMediaControl.setVisibility(View.GONE);
				isAdvanceAniHiding = false;
			}
		});

		areaComments = findViewById(R.id.areaComments);
		tvComments = (TextView) findViewById(R.id.tvComments);

		// Runs after the views list is complete, so every page gets onCreate once per initialize.
		onCreateToChildren();
	}

	/**
	 * If the player is playing, asks for confirmation before switching, showing this item's last
	 * played chapter; the Yes button runs onPlayOrPauseHandler. If the player is idle or paused,
	 * plays at once. A chapter list that still has to be fetched is loaded and saved first, and a
	 * failed fetch shows a toast and no dialog.
	 */
	protected void beginPlayOrContine() {
		final TingPlayerService srv = AppModule.getPlayerService();
		if (srv.isPreparingOrPlaying() && srv.isPlaying()) {
			Runnable actionOnDispatcher = new Runnable() {
				@Override
				public void run() {
					// 显示确认是否切换播放
					Chapter chapter = shelfItemData.getLastPlayedChapter();
					String chapterName = shelfItemData.combineChapterName(chapter);

					String tip = AppModule.getString(R.string.tip_confirm_switchbooks);

					String title = AppModule.getString(R.string.tip_confirm_title2);

					SaAlertDialog dlg = new SaAlertDialog(getContext());
					dlg.configText(title, chapterName, tip);
					dlg.configYesButton(R.string.tip_dlg_ok, new Runnable() {
						@Override
						public void run() {
							onPlayOrPauseHandler.run();
						}
					});
					dlg.configNoButton(R.string.tip_dlg_cancel, null);
					dlg.show();
				}
			};

			// The dialog has to be built on the dispatcher, because this Runnable may run from the
			// chapter fetch callback.
			Runnable action = new Runnable() {
				@Override
				public void run() {
					AppModule.runOnDispatcher(actionOnDispatcher);
				}
			};

			if (shelfItemData.isNeedFetchAllChapters()) {
				MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData,
						new TupleAction<List<Chapter>, Integer>() {
							@Override
							public void execute(List<Chapter> chapters, Integer totalChaptersNum) {
								if (chapters == null) {
									MessageNotifyToolkit.showToast(R.string.tip_loadplaylist_error);
								} else {
									// The fetched chapters are loaded and the item is put on the
									// shelf and saved before the dialog appears, so the play that
									// follows finds a full list.
									shelfItemData.loadChaptersFrom(chapters);
									shelfItemData.setShownInShelf(true);

									ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);

									action.run();
								}
							}
						});
			} else {
				action.run();
			}
		} else {
			onPlayOrPauseHandler.run();
		}
	}

	/**
	 * Local items and empty pages only show a toast; otherwise the playlist tab is shown and the
	 * quality dialog opens with the number of chapters on the page that holds the played position.
	 */
	protected void batchDownloadThisPage() {
		if (!shelfItemData.isFromOnline()) {
			MessageNotifyToolkit.showToast(R.string.tip_mediabehavior_nothingtolocal);
		} else {
			int itemsNum = playlistView.getCurrentPageItemsCount();
			if (itemsNum == 0) {
				MessageNotifyToolkit.showToast(R.string.tip_mediabehavior_batchdownload_nothing);
			} else {
				navigateToPlaylistView();
				QualityListDialog dialog = new QualityListDialog(AppModule.getCurrentActivity());
				dialog.setOnItemClickListener(new Action<View>() {
					@Override
					public void execute(View arg0) {
						// Row tags map to actions: "1" and "2" download this page in quality 0 or
						// 1, "3" and "4" download the whole list in quality 0 or 1. The chosen
						// quality then becomes the list quality, and any other tag leaves quality
						// 0.
						String id = arg0.getTag().toString();
						int quality = 0;
						if ("1".equals(id)) {
							quality = 0;
							onBatchDownloadThisList(quality);
						} else if ("2".equals(id)) {
							quality = 1;
							onBatchDownloadThisList(quality);
						} else if ("3".equals(id)) {
							quality = 0;
							onBatchDownloadAllList(quality);
						} else if ("4".equals(id)) {
							quality = 1;
							onBatchDownloadAllList(quality);
						}
						setCurrentListQuality(quality);
						updateListData();
					}
				});

				// The page range is clamped to the last chapter; for example, if ItemsPerPageNum
				// were 50 and the book had 120 chapters, page 2 would span 100 to 119 and the
				// dialog would show 20.
				int beginIndex = playlistView.getPlayedPositionPageIndex() * CONSTANTS.ItemsPerPageNum;// 取换到那一页的下标数
				int endIndex = playlistView.getPlayedPositionPageIndex() * CONSTANTS.ItemsPerPageNum + CONSTANTS.ItemsPerPageNum - 1;
				if (endIndex > shelfItemData.getChaptersNum() - 1) {
					endIndex = shelfItemData.getChaptersNum() - 1;
				}
				dialog.setThisPageNum((endIndex - beginIndex) + 1);
				dialog.show(shelfItemData);
			}
		}
	}

	/**
	 * On a mobile connection with traffic protection on, the user has to confirm before the whole
	 * book is queued; otherwise downloadAll runs at once.
	 */
	public void onBatchDownloadAllList(final int quality) {
		final InternetStateMgr mgr = InternetStateMgr.getInstance(null);
		if (mgr.hasMobile() && PlayerBehavior.isTrafficProtectionEnable()) {
			MessageNotifyToolkit.showConfirmDialog(R.string.tip_confirm_title,
					R.string.trafficprotection_confirm_download, new Runnable() {
						@Override
						public void run() {
							// 已确认。开始下载
							downloadAll(quality);
						}
					}, null);
		} else {
			// 无需确认，直接下载
			downloadAll(quality);
		}
	}

	private void initPopupWindow() {
		ViewGroup menuView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
				R.layout.ctl_quality_popup_control, null);
		mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is a third of the screen wide plus 8 px, matching the width of the playlist
		// tab it drops down from.
		mPopupWindow.setWidth(ScreenInfo.getScreenWidth() / 3 + 8);
		mPopupWindow.setFocusable(true);
		// The background drawable lets the focusable popup be dismissed by a touch outside it or
		// by the back key.
		mPopupWindow.setBackgroundDrawable(new PaintDrawable(android.R.color.transparent));// 去除所有边框
		View view1 = menuView.findViewById(R.id.rlNormalQuality);
		View view2 = menuView.findViewById(R.id.rlHighQuality);

		// The two rows select quality 0 and quality 1; updateListData also dismisses the popup.
		view1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentListQuality(0);
				updateListData();
			}
		});

		view2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentListQuality(1);
				updateListData();
			}
		});
	}

	/**
	 * Tolerates a popup that was never created, since the page listener calls this on every switch
	 * away from the playlist tab.
	 */
	private void hidePopupWindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Refreshes the title, closes the quality popup and reloads the playlist page in the current
	 * list quality; mPopupWindow must already exist.
	 */
	public void updateListData() {
		updateListTitle();
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		playlistView.refreshAdapter(getCurrentListQuality());
	}

	/**
	 * Runs on the UI thread. Off the playlist tab it shows the plain playlist label and hides the
	 * angle marker. On the playlist tab it shows the marker only for items with high quality, and
	 * labels and colours quality 0 and 1. For -1 the text stays as it was.
	 */
	public void updateListTitle(final int tb) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				int tabIndex = vpContainer.getCurrentItem();
				if (tabIndex != 0) {
					tvPlaylistTitle.setText(AppModule.getString(R.string.tab_playlist));
					mAngle.setVisibility(View.GONE);
				} else {
					if (shelfItemData.getHasHighQuality()) {
						mAngle.setVisibility(View.VISIBLE);
					} else {
						mAngle.setVisibility(View.GONE);
					}
					if (getCurrentListQuality() == 0) {
						tvPlaylistTitle.setText("流畅版");
						tvPlaylistTitle.setTextColor(AppModule.getColor(R.color.green));
					} else if (getCurrentListQuality() == 1) {
						tvPlaylistTitle.setText("高品质");
						tvPlaylistTitle.setTextColor(AppModule.getColor(R.color.purple));
					}
				}
			}
		});
	}

	/**
	 * Also logs the stored tab index for debugging.
	 */
	public void updateListTitle() {
		updateListTitle(tabIndex);
		LogRoot.debug("spy_tr", "update  updateListTitle(tabIndex)" + tabIndex);
	}

	// 设置“播放/暂停” 按钮状态图标
	public void setMidPlayBtnViewState(boolean isThisListPlaying) {
		if (isThisListPlaying) {
			// 是当前播放，“暂停”
			tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_pause);
			ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_pause);
		} else {
			// 非当前播放，“播放”
			tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_play);
			ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_play);
		}
	}

	public void bindData(final ShelfItemData shelfItemData) {
		bindData(shelfItemData, 0, 0);
	}

	/**
	 * Runs on the UI thread and sets the close action before binding, so the close buttons wired
	 * during initialize have a handler.
	 */
	public void bindData(final ShelfItemData playBag, final Runnable closePlaylistFrameHandler) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setOnCloseAction(closePlaylistFrameHandler);
				bindData(playBag);
			}
		});
	}

	/**
	 * Three cases: null clears the item and removes every child view. The same book only moves the
	 * playlist to the page of the last played chapter. Any other item rebuilds the whole frame and
	 * chooses the opening tab. needNav2PlaylistView compares references before the field is
	 * replaced.
	 */
	public void bindData(ShelfItemData shelfItemData, int pageIndex, int position) {
		boolean needNav2PlaylistView;
		if (this.shelfItemData != shelfItemData) {
			needNav2PlaylistView = true;
		} else {
			needNav2PlaylistView = false;
		}
		if (shelfItemData == null) {
			this.shelfItemData = null;
			detachAllViews();
		} else if (ShelfItemData.isSameBook(this.shelfItemData, shelfItemData)) {
			// 同一本书时，切换到最后播放章节所在页
			int currentPageIndex = shelfItemData.getLastPlayIndex() / CONSTANTS.ItemsPerPageNum;
			if (playlistView.selectedPageIndex != currentPageIndex) {
				playlistView.onChoosePlaylistPageFromLocal(currentPageIndex);
			}
		} else {
			releaseResource();

			this.shelfItemData = shelfItemData;
			buildView(pageIndex, position);
			// The playlist page is activated directly, since the ViewPager reports a selection
			// only when the page changes.
			playlistView.onActive();

			// The playlist tab opens when firstNav2Playlist is set or when a new item comes from
			// the slider drawer; otherwise the detail tab opens.
			if (firstNav2Playlist || (needNav2PlaylistView && fromSliderDrawer)) {
				navigateToPlaylistView();
			} else {
				navigateToMediaDetail();
			}

			updateMediaCtlInfo();
			// Runs after the views exist because the meta callback writes the comment count into
			// tvComments.
			updateMetaInfo();
		}
	}

	/**
	 * Last index passed to setTabIndex; swiping between pages does not change it.
	 */
	private int tabIndex;

	private void setTabIndex(int index) {
		vpContainer.setCurrentItem(index);
		tabIndex = index;
		LogRoot.debug("", "update  初始化   " + tabIndex);
	}

	/**
	 * Only when the player's bag is this book: shows the last played chapter and its duration if
	 * that is above zero, or the book title and zero duration when no chapter is recorded.
	 */
	private void updateMediaCtlInfo() {
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag()) {
			ShelfItemData playBag = srv.getCurrentPlayBag();
			if (ShelfItemData.isSameBook(shelfItemData, playBag)) {
				Chapter chapter = playBag.getLastPlayedChapter();
				if (chapter != null) {
					// 更新media control
					setMediaTitle(shelfItemData.combineChapterName(chapter));
					long duration = chapter.getDuration();
					if (duration > 0) {
						setMediaDuration(duration);
					}
				} else {
					setMediaTitle(shelfItemData.getTitle());
					setMediaDuration(0);
				}
			}
		}
	}

	private void detachAllViews() {
		removeAllViews();
	}

	/**
	 * Decides local versus online layout after initialize, then picks the control mode; initialize
	 * must run first because it creates the views used here.
	 */
	private void buildView(int pageIndex, int position) {
		initialize(pageIndex, position);

		if (shelfItemData.isFromOnline()) {
			showTabs();
			hideLocalArea();
		} else {
			hidetabs();
			showLocalArea();
		}

		// 更新控制面板
		refreshMediaCtlArea();
	}

	private void showLocalArea() {
		findViewById(R.id.areaLocalTitle).setVisibility(View.VISIBLE);
	}

	private void hideLocalArea() {
		findViewById(R.id.areaLocalTitle).setVisibility(View.GONE);
	}

	/**
	 * Chooses the control mode: simple when the player's bag is another book or none, otherwise
	 * the normal panel or the advanced control according to the static flag.
	 */
	private void refreshMediaCtlArea() {
		TingPlayerService srv = AppModule.getPlayerService();
		ShelfItemData playBag = srv.getCurrentPlayBag();
		if (!ShelfItemData.isSameBook(playBag, shelfItemData)) {
			showSimpleMediaCtl();
		} else {
			if (!isMediaCtlAdvanceMode) {
				showNormalMediaCtl();
			} else {
				showAdvanceMediaCtl();
			}
		}
	}

	private void showAdvanceMediaCtl() {
		playerCtlPanel.setVisibility(View.GONE);
		mediaSimpleCtl.setVisibility(View.GONE);

		showAdvancedPlayControl();
	}

	/**
	 * The guide is added at most once: the stored flag is set before the guide view is added over
	 * the frame.
	 */
	private void tryGuideAboutPlayerBtn() {
		if (!GuideConfig.hasShownAdvPlayCtlGuide()) {
			GuideConfig.setShownAdvPlayCtlGuide(true);
			AdvPlayCtlGuide guide = new AdvPlayCtlGuide(mContext);
			addView(guide);
		}
	}

	private void showNormalMediaCtl() {
		playerCtlPanel.setVisibility(View.VISIBLE);
		mediaSimpleCtl.setVisibility(View.GONE);

		hideAdvancedPlayControl();

		tryGuideAboutPlayerBtn();
	}

	/**
	 * The simple control is used when this book is not the player's bag. Its button shows pause
	 * only when the player is preparing, prepared or playing this book. Otherwise it shows play,
	 * with "continue" text once the item has a saved position and needs no chapter fetch.
	 */
	private void showSimpleMediaCtl() {
		mediaSimpleCtl.setVisibility(View.VISIBLE);

		playerCtlPanel.setVisibility(View.GONE);

		hideAdvancedPlayControl();

		int playerState = AppModule.getPlayerService().getPlayerState();
		ShelfItemData playingBag = AppModule.getPlayerService().getCurrentPlayBag();
		boolean isPlayingThis = ShelfItemData.isSameBook(shelfItemData, playingBag);
		boolean isTmpFromOnline = shelfItemData.isNeedFetchAllChapters();
		// An item counts as never played if its chapter list still has to be fetched or its saved
		// position is 0.
		boolean isNeverPlayed = isTmpFromOnline || shelfItemData.getPosition() == 0;
		switch (playerState) {
		case EnumPlayerState.Preparing:
		case EnumPlayerState.Prepared:
		case EnumPlayerState.Playing:
			if (isPlayingThis) {
				ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_pause);
				tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_pause);
			} else {
				// 播放其它书本时，不置pause图标
				if (isNeverPlayed) {
					ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_play);
					tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_play);
				} else {
					ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_play);
					tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_play_continus);
				}
			}
			break;
		default: {
			// 置play图标
			ivSimpleCtlDetailMidPlay.setImageResource(R.drawable.ic_detail_play);

			// 从未播放时置播放；否则置继续播放
			if (isNeverPlayed) {
				tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_play);
			} else {
				tvSimpleCtlDetailMidPlay.setText(R.string.playlist_detail_mid_btn_play_continus);
			}
		}
			break;
		}
	}

	private void hidetabs() {
		playlistTabs.setVisibility(View.GONE);
		areaCursor.setVisibility(View.GONE);
	}

	private void showTabs() {
		playlistTabs.setVisibility(View.VISIBLE);
		areaCursor.setVisibility(View.VISIBLE);
	}

	private void releaseResource() {
	}

	@Override
	public String getViewId() {
		return null;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * Called at the end of initialize so that every page, including the web pages, receives
	 * onCreate.
	 */
	private void onCreateToChildren() {
		for (IViewLifecycle view : views) {
			view.onCreate();
		}
	}

	/**
	 * Registers for player and configuration callbacks, then syncs title, duration, menu, control
	 * mode, buffering, indicators and play button state from the player service. The sync is
	 * skipped while views is null, that is before the first bindData. Any exception is logged
	 * instead of thrown.
	 */
	@Override
	public void onActive() {
		try {
			TingPlayerService srv = AppModule.getPlayerService();
			srv.registerPlayStateObserver(this);
			PlayerBehavior.addConfigurationChangedHandler(this);

			if (views == null) {
				LogRoot.debug("tr", "actived but views is null!");
			} else {
				// Title and duration are taken from the player's bag, which may be a different
				// book from this one.
				if (srv.hasMediaPrepared()) {
					ShelfItemData playBag = srv.getCurrentPlayBag();
					Chapter chapter = playBag.getLastPlayedChapter();
					String chapterName = playBag.combineChapterName(chapter);
					setMediaTitle(chapterName);
					updateAdvanceControlViewTotalTime(srv.getPlayingMediaDuration());
					playerCtlPanel.setDuration(srv.getPlayingMediaDuration());
				}

				updateMenuBehavior();

				updateViewData();
				refreshMediaCtlArea();

				onBufferingProgressChanged(srv.lastBufferedProgress);

				updateIndicators();
				playerCtlPanel.updatePlayStatus();
				// 同步playerCtlPanel play经状态到：ctl panel <-> advance ctl panel
				updateAdvancedAreaPlayState();

				onConfigurationChanged();
				// Set last, so the quality toggle handler works only after one full activation.
				hasActiveRaised = true;
			}
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}
	}

	private boolean hasActiveRaised;

	/**
	 * Forwards deactivation to every page and drops the player and configuration registrations,
	 * but only once views exists.
	 */
	@Override
	public void onDeactive() {
		if (views != null) {
			for (IViewLifecycle view : views) {
				view.onDeactive();
			}

			TingPlayerService srv = AppModule.getPlayerService();
			srv.unregisterPlayStateObserver(this);
			PlayerBehavior.removeConfigurationChangedHandler(this);
		}
	}

	@Override
	public void onDisposeView() {
		if (views != null) {
			for (IViewLifecycle view : views) {
				view.onDisposeView();
			}
		}
	}

	public void showFitablePageByChapterIndex(int chapterIndex) {
		playlistView.showFitablePageByChapterIndex(chapterIndex);
	}

	/**
	 * Supplied through setOnCloseAction; run by both close buttons and onAdvClose, which expect it
	 * to be set by then.
	 */
	private Runnable closeHandler;
	private Runnable onBatchHandler;
	private Runnable batchDownloadThisPageAction;

	public void setOnCloseAction(Runnable value) {
		closeHandler = value;
	}

	public void navigateToMediaDetail() {
		setTabIndex(1);
	}

	/**
	 * Updates the title after the tab switch so it shows the list quality on the playlist tab.
	 */
	public void navigateToPlaylistView() {
		setTabIndex(0);
		updateListTitle();
	}

	/**
	 * Keeps the normal panel and the advanced control showing the same title.
	 */
	public void setMediaTitle(String title) {
		lastMediaTitle = title;
		playerCtlPanel.setMediaTitle(title);
		updateAdvanceControlViewTitle(title);
	}

	/**
	 * May be called from any thread; the update is posted to the UI thread and skipped before the
	 * first bindData.
	 */
	@Override
	public void onConfigurationChanged() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (views != null) {
					advancedPlayControl.onConfigurationChanged();
					updateViewData();
				}
			}
		});
	}

	private void updateViewData() {
		playerCtlPanel.updateQualityViewData();
	}

	/**
	 * Once media is ready, resets the buffering display, sets duration on both panels, shows the
	 * player's last played chapter and refreshes the playlist and control mode; nothing happens
	 * before bindData.
	 */
	@Override
	public void onMediaPrepared(long duration) {
		if (hasInitialized()) {
			LogRoot.debug("tr", "media duration..." + duration);

			playerCtlPanel.invalideBufferingViewState();
			playerCtlPanel.setDuration(duration);

			lastDuration = duration;
			updateAdvanceControlViewTotalTime(lastDuration);

			ShelfItemData playBag = AppModule.getPlayerService().getCurrentPlayBag();
			Chapter chapter = playBag.getLastPlayedChapter();
			setMediaTitle(shelfItemData.combineChapterName(chapter));

			playlistView.notifyAdapterDataChanged();
			refreshMediaCtlArea();
		}
	}

	/**
	 * True once bindData has stored a non-null item.
	 */
	private boolean hasInitialized() {
		return shelfItemData != null;
	}

	@Override
	public void onMediaError(int what, int extra) {
		LogRoot.debug("tr", "media error..." + what + ":" + extra);
	}

	/**
	 * onActive can call this before initialize has created the panel, hence the null check.
	 */
	@Override
	public void onBufferingProgressChanged(int percent) {
		if (playerCtlPanel != null) {
			playerCtlPanel.setMediaBufferingProgress(percent);

			advancedPlayControl.setCircleSecondaryProgress(percent);
		}
	}

	@Override
	public void onMediaPreparing() {
	}

	@Override
	public void onSeekCompleted() {
		LogRoot.debug("tr", "media buffering seeked completed...");
	}

	@Override
	public void onMediaEnd() {
	}

	/**
	 * The menu state is updated on the calling thread; the views are updated through the
	 * dispatcher. Preparing reloads title and duration, and Stopped resets both progress displays
	 * to zero before the common refresh.
	 */
	@Override
	public void onPlayerStateChanged(final int newState) {
		if (hasInitialized()) {
			updateMenuBehavior();

			AppModule.runOnDispatcher(new Runnable() {
				@Override
				public void run() {
					if (newState == EnumPlayerState.Preparing) {
						updateMediaCtlInfo();
					}
					if (newState == EnumPlayerState.Stopped) {
						playerCtlPanel.setCurrentPosition(0, 0);
						updateAdvanceControlView(0, 0);
					}
					LogRoot.debug("tr", "media play state changed..." + newState);
					playerCtlPanel.updatePlayStatus();
					playlistView.notifyAdapterDataChanged(); // 更新lastPalyed
					// 更新控制列表
					refreshMediaCtlArea();
					// 同步playerCtlPanel play经状态到：ctl panel <-> advance ctl panel
					updateAdvancedAreaPlayState();

					onBufferingProgressChanged(AppModule.getPlayerService().lastBufferedProgress);
					// 更新进度条显示状态
					updateIndicators();
				}
			});
		}
	}

	/**
	 * Preparing shows the loading text and indicator on both panels, Stopped shows the stopped
	 * text, and Paused makes the current time flicker; any other state stops the flicker.
	 */
	protected void updateIndicators() {
		int state = AppModule.getPlayerService().getPlayerState();

		// 更新缓冲指示条
		if (state == EnumPlayerState.Preparing) {
			playerCtlPanel.setCurrentPositionText(R.string.playerctl_loading);
			advancedPlayControl.setCurrentPercentText(R.string.playerctl_loading);
			showPreparingIndicator();
		} else {
			hidePreparingIndicator();
		}

		if (state == EnumPlayerState.Stopped) {
			playerCtlPanel.setCurrentPositionText(getContext().getString(R.string.playerctl_lefttimetip_stoped));
			advancedPlayControl.setCurrentPercentText(R.string.playerctl_lefttimetip_stoped);
		}

		// 更新时间闪烁动画
		if (state == EnumPlayerState.Paused) {
			splashCurrentTime();
		} else {
			normalCurrentTime();
		}
	}

	/**
	 * The playlist dropdown menu is disabled for local items and while this book is the player's
	 * bag, and enabled for any other online case.
	 */
	private void updateMenuBehavior() {
		if (!shelfItemData.isFromOnline()) {
			playlistView.setDropdownMenuEnable(false);
		} else {
			TingPlayerService srv = AppModule.getPlayerService();
			if (srv.hasMediaBag()) {
				ShelfItemData playBag = srv.getCurrentPlayBag();
				if (ShelfItemData.isSameBook(shelfItemData, playBag)) {
					playlistView.setDropdownMenuEnable(false);
				} else {
					playlistView.setDropdownMenuEnable(true);
				}
			} else {
				playlistView.setDropdownMenuEnable(true);
			}
		}
	}

	/**
	 * Keeps the advanced control's button in line with the player: pause while preparing or
	 * playing, play otherwise.
	 */
	protected void updateAdvancedAreaPlayState() {
		// 同步playerCtlPanel play经状态到：ctl panel <-> advance ctl panel
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.isPreparingOrPlaying()) {
			advancedPlayControl.switchToPauseBtn();
		} else {
			advancedPlayControl.switchToPlayBtn();
		}
	}

	public void setMediaDuration(long duration) {
		playerCtlPanel.setDuration(duration);
		updateAdvanceControlViewTotalTime(duration);
	}

	@Override
	public void onPlayBagEnd() {
		LogRoot.debug("tr", "media bag play end...");
	}

	/**
	 * Updates run on the dispatcher: with no bag both progress displays go to zero, while
	 * preparing the book title is shown, and otherwise progress is applied unless the user is
	 * dragging the seek thumb.
	 */
	@Override
	public void onPlayPositionChanged(final int percent, final long position) {
		if (hasInitialized()) {
			AppModule.runOnDispatcher(new Runnable() {
				@Override
				public void run() {
					TingPlayerService srv = AppModule.getPlayerService();
					ShelfItemData playBag = srv.getCurrentPlayBag();
					if (playBag == null) {
						updateAdvanceControlView(0, 0);
					} else if (srv.getPlayerState() == EnumPlayerState.Preparing) {
						setMediaTitle(playBag.getTitle());
					} else if (!playerCtlPanel.isThumbDraging() && !playerCtlPanel.isThumbDraging()) {
						playerCtlPanel.setCurrentPosition(percent, position);
						updateAdvanceControlView(percent, position);
					}
				}
			});
		}
	}

	private void updateAdvanceControlView(int percent, long position) {
		advancedPlayControl.setCurrentPercent(percent);
		advancedPlayControl.setCurrentPosition(position);
	}

	public void updateAdvanceControlViewTitle(String title) {
		advancedPlayControl.setTitle(title);
	}

	public void updateAdvanceControlViewTotalTime(long duration) {
		advancedPlayControl.setTotalDuration(duration);
	}

	/**
	 * Same traffic-protection confirmation as onBatchDownloadAllList, but for the current page
	 * only.
	 */
	public void onBatchDownloadThisList(final int quality) {
		final InternetStateMgr mgr = InternetStateMgr.getInstance(null);
		if (mgr.hasMobile() && PlayerBehavior.isTrafficProtectionEnable()) {
			MessageNotifyToolkit.showConfirmDialog(R.string.tip_confirm_title,
					R.string.trafficprotection_confirm_download, new Runnable() {
						@Override
						public void run() {
							// 已确认。开始下载
							onBatchDownloadThisListDirectly(quality);
						}
					}, null);
		} else {
			// 无需确认，直接下载
			onBatchDownloadThisListDirectly(quality);
		}
	}

	/**
	 * Marks the item as shown in downloads and saves it before queueing the page. When chapters
	 * still need fetching, they are loaded first; a failed fetch shows a toast and refreshes the
	 * title.
	 */
	public void onBatchDownloadThisListDirectly(final int quality) {
		if (shelfItemData.isNeedFetchAllChapters()) {
			MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData,
					new TupleAction<List<Chapter>, Integer>() {
						@Override
						public void execute(List<Chapter> chapters, Integer totalChaptersNum) {
							if (chapters == null) {
								MessageNotifyToolkit.showToast(R.string.playlist_fetchlist_failure);
								updateListTitle(1);
							} else {
								shelfItemData.loadChaptersFrom(chapters);
								shelfItemData.setShownInShelf(true);
								shelfItemData.setShownInDownload(true);

								ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);

								downloadThisPageDirectly(quality);
							}
						}
					});
		} else {
			// 标识为下载作品, 加充下载列表显示
			shelfItemData.setShownInDownload(true);
			ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData, false);

			downloadThisPageDirectly(quality);
		}
	}

	/**
	 * With free storage, queues one download request per chapter of the page holding the played
	 * position, on a background thread. Page p spans p*ItemsPerPageNum to (p+1)*ItemsPerPageNum-1,
	 * and indices with no chapter are logged and skipped.
	 */
	private void downloadThisPageDirectly(final int quality) {
		if (!TingFilesToolkit.hasStorageSpaceFree()) {
			MessageNotifyToolkit.showNoFreeSpaceToast();
		} else {
			ParallelOperator.doAsync(new Runnable() {
				@Override
				public void run() {
					int beginIndex = playlistView.getPlayedPositionPageIndex() * CONSTANTS.ItemsPerPageNum;// 取换到那一页的下标数
					int endIndex = ((playlistView.getPlayedPositionPageIndex() + 1) * CONSTANTS.ItemsPerPageNum) - 1;

					// Notifications are off while the requests are queued, then switched back on
					// and a notification check is posted once at the end.
					DownloadSrvFacade.Instance.disableNotification();
					for (int i = beginIndex; i <= endIndex; i++) {
						final Chapter chapter = shelfItemData.getChapterAt(i);
						if (chapter == null) {
							LogRoot.debug("tr", "chapter is null!!!..." + shelfItemData.getTitle() + ":" + i);
						} else {
							String savedPath = PATH.getDownloadedChapterPath(shelfItemData, chapter, quality);
							String chapterUrl = shelfItemData.combineRemoteUrl(chapter, quality);
							DownloadTask.Request request = new DownloadTask.Request(shelfItemData.getBookId(), i,
									chapterUrl, savedPath, quality);
							DownloadSrvFacade.Instance.startDownload(request);
						}
					}
					DownloadSrvFacade.Instance.enableNotification();
					DownloadSrvFacade.Instance.onUpdateCheckNotification(false);
				}
			});
		}
	}

	/**
	 * Checks storage, fetches and saves the full chapter list when needed, and marks the item for
	 * the download list before queueing every chapter.
	 */
	private void downloadAll(final int quality) {
		if (!TingFilesToolkit.hasStorageSpaceFree()) {
			MessageNotifyToolkit.showNoFreeSpaceToast();
		} else {
			if (shelfItemData.isNeedFetchAllChapters()) {
				MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData,
						new TupleAction<List<Chapter>, Integer>() {
							@Override
							public void execute(List<Chapter> chapters, Integer totalChaptersNum) {
								if (chapters == null) {
									MessageNotifyToolkit.showToast(R.string.playlist_fetchlist_failure);
									updateListTitle(1);
								} else {
									shelfItemData.loadChaptersFrom(chapters);
									shelfItemData.setShownInShelf(true);
									shelfItemData.setShownInDownload(true);

									ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);

									downloadAllDirectly(quality);
								}
							}
						});
			} else {
				// 标识为下载作品, 加充下载列表显示
				shelfItemData.setShownInDownload(true);
				ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData, false);

				downloadAllDirectly(quality);
			}
		}
	}

	/**
	 * On a background thread, marks and saves the item again, then queues chapters 0 to
	 * getChaptersNum()-1, skipping indices with no chapter.
	 */
	protected void downloadAllDirectly(final int quality) {
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				// 下载
				int beginIndex = 0;
				int endIndex = shelfItemData.getChaptersNum();
				shelfItemData.setShownInDownload(true);
				shelfItemData.setShownInShelf(true);
				ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);

				DownloadSrvFacade.Instance.disableNotification();
				for (int i = beginIndex; i < endIndex; i++) {
					final Chapter chapter = shelfItemData.getChapterAt(i);
					if (chapter == null) {
						LogRoot.debug("tr", "chapter is null!!!..." + shelfItemData.getTitle() + ":" + i);
						continue;
					}
					String savedPath = PATH.getDownloadedChapterPath(shelfItemData, chapter, quality);
					String chapterUrl = shelfItemData.combineRemoteUrl(chapter, quality);
					DownloadTask.Request request = new DownloadTask.Request(shelfItemData.getBookId(), i, chapterUrl,
							savedPath, quality);
					DownloadSrvFacade.Instance.startDownload(request);
				}
				DownloadSrvFacade.Instance.enableNotification();
				DownloadSrvFacade.Instance.onUpdateCheckNotification(false);
			}
		});
	}

	protected void changeCtlPlayBtnState(boolean b) {
		playerCtlPanel.changeCtlPlayBtnState(b);
	}

	/**
	 * On the dispatcher: if this book is already the player's bag, toggles between resume and
	 * pause and flips the panel button. Otherwise it saves the list quality as last played and
	 * starts a new PlayTask for the item.
	 */
	private void onPlayRaisedFromThisListDirectly() {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				TingPlayerService playerSrv = AppModule.getPlayerService();

				boolean isWillPlayState = playerSrv.isPreparingOrPlaying() ? false : true;
				if (playerSrv.hasMediaBag()
						&& ShelfItemData.isSameBook(playerSrv.getCurrentPlayBag(), shelfItemData)) {
					if (isWillPlayState) {
						changeCtlPlayBtnState(false);
						playerSrv.resume();
					} else {
						changeCtlPlayBtnState(true);
						playerSrv.pause();
					}
				} else {
					shelfItemData.setLastPlayedQuality(getCurrentListQuality());
					ShelfDataRepo.Instance.updateLastPlayedQuality(shelfItemData);
					PlayTask playTask = new PlayTask(shelfItemData);
					playerSrv.play(playTask);
				}
			}
		});
	}

	/**
	 * Local items play at once; online items whose chapter list is incomplete are fetched and
	 * saved first, and a failed fetch shows a toast and does not play.
	 */
	public void onPlayRaisedFromThisList() {
		if (!shelfItemData.isFromOnline()) {
			onPlayRaisedFromThisListDirectly();
		} else {
			if (shelfItemData.isNeedFetchAllChapters()) {
				MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData,
						new TupleAction<List<Chapter>, Integer>() {
							@Override
							public void execute(List<Chapter> chapters, Integer position) {
								if (chapters == null) {
									MessageNotifyToolkit.showToast("获取播放列表失败");
								} else {
									shelfItemData.loadChaptersFrom(chapters);
									shelfItemData.setShownInShelf(true);
									ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);
									onPlayRaisedFromThisListDirectly();
								}
							}
						});
			} else {
				onPlayRaisedFromThisListDirectly();
			}
		}
	}

	@Override
	public void onHeartTicked() {
	}

	/**
	 * 适应键盘事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes, in this order, the quality popup, then the menu, and only then falls
		// through to the default handling; the menu key is always consumed.
		boolean isProcessed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else if (menuPop != null) {
				closeMenu();
			} else {
				isProcessed = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// On the playlist tab the menu key toggles the control mode when this book is the
			// player's bag; otherwise it opens or closes the menu.
			int pos = vpContainer.getCurrentItem();
			if (pos == 0) {
				onSwitchPlaylistMenuState();
			} else {
				switchMenuState();
			}
		} else {
			isProcessed = super.onKeyDown(keyCode, event);
		}
		return isProcessed;
	}

	private void onSwitchPlaylistMenuState() {
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag()) {
			ShelfItemData playBag = srv.getCurrentPlayBag();
			if (ShelfItemData.isSameBook(shelfItemData, playBag)) {
				isMediaCtlAdvanceMode = !isMediaCtlAdvanceMode;
				refreshMediaCtlArea();
				return;
			}
		}
		switchMenuState();
	}

	/**
	 * Toggles the popup menu, using menuPop as the open flag.
	 */
	private void switchMenuState() {
		if (menuPop == null) {
			showMenu();
		} else {
			closeMenu();
		}
	}

	/**
	 * Builds a new menu view each time, with the picture icon chosen by the no-picture setting and
	 * the mode icon by the nightly setting. It starts the shadow fade-in and shows the popup full
	 * width, wrap-content height, at the bottom of layoutRoot. The personal entry finishes the
	 * hosting Activity.
	 */
	private void showMenu() {
		TingMenuView menuView = new TingMenuView(getContext(), this);

		menuView.onActivePersonalHandler = new Runnable() {
			@Override
			public void run() {
				((Activity) getContext()).finish();
			}
		};

		menuPop = new PopupWindowBase(menuView, -1, -2);

		boolean isNoPicMode = PlayerBehavior.isWebPageNoPic();
		int menuPicIcon;
		if (isNoPicMode) {
			menuPicIcon = 4;
		} else {
			menuPicIcon = 3;
		}

		boolean isNightlyMode = PlayerBehavior.isNightlyMode();

		menuView.configIcons(1, 2, menuPicIcon, isNightlyMode ? 5 : 6, 7, 11);

		showShadowLayerAnim();
		menuPop.showAtLocation(layoutRoot, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Does nothing when the menu is closed; otherwise fades the shadow out, dismisses the popup
	 * and clears menuPop so the next toggle opens a new menu.
	 */
	public void closeMenu() {
		if (menuPop != null) {
			hideShadowLayerAnim();
			menuPop.dismiss();
			menuPop = null;
		}
	}

	public void setFromSliderDrawer(boolean b) {
		this.fromSliderDrawer = b;
	}

	@Override
	public void onAdvClose() {
		closeHandler.run();
	}

	@Override
	public void onAdvSetPosition(float x) {
		AppModule.getPlayerService().seekToPercent(x);
	}

	@Override
	public void onAdvPlayPrevious() {
		AppModule.getPlayerService().playPreviousChapter();
	}

	@Override
	public void onAdvPlayNext() {
		AppModule.getPlayerService().playNextChapter();
	}

	@Override
	public void onAdvPlayForward() {
		AppModule.getPlayerService().playForward(5);
	}

	@Override
	public void onAdvPlayBackward() {
		AppModule.getPlayerService().playBackward(5);
	}

	/**
	 * With no bag in the player, runs the full play path of this list without a confirmation;
	 * otherwise toggles pause and resume on the current media, which may be another book.
	 */
	@Override
	public void onAdvPlayOrPause() {
		TingPlayerService srv = AppModule.getPlayerService();
		if (!srv.hasMediaBag()) {
			onPlayOrPauseHandler.run();// 直接播放
		} else {
			if (srv.isPreparingOrPlaying()) {
				srv.pause();
			} else {
				srv.resume();
			}
		}
	}

	/**
	 * Leaves advanced mode for every frame, since the flag is static, and redraws the control
	 * area.
	 */
	@Override
	public void onAdvNormalMode() {
		isMediaCtlAdvanceMode = false;
		refreshMediaCtlArea();
	}

	@Override
	public void onAdvSeqPlay() {

	}

	@Override
	public void onAdvChaptersSchedule() {

	}

	@Override
	public void onAdvTimeSchedule() {

	}

	/**
	 * Only changes visibility when no show animation is flagged as running and the control is not
	 * already visible.
	 */
	private void showAdvancedPlayControl() {
		if (!isAdvanceAniShowing && advancedPlayControl.getVisibility() != View.VISIBLE) {
			advancedPlayControl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only hides the control when no hide animation is flagged as running and it is currently
	 * visible.
	 */
	private void hideAdvancedPlayControl() {
		if (!isAdvanceAniHiding && advancedPlayControl.getVisibility() == View.VISIBLE) {
			advancedPlayControl.setVisibility(View.GONE);
		}
	}

	public void setFirstNav2Playlist(boolean b) {
		this.firstNav2Playlist = b;
	}

	/**
	 * Only for online items whose chapters are already loaded: fetches the remote meta, refetches
	 * and saves the chapter list when the chapter count differs, and stores and shows the new
	 * comment count.
	 */
	private void updateMetaInfo() {
		if (!shelfItemData.isNeedFetchAllChapters()) {
			if (shelfItemData.isFromOnline()) {
				MediaDataService.Instance.fetchChaptersMetaAsync(shelfItemData.getBookId(),
						new Action<RemoteMediaMeta>() {
							@Override
							public void execute(RemoteMediaMeta remoteMeta) {
								int totalChaptersNum = shelfItemData.getChaptersNum();
								if (totalChaptersNum != remoteMeta.getTotalChapterNum()) {
									MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData,
											new TupleAction<List<Chapter>, Integer>() {
												@Override
												public void execute(List<Chapter> chapters, Integer totalChaptersNum) {
													if (chapters != null) {
														shelfItemData.loadChaptersFrom(chapters);
														ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData,
																true);// 更新书籍、章节数
													}
												}
											});
								}
								// update comments num
								int commentsNum = remoteMeta.getCommentsNum();
								shelfItemData.setCommentsNum(commentsNum);
								ShelfDataRepo.Instance.updateCommentsNum(shelfItemData);

								setComments(commentsNum);

							}
						});
			}
		}
	}

	/**
	 * Runs on the dispatcher because callers include the meta callback; it shows the counter area
	 * as "(n)".
	 */
	protected void setComments(final int commentsNum) {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				areaComments.setVisibility(View.VISIBLE);
				tvComments.setText("(" + commentsNum + ")");
			}
		});
	}

	/**
	 * The layer is made visible right after the animation starts, so it also stays visible when
	 * the animation's start callback comes later.
	 */
	public void showShadowLayerAnim() {
		shadowLayer.startAnimation(animShowShadowAnim);
		shadowLayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Clickable is turned off before the fade-out starts, so a tap during the fade does not call
	 * closeMenu again.
	 */
	public void hideShadowLayerAnim() {
		shadowLayer.setClickable(false);
		shadowLayer.startAnimation(animHideShadowAnim);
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

	/**
	 * Refreshes the current tab: the playlist clears the cached book info and marks the data as
	 * not newest before reloading its page, the detail page reloads itself, and any other tab is
	 * reloaded as a web view.
	 */
	@Override
	public void menuRefreshPage() {
		int pos = vpContainer.getCurrentItem();
		if (pos == 0) {
			// playlist page update
			MediaDataService.Instance.invalideCacheBookInfoCache(shelfItemData);
			shelfItemData.hasDataNewest = false;
			playlistView.refreshCurrentPage();
		} else if (pos == 1) {
			mediaDetailPage.reload();
		} else {
			TingWebView webView = (TingWebView) views.get(pos);
			webView.reload();
		}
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

	private void hidePreparingIndicator() {
		playerCtlPanel.setLoadingVisibleOrGone(View.GONE);

		advancedPlayControl.setLoadingVisibleOrGone(View.GONE);
	}

	private void showPreparingIndicator() {
		playerCtlPanel.setLoadingVisibleOrGone(View.VISIBLE);

		advancedPlayControl.setLoadingVisibleOrGone(View.VISIBLE);
	}

	private void normalCurrentTime() {
		playerCtlPanel.clearFlickerAnimation();

		advancedPlayControl.clearFlickerAnimation();
	}

	private void splashCurrentTime() {
		playerCtlPanel.startFlickerAnimation();

		advancedPlayControl.startFlickerAnimation();
	}

	/**
	 * JavaScript bridge for the detail page; it works on the enclosing frame's item and views, so
	 * it is only valid while the frame is bound.
	 */
	class JsInteractivePl extends JsInteractive {

		public JsInteractivePl(TingWebView webView) {
			super(webView);
		}

		/**
		 * The numeric overload converts the id to a string and delegates.
		 */
		@Override
		public void AddMediaToShelf(int mediaId) {
			AddMediaToShelf(mediaId + "");
		}

		/**
		 * Items that are not temporary are put on the shelf at once, or the user is told they are
		 * already there, and no toast follows the chapter fetch. A meta request is then sent, but
		 * only if at least 1000 ms have passed since the previous one. Its result is copied onto
		 * the item before the chapters and the cover are fetched in the background.
		 */
		@Override
		public void AddMediaToShelf(String mediaId) {
			boolean needShowOnChaptersFetched = true;
			if (!shelfItemData.isTempFromOnline()) {
				if (!shelfItemData.isShownInShelf()) {
					shelfItemData.setShownInShelf(true);
					ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);
					MessageNotifyToolkit.showToast(R.string.tip_shelf_addsuccessful);
				} else {
					MessageNotifyToolkit.showToast(R.string.tip_shelf_alreadyadded);
				}
				needShowOnChaptersFetched = false;
			}
			final boolean needShowOnChaptersFetchedFinal = needShowOnChaptersFetched;

			// 一秒内的重复添加不再请求
			if (System.currentTimeMillis() - lastAddmediaTime >= 1000L) {
				lastAddmediaTime = System.currentTimeMillis();

				MediaDataService.Instance.fetchChaptersMetaAsync(shelfItemData.getBookId(),
						new Action<RemoteMediaMeta>() {
							@Override
							public void execute(final RemoteMediaMeta mediaMeta) {
								AppModule.hideIndicator();
								int chaptersNum = mediaMeta.getTotalChapterNum();
								shelfItemData.setChaptersNum(chaptersNum);
								shelfItemData.setKnownMaxChapters(chaptersNum);
								shelfItemData.setTitle(mediaMeta.getMediaName());
								shelfItemData.setAutoUrl(mediaMeta.isAutoPath());
								shelfItemData.setmUpdateState(mediaMeta.isUpdating() ? 1 : 0);
								shelfItemData.setCoverUrl(mediaMeta.getCoverUrl());
								shelfItemData.setIntroduce(mediaMeta.getIntroduce());
								// The remote flag is stored as a boolean: 0 means no high quality
								// and any other value means it exists.
								shelfItemData.setHasHighQuality(mediaMeta.getHasHighQuality() == 0 ? false : true);
								shelfItemData.setAuthor(mediaMeta.getAuthor());
								shelfItemData.setCommentsNum(mediaMeta.getCommentsNum());

								MediaBackgroundDirector.Instance.fetchAndSaveMediaChapters(shelfItemData,
										needShowOnChaptersFetchedFinal);

								// 添加时下载cover
								ShelfDataRepo.Instance.fetchCoverAsync(shelfItemData.getTitle(),
										shelfItemData.getCoverUrl(), new Action<String>() {
									@Override
									public void execute(
											String savedPath) {
									}
								});
							}
						});
			}
		}

		/**
		 * Jumps to the comments tab of the current block of three pages: for current page 1, (1 /
		 * 3) * 3 + 2 gives 2.
		 */
		public void Nav2Comments() {
			AppModule.runOnDispatcher(new Runnable() {
				@Override
				public void run() {
					int i = vpContainer.getCurrentItem() / 3;
					i = i * 3 + 2;
					setTabIndex(i);// 跳到评论的下标
				}
			});
		}

		/**
		 * Posted to the dispatcher so a call from the page script follows the same
		 * confirm-and-play path as the button.
		 */
		public void playOrContinue() {
			AppModule.runOnDispatcher(new Runnable() {
				@Override
				public void run() {
					beginPlayOrContine();
				}
			});
		}

		/**
		 * Opens the same quality dialog as the batch buttons, on the UI thread, for the page or
		 * the whole list.
		 */
		public void downloadAll() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					batchDownloadThisPage();
				}
			});
		}

		/**
		 * Script calls are posted to the UI thread before switching to the playlist tab.
		 */
		public void navigateToPlaylist() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					navigateToPlaylistView();
				}
			});
		}
	}
}
