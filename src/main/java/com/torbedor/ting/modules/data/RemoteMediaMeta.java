/*
 * Plain holder for book metadata described by a remote source: identifiers, title, author, chapter
 * and comment counts, two flags, cover URL, introduction and a high-quality marker. Each field has
 * only a getter and a setter, with no checks, defaults or derived values.
 */
package com.torbedor.ting.modules.data;

public class RemoteMediaMeta
{
	private String bookId;

	private String classId;

	private String mediaName;

	private String author;

	private int totalChapterNum;

	private int commentsNum;

	/**
	 * The boolean fields keep an "is" prefix, so their accessors are isAutoPath/setAutoPath and
	 * isUpdating/setUpdating rather than following the field names.
	 */
	private boolean isAutoPath;

	private boolean isUpdating;

	private String coverUrl;

	private String introduce;

	/**
	 * Stored as an int here, while ShelfItemData keeps a boolean of the same name; no conversion
	 * is done in this class.
	 */
	private int hasHighQuality;

	public String getBookId()
	{
		return this.bookId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public String getClassId()
	{
		return this.classId;
	}

	public void setClassId(String classId)
	{
		this.classId = classId;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}

	public void setMediaName(String mediaName)
	{
		this.mediaName = mediaName;
	}

	public String getAuthor()
	{
		return this.author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public int getTotalChapterNum()
	{
		return this.totalChapterNum;
	}

	public void setTotalChapterNum(int totalChapterNum)
	{
		this.totalChapterNum = totalChapterNum;
	}

	public int getCommentsNum()
	{
		return this.commentsNum;
	}

	public void setCommentsNum(int commentsNum)
	{
		this.commentsNum = commentsNum;
	}

	public boolean isAutoPath()
	{
		return this.isAutoPath;
	}

	public void setAutoPath(boolean isAutoPath)
	{
		this.isAutoPath = isAutoPath;
	}

	public boolean isUpdating()
	{
		return this.isUpdating;
	}

	public void setUpdating(boolean isUpdating)
	{
		this.isUpdating = isUpdating;
	}

	public String getCoverUrl()
	{
		return this.coverUrl;
	}

	public void setCoverUrl(String coverUrl)
	{
		this.coverUrl = coverUrl;
	}

	public void setHasHighQuality(int highQ)
	{
		this.hasHighQuality = highQ;
	}

	public int getHasHighQuality()
	{
		return this.hasHighQuality;
	}

	public void setIntroduce(String introduce)
	{
		this.introduce = introduce;
	}

	public String getIntroduce()
	{
		return introduce;
	}
}
