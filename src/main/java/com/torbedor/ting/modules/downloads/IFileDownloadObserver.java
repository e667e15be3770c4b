/*
 * Callbacks for one DownloadTask, from start through preparation and byte-count progress to
 * completion or interruption with the exception.
 */
package com.torbedor.ting.modules.downloads;

import com.torbedor.ting.modules.data.entity.DownloadTask;

public interface IFileDownloadObserver
{
	void onStart(DownloadTask task);
	void onPreparing(DownloadTask task);
	void onPrepared(DownloadTask task, long downloadTotalSizeInBytes);
	void onDownloadProgressChanged(DownloadTask task, long downloadedSizeInBytes, long downloadTotalSizeInBytes);
	void onCompleted(DownloadTask task);
	void onInterrupted(DownloadTask task, Exception ex);
}
