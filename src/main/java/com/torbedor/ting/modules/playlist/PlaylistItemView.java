/*
 * Draws one playlist row from a PlaylistItemData and turns taps into that data's action Runnables.
 * bindData passes internalBindData to AppModule.runOnDispatcher, and that runnable stores the
 * data, wires the listeners and refreshes the views; methods that read itemData depend on it
 * having run. updateOperItemView redraws the download controls and the quality badge, and
 * setMediaStorageStatus, showDownBar and hideDownBar each end by calling it. The down-bar and
 * selection flags are kept on the item data, not the view, so a reused row redraws to whatever
 * data it was last given. The two always... switches only ever turn on.
 */
package com.torbedor.ting.modules.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.controls.ProgressRing;
import com.torbedor.ting.modules.common.MediaStorageStatus;

import tiger.unfamous.R;

public class PlaylistItemView extends RelativeLayout {
	
	private View areaOper;
	private View areaPlaylistDownBar;
	private TextView tvTitle;
	private TextView tvTipinfo;
	
	private ImageView btnOperItems, ivQuality;
	private View btnWaiting, downBarMarker;
	private View layoutRoot;
	private View ivSlideMark;
	private View btnPlayOrPause;
	private View btnDelete;
	private View btnShare;
	/**
	 * Set only by alwaysHideOperItems and alwaysShowExtraDeleteItems and never cleared;
	 * updateOperItemView reads both, and internalBindData also reads showExtraDeleteItems when
	 * deciding whether to attach the extra delete listener.
	 */
	private boolean hideOperItems, showExtraDeleteItems;
	private View areaProgress;
	private ProgressRing pbDownload;
	private View ivBeginArrow;
	private ImageView ivPauseItem;
	private View btnExtraDelete;
	
	/**
	 * Null until the dispatched bind runs; every listener reads it through PlaylistItemView.this
	 * at tap time, so taps act on whatever data was bound last.
	 */
	private PlaylistItemData itemData;
	
	public PlaylistItemView(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.item_playlist_itemview, this);
		
		areaOper = view.findViewById(R.id.areaOper);
		areaPlaylistDownBar = view.findViewById(R.id.areaPlaylistDownBar);
		
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTipinfo = (TextView) view.findViewById(R.id.tvTipinfo);
		
		btnOperItems = (ImageView) view.findViewById(R.id.btnOperItems);
		
		btnWaiting = view.findViewById(R.id.btnWaiting);
		downBarMarker = view.findViewById(R.id.downBarMarker);//加载圆点
		
		layoutRoot = view.findViewById(R.id.layoutRoot);
		ivSlideMark = view.findViewById(R.id.ivSlideMark);//listitem里白线
		btnPlayOrPause = view.findViewById(R.id.btnPlayOrPause);
		btnDelete = view.findViewById(R.id.btnDelete);
		btnShare = view.findViewById(R.id.btnShare);
		
		areaProgress = view.findViewById(R.id.areaProgress);
		
		pbDownload = (ProgressRing) view.findViewById(R.id.pbDownload);
		ivBeginArrow = view.findViewById(R.id.ivBeginArrow);
		
		ivPauseItem = (ImageView) view.findViewById(R.id.ivPauseItem);
		
		btnExtraDelete = view.findViewById(R.id.btnExtraDelete);
		
		ivQuality = (ImageView) view.findViewById(R.id.ivQuality);
	}
	
	public PlaylistItemData getBindedData() {
		return itemData;
	}
	
	/**
	 * The work goes through AppModule.runOnDispatcher, so itemData and the views change only when
	 * that runnable runs.
	 */
	public void bindData(final PlaylistItemData itemData) {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				internalBindData(itemData);
			}
		});
	}
	
	private void internalBindData(PlaylistItemData itemData) {
		this.itemData = itemData;
		
		// Online items get the progress ring and extra delete button restored here; the status
		// switch below sets the remaining visibilities.
		if (itemData.isFromLocal()) {
			btnOperItems.setVisibility(View.GONE);
			btnWaiting.setVisibility(View.GONE);
			btnExtraDelete.setVisibility(View.VISIBLE);
			pbDownload.setVisibility(View.GONE);
		} else {
			btnExtraDelete.setVisibility(View.GONE);
			pbDownload.setVisibility(View.VISIBLE);
		}
		
		tvTitle.setText(itemData.getTitle());
		tvTipinfo.setText(itemData.getTipInfoString());
		
		layoutRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
			}
		});
		
		// Play fires on ACTION_UP of any touch on the row; returning false leaves the event
		// unconsumed, so the row's click listener still receives it.
		layoutRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					PlaylistItemView.this.itemData.getOnPlayAction().run();
				}
				
				return false;
			}
		});
		
		// One listener serves both btnOperItems and areaProgress and switches on the status at tap
		// time: UnDownload and Paused start the download, Downloading and WaitingForDownload end
		// it, Downloaded toggles the down bar, and any other value does nothing.
		OnClickListener operAreaClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (PlaylistItemView.this.itemData.getMediaStorageStatus()) {
					case MediaStorageStatus.UnDownload:
						PlaylistItemView.this.itemData.getOnBeginDownloadAction().run();
						break;
					case MediaStorageStatus.Downloaded:
						toggleThisDownBar();
						break;
					case MediaStorageStatus.Downloading://正在下载
						PlaylistItemView.this.itemData.getOnEndDownloadAction().run();
						break;
					case MediaStorageStatus.Paused:
						PlaylistItemView.this.itemData.getOnBeginDownloadAction().run();
						break;
					case MediaStorageStatus.WaitingForDownload:
						PlaylistItemView.this.itemData.getOnEndDownloadAction().run();
						break;
				}
			}
		};
		
		// btnWaiting is made visible only in the WaitingForDownload case with showExtraDeleteItems
		// set, so this end-download action belongs to that state.
		btnWaiting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaylistItemView.this.itemData.getOnEndDownloadAction().run();
			}
		});

		// The listener is attached here only if the flag is already set or the item is local, so
		// alwaysShowExtraDeleteItems must be called before binding for an online row's button to
		// react.
		if (showExtraDeleteItems || itemData.isFromLocal()) {
			btnExtraDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlaylistItemView.this.itemData.getOnDeleteAction().run();
				}
			});
		}
		
		btnOperItems.setOnClickListener(operAreaClickListener);
		areaProgress.setOnClickListener(operAreaClickListener);
		
		btnPlayOrPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pause or play is chosen from isPlayingNow at tap time, not from the icon
				// setIsListening last drew.
				if (PlaylistItemView.this.itemData.isPlayingNow()) {
					PlaylistItemView.this.itemData.getOnPauseActoin().run();
				} else {
					PlaylistItemView.this.itemData.getOnPlayAction().run();
				}
			}
		});
		
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaylistItemView.this.itemData.getOnDeleteAction().run();
			}
		});
		
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaylistItemView.this.itemData.getOnShareAction().run();
			}
		});
		
		// Status goes first, then updateViews; for an online Downloading item whose down-bar flag
		// is set, showDownBar makes the bar visible and its own updateOperItemView call hides it
		// again, so among online items only Downloaded ones keep a visible bar.
		setMediaStorageStatus(itemData.getDownloadStatus());
		updateViews();
	}
	
	/**
	 * Shares the background and slide mark with setSelectedState, so whichever runs last decides
	 * them. The play button icon follows isPlayingNow of the bound data rather than isListening,
	 * and itemData must already be bound.
	 */
	public void setIsListening(boolean isListening) {
		boolean isPlayingNow = this.itemData.isPlayingNow();
		
		this.layoutRoot.setBackgroundResource(isListening ? R.drawable.depress//圆点
				: R.drawable.shelflist_item_statedrawable);
		
		this.ivSlideMark.setVisibility(isListening ? View.VISIBLE : View.INVISIBLE);//listitem边界白线
		
		if (isPlayingNow) {
			btnPlayOrPause.setBackgroundResource(R.drawable.player_suspend);//三角形变暂停
		} else {
			btnPlayOrPause.setBackgroundResource(R.drawable.drawable_playlist_item_play);//按钮的状态不同
		}
	}
	
	/**
	 * Both choices come from flags stored on itemData, so rebinding a reused row to other data
	 * redraws it in that data's state.
	 */
	private void updateViews() {
		if (this.itemData.isHasShowDownbar()) {
			showDownBar();
		} else {
			hideDownBar();
		}
		
		this.setSelectedState(this.itemData.isSelected());
	}
	
	private void setSelectedState(boolean isSelected) {
		if (isSelected) {
			this.ivSlideMark.setVisibility(View.VISIBLE);//listitem边界颜色
			layoutRoot.setBackgroundResource(R.drawable.depress);// 暂停加载深灰色圆
			
		} else {
			this.ivSlideMark.setVisibility(View.INVISIBLE);
			layoutRoot.setBackgroundResource(R.drawable.shelflist_item_statedrawable);// 未播放未点击灰色圆
			
		}
	}
	
	// 圆点圆圈图标改变
	private void toggleThisDownBar() {
		// The flag is flipped before the redraw, and the listener notification happens in finally
		// even if a view call throws.
		try {
			// For a Downloaded item, opening ends with the info_pressed icon and closing with the
			// plain info icon, because updateOperItemView reads the flag after it has been
			// updated.
			boolean wasShown = hasDownBarShown();
			itemData.setHasShowDownbar(!wasShown);
			if (wasShown) {
				hideDownBar();
			} else {
				showDownBar();
			}
		}
		
		finally {
			itemData.getOnShowDownbar().run();
		}
	}
	
	public void showDownBar() {
		this.areaPlaylistDownBar.setVisibility(View.VISIBLE);
		this.downBarMarker.setVisibility(View.VISIBLE);
		
		updateOperItemView();
	}
	
	public boolean hasDownBarShown() {
		return this.itemData.isHasShowDownbar();
	}
	
	public void hideDownBar() {
		this.areaPlaylistDownBar.setVisibility(View.GONE);
		this.downBarMarker.setVisibility(View.GONE);
		
		updateOperItemView();
	}
	
	/**
	 * Writes the status into the bound data and redraws the controls without touching the down-bar
	 * flag: a Downloaded item keeps its bar state, while the other statuses hide the bar but leave
	 * the flag set.
	 */
	public void setMediaStorageStatus(int mediaStorageStatus) {
		itemData.setMediaStorageStatus(mediaStorageStatus);
		
		updateOperItemView();
	}
	
	/**
	 * Local items only lose the quality badge; the status switch, hideOperItems and the extra
	 * delete rule below apply to online items only, so local rows keep the visibilities set in
	 * internalBindData.
	 */
	private void updateOperItemView() {
		if (itemData.isFromLocal()) {
			ivQuality.setVisibility(View.GONE);
		} else {
			ivQuality.setVisibility(View.VISIBLE);
			// Quality 0 and 1 each pick an icon; any other value keeps whatever image the badge
			// showed before.
			if (itemData.getQuality() == 0) {
				ivQuality.setImageResource(R.drawable.smooth);
			} else if (itemData.getQuality() == 1) {
				ivQuality.setImageResource(R.drawable.hq);
			}
			
			switch (itemData.getMediaStorageStatus()) {
				case MediaStorageStatus.UnDownload:
					this.btnWaiting.setVisibility(View.GONE);
					btnOperItems.setImageResource(R.drawable.drawable_itemicon_download);//自动变成相应的状态
					this.areaPlaylistDownBar.setVisibility(View.GONE);
					this.downBarMarker.setVisibility(View.GONE);
					this.btnOperItems.setVisibility(View.VISIBLE);
					this.areaProgress.setVisibility(View.GONE);
					break;
				// Downloaded is the one status that leaves the down bar's visibility to
				// showDownBar and hideDownBar; every other case forces the bar and its marker
				// hidden.
				case MediaStorageStatus.Downloaded:
					this.btnWaiting.setVisibility(View.GONE);
					if (hasDownBarShown()) {
						btnOperItems.setImageResource(R.drawable.info_pressed);
					} else {
						btnOperItems.setImageResource(R.drawable.drawable_playlist_item_info);
					}
					
					this.btnOperItems.setVisibility(View.VISIBLE);
					this.areaProgress.setVisibility(View.GONE);
					break;
				case MediaStorageStatus.Downloading:
					this.btnWaiting.setVisibility(View.GONE);
					// Downloading and Paused share the progress ring with the current percent and
					// differ only in showing the pause icon or the begin arrow.
					int percent = itemData.getDownloadedPercent();
					this.pbDownload.setProgress(percent);
					
					this.areaPlaylistDownBar.setVisibility(View.GONE);
					this.downBarMarker.setVisibility(View.GONE);
					
					this.btnOperItems.setVisibility(View.GONE);
					this.areaProgress.setVisibility(View.VISIBLE);
					
					this.ivBeginArrow.setVisibility(View.GONE);
					this.ivPauseItem.setVisibility(View.VISIBLE);
					break;
				case MediaStorageStatus.Paused:
					this.btnWaiting.setVisibility(View.GONE);
					int percent1 = itemData.getDownloadedPercent();
					this.pbDownload.setProgress(percent1);
					
					this.areaPlaylistDownBar.setVisibility(View.GONE);
					this.downBarMarker.setVisibility(View.GONE);
					
					this.btnOperItems.setVisibility(View.GONE);
					this.areaProgress.setVisibility(View.VISIBLE);
					
					this.ivBeginArrow.setVisibility(View.VISIBLE);
					this.ivPauseItem.setVisibility(View.GONE);
					break;
				// Waiting reuses btnOperItems with a waiting icon; btnWaiting is shown only with
				// showExtraDeleteItems and is otherwise left as it was.
				case MediaStorageStatus.WaitingForDownload:
					this.btnOperItems.setImageResource(R.drawable.ic_download_waiting);
					this.areaPlaylistDownBar.setVisibility(View.GONE);
					this.downBarMarker.setVisibility(View.GONE);
					
					this.btnOperItems.setVisibility(View.VISIBLE);
					this.areaProgress.setVisibility(View.GONE);
					
					if (showExtraDeleteItems) {
						this.btnWaiting.setVisibility(View.VISIBLE);
					}
					
					break;
			}
			
			// Applied after the switch so it overrides the VISIBLE that the status cases set.
			if (hideOperItems) {
				this.btnOperItems.setVisibility(View.GONE);
			}
			
			if (showExtraDeleteItems || itemData.isFromLocal()) {
				this.btnExtraDelete.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public PlaylistItemData getBindedItemData() {
		return itemData;
	}
	
	// 一定隐藏下中圆点右边圆圈
	public void alwaysHideOperItems() {
		// Takes effect at the next updateOperItemView call, and nothing resets it.
		hideOperItems = true;
	}
	
	public void alwaysShowExtraDeleteItems() {
		// Affects visibility at the next updateOperItemView call, but the button's listener is
		// only attached by a later bind.
		showExtraDeleteItems = true;
	}
}
