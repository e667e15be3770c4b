/*
 * A slide-up menu panel whose entries each forward a click to an OperationDelegate supplied by the
 * host. Most entries also call menuOnExitMenu so the host can close the menu. The toggle entries
 * instead hide themselves and show their opposite: day/night mode and picture/no-picture page
 * mode. iconsDictionary maps each Icons constant to its entry view, and configIcons, addIconId and
 * removeIcon use it to switch entries between VISIBLE and GONE. dispose swaps the delegate for a
 * do-nothing adapter, so clicks that arrive after the menu is closed have no effect.
 */
package com.torbedor.ting.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.IDispose;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.TingSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tiger.unfamous.R;

public class TingMenuView extends RelativeLayout implements IDispose {
	/**
	 * Keys are the eleven Icons constants, filled at the end of initialize; removeIcon and
	 * addIconId call get(...) without a check, so an id outside these keys gives a
	 * NullPointerException.
	 */
	private Map<Integer, View> iconsDictionary;
	private TextView ivPersonal;

	/**
	 * Read at click time through TingMenuView.this, so replacing it in dispose changes where every
	 * existing listener sends its calls.
	 */
	private OperationDelegate eventsHandler;
	private View menuBatchDownload;
	private View menuBatchPause;
	private View menuClearAll;
	private View menuDaily;
	private View menuExit;
	private View menuNightly;
	private View menuPageAddFav;
	private View menuPageNoPic;
	private View menuPagePic;
	private View menuPageRefresh;
	private View menuSetting;

	/**
	 * Optional hook that only the bottom-area click runs, after the personal nav is activated and
	 * before the menu exits; dispose clears it.
	 */
	public Runnable onActivePersonalHandler;
	public TingMenuView(Context context, OperationDelegate eventsHandler) {
		super(context);
		this.eventsHandler = eventsHandler;
		initialize();
	}

	private void initialize() {
		iconsDictionary = new HashMap<Integer, View>();

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// With this as the root, the layout is attached to this view and the call returns this, so
		// the lookups below search the menu itself.
		View view = layoutInflater.inflate(R.layout.ctl_menu, this);

		view.findViewById(R.id.bottomArea).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Order matters: dispose runs last, so menuOnExitMenu still reaches the
						// real delegate rather than the no-op adapter.
						RootPanel.Instance.activePersonalNav();
						if (onActivePersonalHandler != null) {
							onActivePersonalHandler.run();
						}
						
						TingMenuView.this.eventsHandler.menuOnExitMenu();

						dispose();
					}
				});

		menuBatchDownload = view.findViewById(R.id.menuBatchDownload);
		menuBatchPause = view.findViewById(R.id.menuBatchPause);
		menuClearAll = view.findViewById(R.id.menuClearAll);
		menuDaily = view.findViewById(R.id.menuDaily);
		menuExit = view.findViewById(R.id.menuExit);
		menuNightly = view.findViewById(R.id.menuNightly);
		menuPageAddFav = view.findViewById(R.id.menuPageAddFav);
		menuPageNoPic = view.findViewById(R.id.menuPageNoPic);
		menuPagePic = view.findViewById(R.id.menuPagePic);
		menuPageRefresh = view.findViewById(R.id.menuPageRefresh);
		menuSetting = view.findViewById(R.id.menuSetting);
		ivPersonal = (TextView) view.findViewById(R.id.tvPersonal);
		// The nickname is read once, at build time; a later change to the account name is not
		// shown until the menu is rebuilt.
		ivPersonal.setText(TingAccount.getNickname());

		menuBatchDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuBeginBatchDownload();
				TingMenuView.this.eventsHandler.menuOnExitMenu();
			}
		});

		menuBatchPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuPauseBatchDownload();
				TingMenuView.this.eventsHandler.menuOnExitMenu();
			}
		});

		// Unlike most entries, this one does not call menuOnExitMenu, so the menu stays open after
		// clearing.
		menuClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuClearAll();
			}
		});

		menuDaily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The setting is stored before the delegate is told, then the two mode entries
				// swap visibility. The current activity must be a TingActivityBase, or the cast
				// below throws ClassCastException.
				PlayerBehavior.setIsNightlyMode(false);
				
				TingMenuView.this.eventsHandler.menuSwitchToDailyMode();
				TingMenuView.this.removeIcon(Icons.Switch2DailyView);
				TingMenuView.this.addIconId(Icons.Switch2NightlyView);
				
				TingActivityBase act = (TingActivityBase) AppModule.getCurrentActivity();
				act.refreshScreenBrightness();
			}
		});

		menuExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured once, so both calls go to the same delegate even if the field is
				// replaced between them; the menu is closed before the app exits.
				OperationDelegate currentEventsHandler = TingMenuView.this.eventsHandler;
				currentEventsHandler.menuOnExitMenu();
				currentEventsHandler.menuExitApp();
			}
		});

		menuNightly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerBehavior.setIsNightlyMode(true);
				
				TingMenuView.this.eventsHandler.menuSwitchToNightlyMode();
				TingMenuView.this.removeIcon(Icons.Switch2NightlyView);
				TingMenuView.this.addIconId(Icons.Switch2DailyView);
				
				TingActivityBase act = (TingActivityBase) AppModule.getCurrentActivity();
				act.refreshScreenBrightness();
			}
		});
		
		menuPageAddFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuSubscribe();
				TingMenuView.this.eventsHandler.menuOnExitMenu();
			}
		});

		menuPageNoPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picture-mode entries leave the menu open; only the visible entry flips.
				TingMenuView.this.eventsHandler.menuSwitchToNoPicPageMode();
				// Hides this entry and shows the opposite one, so only one of the two picture-mode
				// entries is visible.
				TingMenuView.this.removeIcon(Icons.Page_Switch2NoPic);
				TingMenuView.this.addIconId(Icons.Page_Switch2Pic);
			}
		});

		menuPagePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuSwitchToPicPageMode();
				TingMenuView.this.removeIcon(Icons.Page_Switch2Pic);
				TingMenuView.this.addIconId(Icons.Page_Switch2NoPic);
			}
		});

		menuPageRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuRefreshPage();
				TingMenuView.this.eventsHandler.menuOnExitMenu();
			}
		});

		menuSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TingMenuView.this.eventsHandler.menuGoSetting();
				TingMenuView.this.eventsHandler.menuOnExitMenu();

				// Navigation happens here after the delegate is told, using a bottom-to-top slide
				// for both enter and exit.
				AppModule.navigateToActivity(TingSettingActivity.class,
						R.anim.transition_slide_in_bottom2top,
						R.anim.transition_slide_out_bottom2top);
			}
		});
		
		// One entry per Icons constant, eleven in all; configIcons and the add/remove methods rely
		// on every constant being present.
		iconsDictionary.clear();
		iconsDictionary.put(Icons.Download_BeginAll, menuBatchDownload);
		iconsDictionary.put(Icons.Download_PauseAll, menuBatchPause);
		iconsDictionary.put(Icons.ClearAll, menuClearAll);
		iconsDictionary.put(Icons.Page_AddToFav, menuPageAddFav);
		iconsDictionary.put(Icons.Page_Refresh, menuPageRefresh);
		iconsDictionary.put(Icons.Page_Switch2NoPic, menuPageNoPic);
		iconsDictionary.put(Icons.Page_Switch2Pic, menuPagePic);
		iconsDictionary.put(Icons.Setting, menuSetting);
		iconsDictionary.put(Icons.Switch2DailyView, menuDaily);
		iconsDictionary.put(Icons.Switch2NightlyView, menuNightly);
		iconsDictionary.put(Icons.ExitApp, menuExit);
	}

	@Override
	public void dispose() {
		eventsHandler = null;
		onActivePersonalHandler = null;
		// The field ends as a no-op adapter, not null, so listeners that fire after disposal need
		// no null check.
		eventsHandler = new OperationDelegate.OperationDelegateAdapter();
	}

	/**
	 * Shows each mapped entry whose id is passed and hides every other, except the three exempt
	 * ones below, which keep their state. Example: configIcons(Icons.Setting, Icons.ExitApp) makes
	 * those two visible and hides the remaining six managed entries. Ids that aren't keys are
	 * ignored, and duplicates change nothing.
	 */
	public void configIcons(int... icons) {
		ArrayList<Integer> iconsArr = new ArrayList<Integer>();
		for (int iconId : icons) {
			iconsArr.add(iconId);
		}

		Iterator<Map.Entry<Integer, View>> iterator = iconsDictionary
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, View> pair = iterator.next();
			int iconId = pair.getKey();
			
			// 收藏及图片模式图标的显示状态不在这里处理，忽略。
			if (iconId == Icons.Page_AddToFav ||
					iconId == Icons.Page_Switch2NoPic ||
					iconId == Icons.Page_Switch2Pic) {
				continue;
			}

			View attachedView = pair.getValue();
			if (iconsArr.contains(iconId)) {
				attachedView.setVisibility(View.VISIBLE);
			} else {
				attachedView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unlike addIconId, there is no exemption here, so the favorite entry can be hidden but not
	 * shown again through this class.
	 */
	public void removeIcon(int iconId) {
		iconsDictionary.get(iconId).setVisibility(View.GONE);
	}
	
	public void addIconId(int iconId) {
		// The favorite entry is managed elsewhere, so this method never makes it visible;
		// configIcons also skips it.
		if (iconId == Icons.Page_AddToFav) {
			return;
		}
		
		iconsDictionary.get(iconId).setVisibility(View.VISIBLE);
	}

	/**
	 * Distinct ids 1 to 11, used both as iconsDictionary keys and as configIcons arguments.
	 */
	public class Icons {
		public static final int Setting = 7;
		public final static int Page_Switch2Pic = 4;
		public final static int Page_Switch2NoPic = 3;
		public final static int Page_AddToFav = 2;
		public final static int Page_Refresh = 1;
		public final static int ExitApp = 11;
		public final static int Download_BeginAll = 8;
		public final static int Download_PauseAll = 9;
		public final static int ClearAll = 10;
		public final static int Switch2DailyView = 5;
		public final static int Switch2NightlyView = 6;
		
	}

	/**
	 * Host-side handlers for menu actions; menuOnExitMenu is the signal that the menu should
	 * close, and menuUnsubscribe is not called from this menu.
	 */
	public interface OperationDelegate {
		void menuExitApp();

		void menuOnExitMenu();

		void menuGoSetting();

		void menuRefreshPage();

		void menuSubscribe();

		void menuUnsubscribe();

		void menuSwitchToPicPageMode();

		void menuSwitchToNoPicPageMode();

		void menuSwitchToDailyMode();

		void menuSwitchToNightlyMode();
		
		void menuBeginBatchDownload();
		
		void menuPauseBatchDownload();
		
		void menuClearAll();

		/**
		 * Every method is empty; dispose installs it so later clicks do nothing.
		 */
		class OperationDelegateAdapter implements OperationDelegate {

			@Override
			public void menuExitApp() {
			}

			@Override
			public void menuOnExitMenu() {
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
			}

		}
	}
}
