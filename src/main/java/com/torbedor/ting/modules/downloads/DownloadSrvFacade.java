/*
 * Manages chapter downloads so that only a bounded number run at once. startDownload records a
 * request in the active map, saves a task record, creates the temporary file, builds a per-task
 * event handler and queues the request. A background thread started by the constructor takes
 * requests from the queue, waits for a semaphore permit, and hands each task to an asynchronous
 * HTTP download. Each handler passes lifecycle events to the registered observers; on completion
 * or interruption it removes the request from the active map, the queue and the handler map, and
 * returns the permit if the loop had activated the task. Stopping a download marks its handler
 * canceled and aborts its connection, while a counter suppresses notification updates during bulk
 * operations.
 */
package com.torbedor.ting.modules.downloads;

import android.database.Cursor;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.ChannelObjects;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.base.net.http.IFileDownloadEventsHandler;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;

public class DownloadSrvFacade {
    /**
     * Shared by all instances; its indicator animation is started while tasks are active and
     * stopped once none remain.
     */
    private static DynamicDownloadNotificationMaker dyncNotifyMaker = new DynamicDownloadNotificationMaker();

    /**
     * Read when the semaphore below is created, so changing it later does not change an existing
     * instance's permit count, though releaseDownloadGateLocker and resetLocker compare against
     * the new value.
     */
    public static int MaxConcurrentDownloadLimits = 3;
    /**
     * Each permit stands for one running download: downloadLoop acquires one, and
     * removeRequestAssociation releases it only for tasks the loop activated.
     */
    private Semaphore downloadGateLocker = new Semaphore(MaxConcurrentDownloadLimits);
    /**
     * Holds requests until downloadLoop polls them; with capacity 1000, add in startDownload
     * throws IllegalStateException when the queue is full.
     */
    private ArrayBlockingQueue<DownloadTask.Request> waitingTaskQueue = new ArrayBlockingQueue<DownloadTask.Request>(1000);
    /**
     * Holds every request from startDownload until it completes or is interrupted, whether waiting
     * or running; status queries and notification counts read these keys.
     */
    private Map<DownloadTask.Request, DownloadTask> activedTasks = new ConcurrentHashMap<DownloadTask.Request, DownloadTask>();
    /**
     * Keyed by the task object, so lookups need the same DownloadTask instance that is stored in
     * activedTasks.
     */
    private Map<DownloadTask, FileDownloadEventHandlerImpl> proxyDownloadHandlers = new ConcurrentHashMap<DownloadTask, FileDownloadEventHandlerImpl>();
    private Set<IFileDownloadObserver> observers = new CopyOnWriteArraySet<IFileDownloadObserver>();
    private Set<Runnable> onItemAddOrRemoveHandlers = new CopyOnWriteArraySet<>();
    /**
     * Eager singleton; constructing it starts the download loop thread.
     */
    public static final DownloadSrvFacade Instance = new DownloadSrvFacade();
    /**
     * The request the loop has taken off the queue but that is still blocked waiting for a permit;
     * without it, such a request would look like it was downloading.
     */
    private DownloadTask.Request firstWaitingRequest;

    public void addDownloadObserver(IFileDownloadObserver observer) {
        observers.add(observer);
    }

    public void removeDownloadObserver(IFileDownloadObserver observer) {
        observers.remove(observer);
    }

    public synchronized void registerItemsAddOrRemoveHandler(Runnable handler) {
        this.onItemAddOrRemoveHandlers.add(handler);
    }

    public synchronized void unregisterItemsAddOrRemoveHandler(Runnable handler) {
        this.onItemAddOrRemoveHandlers.remove(handler);
    }

    /**
     * Each construction starts a thread that runs downloadLoop forever; nothing in this class
     * stops it.
     */
    public DownloadSrvFacade() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadLoop();
            }
        }).start();
    }

    public boolean hasNothingDownloadingNow() {
        // Returns true when nothing is active.
        return activedTasks.size() == 0;
    }

    // 0: not downloading, 2: downloading, 4: waiting
    public int getChapterItemDownloadStatus(String bid, int chapterInx, int quality) {
        // Only book id, chapter index and quality are set; the map lookup matches an active entry
        // only if Request equality ignores the null url and path.
        DownloadTask.Request chapterTask = new DownloadTask.Request(bid, chapterInx, null, null, quality);

        // An active request that is neither queued nor the one the loop is blocked on holds a
        // permit, so it counts as downloading; otherwise it is waiting.
        if (activedTasks.containsKey(chapterTask)) {
            if (!waitingTaskQueue.contains(chapterTask) && !chapterTask.equals(firstWaitingRequest))
                return MediaStorageStatus.Downloading;
            else
                return MediaStorageStatus.WaitingForDownload;
        }

        return MediaStorageStatus.UnDownload;
    }

    public boolean hasShelfItemsDownloadingNow(
            ShelfItemData item) {
        // Linear scan; returns true as soon as any request, running or waiting, belongs to the
        // item's book.
        for (DownloadTask.Request taskId : activedTasks.keySet()) {
            if (taskId.BookId.equals(item.getBookId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 为下载目录添加记录文件
     */
    private void addDirShelfMark(String bookId, String savedPath) {
        // The mark file goes in the directory that holds the saved file.
        File savedFile = new File(savedPath);
        String dir = savedFile.getParent();
        ShelfItemData findShelfItem = ShelfDataRepo.Instance.queryShelfItemByBookId(bookId);
        // Books not found on the shelf get no mark file.
        if (findShelfItem != null) {
            String title = findShelfItem.getTitle();
            // When the saved file sits in this fixed-name subfolder, the mark is written one level
            // up, in that subfolder's parent.
            if (dir.endsWith("/\u9ad8\u54c1\u8d28")) {
                dir = new File(dir).getParent();
            }
            String markPath = PATH.getShelfMarkPathFromAnyDirectory(dir);

            // A failed write is only logged; the download still proceeds.
            try {
                StreamToolkit.writeText(markPath, title);
            } catch (Exception tr) {
                LogRoot.error("tr", tr);
            }
        }
    }

    /**
     * Passes forceReSyncAll as false, so the notification refresh at the end respects the disable
     * counter.
     */
    public DownloadTask startDownload(DownloadTask.Request request) {
        return startDownload(request, false);
    }

    /**
     * 启动下载
     */
    public DownloadTask startDownload(DownloadTask.Request request, boolean forceReSyncAll) {
        // A restarted request leaves the failure list, so the partial-download count stops
        // including it.
        if (failureTasks.contains(request)) {
            failureTasks.remove(request);
        }

        // Paired with endWifiOpenStatus, which onUpdateCheckNotification calls once no tasks
        // remain and the player is not playing.
        AppModule.lockWifiOpenStatus();

        File savedFileF = new File(request.SavedPath);
        DownloadTask downloadTask = null;

        // If the final file already exists, null is returned and nothing is queued, so callers
        // must handle null.
        if (savedFileF.exists()) {
            return downloadTask;
        } else {
            // A request that is already active returns its existing task and is not queued a
            // second time.
            if (activedTasks.containsKey(request)) {
                LogRoot.info("tr", "download task has running..." + request.BookId + "," + request.ChapterIndex);
                downloadTask = activedTasks.get(request);
            } else {
                // A previously saved record is reused, which keeps stored fields such as total
                // bytes.
                boolean hasExist = DownloadingItemsRepo.Instance.hasDownloadTaskExists(request);
                if (hasExist) {
                    downloadTask = DownloadingItemsRepo.Instance.queryDownloadingItem(request);
                    activedTasks.put(request, downloadTask);
                    LogRoot.info("tr", "download task in db, now in activing..." + request.BookId + "," + request.ChapterIndex);
                } else {
                    // The new record is saved before queueing, so startDownloadAll can later find
                    // it through queryDownloadingItemsByBookId.
                    downloadTask = new DownloadTask();
                    downloadTask.setBookId(request.BookId);
                    downloadTask.setChapterIndex(request.ChapterIndex);
                    downloadTask.setCreatedTime(System.currentTimeMillis());
                    downloadTask.setDownloadUrl(request.Url);
                    downloadTask.setSavedPath(request.SavedPath);
                    downloadTask.setCreatedTime(System.currentTimeMillis());
                    downloadTask.setQuality(request.Quality);

                    activedTasks.put(request, downloadTask);
                    DownloadingItemsRepo.Instance.insertOrUpdateShelfItem(downloadTask);
                    LogRoot.info("tr", "download task saved in db and activing..." + request.BookId + "," + request.ChapterIndex);
                }

                // The directory must exist before the mark file and the temporary file are created
                // in it.
                PATH.createParentDirectoryIfNotExist(request.SavedPath);
                addDirShelfMark(request.BookId, request.SavedPath);
                LogRoot.info("tr", "begin download..." + request.BookId + "," + request.ChapterIndex);
                // Downloads write to the temporary path and onCompleted renames it to SavedPath,
                // so the exists check above only sees finished files.
                final String savedPath = downloadTask.getSavedTempPath();

                try {
                    // A failure to create the file is only logged.
                    new File(savedPath).createNewFile();
                } catch (IOException e) {
                    LogRoot.error("tr", e);
                }

                DownloadShelfItemData.notifyCacheInvalide();
                // The handler is registered before the request is queued, so the loop finds it in
                // proxyDownloadHandlers when it picks the request up.
                final FileDownloadEventHandlerImpl downloadHandler = new FileDownloadEventHandlerImpl(downloadTask);
                proxyDownloadHandlers.put(downloadTask, downloadHandler);
                // Tells observers and add/remove handlers that the task exists, before it starts
                // running.
                downloadHandler.onPreparing();
                waitingTaskQueue.add(request);
                // forceExecute is true only for brand-new records when forceReSyncAll is set; in
                // that case the notification updates even while disabled.
                onUpdateCheckNotification(false, !hasExist && forceReSyncAll);
            }
        }

        return downloadTask;
    }

    /**
     * 下面为下载管理实现
     */
    private void downloadLoop() {
        while (true) {
            try {
                // The 60-second timeout only wakes the loop periodically; a null result just loops
                // again.
                DownloadTask.Request request = waitingTaskQueue.poll(60, TimeUnit.SECONDS);

                if (request == null)
                    continue;

                // Set before the blocking acquire, so status queries treat this request as waiting
                // while it is out of the queue.
                firstWaitingRequest = request;
                // Blocks until a running download ends and releases its permit, so at most
                // MaxConcurrentDownloadLimits downloads hold permits at once.
                downloadGateLocker.acquire();
                LogRoot.debug("tr", "releaseDownloadGateLocker...after aquire" + downloadGateLocker.availablePermits() + "--" + request.ChapterIndex);
                firstWaitingRequest = null;
                DownloadTask task = activedTasks.get(request);

                // The request was stopped and removed while it waited, so the permit is handed
                // back at once.
                if (task == null) {
                    releaseDownloadGateLocker();
                    continue;
                }

                FileDownloadEventHandlerImpl handler = proxyDownloadHandlers.get(task);
                // Marking the handler activated makes removeRequestAssociation release this permit
                // when the task ends.
                handler.setHasActived(true);
                // Canceled while queued: onInterrupted(null) runs cleanup, which releases the
                // permit because hasActived is now true.
                if (!handler.allowDownload()) {
                    handler.onInterrupted(null);
                } else {
                    internalDownloadAsync(task);   //抢占成功，进入下载
                    LogRoot.info("tr", "downloadloop actived one..." + task.getChapterIndex());
                }

            } catch (Exception tr) {
                // Returns a permit after any exception in this iteration, unless all permits are
                // already free.
                releaseDownloadGateLocker();
                LogRoot.error("tr", "error occurs in downloadloop");
                LogRoot.error("tr", tr);
            } finally {
                LogRoot.debug("tr", "downloadloop looped...avaliable locks" + downloadGateLocker.availablePermits());
                Thread.yield();
            }
        }
    }

    private void internalDownloadAsync(final DownloadTask downloadTask) {
        final FileDownloadEventHandlerImpl downloadHandler = proxyDownloadHandlers.get(downloadTask);
        final String url = downloadTask.getDownloadUrl();
        final String savedPath = downloadTask.getSavedTempPath();

        // The download runs on another thread so the loop can go straight back to the queue;
        // handler callbacks report the outcome and lead to the permit's release.
        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run() {
                HttpConnProxy.downloadToFileContinue(url, savedPath, downloadHandler);
            }
        });
    }

    /**
     * A counter rather than a flag, so nested disable/enable pairs keep updates suppressed until
     * the outermost enable; a positive value means suppressed.
     */
    private int disableNotification;

    /**
     * 停止下载
     */
    public void stopDownloadByRequestBookId(String bid) {
        // Suppresses the notification refresh that each removal would otherwise trigger.
        disableNotification();
        // A ConcurrentHashMap key set does not throw if stopDownload removes entries during this
        // iteration.
        Set<DownloadTask.Request> taskSet = activedTasks.keySet();
        Iterator<DownloadTask.Request> skeyIter = taskSet.iterator();

        while (skeyIter.hasNext()) {
            DownloadTask.Request toBeRemoved = skeyIter.next();

            if (bid.equals(toBeRemoved.BookId)) {
                // Only requests for this book are stopped; all others keep running.
                stopDownload(toBeRemoved);
            }
        }

        // After 3 seconds, off the calling thread, re-enables updates and forces one refresh, so
        // the notification reflects the removals handlers made in the meantime.
        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException tr) {
                    LogRoot.error("tr", tr);
                }

                enableNotification();
                onUpdateCheckNotification(false, true);
            }
        });
    }

    public void stopDownloadAll() {
        stopDownloadAll(false);
        // Also clears the ongoing notification right away; the delayed refresh may show a message
        // again.
        MessageNotifyToolkit.clearNotifier(MessageNotifyToolkit.NotifierIds.OnGoingOrRunning_DownloadMgr);
    }

    /**
     * hasAllDownloaded is passed on to the delayed refresh, where true can show the all-downloaded
     * message once nothing is active and nothing has failed.
     */
    public void stopDownloadAll(final boolean hasAllDownloaded) {
        disableNotification();
        Set<DownloadTask.Request> taskSet = activedTasks.keySet();
        Iterator<DownloadTask.Request> skeyIter = taskSet.iterator();

        while (skeyIter.hasNext()) {
            DownloadTask.Request toBeRemoved = skeyIter.next();
            stopDownload(toBeRemoved);
        }

        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException tr) {
                    LogRoot.error("tr", tr);
                }

                enableNotification();
                // This refresh is not forced, so it is skipped if another disable call is still
                // outstanding.
                onUpdateCheckNotification(hasAllDownloaded);
            }
        });
    }

    public void stopDownload(DownloadTask.Request request) {
        // Handlers are keyed by task, so the search compares each task's request and stops at the
        // first match.
        Set<DownloadTask> taskSet = proxyDownloadHandlers.keySet();
        Iterator<DownloadTask> skeyIter = taskSet.iterator();
        DownloadTask runningTask = null;

        while (skeyIter.hasNext() && runningTask == null) {
            DownloadTask next = skeyIter.next();
            DownloadTask.Request nextRequest = next.getRequest();

            if (nextRequest.equals(request)) {
                runningTask = next;
            }
        }

        // No handler means the task already ended or was never started; this is only logged.
        if (runningTask == null) {
            LogRoot.info("tr", "download task not found..." + request.toString());
        } else {
            FileDownloadEventHandlerImpl downloadHandler = proxyDownloadHandlers.get(runningTask);
            // Canceling also aborts the open HTTP get and closes the stream, through disconnect.
            downloadHandler.setHasCanceled(true);
            // A task the loop has not yet activated is removed here; an activated one is only
            // flagged, so allowDownload now returns false.
            if (!downloadHandler.hasActived()) {
                downloadHandler.onInterrupted(null);
            }
        }
    }

    public void disableNotification() {
        this.disableNotification++;
    }

    public void enableNotification() {
        this.disableNotification--;
        if (this.disableNotification == 0)
            this.disableNotification = 0;
    }

    /**
     * True while any disable call is still unmatched by an enable.
     */
    public boolean hasStopingForNotification() {
        return disableNotification > 0;
    }

    /**
     * 查询下载的
     */
    public List<DownloadTask> queryDownloadingTasks() {
        // Reads the saved records, not the in-memory active map.
        return DownloadingItemsRepo.Instance.queryDownloadingItems();
    }

    /**
     * 通知下载项目添加
     */
    private void notifyItemsAddOrRemove() {
        // Handlers run on whichever thread raised the event; the copy-on-write set lets them
        // register or unregister during this loop.
        for (Runnable handler : onItemAddOrRemoveHandlers) {
            handler.run();
        }
    }

    /**
     * 下载所有缓存中
     */
    public void startDownloadAll() {
        // Suppresses the refresh inside each startDownload call, leaving a single refresh at the
        // end.
        this.disableNotification();
        ShelfDataRepo shelfDataRepo = ShelfDataRepo.Instance;

        Cursor cursor = shelfDataRepo.queryDownloadedShelfItems();

        while (cursor.moveToNext()) {
            ShelfItemData shelfItemData = shelfDataRepo.parseFromCursor(cursor);
            // Resumes every saved record for each shelf item; startDownload skips records whose
            // file exists or that are already active.
            List<DownloadTask> tasks = DownloadingItemsRepo.Instance.queryDownloadingItemsByBookId(shelfItemData.getBookId());
            for (DownloadTask task : tasks) {
                DownloadTask.Request request = task.getRequest();
                DownloadSrvFacade.Instance.startDownload(request);
            }
        }

        cursor.close();
        this.enableNotification();
        this.onUpdateCheckNotification(false);
    }

    public int getActivedTasks() {
        return activedTasks.size();
    }

    public void onUpdateCheckNotification(boolean hasLeftAllDownloaded) {
        onUpdateCheckNotification(hasLeftAllDownloaded, false);
    }

    /**
     * Synchronized so concurrent callers do not interleave notification updates.
     */
    public synchronized void onUpdateCheckNotification(boolean hasLeftAllDownloaded, boolean forceExecute) {
        if (hasStopingForNotification() && !forceExecute) {
            LogRoot.debug("tr", "onUpdateCheckNotification raised but disabled this time");
            return;
        }

        // A forced refresh first cancels the download tip notification.
        if (forceExecute) {
            MessageNotifyToolkit.cancelDownloadTipNotification();
        }

        LogRoot.debug("tr", "onUpdateCheckNotification raised");
        int size = activedTasks.size();

        // With nothing active, stops the animation and releases the wifi lock unless the player is
        // playing, then picks the final message.
        if (size == 0) {
            DownloadSrvFacade.dyncNotifyMaker.stopIndicatorAnimation();
            if (!AppModule.getPlayerService().isPlaying()) {
                AppModule.endWifiOpenStatus();
            }

            // Shows all-downloaded if no saved records remain and the caller reports finishing;
            // otherwise any failures show a partial count, for example 2 failures give
            // showPartialDownloaded(2).
            if (DownloadingItemsRepo.Instance.queryDownloadingItemsCount() == 0 && hasLeftAllDownloaded) {
                MessageNotifyToolkit.showAllDownloaded();
            } else if (activedTasks.size() == 0) {
                if (failureTasks.size() == 0) {
                    if (hasLeftAllDownloaded) {
                        MessageNotifyToolkit.showAllDownloaded();
                    } else {
                        MessageNotifyToolkit.clearNotifier(MessageNotifyToolkit.NotifierIds.OnGoingOrRunning_DownloadMgr);
                    }
                } else {
                    MessageNotifyToolkit.showPartialDownloaded(failureTasks.size());
                }
            }
        } else {
            // The count covers running and waiting tasks together: 3 running plus 2 queued shows
            // "5".
            MessageNotifyToolkit.showDownloadingTip(size + "");
            DownloadSrvFacade.dyncNotifyMaker.startIndicatorIfNotStarted();
            LogRoot.debug("tr", "123");
        }
    }

    /**
     * Adds one permit only while fewer than the limit are free.
     */
    public void resetLocker() {
        if (downloadGateLocker.availablePermits() < MaxConcurrentDownloadLimits)
            downloadGateLocker.release();
    }

    /**
     * The check and release are synchronized together, so concurrent calls through here never
     * raise free permits above the limit: with a limit of 3, 2 free becomes 3, and 3 free stays 3.
     */
    private synchronized void releaseDownloadGateLocker() {
        if (downloadGateLocker.availablePermits() != MaxConcurrentDownloadLimits) {
            final int avaliable = downloadGateLocker.availablePermits();
            downloadGateLocker.release();
            LogRoot.debug("tr", "releaseDownloadGateLocker..." + downloadGateLocker.availablePermits() + "(" + avaliable + ")");
        }
    }

    /**
     * One handler per task; it links HTTP download callbacks to observers and to cleanup, and
     * holds the cancel flag, the activated flag and the current connection objects.
     */
    class FileDownloadEventHandlerImpl implements IFileDownloadEventsHandler {
        private DownloadTask downloadTask;
        /**
         * Set by stopDownload; downloadLoop reads it through allowDownload.
         */
        private boolean hasCanceled;
        private boolean hasActived;
        /**
         * Supplied through setChannelObjects so disconnect can abort the connection; cleared when
         * the task completes or is interrupted.
         */
        private ChannelObjects channelObjects;

        FileDownloadEventHandlerImpl(DownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        @Override
        public boolean hasActived() {
            return hasActived;
        }

        @Override
        public void setHasActived(boolean hasActived) {
            this.hasActived = hasActived;
        }

        @Override
        public void onStart() {
            LogRoot.debug("tr", "download onStart raised" + downloadTask.getBookId() + "," + downloadTask.getChapterIndex());

            // An observer's exception is logged and skipped, so one observer cannot block the
            // others or the download callback.
            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onStart(downloadTask);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }
        }

        @Override
        public void onDownloadProgressChanged(long doneSize, long totalLength) {
            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onDownloadProgressChanged(downloadTask, doneSize, totalLength);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }
        }

        @Override
        public void onPrepared(long totalLength) {
            LogRoot.debug("tr", "download onPrepared raised" + downloadTask.getBookId() + "," + downloadTask.getChapterIndex());

            // The total is stored only while it is still 0, so a resumed task keeps its first
            // recorded size.
            if (downloadTask.getTotalBytes() == 0) {
                downloadTask.setTotalBytes(totalLength);
                DownloadingItemsRepo.Instance.insertOrUpdateShelfItem(downloadTask);
            }

            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onPrepared(downloadTask, totalLength);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }

            notifyItemsAddOrRemove();
        }

        @Override
        public void onPreparing() {
            LogRoot.debug("tr", "download onPreparing raised" + downloadTask.getBookId() + "," + downloadTask.getChapterIndex());

            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onPreparing(downloadTask);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }

            notifyItemsAddOrRemove();
        }

        /**
         * A task that was only queued never took a permit, so the permit is released only if the
         * loop activated it; interrupted becomes hasLeftAllDownloaded = false.
         */
        protected void removeRequestAssociation(DownloadTask.Request request, boolean notifyObserver, boolean interrupted) {
            activedTasks.remove(request);
            waitingTaskQueue.remove(request);
            proxyDownloadHandlers.remove(downloadTask);

            if (hasActived()) {
                LogRoot.debug("tr", "releaseDownloadGateLocker.remove@2#" + request.ChapterIndex);
                releaseDownloadGateLocker();
            } else {
                LogRoot.debug("tr", "releaseDownloadGateLocker.remove@1#" + request.ChapterIndex);
            }

            if (notifyObserver) {
                notifyItemsAddOrRemove();
            }

            onUpdateCheckNotification(!interrupted);
        }

        @Override
        public void onInterrupted(Exception ex) {
            DownloadTask.Request request = downloadTask.getRequest();

            // A null exception means cancellation, so the request does not go into failureTasks.
            if (ex != null) {
                failureTasks.add(request);
            }

            LogRoot.debug("tr", "download onInterrupted raised" + downloadTask.getBookId() + "," + downloadTask.getChapterIndex());
            if (ex != null) {
                LogRoot.error("tr", ex);
            }
            DownloadShelfItemData.notifyCacheInvalide();
            // Cleanup runs before the observer calls, so observers see the task as no longer
            // active.
            removeRequestAssociation(request, true, true);

            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onInterrupted(downloadTask, ex);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }

            channelObjects = null;
        }

        @Override
        public void onCompleted() {
            DownloadsView.hasLocalFilesChanged = true;
            DownloadTask.Request request = downloadTask.getRequest();
            LogRoot.debug("tr", "download onCompleted raised" + downloadTask.getBookId() + "," + downloadTask.getChapterIndex());
            final String savedTmpPath = downloadTask.getSavedTempPath();

            final File savedFileF = new File(savedTmpPath);

            // The final path only appears once the download completes, which is what the exists
            // check in startDownload relies on.
            if (savedFileF.exists()) {
                savedFileF.renameTo(new File(downloadTask.getSavedPath()));
            } else {
                LogRoot.error("tr", "download completed raised but file not exist!!!");
            }

            // Deleting the saved record stops startDownloadAll from resuming this chapter.
            DownloadingItemsRepo.Instance.deleteTask(downloadTask.getBookId(), downloadTask.getChapterIndex(), downloadTask.getQuality());
            DownloadShelfItemData.notifyCacheInvalide();
            // interrupted is false, so the refresh may report that everything is downloaded.
            removeRequestAssociation(request, true, false);

            for (IFileDownloadObserver observer : observers) {
                try {
                    observer.onCompleted(downloadTask);
                } catch (Exception tr) {
                    LogRoot.error("tr", tr);
                }
            }

            channelObjects = null;
        }

        @Override
        public boolean allowDownload() {
            return !hasCanceled;
        }

        public boolean isHasCanceled() {
            return hasCanceled;
        }

        /**
         * Setting true aborts the connection immediately; setting false only clears the flag.
         */
        public void setHasCanceled(boolean cancel) {
            this.hasCanceled = cancel;

            if (cancel) {
                disconnect();
            }
        }

        /**
         * The local copy guards against channelObjects being cleared between the check and its
         * use; errors from abort or close are printed and ignored.
         */
        public synchronized void disconnect() {
            try {
                ChannelObjects tmpChannelObjects = channelObjects;
                if (tmpChannelObjects != null) {
                    HttpGet currentGet = tmpChannelObjects.getCurrentGet();
                    InputStream currentIs = tmpChannelObjects.getCurrentIs();

                    if (currentGet != null) {
                        currentGet.abort();
                    }

                    if (currentIs != null) {
                        currentIs.close();
                    }
                }
            } catch (Exception tr) {
                tr.printStackTrace();
            }
        }

        @Override
        public ChannelObjects getChannelObjects() {
            return channelObjects;
        }

        @Override
        public void setChannelObjects(ChannelObjects channelObjects) {
            this.channelObjects = channelObjects;
        }
    }

    /**
     * Requests whose downloads ended with an exception; their count feeds the partial-download
     * message, and startDownload removes a request when it is restarted.
     */
    public List<DownloadTask.Request> failureTasks = new ArrayList<>();

    /**
     * Collects the distinct book ids of failed requests, drops books that are missing from the
     * shelf or not shown in the download list, then restarts the rest.
     */
    public void retryFailureDownloads() {
        Set<String> bookIds = new HashSet<>();
        Iterator<DownloadTask.Request> iter = this.failureTasks.iterator();

        while (iter.hasNext()) {
            DownloadTask.Request request = iter.next();
            String bid = request.BookId;

            if (!bookIds.contains(bid))
                bookIds.add(bid);
        }

        // Each book id is checked against the shelf only once.
        Set<String> removedBookIds = new HashSet<>();

        for (String bid : bookIds) {
            ShelfItemData si = ShelfDataRepo.Instance.queryShelfItemByBookId(bid);

            if (si != null && si.isShownInDownload()) {
                if (!si.isShownInDownload()) {
                    ShelfDataRepo.Instance.updateAddFromDownloadList(si.getTid());
                }
            } else {
                removedBookIds.add(bid);
            }
        }

        // Removes every failed request that belongs to a dropped book.
        for (String bookId : removedBookIds) {
            iter = this.failureTasks.iterator();

            while (iter.hasNext()) {
                DownloadTask.Request request = iter.next();
                String bid = request.BookId;

                if (bid.equals(bookId)) {
                    iter.remove();
                }
            }
        }

        MessageNotifyToolkit.clearNotifier(MessageNotifyToolkit.NotifierIds.OnGoingOrRunning_DownloadMgr);
        // Each request is removed before it restarts; if it fails again, onInterrupted adds it
        // back.
        iter = this.failureTasks.iterator();

        while (iter.hasNext()) {
            DownloadTask.Request request = iter.next();
            iter.remove();
            startDownload(request);
        }
    }
}
