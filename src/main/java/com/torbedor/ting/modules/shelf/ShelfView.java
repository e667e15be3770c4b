/*
 * A full-page shelf view that lists shelf items ordered by most recent play, shows placeholder art
 * when there are none, and opens a bottom popup menu. onCreate registers this view with the player
 * service and with the shelf data repository, then runs the first query. onDisposeView closes the
 * menu and removes both registrations. A shelf data change runs a new query on the UI thread,
 * while player events only redraw the rows through the existing adapter. Clicking an item checks
 * the local file if there is one, stores the item in ParamsRefPool and opens PlaylistActivity.
 */
package com.torbedor.ting.modules.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.DropdownableListView2;
import com.torbedor.ting.controls.MenuDropdownTip;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.RelativeLayoutEx;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.gui.MenuLifecycleHandler;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.IShelfDataChangedHandler;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.playlist.PlaylistActivity;

import java.io.File;

import tiger.unfamous.R;

public class ShelfView extends RelativeLayoutEx implements IViewLifecycle, IPlayStateCallback, TingMenuView.OperationDelegate {

	/**
	 * The list is tied to the drop-down panel in initialize, so pulling the header down happens
	 * inside this list.
	 */
	private DropdownableListView2 lvBooks;
	/**
	 * Holds the popup only while the menu is open: it is non-null while the menu shows and reset
	 * to null in closeMenu, and switchMenuState and the back key use that null test as the open
	 * flag.
	 */
	private PopupWindowBase menuPop;
	
	/**
	 * Created on the first query, which also sets its click and delete handlers; later queries
	 * only swap its cursor.
	 */
	private ShelfListAdapter shelfListAdapter;
	/**
	 * Added to ShelfDataRepo in onCreate and removed in onDisposeView; only the no-argument
	 * callback starts a new query.
	 */
	private IShelfDataChangedHandler shelfDataChangedObserver;
	
	private View ivEmpty;
	private ImageView ivHolder;
	
	public ShelfView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.page_shelfview_list, this);
		lvBooks = (DropdownableListView2) view.findViewById(R.id.lvBooks);
		MenuDropdownTip ctlDropHeader = (MenuDropdownTip) view.findViewById(R.id.ctlDropHeader);
		DropdownListPanel areaBooks = (DropdownListPanel)view.findViewById(R.id.areaBooks);
		// Binding the header to the panel and the panel to the list lets the drag gesture on the
		// list move the header.
		areaBooks.bindDropHeader(ctlDropHeader);
		this.lvBooks.setDropdownListPanel(areaBooks);
		
		// Letting the drag go at the bottom toggles the menu, the same as the menu key.
		ctlDropHeader.setOnReleaseDragOnBottom(new Runnable() {
			
			@Override
			public void run() {
				switchMenuState();
			}
		});
		
		this.ivEmpty = view.findViewById(R.id.ivEmpty);
		this.ivHolder = (ImageView) view.findViewById(R.id.ivHolder);
		view.findViewById(R.id.btnEmptyNav).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button under the empty placeholder switches the root panel to the online
				// tab.
				RootPanel.Instance.activeOnlineNavTab();
			}
		});
		
		this.lvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
			
		});
		
		this.lvBooks.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				return false;
			}
		});
		
		this.shelfDataChangedObserver = new IShelfDataChangedHandler() {

			@Override
			public void onDataChanged() {
				ShelfView.this.requeryBookShelfs();
			}

			@Override
			public void onDataChanged(String propertyName) {
				
			}
			
		};
	}

	@Override
	public String getViewId() {
		return "shelf_view";
	}

	@Override
	public void onActive() {
		
	}

	@Override
	public void onDeactive() {
		
	}
	
	/**
	 * runOnUiThread runs the query at once on the UI thread and queues it from any other thread,
	 * so observer callbacks change views only on the UI thread; the context must be an Activity
	 * for the cast to succeed.
	 */
	private void requeryBookShelfs() {
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				requeryBookShelfsSync();
			}
		});
	}
	
	private void requeryBookShelfsSync() {
		Cursor cursor = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayed();
		
		// With zero rows the empty view and placeholder art are shown; otherwise the holder image
		// is cleared and the empty view is hidden.
		if(cursor.getCount() == 0) {
			ivEmpty.setVisibility(View.VISIBLE);
			this.ivHolder.setImageResource(R.drawable.no_more_art);
			this.lvBooks.setVisibility(View.VISIBLE);
		} else {
			this.lvBooks.setVisibility(View.VISIBLE);
			this.ivHolder.setImageBitmap(null);
			ivEmpty.setVisibility(View.GONE);
		}
		
		// The null test keeps the handlers from being attached again on every later query, which
		// only calls changeCursor.
		if(shelfListAdapter == null) {
			shelfListAdapter = new ShelfListAdapter(getContext(), cursor);
			this.lvBooks.setAdapter(shelfListAdapter);
			
			shelfListAdapter.setOnItemClickHandler(new Action<ShelfItemData>() {
							
				@Override
				public void execute(ShelfItemData itemData) {
					onShelfItemClicked(itemData);	
				}
			});
			
			shelfListAdapter.setOnItemDeleteHandler(new Action<ShelfItemData>() {
				
				@Override
				public void execute(ShelfItemData itemData) {
					onShelfItemDelete(itemData);	
				}
			});			
		} else
			shelfListAdapter.changeCursor(cursor);
	}
	
	/**
	 * Items not from online must point to an existing, readable file, or a toast is shown and
	 * nothing opens; online items skip the file check.
	 */
	public void onShelfItemClicked(ShelfItemData itemData) {
		//检查本地
		if(!itemData.isFromOnline()) {
			String path = itemData.getLocalPath();
			File pathF = new File(path);
			if(!pathF.exists()) {
				MessageNotifyToolkit.showToast(R.string.tip_shelfmedia_not_exist);
				return;
			}
			if(!pathF.canRead()) {
				MessageNotifyToolkit.showToast(R.string.tip_shelfmedia_cannot_access);
				return;
			}
		}
		
		Activity act = this.getActivity();
		Intent intent = new Intent(this.getContext(), PlaylistActivity.class);
		// The item object goes through ParamsRefPool under "media_meta" rather than as an intent
		// extra; the intent only carries the flag asking PlaylistActivity to show the playlist.
		ParamsRefPool.Instance
			.addParam("media_meta", itemData);
		intent.putExtra("need_shown_playlist", true);
		AppModule.navigateToActivity(act, intent, R.anim.transition_slide_in_bottom2top, R.anim.transition_slide_out_bottom2top);
	}
	
	/**
	 * Confirmation and deletion are both left to MediaBackgroundDirector.
	 */
	protected void onShelfItemDelete(ShelfItemData itemData) {
		MediaBackgroundDirector.Instance.confirmAndDeleteShelfItem(itemData);
	}
	
	/**
	 * The observers are registered before the first query, so a data change after registration
	 * still leads to another query.
	 */
	@Override
	public void onCreate() {
		TingPlayerService srv =  AppModule.getPlayerService();
		srv.registerPlayStateObserver(this);
		
		ShelfDataRepo.Instance.
			addDataChangledObserver(shelfDataChangedObserver);
		
		this.requeryBookShelfs();
	}

	@Override
	public void onDisposeView() {
		// Closing the menu first hides the shadow layer and dismisses the popup before the
		// observers are removed.
		closeMenu();
		
		TingPlayerService srv =  AppModule.getPlayerService();
		srv.unregisterPlayStateObserver(this);
		
		ShelfDataRepo.Instance.
		removeDataChangedObserver(shelfDataChangedObserver);
	}
	
	/**
	 * The preparing, progress, seek, buffering and heartbeat callbacks are ignored; the
	 * state-changing ones only redraw the rows.
	 */
	@Override
	public void onMediaPrepared(long duration) {
		updateShelfAdapter();
	}

	@Override
	public void onHeartTicked() {
		
	}

	@Override
	public void onMediaPreparing() {
		
	}

	@Override
	public void onMediaError(int what, int extra) {
		updateShelfAdapter();
	}

	@Override
	public void onBufferingProgressChanged(int percent) {
		
	}

	@Override
	public void onSeekCompleted() {
		
	}

	@Override
	public void onMediaEnd() {
		updateShelfAdapter();
	}

	@Override
	public void onPlayerStateChanged(int newState) {
		updateShelfAdapter();
	}

	@Override
	public void onPlayBagEnd() {
		updateShelfAdapter();
	}

	/**
	 * The adapter is created by the first query, which onCreate starts, so this needs that query
	 * to have run.
	 */
	private void updateShelfAdapter() {
		shelfListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlayPositionChanged(int percent, long position) {
		
	}
	
	/**
	 * Does nothing when no menu is open; clearing menuPop lets the next toggle open a fresh menu.
	 */
	private void closeMenu() {
		if(menuPop != null) {
			RootPanel.Instance.hideShadowLayerAnim();
			menuPop.dismiss();
			menuPop = null;
		}
	}
	
	/**
	 * A new menu view and popup are built on each opening, at full width and content height.
	 */
	private void showMenu() {
		TingMenuView menuView = new TingMenuView(getContext(), this);
		menuPop = new PopupWindowBase(
				menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		boolean isNightlyMode = PlayerBehavior.isNightlyMode();
		// icon states: day/night switch, setting, refresh, subscribe
		menuView.configIcons(
				isNightlyMode ? 5 : 6, 
						10,
						7, 
						11);
		
		RootPanel.Instance.showShadowLayerAnim();
		// When the root panel asks to hide the menu, the handler removes itself before closing, so
		// it fires only once.
		RootPanel.Instance.setMenuLifecycleHandler(new MenuLifecycleHandler() {
			
			@Override
			public void doHideMenu() {
				RootPanel.Instance.setMenuLifecycleHandler(null);
				closeMenu();
			}
		});
		
		menuPop.showAtLocation(RootPanel.getLayoutRoot(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Back is consumed only while the menu is open; the menu key is always consumed and toggles
	 * the menu; every other key, including back with no menu, goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && menuPop != null) {
			closeMenu();
		} 
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			switchMenuState();
		} 
		else 
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}

	private void switchMenuState() {
		if(menuPop == null)
			showMenu();
		else
			closeMenu();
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
		// closeMenu is passed as the Runnable that the clear-all confirmation runs.
		MediaBackgroundDirector.Instance.confirmClearAllInShelf(new Runnable() {
			
			@Override
			public void run() {
				closeMenu();
			}
		});
	}

	@Override
	public void menuExitApp() {
		AppModule.exitApp();
	}
}
