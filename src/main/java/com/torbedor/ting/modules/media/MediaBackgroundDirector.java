/*
 * Acts as the player's background callback and holds the confirm-and-delete flows for the shelf
 * and downloads. The single Instance receives IPlayStateCallback events. It uses them to refresh
 * the home-screen widget, to save the play position at most every 30 seconds, and to release the
 * wake lock and Wi-Fi hold on pause, stop or error. When an online item fails to play, it offers
 * to switch to a downloaded copy or to normal quality. The other public methods show dialogs
 * through MessageNotifyToolkit, and on confirm they coordinate DownloadSrvFacade,
 * DownloadingItemsRepo, ShelfDataRepo, TingFilesToolkit and the player service, so download tasks,
 * shelf records, local files and the current play bag are removed together. Adding a media item
 * fetches remote metadata, then chapters, and saves the shelf item only once chapters arrive.
 */
package com.torbedor.ting.modules.media;

import android.database.Cursor;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.RemoteMediaMeta;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.remote.MediaDataService;

import java.io.File;
import java.util.List;

import tiger.unfamous.R;

public class MediaBackgroundDirector implements IPlayStateCallback {
    /**
     * Created eagerly at class load, so all callers share this one instance and the position-save
     * timestamp below.
     */
    public static final MediaBackgroundDirector Instance = new MediaBackgroundDirector();

    /**
     * 判断是否是网络出错
     */
    private boolean isNetworkError(int what, int extra) {
        // Returns true for any what/extra pair, so in onMediaError every error of an online item
        // goes on to the local-copy and quality checks.
        return true;
    }

    /**
     * Runs without any confirmation: it stops every running download, then deletes the stored task
     * list, then the shelf's download records.
     */
    public void clearAllDownloadTasksAndRecords() {
        DownloadSrvFacade.Instance.stopDownloadAll();
        DownloadingItemsRepo.Instance.deleteAllTasks();
        ShelfDataRepo.Instance.removeAllDownloadsRecord();
    }

    public void confirmExitApp() {
        AppModule.backToHome();
    }

    /**
     * Acts only when the user confirms. For online items it also stops that book's download, drops
     * its task and marks the shelf record as removed from the download list. For every item it
     * then deletes the media under getLocalPath() asynchronously, so getLocalPath() must be
     * non-null, since new File(null) throws NullPointerException.
     */
    public void confirmAndDeleteDownloadItem(final ShelfItemData shelfItem) {
        MessageNotifyToolkit.showConfirmDialog("提示", "要删除" + shelfItem.getTitle() + "吗？", new Runnable() {
            @Override
            public void run() {
                String path = null;
                if (shelfItem.isFromOnline()) {
                    path = shelfItem.getLocalPath();
                    DownloadSrvFacade.Instance.stopDownloadByRequestBookId(shelfItem.getBookId());
                    DownloadingItemsRepo.Instance.deleteTask(shelfItem.getBookId());
                    ShelfDataRepo.Instance.updateRemoveFromDownloadList(shelfItem.getTid());
                } else {
                    path = shelfItem.getLocalPath();
                }
                TingFilesToolkit.deleteMediaOnlyAsync(new File(path));
            }
        }, null);
    }

    /**
     * Picks the dialog by what is on disk. An existing directory at getLocalPath() gets the
     * three-button dialog, which can also delete files. A missing path or a plain file gets the
     * two-button remove-only dialog.
     */
    public void confirmAndDeleteShelfItem(final ShelfItemData shelfItem) {
        String mediaDataPath;
        if (shelfItem.isFromOnline()) {
            mediaDataPath = shelfItem.getLocalPath();
        } else {
            mediaDataPath = shelfItem.getLocalPath();
        }

        File mediaDataDir = new File(mediaDataPath);
        if (mediaDataDir.exists() && mediaDataDir.isDirectory()) {
            confirmDeleteShelfItemThreeButtons(shelfItem, mediaDataPath);
        } else {
            confirmDeleteShelfItemTwoButtons(shelfItem);
        }
    }

    /**
     * On confirm it hides the item from the shelf but keeps its record and files. If the player is
     * playing this item, it then stops and clears the player so playback does not go on from a
     * removed entry.
     */
    private void confirmDeleteShelfItemTwoButtons(final ShelfItemData shelfItem) {
        MessageNotifyToolkit.showConfirmDialog("提示", "要删除" + shelfItem.getTitle() + "吗？", new Runnable() {
            @Override
            public void run() {
                ShelfDataRepo.Instance.updateRemoveFromShelfOnly(shelfItem.getTid());
                TingPlayerService srv = AppModule.getPlayerService();
                if (srv.isPlayThisBag(shelfItem)) {
                    srv.stop();
                    srv.clearPlaybag();
                }
            }
        }, null);
    }


    /**
     * The first action removes the item from the shelf only, as the two-button dialog does. The
     * second, labelled to also delete local files, stops and drops any online download, deletes
     * the files, deletes the shelf record and then stops the player if it holds this item.
     */
    private void confirmDeleteShelfItemThreeButtons(final ShelfItemData shelfItem, final String mediaDataPath) {
        final String finalMediaDataPath = mediaDataPath;
        MessageNotifyToolkit.showThreeConfirmDialog("提示", "要删除" + shelfItem.getTitle() + "吗？", new Runnable() {
            @Override
            public void run() {
                ShelfDataRepo.Instance.updateRemoveFromShelfOnly(shelfItem.getTid());
                TingPlayerService srv = AppModule.getPlayerService();
                if (srv.isPlayThisBag(shelfItem)) {
                    srv.stop();
                    srv.clearPlaybag();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (shelfItem.isFromOnline()) {
                    DownloadSrvFacade.Instance.stopDownloadByRequestBookId(shelfItem.getBookId());
                    DownloadingItemsRepo.Instance.deleteTask(shelfItem.getBookId());
                }

                // The synchronous delete finishes before the shelf row is deleted, so the record
                // outlives the files only while this call runs.
                TingFilesToolkit.deleteMediaOnlySync(new File(finalMediaDataPath));
                ShelfDataRepo.Instance.deleteShelfItemByTid(shelfItem.getTid());

                TingPlayerService srv = AppModule.getPlayerService();
                if (srv.isPlayThisBag(shelfItem)) {
                    srv.stop();
                    srv.clearPlaybag();
                }
            }
        }, null, "同时删除本地文件");
    }

    @Override
    public void onMediaPreparing() {
    }

    @Override
    public void onMediaPrepared(long startingPosition) {
        // Holds Wi-Fi open once a media item is ready; onPlayerStateChanged lets it go on pause,
        // stop or error.
        AppModule.lockWifiOpenStatus();
    }

    @Override
    public void onSeekCompleted() {

    }

    @Override
    public void onBufferingProgressChanged(int percent) {

    }

    @Override
    public void onMediaEnd() {

    }

    @Override
    public void onPlayBagEnd() {

    }

    @Override
    public void onMediaError(int what, int extra) {
        // Relies on getCurrentPlayBag() being non-null. The method returns at once for items that
        // are not from online.
        final TingPlayerService localTingPlayerService = AppModule.getPlayerService();
        final ShelfItemData localShelfItemData = localTingPlayerService.getCurrentPlayBag();

        if (!localShelfItemData.isFromOnline()) {
            return;
        }
        if (!isNetworkError(what,extra)) {
            return;
        }

        // cachedQuality ends true only when just the normal file (quality index 0) exists. It is
        // false when the high file (index 1) exists, which wins if both do, and also when neither
        // exists and downloadedChapter stays null.
        boolean cachedQuality = false;
        String normalFile = PATH.getDownloadedChapterPath(localShelfItemData, localTingPlayerService.getCurrentPlayChapter(), 0);
        String highFile = PATH.getDownloadedChapterPath(localShelfItemData, localTingPlayerService.getCurrentPlayChapter(), 1);
        String downloadedChapter = null;
        if (new File(highFile).exists()) {
            downloadedChapter = highFile;
            cachedQuality = false;
        } else if (new File(normalFile).exists()) {
            downloadedChapter = normalFile;
            cachedQuality = true;
        }

        final boolean finalCachedQuality = cachedQuality;
        boolean isSettingNormalQuality = localTingPlayerService.getCurrentPlayingQuality() == 0;
        String normalQualityText = AppModule.getString(R.string.playerctl_rate_fastlisten);
        String highQualityText = AppModule.getString(R.string.playerctl_rate_high);

        // Example: playing at high quality (isSettingNormalQuality false) with only the normal
        // file on disk (cachedQuality true). The values differ, the label is the fast-listen text,
        // and confirming sets quality 0 and reloads so the local copy is used. When the values
        // match, no dialog appears.
        if (localTingPlayerService.knownMedia(downloadedChapter)) {
            if (isSettingNormalQuality != cachedQuality) {
                String label = cachedQuality ? normalQualityText : highQualityText;

                String content = AppModule.getString(R.string.background_player_director_error2switchlocal).replace("{holder}", label);
                MessageNotifyToolkit.showConfirmDialog(AppModule.getString(R.string.tip_confirm_title), content, new Runnable() {
                    @Override
                    public void run() {
                        localTingPlayerService.setCurrentPlayingQuality(finalCachedQuality ? 0 : 1);
                        localTingPlayerService.reloadMediaEndpoint();
                    }
                }, null);
            }
        } else {
            // No known local copy. At normal quality only a toast is shown, chosen by extra: the
            // lowest int value gives the endpoint-error toast, -1004 or -1005 gives the
            // network-error toast, and any other code shows nothing. At high quality the user is
            // offered a switch to normal quality (index 0) and a reload.
            if (isSettingNormalQuality) {
                switch (extra) {
                    case -2147483648:
                        MessageNotifyToolkit.showToast(R.string.tip_player_endpointerror);
                        break;
                    case -1005:
                    case -1004:
                        MessageNotifyToolkit.showToast(R.string.tip_player_networkerror);
                        break;
                }
            } else {
                String content = AppModule.getString(R.string.background_player_director_error2switch);
                MessageNotifyToolkit.showConfirmDialog(AppModule.getString(R.string.tip_confirm_title), content, new Runnable() {
                    @Override
                    public void run() {
                        localTingPlayerService.setCurrentPlayingQuality(0);
                        localTingPlayerService.reloadMediaEndpoint();
                    }
                }, null);
            }

        }
    }


    @Override
    public void onPlayPositionChanged(int currentPosition, long totalLengthIfStream) {
        // The widget progress is pushed on every position callback, while saving the position is
        // throttled below.
        MediaControlReceiver.notifyWidgetPlayPercentChanged(AppModule.getContext(), currentPosition);

        // lastPositionSavedTime starts at 0, so the first callback always saves. After that a save
        // happens only once at least 30000 ms have passed; for example, with a save at t=0 and
        // ticks every second, the next save is at t=30 s.
        long now = System.currentTimeMillis();
        if (now - lastPositionSavedTime >= PositionSavedInterval) {
            lastPositionSavedTime = now;
            TingPlayerService srv = AppModule.getPlayerService();
            srv.savePlayerPosition();
        }
    }

    /**
     * Wall-clock time of the last position save.
     */
    private long lastPositionSavedTime;
    /**
     * Minimum gap in milliseconds between position saves.
     */
    private long PositionSavedInterval = 30000;

    @Override
    public void onHeartTicked() {

    }

    @Override
    public void onPlayerStateChanged(int playerState) {

        // 通知桌面Widget刷新数据
        switch (playerState) {
            // Only Stopped, Preparing and Prepared trigger a full widget refresh. Every state,
            // these included, is then sent as a play-state update.
            case EnumPlayerState.Stopped:
            case EnumPlayerState.Preparing:
            case EnumPlayerState.Prepared:
                MediaControlReceiver.notifyWidgetAllViewData(AppModule.getContext());
                break;
        }
        MediaControlReceiver.notifyWidgetPlayStateChanged(AppModule.getContext(), playerState);

        // On pause, stop or error the wake lock and Wi-Fi hold are released and the position is
        // saved, so later playback can start from where it ended.
        if (playerState == EnumPlayerState.Paused || playerState == EnumPlayerState.Stopped || playerState == EnumPlayerState.Error) {
            TingPlayerService srv = AppModule.getPlayerService();

            if (playerState == EnumPlayerState.Playing) {
                srv.aquirePlayerWakeLocker();
                AppModule.lockWifiOpenStatus();
            }
            if (playerState == EnumPlayerState.Paused || playerState == EnumPlayerState.Stopped || playerState == EnumPlayerState.Error) {
                srv.releasePlayerWakeLocker();
                AppModule.endWifiOpenStatus();
            }

            srv.savePlayerPosition();
        }
    }

    /**
     * onBeforeProgress runs only for the first choice, just before all shelf items are removed
     * while their files stay; it must be non-null if that choice is taken. The second choice,
     * labelled to also delete files, stops all downloads, deletes their tasks, deletes every
     * item's files and records via clearAndDeleteAllShelfItems, and then deletes the shelf items
     * again.
     */
    public void confirmClearAllInShelf(final Runnable onBeforeProgress) {
        MessageNotifyToolkit.showThreeConfirmDialog("确认", "确认清空书架吗？", new Runnable() {
            @Override
            public void run() {
                onBeforeProgress.run();
                ShelfDataRepo.Instance.removeAllShelfItems();
            }
        }, new Runnable() {
            @Override
            public void run() {
                DownloadSrvFacade.Instance.stopDownloadAll();
                DownloadingItemsRepo.Instance.deleteAllTasks();
                clearAndDeleteAllShelfItems();
                ShelfDataRepo.Instance.deleteAllShelfItem();
            }
        }, null, "同时删除文件");
    }

    /**
     * Runs synchronously on the caller's thread between showing and hiding the deleting indicator.
     * It walks the shelf cursor in recent-played order, stops each online item's download, deletes
     * its task and deletes every item's files. Afterwards it stops all downloads, clears all tasks
     * and deletes all shelf rows. Every row's getLocalPath() must be non-null.
     */
    protected void clearAndDeleteAllShelfItems() {
        AppModule.showIndicator(R.string.tip_deleting);
        Cursor cursor = ShelfDataRepo.Instance.queryShelfItemsByRecentPlayed();
        DownloadSrvFacade.Instance.stopDownloadAll();

        while (cursor.moveToNext()) {
            ShelfItemData shelfItem = ShelfDataRepo.Instance.parseFromCursor(cursor);
            String path = null;
            if (shelfItem.isFromOnline()) {
                path = shelfItem.getLocalPath();
                DownloadSrvFacade.Instance.stopDownloadByRequestBookId(shelfItem.getBookId());
                DownloadingItemsRepo.Instance.deleteTask(shelfItem.getBookId());
            } else {
                path = shelfItem.getLocalPath();
            }
            TingFilesToolkit.deleteMediaOnlySync(new File(path));
        }

        DownloadSrvFacade.Instance.stopDownloadAll();
        DownloadingItemsRepo.Instance.deleteAllTasks();
        ShelfDataRepo.Instance.deleteAllShelfItem();

        AppModule.hideIndicator();
    }


    /**
     * Has three outcomes. An existing but hidden item is made visible and saved, with a success
     * toast. An existing visible item only gets an already-added toast. An unknown id starts a
     * remote fetch.
     */
    public void addMedia2Shelf(String mediaId) {
        ShelfItemData oldShelfItem = ShelfDataRepo.Instance.queryShelfItemByBookId(mediaId);
        if (oldShelfItem != null) {
            if (!oldShelfItem.isShownInShelf()) {
                oldShelfItem.setShownInShelf(true);
                ShelfDataRepo.Instance.insertOrUpdateShelfItem(oldShelfItem);
                MessageNotifyToolkit.showToast(R.string.tip_shelf_addsuccessful);
            } else {
                MessageNotifyToolkit.showToast(R.string.tip_shelf_alreadyadded);
            }
        } else {
            // The new item is not stored here. It is saved only after fetchAndSaveMediaChapters
            // gets a chapter list, so a failed chapter fetch leaves nothing on the shelf.
            final ShelfItemData shelfItemData = new ShelfItemData();

            shelfItemData.setBookId(mediaId);
            shelfItemData.setFromOnline(true);
            shelfItemData.setTempFromOnline(true);
            // The loading indicator is hidden when the metadata arrives and again in the chapter
            // callback.
            AppModule.showIndicator(R.string.playerctl_loading);
            MediaDataService.Instance.fetchChaptersMetaAsync(shelfItemData.getBookId(), new Action<RemoteMediaMeta>() {
                @Override
                public void execute(RemoteMediaMeta mediaMeta) {
                    AppModule.hideIndicator();
                    // The total chapter count fills both chaptersNum and knownMaxChapters. Flags
                    // are mapped from the metadata: updating becomes state 1, otherwise 0, and any
                    // nonzero high-quality value becomes true.
                    int totalChapterNum = mediaMeta.getTotalChapterNum();
                    shelfItemData.setChaptersNum(totalChapterNum);
                    shelfItemData.setKnownMaxChapters(totalChapterNum);
                    shelfItemData.setTitle(mediaMeta.getMediaName());
                    shelfItemData.setAutoUrl(mediaMeta.isAutoPath());
                    shelfItemData.setmUpdateState(mediaMeta.isUpdating() ? 1 : 0);
                    shelfItemData.setCoverUrl(mediaMeta.getCoverUrl());
                    shelfItemData.setIntroduce(mediaMeta.getIntroduce());
                    shelfItemData.setHasHighQuality(mediaMeta.getHasHighQuality() != 0);
                    shelfItemData.setAuthor(mediaMeta.getAuthor());
                    shelfItemData.setCommentsNum(mediaMeta.getCommentsNum());

                    MediaBackgroundDirector.this.fetchAndSaveMediaChapters(shelfItemData, true);
                    // The cover is fetched in the background and its saved path is not used here.
                    ShelfDataRepo.Instance.fetchCoverAsync(shelfItemData.getTitle(), shelfItemData.getCoverUrl(), new Action<String>() {
                        @Override
                        public void execute(String savedPath) {
                        }
                    });
                }
            });
        }
    }

    /**
     * For a null chapter list it only shows a failure toast, and only when needShowTip is set.
     * Otherwise it loads the chapters into the item, marks it shown and inserts or updates it,
     * with a success toast when needShowTip is set.
     */
    public void fetchAndSaveMediaChapters(final ShelfItemData shelfItemData, final boolean needShowTip) {
        MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData, new TupleAction<List<Chapter>, Integer>() {
            @Override
            public void execute(List<Chapter> chapters, Integer position) {
                AppModule.hideIndicator();
                if (null == chapters) {
                    if (needShowTip) {
                        MessageNotifyToolkit.showToast("获取播放列表失败");
                    }
                } else {
                    shelfItemData.loadChaptersFrom(chapters);
                    shelfItemData.setShownInShelf(true);
                    ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);
                    if (needShowTip) {
                        MessageNotifyToolkit.showToast(R.string.tip_shelf_addsuccessful);
                    }
                }
            }
        });
    }



}
