/*
 * Adapter for the chapter rows of one shelf item. getView works out each row's download status,
 * binds it into a PlaylistItemView, and wires the row's callbacks to handler actions set through
 * the setters. The notify methods push download events from outside straight into the visible rows
 * of the bound ListView, or into the backing list when no visible row matches. bindListView and
 * setPlaylistItemsData must have run before rows are drawn or events arrive, and each handler must
 * be set before its row action fires.
 */
package com.torbedor.ting.modules.downloads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.localfiles.LocalFileView;
import com.torbedor.ting.modules.playlist.PlaylistItemData;
import com.torbedor.ting.modules.playlist.PlaylistItemView;

import java.io.File;
import java.util.List;

/***
 * 下载状态：0 可下载，1 已完成，2 下载中，3 中断，4 准备中
 */
public class DownloadLocalItemsAdapter extends ArrayAdapter<PlaylistItemData> {

    /**
     * Held here instead of in ArrayAdapter's own storage, so getCount and getView read this list;
     * it stays null until setPlaylistItemsData runs.
     */
    private List<PlaylistItemData> playlistItemsData;

    /**
     * Decides in getView whether status is looked up (online) or fixed at Downloaded (local).
     */
    private ShelfItemData playBag;

    private Action<PlaylistItemData> onBeginDownloadActionHandler;

    private Action<PlaylistItemData> onEndDownloadActionHandler;

    private Action<PlaylistItemData> onItemDeleteActionhandler;

    private Action<PlaylistItemData> onDeleteActionHandler;

    private Action<PlaylistItemData> onItemSelectedAction;

    /**
     * Set by bindListView; the notify methods walk its current children.
     */
    private ListView lvPlaylist;


    public DownloadLocalItemsAdapter(Context context, int textViewResourceId, ShelfItemData playBag) {
        super(context, textViewResourceId);
        this.playBag = playBag;
    }

    @Override
    public int getCount() {
        // A null list yields 0, so the ListView draws no rows before data arrives.
        return (this.playlistItemsData == null) ? 0 : this.playlistItemsData.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Any exception while building a row is logged and replaced by an empty View, so one bad
        // item does not propagate out of getView.
        try {
            return internalGetView(position, convertView, parent);
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
            return new View(this.getContext());
        }

    }


    public View internalGetView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused only if it is a PlaylistItemView; any other view is discarded
        // for a new one.
        final PlaylistItemView playlistItemView = (convertView == null || !(convertView instanceof PlaylistItemView)) ? (new PlaylistItemView(
                this.getContext())) : (PlaylistItemView) convertView;
        final PlaylistItemData itemData = this.playlistItemsData.get(position);
        playlistItemView.alwaysHideOperItems();
        playlistItemView.alwaysShowExtraDeleteItems();

        if (playBag.isFromOnline()) {
            // Status is chosen in priority order: the download service's live state (Downloading
            // or WaitingForDownload) first, then a task row in DownloadingItemsRepo means Paused,
            // then an existing chapter file means Downloaded, otherwise UnDownload. For example, a
            // chapter the service reports as neither, but with a stored task, shows Paused even if
            // a file is present.
            final int downloadStatus = DownloadSrvFacade.Instance.getChapterItemDownloadStatus(playBag.getBookId(), itemData.getIndex(), itemData.getQuality());
			if (downloadStatus == MediaStorageStatus.Downloading){ //下载中
				itemData.setDownloadStatus(MediaStorageStatus.Downloading);
			}else if(downloadStatus == MediaStorageStatus.WaitingForDownload){ //准备中
				itemData.setDownloadStatus(MediaStorageStatus.WaitingForDownload);
			}else{
				boolean hasDownloadTaskInDb = DownloadingItemsRepo.Instance.hasDownloadTaskExists(
						playBag.getBookId(), itemData.getIndex(), itemData.getQuality());
				if (hasDownloadTaskInDb) { //是否在数据库
					itemData.setDownloadStatus(MediaStorageStatus.Paused);
				} else{
					boolean hasChapterFileExist =
							PATH.hasDownloadedChapterFileExist(playBag, itemData.getChapterEntity(), itemData.getQuality());
					if (hasChapterFileExist) { //是否下载完成
						itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
					}else{ //都没有，那就是章节能选，可点击下载
						itemData.setDownloadStatus(MediaStorageStatus.UnDownload);
					}
				}
			}
            
            // Progress is rebuilt on every draw: total bytes come from the stored task, and
            // downloaded bytes from the temp file's current length on disk. If the temp file holds
            // 1,048,576 of 4,194,304 bytes, the row shows a quarter done.
            if(itemData.getDownloadStatus()==MediaStorageStatus.Downloading || itemData.getDownloadStatus()==MediaStorageStatus.Paused){
				DownloadTask downloadItem = DownloadingItemsRepo.Instance.queryDownloadingItem(
						itemData.getBookId(), itemData.getIndex(), itemData.getQuality());
				itemData.setTotleBytes(downloadItem.getTotalBytes());
				String savedTmpPath = downloadItem.getSavedTempPath();
				itemData.setDownloadedBytes((new File(savedTmpPath)).length());
            }
        }
		else { //本地状态
            itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
        }

        // The callbacks below read getBindedItemData when they run instead of capturing itemData,
        // so a recycled view acts on whatever item it shows at that moment.
        playlistItemView.bindData(itemData);

        itemData.setOnDeleteAction(new Runnable(){

			@Override
			public void run() {
				onItemDeleteActionhandler.execute(playlistItemView.getBindedItemData());
				// The static LocalFileView.hasFirstLoaded flag is cleared only after the delete
				// handler returns.
				LocalFileView.hasFirstLoaded = false;
			}
        });

        itemData.setOnPlayActionRaised(new Runnable() {

            @Override
            public void run() {
                onItemSelected(playlistItemView.getBindedItemData());
            }
        });

        itemData.setOnShowDownbarRaised(new Runnable() {
            @Override
            public void run() {
                onShowDownbarRaised(playlistItemView.getBindedItemData());
            }
        });

        itemData.setOnBeginDownloadAction(new Runnable() {
            @Override
            public void run() {
                onBeginDownloadActionHandler.execute(playlistItemView.getBindedItemData());
            }
        });

        itemData.setOnDeleteAction(new Runnable(){

			@Override
			public void run() {
				onDeleteActionHandler.execute(playlistItemView.getBindedItemData());
			}
		});

        itemData.setOnEndDownloadAction(new Runnable(){

			@Override
			public void run() {
				onEndDownloadActionHandler.execute(playlistItemView.getBindedItemData());
			}
		});
        return playlistItemView;
    }


    /**
     * When the target's flag is set, every other item's flag is cleared, so at most one downbar is
     * shown. With items A, B and C and B raised, the result is A false, B true, C false. If the
     * target's flag is not set, nothing changes, but a refresh is still requested.
     */
    private void onShowDownbarRaised(PlaylistItemData targetItemData) {
        if (targetItemData.isHasShowDownbar()) {
            for (PlaylistItemData itemData : this.playlistItemsData) {
                itemData.setHasShowDownbar(itemData == targetItemData);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Throws if setOnItemSelectedAction has not been called, because the action is invoked without
     * a check.
     */
    protected void onItemSelected(PlaylistItemData data) {
        this.onItemSelectedAction.execute(data);
    }


    /**
     * The list swap and invalidation both run on the UI thread, which requires the adapter's
     * context to be an Activity for the cast.
     */
    public void setPlaylistItemsData(final List<PlaylistItemData> playlistItems) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                playlistItemsData = playlistItems;
                notifyDataSetInvalidated();
            }
        });
    }

    public void setOnBeginDownloadActionHandler(Action<PlaylistItemData> onBeginDownloadActionHandler) {
        this.onBeginDownloadActionHandler = onBeginDownloadActionHandler;
    }

    public void setOnEndDownloadActionHandler(Action<PlaylistItemData> onEndDownloadActionHandler){
        this.onEndDownloadActionHandler = onEndDownloadActionHandler;
    }

    public void setOnDeleteActionHandler(Action<PlaylistItemData> onEndDelActionHandler){
        this.onDeleteActionHandler = onEndDelActionHandler;
    }
    
    public void setOnItemDeleteActionhandler(Action<PlaylistItemData> onItemDeleteActionhandler){
        this.onItemDeleteActionhandler = onItemDeleteActionhandler;
    }

    public void setOnItemSelectedAction(Action<PlaylistItemData> onItemSelectedAction) {
        this.onItemSelectedAction = onItemSelectedAction;
    }

    /**
     * The base-class refresh is posted through AppModule.runOnDispatcher; the qualified super call
     * inside the Runnable reaches ArrayAdapter's version instead of this override.
     */
    public void notifyDataSetChanged() {
        AppModule.runOnDispatcher(new Runnable() {
            public void run() {
                DownloadLocalItemsAdapter.super.notifyDataSetChanged();
            }
        });
    }

    public void notifyDataSetInvalidated() {
        AppModule.runOnDispatcher(new Runnable() {
            public void run() {
                DownloadLocalItemsAdapter.super.notifyDataSetInvalidated();
            }
        });
    }


	/**
	 * Visible rows are matched on book, chapter index and quality, then updated and rebound at
	 * once. If no visible row matches, every list item with the same book and index is updated
	 * instead, ignoring quality, so the change is already in the data when that row is next drawn.
	 */
	public void notifyDownloadItemStart(DownloadTask downloadTask, boolean isNotPreparing) {
		boolean setInView = false;

		int viewsNum = this.lvPlaylist.getChildCount();

		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()
						&& itemData.getQuality() == downloadTask.getQuality()) {

					// The false case comes from notifyDownloadItemPreparing.
					if (isNotPreparing == true)
						itemData.setDownloadStatus(MediaStorageStatus.Downloading);
					else
						itemData.setDownloadStatus(MediaStorageStatus.WaitingForDownload);

					playlistItemView.bindData(itemData);

					setInView = true;
				}
			}
		}

		if (!setInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {

					itemData.setDownloadStatus(MediaStorageStatus.Downloading);
				}
			}
		}
	}


    /**
     * Also forces Downloading, so a row still shown as waiting switches over as soon as the first
     * bytes are reported.
     */
    public void notifyDownloadItemProgressChanged(DownloadTask downloadTask, long downloadedBytes, long totalBytes) {
        boolean setInView = false;
        int viewsNum = this.lvPlaylist.getChildCount();


        for (int i = 0; i < viewsNum; i++) {
            View view = this.lvPlaylist.getChildAt(i);
            if (view instanceof PlaylistItemView) {
                PlaylistItemView playlistItemView = (PlaylistItemView) view;
                PlaylistItemData itemData = playlistItemView.getBindedData();
                if (downloadTask.getBookId().equals(itemData.getBookId())
                        && downloadTask.getChapterIndex() == itemData.getIndex()
                        && itemData.getQuality() == downloadTask.getQuality()) {
                    itemData.setDownloadedBytes(downloadedBytes);
                    itemData.setTotleBytes(totalBytes);

                    itemData.setDownloadStatus(MediaStorageStatus.Downloading);
                    playlistItemView.bindData(itemData);

                    setInView = true;
                }
            }
        }

        if (!setInView) {
            for (PlaylistItemData itemData : this.playlistItemsData) {
                if (downloadTask.getBookId().equals(itemData.getBookId())
                        && downloadTask.getChapterIndex() == itemData.getIndex()) {

                    itemData.setDownloadStatus(MediaStorageStatus.Downloading);
                    itemData.setDownloadedBytes(downloadedBytes);
                    itemData.setTotleBytes(totalBytes);
                }
            }
        }

    }


    /**
     * A matching visible row is marked Downloaded and rebound; otherwise the off-screen items with
     * the same book and index are updated.
     */
    public void notifyDownloadItemCompleted(DownloadTask downloadTask) {
        boolean setInView = false;
        int viewsNum = this.lvPlaylist.getChildCount();

        for (int i = 0; i < viewsNum; i++) {
            View view = this.lvPlaylist.getChildAt(i);

            if (view instanceof PlaylistItemView) {
                PlaylistItemView playlistItemView = (PlaylistItemView) view;
                PlaylistItemData itemData = playlistItemView.getBindedData();

                if (downloadTask.getBookId().equals(itemData.getBookId())
                        && downloadTask.getChapterIndex() == itemData.getIndex()
                        && itemData.getQuality() == downloadTask.getQuality()) {
                    itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
                    playlistItemView.bindData(itemData);

                    setInView = true;
                }
            }
        }

        if (!setInView) {
            for (PlaylistItemData itemData : this.playlistItemsData) {
                if (downloadTask.getBookId().equals(itemData.getBookId())
                        && downloadTask.getChapterIndex() == itemData.getIndex()) {

                    itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
                }
            }
        }
    }


	/**
	 * A matching visible row is marked Paused and rebound.
	 */
	public void notifyDownloadItemInterrupted(DownloadTask downloadTask) {
		boolean setInView = false;
		int viewsNum = this.lvPlaylist.getChildCount();

		for (int i = 0; i < viewsNum; i++) {
			View view = this.lvPlaylist.getChildAt(i);

			if (view instanceof PlaylistItemView) {
				PlaylistItemView playlistItemView = (PlaylistItemView) view;
				PlaylistItemData itemData = playlistItemView.getBindedData();

				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()
						&& itemData.getQuality() == downloadTask.getQuality()) {
					itemData.setDownloadStatus(MediaStorageStatus.Paused);
					playlistItemView.bindData(itemData);

					setInView = true;
				}
			}
		}

		if (!setInView) {
			for (PlaylistItemData itemData : this.playlistItemsData) {
				if (downloadTask.getBookId().equals(itemData.getBookId())
						&& downloadTask.getChapterIndex() == itemData.getIndex()) {

					itemData.setDownloadStatus(MediaStorageStatus.Downloaded);
				}
			}
		}
	}

    /**
     * The field is assigned on the UI thread, so notify calls made before this Runnable has run
     * still see no list view.
     */
    public void bindListView(final ListView lvPlaylist) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                DownloadLocalItemsAdapter.this.lvPlaylist = lvPlaylist;
                lvPlaylist.setAdapter(DownloadLocalItemsAdapter.this);
            }
        });
    }

	/**
	 * Reuses the start path with isNotPreparing false, so visible matching rows show
	 * WaitingForDownload.
	 */
	public void notifyDownloadItemPreparing(DownloadTask downloadTask) {
		notifyDownloadItemStart(downloadTask, false);
	}

}
