/*
 * Feeds a ListView with one page of playlist chapters, plus a trailing pager footer row when the
 * page count is not 1. For each chapter row, getView works out the download state from the
 * download service, the downloading-task repository and the files on disk. It also marks the
 * chapter the player is on and wires the row's action runnables to the handlers given through the
 * setters. Callers must supply the item list, play bag, footer data and handlers first. They must
 * also call bindListView before any notifyDownload* method, since those walk the ListView's
 * visible children to update rows in place.
 */
package com.torbedor.ting.modules.playlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.SimplePageFooter;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.localfiles.LocalFileView;
import com.torbedor.ting.modules.media.TingPlayerService;

import java.io.File;
import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<PlaylistItemData> {

	private List<PlaylistItemData> playlistItemsData;
	private int pageCount;
	/**
	 * Book whose chapters are listed; getView reads its id, its online flag and its identity
	 * against the player's current bag.
	 */
	private ShelfItemData playBag;
	/**
	 * Zero-based page shown; combined with the items per page it turns a row position into an
	 * absolute chapter index.
	 */
	private int footerPageIndex;
	private Integer totalChaptersNum;
	private Action<PlaylistItemData> onItemPlayActionHandler;
	private Action<PlaylistItemData> onItemPauseActionHandler;
	private SimplePageFooter.DataModel footerDataModel;
	private Action<PlaylistItemData> onItemShareActionHandler;
	private Action<PlaylistItemData> onItemDeleteActionhandler;
	private ListView lvPlaylist;
	private Action<PlaylistItemData> onBeginDownloadActionHandler;
	private Action<PlaylistItemData> onEndDownloadActionHandler;

	public int getFooterPageIndex() {
		return this.footerPageIndex;
	}

	public PlaylistAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * Counts only chapter rows, never the footer row that getCount may add.
	 */
	public int getDataItemsCount() {
		return this.playlistItemsData == null ? 0 : this.playlistItemsData.size();
	}

	/**
	 * When pageCount is anything but 1 (including 0 for an empty book), one extra row is reported
	 * for the footer; a null list gives 0 rows, so getView is never asked for one.
	 */
	@Override
	public int getCount() {
		if (this.playlistItemsData == null) {
			return 0;
		} else {
			if (this.pageCount == 1) {
				return this.playlistItemsData.size();
			} else {
				return this.playlistItemsData.size() + 1;
			}
		}
	}

	/**
	 * The footer is the only row past the data list, so any position at or beyond its size is
	 * treated as the footer.
	 */
	public boolean isFooterIndex(int position) {
		return position >= this.playlistItemsData.size();
	}

	/**
	 * Any exception while building a row is logged and replaced by a plain TextView, so one bad
	 * row does not take down the whole list; that placeholder fails the instanceof check at
	 * recycling time and is never reused as a chapter row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return internalGetView(position, convertView, parent);
		} catch (Exception ex) {
			LogRoot.error("tr", "playlist_error view");
			LogRoot.error("tr", ex);
			TextView __view = new TextView(getContext());
			__view.setText("ERROR_VIEW");
			return __view;
		}
	}

	public View internalGetView(int position, View convertView, ViewGroup parent) {
		if (isFooterIndex(position)) {
			// A fresh footer is built on every call rather than recycled. Example: footerPageIndex
			// 0 and pageCount 3 show "1/3" with previous disabled and next enabled; on index 2 it
			// shows "3/3" and next is disabled.
			SimplePageFooter __footer = new SimplePageFooter(getContext());
			__footer.bindData(this.footerDataModel);
			__footer.setPageSelectorText((this.footerPageIndex + 1) + "/" + this.pageCount);

			boolean needEnableNextButton;
			if (this.footerPageIndex + 1 < this.pageCount) {
				needEnableNextButton = true;
			} else {
				needEnableNextButton = false;
			}

			__footer.setPreButtonEnable(this.footerPageIndex == 0 ? false : true);
			__footer.setNextButtonEnable(needEnableNextButton);

			return __footer;
		}
		else {
			// Reuses the recycled view only when it is already a PlaylistItemView, because the
			// same ListView also holds footer and error views.
			final PlaylistItemView __view = (convertView == null || !(convertView instanceof PlaylistItemView)) ? new PlaylistItemView(
					this.getContext()) : (PlaylistItemView) convertView;
			final PlaylistItemData __itemData = this.playlistItemsData.get(position);
			// The service status is checked first because it covers active and queued work; the
			// later checks fall back to stored task records and finally to the chapter file on
			// disk.
			int downloadStatus = DownloadSrvFacade.Instance.getChapterItemDownloadStatus(
					playBag.getBookId(), __itemData.getIndex(), __itemData.getQuality());

			if (playBag.isFromOnline()) {
				if (downloadStatus == MediaStorageStatus.Downloading) {
					__itemData.setDownloadStatus(MediaStorageStatus.Downloading);
				} else if (downloadStatus == MediaStorageStatus.WaitingForDownload) {
					__itemData.setDownloadStatus(MediaStorageStatus.WaitingForDownload);
				} else if (DownloadingItemsRepo.Instance.hasDownloadTaskExists(playBag.getBookId(),
						__itemData.getIndex(), __itemData.getQuality())) {
					// A task still in the repository but not active or queued counts as paused.
					__itemData.setDownloadStatus(MediaStorageStatus.Paused);
				} else if (PATH.hasDownloadedChapterFileExist(playBag,
						__itemData.getChapterEntity(), __itemData.getQuality())) {
					__itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
				} else {
					__itemData.setDownloadStatus(MediaStorageStatus.UnDownload);
				}

				// For active or paused chapters the bar needs byte counts: the total comes from
				// the stored task, and the progress is the current size of its temp file.
				// File.length gives 0 if that file does not exist yet.
				if (__itemData.getDownloadStatus() == MediaStorageStatus.Downloading
						|| __itemData.getDownloadStatus() == MediaStorageStatus.Paused) {
					DownloadTask downloadItem = DownloadingItemsRepo.Instance
							.queryDownloadingItem(__itemData.getBookId(), __itemData.getIndex(),
									__itemData.getQuality());
					
					if (downloadItem != null) {
						__itemData.setTotleBytes(downloadItem.getTotalBytes());
						
						String savedTmpPath = downloadItem.getSavedTempPath();
						__itemData.setDownloadedBytes(new File(savedTmpPath).length());
					}
					else {
						// With no task record there are no byte counts to show, so the row falls
						// back to not downloaded.
						__itemData.setDownloadStatus(MediaStorageStatus.UnDownload);
					}
				}
			} else {
				// Chapters of a local bag are on disk by definition, so they are shown as
				// downloaded without any lookup.
				__itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
			}
			__itemData.setFromLocal(!playBag.isFromOnline());
			__view.bindData(__itemData);

			// 判断是否对应于正在听的
			TingPlayerService srv = AppModule.getPlayerService();
			if (playBag != null && srv.hasMediaBag()
					&& ShelfItemData.isSameBook(playBag, srv.getCurrentPlayBag())) {
				// lastPlayIndex is absolute while position is relative to the page, so the page
				// base is added. For example, with 20 items per page, position 3 on page index 1
				// matches chapter 23.
				if (srv.getCurrentPlayBag().getLastPlayIndex() == this.getPageBaseIndex() + position) {
					if (srv.isPlaying()) {
						__itemData.setPlayingNow(true);
						__view.setIsListening(true);
					} else {
						__itemData.setPlayingNow(false);
						__view.setIsListening(true);
					}
				} else {
					__itemData.setPlayingNow(false);
					__view.setIsListening(false);
				}
			} else {
				__view.setIsListening(false);
			}

			// bind actions
			__itemData.setOnPauseAction(new Runnable() {
				@Override
				public void run() {
					onItemPauseActionHandler.execute(__view.getBindedItemData());
				}
			});
			__itemData.setOnShareAction(new Runnable() {
				@Override
				public void run() {
					onItemShareActionHandler.execute(__view.getBindedItemData());
				}
			});
			__itemData.setOnDeleteAction(new Runnable() {
				@Override
				public void run() {
					onItemDeleteActionhandler.execute(__view.getBindedItemData());
					// Clearing this flag makes the local file view load again the next time it is
					// shown, so the deleted file disappears there too.
					LocalFileView.hasFirstLoaded = false;	// 要求localfileview刷新
				}
			});
			__itemData.setOnPlayActionRaised(new Runnable() {
				@Override
				public void run() {
					onItemPlayActionRaised(__view.getBindedItemData());
				}
			});
			__itemData.setOnShowDownbarRaised(new Runnable() {
				@Override
				public void run() {
					onShowDownbarRaised(__view.getBindedItemData());
				}
			});
			
			__itemData.setOnBeginDownloadAction(new Runnable() {
				@Override
				public void run() {
					onBeginDownloadActionHandler.execute(__view.getBindedItemData());
				}
			});
			
			__itemData.setOnEndDownloadAction(new Runnable() {
				@Override
				public void run() {
					onEndDownloadActionHandler.execute(__view.getBindedItemData());
				}
			});

			return __view;
		}
	}

	public void setFooterDataModel(SimplePageFooter.DataModel footerDataModel) {
		this.footerDataModel = footerDataModel;
	}

	/**
	 * Opening a downbar closes every other one, compared by identity, so at most one row shows it;
	 * a target whose flag is off changes nothing but still triggers a refresh.
	 */
	private void onShowDownbarRaised(PlaylistItemData targetItemData) {
		if (targetItemData.isHasShowDownbar()) {
			int itemNum = this.getDataItemsCount();
			for (int i = 0; i < itemNum; i++) {
				PlaylistItemData itemData = this.playlistItemsData.get(i);
				if (itemData == targetItemData) {
					itemData.setHasShowDownbar(true);
				} else {
					itemData.setHasShowDownbar(false);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Makes the target the only selected row and refreshes before forwarding to the play handler,
	 * so the selection shows whatever the handler does.
	 */
	private void onItemPlayActionRaised(PlaylistItemData targetItemData) {
		int itemNum = this.getDataItemsCount();
		for (int i = 0; i < itemNum; i++) {
			PlaylistItemData itemData = this.playlistItemsData.get(i);
			if (itemData == targetItemData) {
				itemData.setSelected(true);
			} else {
				itemData.setSelected(false);
			}
		}

		// 更新
		notifyDataSetChanged();
		this.onItemPlayActionHandler.execute(targetItemData);
	}

	public void setPlaylistItemsData(List<PlaylistItemData> playlistItems) {
		this.playlistItemsData = playlistItems;
	}

	public List<PlaylistItemData> getPlaylistItemsData() {
		return playlistItemsData;
	}

	public void setOnItemPlayActionRaised(Action<PlaylistItemData> onItemPlayActionHandler) {
		this.onItemPlayActionHandler = onItemPlayActionHandler;
	}

	public void setOnItemPauseActionHandler(Action<PlaylistItemData> onItemPauseActionHandler) {
		this.onItemPauseActionHandler = onItemPauseActionHandler;
	}

	public void setOnBeginDownloadActionHandler(
			Action<PlaylistItemData> onBeginDownloadActionHandler) {
		this.onBeginDownloadActionHandler = onBeginDownloadActionHandler;
	}

	public void setOnEndDownloadActionHandler(Action<PlaylistItemData> onEndDownloadActionHandler) {
		this.onEndDownloadActionHandler = onEndDownloadActionHandler;
	}

	public void setOnItemDeleteActionhandler(Action<PlaylistItemData> onItemDeleteActionhandler) {
		this.onItemDeleteActionhandler = onItemDeleteActionhandler;
	}

	public void setOnItemShareActionHandler(Action<PlaylistItemData> onItemShareActionHandler) {
		this.onItemShareActionHandler = onItemShareActionHandler;
	}

	public void setPlayBag(ShelfItemData playBag) {
		this.playBag = playBag;
	}

	/**
	 * 设置当前翻页器参数.
	 */
	public void setCurentFooterData(int pageIndex, Integer totalNum) {
		this.footerPageIndex = pageIndex;
		this.totalChaptersNum = totalNum;
		this.pageCount = (int) Math.ceil(totalChaptersNum * 1f / CONSTANTS.ItemsPerPageNum);
	}

	public int getPageFooterIndex() {
		return footerPageIndex;
	}

	/**
	 * Absolute index of the first chapter on the current page, e.g. page 2 at 20 per page starts
	 * at 40.
	 */
	public int getPageBaseIndex() {
		return (this.footerPageIndex * CONSTANTS.ItemsPerPageNum);
	}

	/**
	 * The base notification is handed to AppModule.runOnDispatcher instead of being called
	 * directly, so callers on other threads may use it; the refresh happens whenever the
	 * dispatcher runs it.
	 */
	@Override
	public void notifyDataSetChanged() {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				PlaylistAdapter.super.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void notifyDataSetInvalidated() {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				PlaylistAdapter.super.notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Visible rows are matched on book, chapter and quality, then rebound directly, updating them
	 * without a full list refresh. startAfterPreparing false shows the chapter as waiting, which
	 * is how notifyDownloadItemPreparing uses it.
	 */
	public void notifyDownloadItemStart(DownloadTask downloadTask, boolean startAfterPreparing) {
		int viewsNum = this.lvPlaylist.getChildCount();
		boolean hasMatchInView = false;

		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& (downloadTask.getChapterIndex() == itemData.getIndex())
						&& (downloadTask.getQuality()==itemData.getQuality())) {
					itemData.setDownloadStatus(startAfterPreparing ? MediaStorageStatus.Downloading : MediaStorageStatus.WaitingForDownload);
					playlistItemView.bindData(itemData);
					hasMatchInView = true;
				}
			}
		}

		// 如果在view中没有匹配项，就直接对itemdata里，全部都匹配（感觉有一些性能损失）
		if (!hasMatchInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {
					itemData.setDownloadStatus(MediaStorageStatus.Downloading);
				}
			}
		}
	}

	/**
	 * Same scan as notifyDownloadItemStart, but it also copies the byte counts so the bound row
	 * can redraw its percentage.
	 */
	public void notifyDownloadItemProgressChanged(DownloadTask downloadTask, long downloadedSize,
			long totalLength) {
		boolean hasMatchInView = false;
		int viewsNum = this.lvPlaylist.getChildCount();
		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& (downloadTask.getChapterIndex() == itemData.getIndex())
						&& (downloadTask.getQuality()==itemData.getQuality())) {
					itemData.setDownloadedBytes(downloadedSize);
					itemData.setTotleBytes(totalLength);
					itemData.setDownloadStatus(MediaStorageStatus.Downloading);
					playlistItemView.bindData(itemData);
					hasMatchInView = true;
				}
			}
		}

		// 如果在view中没有匹配项，就直接对itemdata里，全部都匹配（感觉有一些性能损失）
		if (!hasMatchInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {
					itemData.setDownloadStatus(MediaStorageStatus.Downloading);

					itemData.setDownloadedBytes(downloadedSize);
					itemData.setTotleBytes(totalLength);
				}
			}
		}
	}

	/**
	 * Marks the matching chapter as downloaded, rebinding it when visible and otherwise updating
	 * the data list.
	 */
	public void notifyDownloadItemCompleted(DownloadTask downloadTask) {
		boolean hasMatchInView = false;
		int viewsNum = this.lvPlaylist.getChildCount();
		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& (downloadTask.getChapterIndex() == itemData.getIndex())
						&& (downloadTask.getQuality()==itemData.getQuality())) {
					itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
					playlistItemView.bindData(itemData);
					hasMatchInView = true;
				}
			}
		}

		// 如果在view中没有匹配项，就直接对itemdata里，全部都匹配（感觉有一些性能损失）
		if (!hasMatchInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {
					itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
				}
			}
		}
	}

	/**
	 * A visible matching row is set to paused and rebound at once.
	 */
	public void notifyDownloadItemInterrupted(DownloadTask downloadTask) {
		boolean hasMatchInView = false;
		int viewsNum = this.lvPlaylist.getChildCount();
		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& (downloadTask.getChapterIndex() == itemData.getIndex())
						&& (downloadTask.getQuality()==itemData.getQuality())) {
					itemData.setDownloadStatus(MediaStorageStatus.Paused);
					playlistItemView.bindData(itemData);
					hasMatchInView = true;
				}
			}
		}

		// 如果在view中没有匹配项，就直接对itemdata里，全部都匹配（感觉有一些性能损失）
		if (!hasMatchInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {
					itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
				}
			}
		}
	}

	/**
	 * Must run before any notifyDownload* call, since those read lvPlaylist's children; it also
	 * attaches this adapter to the list.
	 */
	public void bindListView(ListView lvPlaylist) {
		this.lvPlaylist = lvPlaylist;
		this.lvPlaylist.setAdapter(this);
	}

	public void notifyDownloadItemPreparing(DownloadTask downloadTask) {
		this.notifyDownloadItemStart(downloadTask, false);
	}
}
