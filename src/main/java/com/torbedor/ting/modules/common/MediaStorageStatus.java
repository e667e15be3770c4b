/*
 * Holds five int codes, 0 to 4, for a media file's download state; nothing here checks or converts
 * them.
 */
package com.torbedor.ting.modules.common;

/**
 * 打点文件存储状态-未下载、已下载或下载中
 */
public class MediaStorageStatus {
    public final static int UnDownload = 0;          // 未下载
    public final static int Downloaded = 1;          // 已下载
    public final static int Downloading = 2;         // 下载中
    public final static int Paused = 3;              // 已暂停
    public final static int WaitingForDownload = 4;  // 等待下载,未开始指标
}
