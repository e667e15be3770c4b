/*
 * Message center page that lists shelf books with chapters the user has not seen yet, in a grid of
 * columnNum columns, or shows an empty-state image and a button that leads to the online tab. The
 * list is built off the UI thread, the visibility changes are sent to the dispatcher, and the list
 * is rebuilt whenever the shelf repository reports a change between onCreate and onDisposeView.
 * Opening a book or choosing "clear all" marks its chapters as known by copying the chapter count
 * into the known maximum. A popup menu is toggled with the menu key or by dragging the drop
 * header; menuPop being null means the menu is closed.
 */
package com.torbedor.ting.modules.notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.DropdownableListView2;
import com.torbedor.ting.controls.ListGridViewAdapter;
import com.torbedor.ting.controls.MenuDropdownTip;
import com.torbedor.ting.controls.MessageNotifyToolkit;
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
import com.torbedor.ting.modules.playlist.PlaylistActivity;

import java.util.ArrayList;

import tiger.unfamous.R;

/**
 * 消息中心页面
 *
 */
public class NotificationCenterView extends RelativeLayout implements IViewLifecycle, IShelfDataChangedHandler, TingMenuView.OperationDelegate {

	private int columnNum=4;

	private ImageView ivHolder;
	private View ivEmpty;
	private DropdownableListView2 gvUpdatedBooks;
	private UpdateBooksNotificationAdapter dataAdapter;
	private ListGridViewAdapter<ShelfItemData> gridAdapter;

	private PopupWindowBase menuPop;
	
	public NotificationCenterView(Context context) {
		super(context);

		this.initialize();
	}

	/**
	 * Runs refreshViewDataSync through ParallelOperator so that the database query does not run in
	 * the calling code.
	 */
	public void refreshViewDataAsync(){
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshViewDataSync();
			}
		});

	}

	/**
	 * Each call replaces dataAdapter and gridAdapter, so click handlers and
	 * clearNotificationsAsync always use the latest list. Only items with unknown chapters are
	 * kept.
	 */
	public void refreshViewDataSync(){
		ShelfDataRepo dataRepo=ShelfDataRepo.Instance;

		Cursor cursor=dataRepo.queryShelfItemsByRecentPlayedRemoteItem();
		ArrayList<ShelfItemData> items=new ArrayList<ShelfItemData>();
		while(cursor.moveToNext()){
			ShelfItemData itemData=dataRepo.parseFromCursor(cursor);
			if(itemData.hasUnknowChapters()==false)
				continue;

			items.add(itemData);
		}
		cursor.close();

		final int nItems=items.size();

		dataAdapter=new UpdateBooksNotificationAdapter(getContext(),items);
		gridAdapter=new ListGridViewAdapter<ShelfItemData>(getContext(),columnNum,dataAdapter);
		gridAdapter.bindGrid(gvUpdatedBooks);

		gridAdapter.setOnItemClickHandler(new Action<Integer>() {
			@Override
			public void execute(Integer obj) {
				ShelfItemData dataItem=dataAdapter.getItem(obj);
				onChooseItem(dataItem);
			}
		});

		// nItems is copied into a final local so the dispatcher task sees the count from this
		// refresh. When it is 0, the empty image and hint are shown and the grid is hidden.
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				if(nItems==0){
					ivEmpty.setVisibility(View.VISIBLE);
					ivHolder.setImageResource(R.drawable.no_work_to_update);

					gvUpdatedBooks.setVisibility(View.GONE);
				}else{
					ivHolder.setImageBitmap(null);
					gvUpdatedBooks.setVisibility(View.VISIBLE);
					ivEmpty.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initialize() {
		View view= LayoutInflater.from(getContext()).inflate(R.layout.page_notificationcenter, this);

		ivEmpty=view.findViewById(R.id.ivEmpty);
		ivHolder=(ImageView)view.findViewById(R.id.ivHolder);
		view.findViewById(R.id.btnEmptyNav).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RootPanel.Instance.activeOnlineNavTab();
			}
		});

		gvUpdatedBooks=(DropdownableListView2)view.findViewById(R.id.gvUpdatedBooks);

		MenuDropdownTip ctlDropHeader=(MenuDropdownTip)view.findViewById(R.id.ctlDropHeader);
		DropdownListPanel areaBooks=(DropdownListPanel)view.findViewById(R.id.areaBooks);
		areaBooks.bindDropHeader(ctlDropHeader);

		gvUpdatedBooks.setDropdownListPanel(areaBooks);

		ctlDropHeader.setOnReleaseDragOnBottom(new Runnable() {
			@Override
			public void run() {
				switchMenuState();
			}
		});
	}

	@Override
	public String getViewId() {
		return "notification_center_view";
	}

	@Override
	public void onActive() {
	}

	@Override
	public void onDeactive() {
	}

	/**
	 * Registers for shelf changes before the first load; onDisposeView removes the same observer,
	 * and the two calls must stay paired.
	 */
	@Override
	public void onCreate() {
		ShelfDataRepo.Instance.addDataChangledObserver(this);

		refreshViewDataAsync();
	}

	@Override
	public void onDisposeView() {
		ShelfDataRepo.Instance.removeDataChangedObserver(this);
	}

	/**
	 * Marks the book as seen before opening it, then passes the item to PlaylistActivity through
	 * ParamsRefPool under "media_meta" instead of through the intent.
	 */
	private void onChooseItem(ShelfItemData dataItem) {
		dataItem.setKnownMaxChapters(dataItem.getChaptersNum());
		ShelfDataRepo.Instance.insertOrUpdateShelfItemAsync(dataItem,false);

		Intent intent = new Intent(AppModule.getCurrentActivity(),PlaylistActivity.class);
		ParamsRefPool.Instance.addParam("media_meta", dataItem);
		intent.putExtra("need_shown_playlist",true);
		intent.putExtra("need_shown_last_page",true);
		AppModule.navigateToActivity(intent,R.anim.transition_slide_in_bottom2top,R.anim.transition_slide_out_bottom2top);
	}

	@Override
	public void onDataChanged(String dataKey) {

	}

	@Override
	public void onDataChanged() {
		refreshViewDataAsync();
	}

	@Override
	public void menuOnExitMenu() {
		this.closeMenu();
	}

	@Override
	public void menuGoSetting() {

	}

	@Override
	public void menuSubscribe() {

	}

	@Override
	public void menuUnsubscribe() {

	}

	@Override
	public void menuRefreshPage() {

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

	/**
	 * The page is cleared only after the user confirms; the null argument means nothing runs on
	 * cancel.
	 */
	@Override
	public void menuClearAll() {
		MessageNotifyToolkit.showConfirmDialog("确认", "要清空所有更新提示吗？", new Runnable() {
			@Override
			public void run() {
				clearNotificationsAsync();
				closeMenu();
			}
		},null);
	}

	/**
	 * Reads dataAdapter in a background task; the rows are refreshed by invalidating gridAdapter
	 * rather than by reloading.
	 */
	private void clearNotificationsAsync(){
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				ShelfDataRepo shelfDataRepo=ShelfDataRepo.Instance;
				int itemCount=dataAdapter.getCount();
				for(int i=0;i<itemCount;i++){
					ShelfItemData itemData=dataAdapter.getItem(i);
					int chapterNums=itemData.getChaptersNum();
					itemData.setKnownMaxChapters(chapterNums);
					shelfDataRepo.updateKnownMaxChapters(itemData);
				}

				gridAdapter.notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public void menuExitApp() {
		AppModule.exitApp();
	}

	/**
	 * Safe to call when no menu is open. Clearing menuPop is what lets switchMenuState open the
	 * menu again.
	 */
	private void closeMenu(){
		if(menuPop!=null){
			RootPanel.Instance.hideShadowLayerAnim();
			menuPop.dismiss();
			menuPop=null;
		}
	}

	private void showMenu(){
		TingMenuView menu_view=new TingMenuView(getContext(),this);
		menuPop=new PopupWindowBase(menu_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// 配置菜单
		boolean isNightlyMode=false;
		isNightlyMode=PlayerBehavior.isNightlyMode();
		menu_view.configIcons(isNightlyMode?5:6
				,10
				,7
				,11);
		RootPanel.Instance.showShadowLayerAnim();
		// If RootPanel hides the menu on its own, the handler removes itself and closes the popup,
		// which keeps menuPop in step.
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
	 * Back is consumed only while the menu is open; the menu key always toggles it. Both paths
	 * return true, and every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		if(keyCode==KeyEvent.KEYCODE_BACK
				&& menuPop!=null){
			closeMenu();
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			switchMenuState();
		}else{
			result=super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void switchMenuState(){
		if(menuPop==null){
			showMenu();
		}else{
			closeMenu();
		}
	}


	

}
