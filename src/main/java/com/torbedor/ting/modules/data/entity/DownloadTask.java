/*
 * Describes one chapter download: the book, chapter and quality it belongs to, its source URL,
 * destination path and byte progress. equals and hashCode use only the (bookId, chapterIndex,
 * quality) triple, so URL, path, tid and progress never affect matching. getRequest copies that
 * key plus the URL and path into a public-field Request whose equality follows the same key.
 * getSavedTempPath derives a sibling path by appending ".partial" to savedPath.
 */
package com.torbedor.ting.modules.data.entity;

public class DownloadTask
{
	/**
	 * Starts at -1 and stays there until setTid is called.
	 */
	private int tid = -1;

	private int quality;

	private String bookId;

	private int chapterIndex;

	/**
	 * Held as int while totalBytes is long; getDownloadedPercent widens the product to long before
	 * dividing.
	 */
	private int downloadedBytes;

	private long totalBytes;

	private long createdTime;

	private String downloadUrl;

	private String savedPath;

	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	public int getTid()
	{
		return tid;
	}

	public void setTid(int tid)
	{
		this.tid = tid;
	}

	public int getChapterIndex()
	{
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex)
	{
		this.chapterIndex = chapterIndex;
	}

	public String getBookId()
	{
		return bookId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public int getDownloadedBytes()
	{
		return downloadedBytes;
	}

	public void setDownloadedBytes(int downloadedBytes)
	{
		this.downloadedBytes = downloadedBytes;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	/**
	 * Multiplying by 100L keeps the arithmetic in long, so 512 of 2048 bytes gives 51200 / 2048 =
	 * 25. totalBytes must be non-zero, since long division by zero throws ArithmeticException.
	 */
	public int getDownloadedPercent()
	{
		return (int) (downloadedBytes * 100L / totalBytes);
	}

	public long getCreatedTime()
	{
		return createdTime;
	}

	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}

	public String getDownloadUrl()
	{
		return this.downloadUrl;
	}

	public String getSavedPath()
	{
		return this.savedPath;
	}

	public String getSavedTempPath()
	{
		return this.getSavedPath() + ".partial";
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public void setSavedPath(String savedPath)
	{
		this.savedPath = savedPath;
	}

	@Override
	public boolean equals(Object o)
	{
		// Only the key triple is compared, and this task's bookId must be non-null or equals
		// throws NullPointerException.
		if (o instanceof DownloadTask)
		{
			DownloadTask obj = (DownloadTask) o;
			return this.bookId.equals(obj.bookId) && this.chapterIndex == obj.chapterIndex
					&& this.quality == obj.quality;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Builds a string such as "b1,3,0" from the same three fields equals compares, so equal
		// tasks hash alike; a null bookId appends "null".
		StringBuilder sb = new StringBuilder();
		sb.append(this.bookId);
		sb.append(",");
		sb.append(this.chapterIndex);
		sb.append(",");
		sb.append(this.quality);
		return sb.toString().hashCode();
	}

	public Request getRequest()
	{
		return new Request(bookId, chapterIndex, downloadUrl, savedPath, quality);
	}

	/**
	 * Public snapshot of a task's key, URL and path; its equals and hashCode mirror
	 * DownloadTask's, so two Requests with different URLs but the same key are equal.
	 */
	public static class Request
	{
		public String BookId;

		public int ChapterIndex;

		public String Url;

		public String SavedPath;

		public int Quality;

		public Request(String bookId, int chapterIndex, String url, String savedPath, int quality)
		{
			this.BookId = bookId;
			this.ChapterIndex = chapterIndex;
			this.SavedPath = savedPath;
			this.Quality = quality;
			this.Url = url;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Request)
			{
				Request obj = (Request) o;
				return this.BookId.equals(obj.BookId) && this.ChapterIndex == obj.ChapterIndex
						&& this.Quality == obj.Quality;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(this.BookId);
			sb.append(",");
			sb.append(this.ChapterIndex);
			sb.append(",");
			sb.append(this.Quality);
			return sb.toString().hashCode();
		}

		@Override
		public String toString()
		{
			// Quality is left out, so Requests that differ only in quality print the same text.
			return "DownloadTask.Request is " + this.BookId + "," + this.ChapterIndex;
		}
	}

}
