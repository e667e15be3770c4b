/*
 * Plain serializable holder with a no-argument constructor and a getter and setter per field.
 * Nothing is validated, so values are stored exactly as given, and every field is a primitive or a
 * String, so default serialization covers the whole object.
 */
package com.torbedor.ting.modules.data.entity;

import java.io.Serializable;

/**
 * One chapter (episode) of a book: its zero-based index, name, local file or remote URL, duration
 * and the file sizes of the normal and the high quality. Chapters are saved with Java
 * serialization in the chapter meta file of a shelf item.
 */
public class Chapter implements Serializable
{

	/**
	 * Saved chapter files load only while this id matches, so changing it makes existing files
	 * unreadable.
	 */
	private static final long serialVersionUID = -3871946620318845301L;

	/** 章节序号，从0开始，也是ShelfItemData章节表的键 */
	private int chapterIndex;

	private String chapterName;

	/** 本地文件路径，仅本地书籍有值 */
	private String localPath;

	/** 在线书籍的媒体地址 */
	private String remoteUrl;

	/** 时长（毫秒），小于等于0表示未知 */
	private long duration;

	/** 普通品质文件大小 */
	private long fileSize;

	/** 高品质文件大小 */
	private long fileSizeHigh;

	/** Values of MediaStorageStatus */
	private int mediaStorageStatus;

	/**
	 * Leaves every field at its default, strings null and numbers 0, so a fresh chapter has index
	 * 0 and an unknown duration.
	 */
	public Chapter()
	{
	}

	public int getChapterIndex()
	{
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex)
	{
		this.chapterIndex = chapterIndex;
	}

	public String getChapterName()
	{
		return chapterName;
	}

	public void setChapterName(String chapterName)
	{
		this.chapterName = chapterName;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public String getRemoteUrl()
	{
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl)
	{
		this.remoteUrl = remoteUrl;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	public long getFileSizeHigh()
	{
		return fileSizeHigh;
	}

	public void setFileSizeHigh(long fileSizeHigh)
	{
		this.fileSizeHigh = fileSizeHigh;
	}

	/**
	 * The status is stored as a plain int, and any value is accepted.
	 */
	public void setMediaStorageStatus(int mediaStorageStatus)
	{
		this.mediaStorageStatus = mediaStorageStatus;
	}
}
