/*
 * Holds one chapter row's display data, its download progress and status, and the runnables a row
 * view fires for play, pause, share, delete, downbar and download. The adapter rewrites the
 * status, the listening flags and all runnables on every bind, so these values reflect the latest
 * getView call rather than lasting state. The text getters format duration, size and progress for
 * display.
 */
package com.torbedor.ting.modules.playlist;

import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.modules.data.entity.Chapter;

public class PlaylistItemData {

	private String title;
	private long duration;
	private long filesize;
	private String bookId;
	private boolean isSelected;
	private boolean hasShowDownbar;
	private boolean isPlayingNow;
	/**
	 * Kept separately from downloadStatus, which is the field the adapter sets and reads.
	 */
	private int mediaStorageStatus;

	private int index;
	private int quality;

	private int downloadStatus;
	private long totalLength;
	private long downloadedSize;
	private boolean isFromLocal;

	private Runnable onPlayAction;
	private Runnable onShareAction;
	private Runnable onPauseActoin;
	private Runnable onDeleteAction;
	private Runnable onShowDownbar;
	
	private Runnable onBeginDownloadAction;
	private Runnable onEndDownloadAction;
	
	private Chapter chapterEntity;
	
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * The book id is fixed here with no setter, and the adapter matches download tasks against it.
	 */
	public PlaylistItemData(String bookId) {
		this.bookId = bookId;
	}

	// getter
	public String getBookId() {
		return bookId;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	/**
	 * A zero duration is taken to mean unknown and shows the unknown text instead of a formatted
	 * time.
	 */
	public String getDurationText() {
		if (this.duration == 0) {
			return "未知";
		} else {
			return TimeToolkit.timeToMediaString(this.duration);
		}
	}

	public String getTipInfoString() {
		return "时长 " + getDurationText() + "   文件 " + getFileSizeText();
	}

	private String twoIntFormat(int integer) {
		if (integer < 10) {
			return "0" + integer;
		} else {
			return integer + "";
		}
	}

	/**
	 * Units step by 1024 and each value is truncated, not rounded. Example: 1,572,864 bytes is
	 * 1536 KB, then 1.5 MB, so the text is "1MB"; a size of 0 shows the unknown text.
	 */
	public String getFileSizeText() {
		String fileSizeText;
		if (filesize == 0) {
			fileSizeText = "未知";
		} else {
			float fileSizeKB = (float) filesize / 1024f;
			if (fileSizeKB < 1024f) {
				fileSizeText = (int) fileSizeKB + "KB";
			} else {
				float fileSizeMB = fileSizeKB / 1024f;
				if (fileSizeMB < 1024f) {
					fileSizeText = (int) fileSizeMB + "MB";
				} else {
					fileSizeText = (int) (fileSizeMB / 1024f) + "GB";
				}
			}
		}

		return fileSizeText;
	}

	public int getMediaStorageStatus() {
		return mediaStorageStatus;
	}

	public void setMediaStorageStatus(int mediaStorageStatus) {
		this.mediaStorageStatus = mediaStorageStatus;
	}

	public boolean isHasShowDownbar() {
		return hasShowDownbar;
	}

	public void setHasShowDownbar(boolean hasShowDownbar) {
		this.hasShowDownbar = hasShowDownbar;
	}

	public Runnable getOnShowDownbar() {
		return this.onShowDownbar;
	}

	public Runnable getOnPlayAction() {
		return onPlayAction;
	}

	public void setOnPlayActionRaised(Runnable onPlayAction) {
		this.onPlayAction = onPlayAction;
	}

	public void setOnShowDownbarRaised(Runnable onShowDownbar) {
		this.onShowDownbar = onShowDownbar;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public Runnable getOnDeleteAction() {
		return onDeleteAction;
	}

	public void setOnDeleteAction(Runnable onDeleteAction) {
		this.onDeleteAction = onDeleteAction;
	}

	public Runnable getOnShareAction() {
		return onShareAction;
	}

	public void setOnShareAction(Runnable onShareAction) {
		this.onShareAction = onShareAction;
	}

	public Runnable getOnPauseActoin() {
		return onPauseActoin;
	}

	public void setOnPauseAction(Runnable onPauseActoin) {
		this.onPauseActoin = onPauseActoin;
	}

	public boolean isPlayingNow() {
		return isPlayingNow;
	}

	public void setPlayingNow(boolean isPlayingNow) {
		this.isPlayingNow = isPlayingNow;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public Runnable getOnBeginDownloadAction() {
		return onBeginDownloadAction;
	}

	public void setOnBeginDownloadAction(Runnable onBeginDownloadAction) {
		this.onBeginDownloadAction = onBeginDownloadAction;
	}

	public Runnable getOnEndDownloadAction() {
		return onEndDownloadAction;
	}

	public void setOnEndDownloadAction(Runnable onEndDownloadAction) {
		this.onEndDownloadAction = onEndDownloadAction;
	}

	/**
	 * Multiplies before dividing so small fractions are not lost to integer division. Example: 512
	 * of 2048 bytes gives 25; an unknown total of 0 gives 0 instead of dividing by zero.
	 */
	public int getDownloadedPercent() {
		return (this.totalLength == 0 ? 0 : (int) (downloadedSize * 100 / totalLength));
	}

	public void setDownloadedBytes(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setTotleBytes(long totalLength) {
		this.totalLength = totalLength;
	}

	public long getDownloadedSize() {
		return this.downloadedSize;
	}

	public long getTotalLength() {
		return this.totalLength;
	}

	public void setChapterEntity(Chapter chapter) {
		this.chapterEntity = chapter;
	}
	
	public Chapter getChapterEntity() {
		return this.chapterEntity;
	}

	public boolean isFromLocal() {
		return isFromLocal;
	}

	/**
	 * The adapter sets this to the opposite of the bag's online flag on each bind.
	 */
	public void setFromLocal(boolean isFromLocal) {
		this.isFromLocal = isFromLocal;
	}
}
