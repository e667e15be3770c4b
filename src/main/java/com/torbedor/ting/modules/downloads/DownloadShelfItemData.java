/*
 * Wraps a ShelfItemData with download state: a count of media files found on disk, a count of
 * queued downloads from a repository, a status code and begin/pause callbacks. The on-disk count
 * is memoized per local path in a static map shared by all instances until notifyCacheInvalide
 * clears it, while the queued count is queried on every call. getDownloadStatusStr combines the
 * two counts into the subtitle shown by the list row.
 */
package com.torbedor.ting.modules.downloads;

import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadShelfItemData {
	/**
	 * Static concurrent maps keyed by local path, shared by every instance. A ConcurrentHashMap
	 * rejects null keys, so a null local path throws here.
	 */
	private static final Map<String, Integer> totalMediaNumsCache = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, Integer> downloadingMediaNumsCache = new ConcurrentHashMap<String, Integer>();

	/**
	 * Call this after files are added or removed; otherwise getDownloadItemsNum keeps returning
	 * the count cached earlier.
	 */
	public static void notifyCacheInvalide() {
		totalMediaNumsCache.clear();
		downloadingMediaNumsCache.clear();
	}

	public DownloadShelfItemData(ShelfItemData shelfItemData) {
		this.shelfItemData = shelfItemData;
	}

	private ShelfItemData shelfItemData;

	public ShelfItemData getShelfItemData() {
		return shelfItemData;
	}

	public void setShelfItemData(ShelfItemData shelfItemData) {
		this.shelfItemData = shelfItemData;
	}

	/**
	 * Counts files ending in .mp3 or .amr, in any letter case, directly in the local path and in
	 * one fixed subfolder, without recursing. listFiles returns null for a missing or unreadable
	 * directory, which counts as 0. For example, 3 files in the root and no subfolder give 3,
	 * which is cached under that path.
	 */
	public int getDownloadItemsNum() {
		String path = shelfItemData.getLocalPath();
		if (totalMediaNumsCache.containsKey(path)) {
			return totalMediaNumsCache.get(path);
		} else {
			File d = new File(path);
			final File[] mediaDirList1 = d.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					filename = filename.toLowerCase();
					return (filename.endsWith(".mp3") || filename.endsWith(".amr"));
				}
			});

			File d2 = new File(path + "/高品质");
			final File[] mediaDirList2 = d2.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					filename = filename.toLowerCase();
					return (filename.endsWith(".mp3") || filename.endsWith(".amr"));
				}
			});

			int count;
			if (mediaDirList1 == null && mediaDirList2 == null) {
				count = 0;
				totalMediaNumsCache.put(path, count);
			} else {
				totalMediaNumsCache.put(path, (mediaDirList1 == null ? 0 : mediaDirList1.length) + (mediaDirList2 == null ? 0 : mediaDirList2.length));
				count = (mediaDirList1 == null ? 0 : mediaDirList1.length) + (mediaDirList2 == null ? 0 : mediaDirList2.length);
			}

			return count;
		}
	}

	public boolean hasChapterDownloading() {
		return DownloadSrvFacade.Instance.hasShelfItemsDownloadingNow(this.shelfItemData);
	}

	/**
	 * Not cached: each call queries the repository by book id.
	 */
	public int getDownloadingItemsNum() {
		return DownloadingItemsRepo.Instance.queryDownloadingItemsByBookIdCount(this.shelfItemData.getBookId());
	}

	public void setOnItemClickHandler(Runnable runnable) {
		shelfItemData.setOnItemClickHandler(runnable);
	}

	public void setOnItemDeleteHandler(Runnable runnable) {
		shelfItemData.setOnItemDeleteHandler(runnable);
	}

	/**
	 * The total is the queued count plus the on-disk count. For example, 2 queued and 5 on disk
	 * gives 5 of 7. With nothing queued, the downloaded and total figures are both the on-disk
	 * count.
	 */
	public String getDownloadStatusStr() {
		int downloadingMediaItemsCount = this.getDownloadingItemsNum();
		int downloadedMediaItemsCount = this.getDownloadItemsNum();
		int totalMediaItemsCount = downloadingMediaItemsCount + downloadedMediaItemsCount;
		String downloadSubtitle = downloadingMediaItemsCount == 0 ? totalMediaItemsCount + "集已下载/共" + totalMediaItemsCount + "集" : downloadedMediaItemsCount + "集已下载/共" + totalMediaItemsCount + "集";

		return downloadSubtitle;
	}

	/**
	 * Defaults to 0 until setDownloadStatus is called. The row compares it with the
	 * MediaStorageStatus constants.
	 */
	private int downloadStatus;

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadStatus() {
		return this.downloadStatus;
	}

	/**
	 * Null until set; the row's button calls run() on it directly.
	 */
	private Runnable onBeginDownloadAction;

	public Runnable getOnBeginDownloadAction() {
		return onBeginDownloadAction;
	}

	public void setOnBeginDownloadAction(Runnable onBeginDownloadAction) {
		this.onBeginDownloadAction = onBeginDownloadAction;
	}

	private Runnable onPauseDownloadAction;

	public Runnable getOnPauseDownloadAction() {
		return onPauseDownloadAction;
	}

	public void setOnPauseDownloadAction(Runnable onPauseDownloadAction) {
		this.onPauseDownloadAction = onPauseDownloadAction;
	}

	public int getDefaultCoverResId() {
		return this.shelfItemData.getDefaultCoverResId();
	}
}
