/*
 * A page listing downloaded books, driven by the IViewLifecycle calls. onCreate registers player
 * and shelf-data observers and runs the first query. onActive and onDeactive add and remove a
 * download-facade add/remove handler. onDisposeView unregisters the observers. Every requery hops
 * to the UI thread. The first query creates the adapter and wires its four row handlers, and later
 * queries only swap the cursor. Rows can open a detail activity, delete with confirmation, or
 * start and pause downloads. A popup menu is toggled by the menu key or by releasing the drop
 * header at the bottom.
 */
package com.torbedor.ting.modules.downloads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.DropdownableListView2;
import com.torbedor.ting.controls.MenuDropdownTip;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.gui.MenuLifecycleHandler;
import com.torbedor.ting.gui.PopupWindowBase;
import com.torbedor.ting.gui.RootPanel;
import com.torbedor.ting.gui.TingMenuView;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.IShelfDataChangedHandler;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;
import com.torbedor.ting.modules.media.TingPlayerService;

import java.util.List;

import tiger.unfamous.R;

public class DownloadsView extends RelativeLayout implements IViewLifecycle
														   , IPlayStateCallback
														   , TingMenuView.OperationDelegate
{
	public DownloadsView(Context context) {
		super(context);
		initialize();
	}
	
	private DropdownableListView2 lvBooks;
	private DownloadedMajorAdapter downloadMediaMajorAdapter;
	/**
	 * Kept in a field so that onDeactive can unregister the same instance that onActive
	 * registered.
	 */
	private Runnable downloadMajorItemsAddOrRemoveHandler;	
	
	private View ivEmpty;
	private ImageView ivHolder;
	
	private void initialize()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with this as the root attaches the page layout directly inside this
		// RelativeLayout.
		View rootView = inflater.inflate(R.layout.page_download_major, this);
		
		lvBooks = (DropdownableListView2) rootView.findViewById(R.id.lvDownloads);
			
		final MenuDropdownTip ctlDropHeader = (MenuDropdownTip) rootView.findViewById(R.id.ctlDropHeader);
		DropdownListPanel areaBooks = (DropdownListPanel) rootView.findViewById(R.id.areaBooks);
		// The header is bound to the panel and the panel to the list, so dragging the list drives
		// the header. Releasing the drag at the bottom toggles the menu.
		areaBooks.bindDropHeader(ctlDropHeader);
		lvBooks.setDropdownListPanel(areaBooks);
		ctlDropHeader.setOnReleaseDragOnBottom(new Runnable() {
			@Override
			public void run()
			{
				switchMenuState();				
			}
		});
		
		this.ivEmpty = rootView.findViewById(R.id.ivEmpty);
		ivHolder = (ImageView)rootView.findViewById(R.id.ivHolder);
		View btnEmptyNav = rootView.findViewById(R.id.btnEmptyNav); 
		btnEmptyNav.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				// The empty-state button switches the root panel to the online navigation tab.
				RootPanel.Instance.activeOnlineNavTab();
			}
		});
		
		downloadMajorItemsAddOrRemoveHandler = new Runnable() {
			@Override
			public void run()
			{
				requeryDownloadMajorList();
			}			
		};
		
		// Only the no-argument onDataChanged triggers a requery; the overload that takes an event
		// type does nothing.
		shelfDataChangedObserver = new IShelfDataChangedHandler() {			
			@Override
			public void onDataChanged()
			{
				requeryDownloadMajorList();
			}
			
			@Override
			public void onDataChanged(String eventType) {		
			}
		};
	}

	@Override
	public String getViewId()
	{
		return "download_major_view";
	}
	
	@Override
	public void onActive()
	{
		DownloadSrvFacade.Instance.registerItemsAddOrRemoveHandler(downloadMajorItemsAddOrRemoveHandler);
		
		// The static flag is consumed here. It is cleared before refresh, so one change causes one
		// refresh even if onActive runs again.
		if(hasLocalFilesChanged){
			LogRoot.debug("tr", "DownloadView.onActive--->requeryDownloadMajorList..." + hasLocalFilesChanged);
			hasLocalFilesChanged=false;
			refresh();
		}
	}
	
	private void refresh(){
		// Calls notifyCacheInvalide before requerying, so rows are rebuilt after that call rather
		// than from earlier cached DownloadShelfItemData.
		DownloadShelfItemData.notifyCacheInvalide();
		requeryDownloadMajorList();		
	}

	@Override
	public void onDeactive()
	{
		DownloadSrvFacade.Instance.unregisterItemsAddOrRemoveHandler(downloadMajorItemsAddOrRemoveHandler);		
	}

	@Override
	public void onCreate()
	{
		TingPlayerService srv = AppModule.getPlayerService();
		srv.registerPlayStateObserver(this);
		
		ShelfDataRepo.Instance.addDataChangledObserver(shelfDataChangedObserver);
		
		// The first query is also the one that creates and wires the adapter.
		requeryDownloadMajorList();
	}

	@Override
	public void onHeartTicked()
	{
	}

	@Override
	public void onDisposeView()
	{
		TingPlayerService srv = AppModule.getPlayerService();
		srv.unregisterPlayStateObserver(this);
		
		ShelfDataRepo.Instance.removeDataChangedObserver(shelfDataChangedObserver);
	}
	
	/**
	 * Posting through Activity.runOnUiThread lets observers call this from any thread; on the UI
	 * thread it runs at once. The context must be an Activity or the cast throws
	 * ClassCastException.
	 */
	private void requeryDownloadMajorList()
	{		
		((Activity)getContext()).runOnUiThread(new Runnable() {			
			@Override
			public void run()
			{
				requeryDownloadMajorListOnMainThread();
			}
		});		
	}
	
	private void requeryDownloadMajorListOnMainThread()
	{
		Cursor cursor = ShelfDataRepo.Instance.queryDownloadedShelfItems();
		
		// With zero rows, the placeholder image is shown and the list is hidden. Otherwise the
		// list is shown and the placeholder bitmap is released by setting it to null.
		if(cursor.getCount()==0){
			ivEmpty.setVisibility(View.VISIBLE);
			ivHolder.setImageResource(R.drawable.no_work_to_download);
			lvBooks.setVisibility(View.GONE);
		}else{
			lvBooks.setVisibility(View.VISIBLE);
			ivHolder.setImageBitmap(null);
			ivEmpty.setVisibility(View.GONE);
		}
		
		// The adapter is built only once. Later cursors go through changeCursor, which closes the
		// old one, so the adapter owns every cursor queried here.
		if (downloadMediaMajorAdapter == null)
		{
			downloadMediaMajorAdapter = new DownloadedMajorAdapter(getContext(), cursor);
			this.lvBooks.setAdapter(downloadMediaMajorAdapter);
			
			downloadMediaMajorAdapter.setOnItemClickHandler(new Action<DownloadShelfItemData>() {
				@Override
				public void execute(DownloadShelfItemData itemData)
				{
					onShelfItemClicked(itemData);				
				}
			});
			
			downloadMediaMajorAdapter.setOnBeginDownloadHandler(new Action<DownloadShelfItemData>() {
				@Override
				public void execute(DownloadShelfItemData itemData)
				{
					beginDownload(itemData);
				}
			});
			
			downloadMediaMajorAdapter.setOnPauseDownloadHandler(new Action<DownloadShelfItemData>() {
				@Override
				public void execute(DownloadShelfItemData itemData)
				{
					pauseDownload(itemData);				
				}
			});
			
			downloadMediaMajorAdapter.setOnItemDeleteHandler(new Action<DownloadShelfItemData>() {				
				@Override
				public void execute(DownloadShelfItemData itemData)
				{
					onShelfItemDelete(itemData);										
				}
			});
		} else
		{
			downloadMediaMajorAdapter.changeCursor(cursor);
		}
	}

	protected void onShelfItemDelete(DownloadShelfItemData itemData)
	{
		MediaBackgroundDirector.Instance.confirmAndDeleteDownloadItem(itemData.getShelfItemData());
	}

	/**
	 * A confirmation dialog is shown only when a mobile connection exists and traffic protection
	 * is on. Its cancel action is null, so declining starts nothing. In every other case the
	 * download starts at once.
	 */
	public void beginDownload(final DownloadShelfItemData itemData)
	{	    
        InternetStateMgr mgr = InternetStateMgr.getInstance(null);
        boolean hasMobile = mgr.hasMobile();
        if(hasMobile && PlayerBehavior.isTrafficProtectionEnable())
        {
	        MessageNotifyToolkit.showConfirmDialog(R.string.tip_confirm_title,R.string.trafficprotection_confirm_download,
	        	new Runnable() {			
					@Override
					public void run()
					{
						directBeginDownload(itemData);										
					}
				}, null);
        }
        else
        {
        	directBeginDownload(itemData);
        }
	}

	protected void directBeginDownload(DownloadShelfItemData itemData)
	{
		// With no free storage, a toast is shown and no task is started.
		if (!TingFilesToolkit.hasStorageSpaceFree())
		{
			MessageNotifyToolkit.showNoFreeSpaceToast();
        }
		else
		{	        
	        ShelfItemData shelfItem = itemData.getShelfItemData();
	        // Every pending task row for the book is restarted from its stored request; a book
	        // with no rows starts nothing.
	        List<DownloadTask> taskList = DownloadingItemsRepo.Instance.queryDownloadingItemsByBookId(shelfItem.getBookId());
	        
	        for (DownloadTask task : taskList)
	        {
				DownloadTask.Request request = task.getRequest();
				DownloadSrvFacade.Instance.startDownload(request);
	        }
		}
	}
	
	protected void pauseDownload(DownloadShelfItemData itemData)
	{
		ShelfItemData shelfItemData = itemData.getShelfItemData();
		// Pausing works by book id, so all of that book's downloads stop, not just one file.
		DownloadSrvFacade.Instance.stopDownloadByRequestBookId(shelfItemData.getBookId());
	}

	protected void onShelfItemClicked(DownloadShelfItemData itemData)
	{
		Intent intent = new Intent(AppModule.getCurrentActivity(), DownloadLocalMgrView.class);
		// The detail activity receives the book id under the "book_id" extra.
		intent.putExtra("book_id", itemData.getShelfItemData().getBookId());
		AppModule.navigateToActivity(intent, R.anim.transition_slide_in_bottom2top, R.anim.transition_slide_out_bottom2top);
	}

	@Override
	public void onMediaPrepared(long duration) {
	}

	@Override
	public void onMediaError(int errorCode, int errorType)
	{		
	}

	@Override
	public void onMediaPreparing() {
	}

	@Override
	public void onBufferingProgressChanged(int bufferedPercent)
	{		
	}

	@Override
	public void onSeekCompleted()
	{		
	}

	@Override
	public void onMediaEnd()
	{		
		// Playback callbacks only repaint rows, so bindView re-evaluates which book is marked as
		// playing.
		updateShelfAdapter();
	}

	@Override
	public void onPlayerStateChanged(int newState)
	{
		updateShelfAdapter();		
	}

	@Override
	public void onPlayBagEnd()
	{		
		updateShelfAdapter();
	}

	@Override
	public void onPlayPositionChanged(int totalDurationMs, long playedDurationMs)
	{		
	}
	
	/**
	 * notifyDataSetChanged rebinds the visible rows without requerying. It relies on the adapter
	 * already existing, which the query in onCreate ensures.
	 */
	private void updateShelfAdapter()
	{
		downloadMediaMajorAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void menuOnExitMenu()
	{
		closeMenu();
	}

	@Override
	public void menuGoSetting()
	{
	}

	@Override
	public void menuRefreshPage()
	{		
	}

	@Override
	public void menuSubscribe()
	{		
	}

	@Override
	public void menuUnsubscribe()
	{		
	}

	@Override
	public void menuSwitchToPicPageMode()
	{		
	}

	@Override
	public void menuSwitchToNoPicPageMode()
	{		
	}

	@Override
	public void menuSwitchToDailyMode()
	{		
	}

	@Override
	public void menuSwitchToNightlyMode()
	{				
	}

	@Override
	public void menuBeginBatchDownload()
	{
		// Batch start and pause act on all downloads through the facade, not only on the rows
		// shown here.
		DownloadSrvFacade.Instance.startDownloadAll();
	}

	@Override
	public void menuPauseBatchDownload()
	{
		DownloadSrvFacade.Instance.stopDownloadAll();
	}

	@Override
	public void menuClearAll()
	{		
	}

	@Override
	public void menuExitApp()
	{
		AppModule.exitApp();		
	}

	private PopupWindowBase menuPop;
	private IShelfDataChangedHandler shelfDataChangedObserver;
	private IFileDownloadObserver downloadEventsHandler;
	/**
	 * Static and public, so it is shared by every instance; it is read and cleared in onActive.
	 */
	public static boolean hasLocalFilesChanged = false;

	/**
	 * Setting menuPop to null marks the menu as closed, which switchMenuState and onKeyDown test.
	 */
	private void closeMenu()
	{
		RootPanel.Instance.hideShadowLayerAnim();
		menuPop.dismiss();
		menuPop = null;
	}

	private void showMenu()
	{
		TingMenuView menuView = new TingMenuView(getContext(), this);

		menuPop = new PopupWindowBase(menuView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		menuView.configIcons(8, 9, 7, 11);

		RootPanel.Instance.showShadowLayerAnim();

		// The handler clears itself from RootPanel before closing, so a later hide request does
		// not call closeMenu again.
		RootPanel.Instance.setMenuLifecycleHandler(new MenuLifecycleHandler()
		{
			@Override
			public void doHideMenu()
			{
				RootPanel.Instance.setMenuLifecycleHandler(null);
				closeMenu();
			}
		});

		menuPop.showAtLocation(RootPanel.getLayoutRoot(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the menu is open; otherwise it falls through to super. The
		// menu key always toggles the menu and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && menuPop != null)
		{
			closeMenu();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			switchMenuState();
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}

	private void switchMenuState()
	{
		if (menuPop == null)
		{
			showMenu();
		} else
		{
			closeMenu();
		}
	}
}
