/*
 * Callback contract for one file download: lifecycle notices from preparing through start,
 * progress and completion or interruption, plus a permission check, an activation flag and
 * attached channel objects.
 */
package com.torbedor.ting.base.net.http;

public interface IFileDownloadEventsHandler {
    void onPreparing();

    void onInterrupted(Exception exp);

    void onPrepared(long size);

    void onStart();

    void onCompleted();

    void onDownloadProgressChanged(long totalBytesToReceive, long totalBytesReceived);

    boolean allowDownload();

    boolean hasActived();

    void setHasActived(boolean actived);

    void setChannelObjects(ChannelObjects channelObjects);

    ChannelObjects getChannelObjects();
}
