/*
 * Serializable shelf entry for one book, which is either online or local, and the isFromOnline
 * flag picks the branch in path, naming, comparison and cover lookups. Chapters live in a
 * transient map keyed by chapter index; isNeedFetchAllChapters and fetchChaptersByPage fill it
 * first through ShelfDataRepo.Instance.lazyLoadChapters. Transient fields (chapter map, click and
 * delete handlers, tid, temp-online flag) are not written when serialized. Identity is the title,
 * and online books also derive their local directory from the title.
 */
package com.torbedor.ting.modules.data.entity;

import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiger.unfamous.R;

public class ShelfItemData implements Serializable
{

	/**
	 * Changing this value makes Java serialization reject instances written with the old value.
	 */
	private static final long serialVersionUID = 8725148843485036804L;

	/** 书籍标识 */
	private String bookId;

	/** 分类标识，尽对在线书籍有效 */
	private String classId;

	private boolean isFromOnline;

	/**
	 * 一个扩展属性，在线书籍且来自于网络时为true，用于控制在线同步播放
	 */
	private transient boolean isTempFromOnline;

	/** 在线书籍的书名，本地书籍的文件名、专辑名称 */
	private String title;

	/**
	 * Java does not run field initializers when deserializing a Serializable class, so this
	 * transient field reads 0, not -1, after deserialization.
	 */
	private transient int tid = -1;

	@Deprecated
	private String songname;

	/** 当前媒资的播放进度 */
	private long position;

	private String coverUrl;

	private String author;

	private int mUpdateState;

	/**
	 * Public and serialized; setting it to false makes isNeedFetchAllChapters return true before
	 * any other check.
	 */
	public boolean hasDataNewest = true;

	private String introduce;

	private boolean isAutoUrl;

	/**
	 * Sentinel author value: getAuthor turns it into "", and isNeedFetchAllChapters treats it as a
	 * reason to fetch again.
	 */
	public static final String UnknownAuthor = "contract_UnknownAuthor";

	private long addedTime;

	private long lastPlayedTime;

	/** 拼音 */
	private String pinyin;

	@Deprecated
	private int songCount = 0;

	private String urlBaseAddr;

	private String urlBaseTitle;

	/**
	 * 本地书籍的路径；在线书籍的路径由书名得出
	 */
	private String localPath;

	/**
	 * 书籍的章节列表，其中key为章节的chapterIndex，并不一定是0-(N-1)
	 */
	private transient Map<Integer, Chapter> chapterList;

	private transient Runnable onItemClickHandler;

	private transient Runnable onItemDeleteHandler;

	@Deprecated
	private int chapterIndex;

	/**
	 * 显示集数 >= knownMaxChapters的都默认为未知章节
	 */
	private int knownMaxChapters;

	// 上次播放的章节索引
	private int lastPlayIndex;

	/** 总集数 */
	private int chaptersNum;

	private boolean shownInShelf;

	private boolean shownInDownload;

	/** 上次播放的画质，未设置时为-1 */
	private int lastPlayedQuality = -1;

	private boolean hasHighQuality;

	/** 评论数 */
	private int commentsNum;

	/**
	 * 判断两本书籍是否是同一本，但不是判断isEqual，也不是判断两本书籍是否相同。*
	 */
	public static boolean isSameBook(ShelfItemData book1, ShelfItemData book2)
	{
		// The two flag clauses together require both books to share the same isFromOnline value.
		// Online books then compare bookId and local books compare title via getIdentity, and
		// chaptersNum must match too: two local books titled "A" with 10 and 12 chapters are not
		// the same book.
		return book1 != null //
				&& book2 != null //
				&& (!book1.isFromOnline || book2.isFromOnline) //
				&& (book1.isFromOnline || !book2.isFromOnline) //
				&& (book1.isFromOnline() && book2.isFromOnline() ? book1.getBookId().equals(book2.getBookId()) : //
						book1.getIdentity().equals(book2.getIdentity())) //
		&& book1.getChaptersNum() == book2.getChaptersNum();
	}

	public void setTempFromOnline(boolean isTempFromOnline)
	{
		this.isTempFromOnline = isTempFromOnline;
	}

	public boolean isTempFromOnline()
	{
		return this.isTempFromOnline;
	}

	/**
	 * The first two checks return before any lazy load, so the repository is only asked to load
	 * chapters when the data is current and the book is not temporarily online. A count shortfall
	 * also triggers a fetch, e.g. 25 loaded chapters with chaptersNum 30.
	 */
	public boolean isNeedFetchAllChapters()
	{
		if (!hasDataNewest)
		{
			return true;
		}
		if (isTempFromOnline)
		{
			return true;
		}

		ShelfDataRepo.Instance.lazyLoadChapters(this);

		if (chapterList == null)
		{
			return true;
		}

		if (chapterList.size() < chaptersNum)
		{
			return true;
		}

		if (ShelfItemData.UnknownAuthor.equals(author))
		{
			return true;
		}

		// Uses chapter index 0 as a sample. The map's keys need not start at 0, so a missing key 0
		// skips this check.
		if (this.hasHighQuality && //
				chapterList != null && //
				chapterList.get(0) != null && //
				chapterList.get(0).getFileSizeHigh() == 0)
		{
			return true;
		}

		return false;
	}

	public int getKnownMaxChapters()
	{
		return knownMaxChapters;
	}

	public void setKnownMaxChapters(int knownMaxChapters)
	{
		this.knownMaxChapters = knownMaxChapters;
	}

	public int getUnknowMaxChapters()
	{
		// Clamped at 0, e.g. chaptersNum 120 and knownMaxChapters 100 give 20, while
		// knownMaxChapters 130 gives 0.
		int unknownNumChapters = chaptersNum - knownMaxChapters;
		return unknownNumChapters > 0 ? unknownNumChapters : 0;
	}

	public boolean hasUnknowChapters()
	{
		// Local books always report false here even when chaptersNum exceeds knownMaxChapters.
		return this.isFromOnline && chaptersNum - knownMaxChapters > 0;
	}

	public int getTid()
	{
		return tid;
	}

	public void setTid(int tid)
	{
		this.tid = tid;
	}

	public boolean isFromOnline()
	{
		return isFromOnline;
	}

	public void setFromOnline(boolean isFromOnline)
	{
		this.isFromOnline = isFromOnline;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Deprecated
	public String getSongname()
	{
		return songname;
	}

	@Deprecated
	public void setSongname(String songname)
	{
		this.songname = songname;
	}

	public long getPosition()
	{
		return position;
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public String getCoverUrl()
	{
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl)
	{
		this.coverUrl = coverUrl;
	}

	public String getAuthor()
	{
		// Callers never see the sentinel through this getter; only code reading the field directly
		// can detect it.
		return ShelfItemData.UnknownAuthor.equals(author) ? "" : author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public int getmUpdateState()
	{
		return mUpdateState;
	}

	public boolean isUpdating()
	{
		// Only state 1 counts as updating; setIsUpdating writes 1 or 0, and any other stored value
		// reads as false.
		return mUpdateState == 1;
	}

	public void setIsUpdating(boolean isUpdating)
	{
		this.mUpdateState = isUpdating ? 1 : 0;
	}

	public void setmUpdateState(int mUpdateState)
	{
		this.mUpdateState = mUpdateState;
	}

	public String getIntroduce()
	{
		return introduce;
	}

	public void setIntroduce(String introduce)
	{
		this.introduce = introduce;
	}

	public boolean isAutoUrl()
	{
		return isAutoUrl;
	}

	public void setAutoUrl(boolean isAutoUrl)
	{
		this.isAutoUrl = isAutoUrl;
	}

	@Deprecated
	public int getSongCount()
	{
		return songCount;
	}

	@Deprecated
	public void setSongCount(int songCount)
	{
		this.songCount = songCount;
	}

	public String getUrlBaseTitle()
	{
		return urlBaseTitle;
	}

	public void setUrlBaseTitle(String urlBaseTitle)
	{
		this.urlBaseTitle = urlBaseTitle;
	}

	public String getUrlBaseAddr()
	{
		return urlBaseAddr;
	}

	public void setUrlBaseAddr(String urlBaseAddr)
	{
		this.urlBaseAddr = urlBaseAddr;
	}

	public String getLocalPath()
	{
		// For online books the stored localPath is ignored and the directory is derived from the
		// title, so renaming the title moves the path.
		return isFromOnline ? PATH.getShelfDataDirByContract(this.getTitle()) : localPath;
	}

	public String getLocalPathByContract()
	{
		return PATH.getShelfDataDirByContract(this.getTitle());
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public Map<Integer, Chapter> getChapterList()
	{
		return chapterList;
	}

	/**
	 * Creates the map on first use; an existing entry at the same index is replaced.
	 */
	public void addChapterInfo(int chapterIndex, Chapter obj)
	{
		if (chapterList == null)
		{
			chapterList = new HashMap<Integer, Chapter>();
		}
		chapterList.put(chapterIndex, obj);
	}

	public Chapter getLastPlayedChapter()
	{
		Chapter ret = null;

		// When the map lacks this index, the first chapter in the map's iteration order is used;
		// for a HashMap that order does not follow chapter index. Returns null when the map is
		// null or empty.
		int index = this.getLastPlayIndex();

		Map<Integer, Chapter> cc = this.getChapterList();
		if (cc == null)
		{
			LogRoot.debug("tr", "chapters is null!:" + this.bookId);
		}
		else if (cc.size() == 0)
		{
			LogRoot.debug("tr", "chapters is empty!:" + this.bookId);
		}
		else if (!cc.containsKey(index))
		{
			LogRoot.debug("tr", "chapters has not the index for " + index + ", use first chapter instead");
			ret = cc.values().iterator().next();
		}
		else
		{
			ret = cc.get(index);

		}
		return ret;
	}

	public void setChapterList(Map<Integer, Chapter> chapterList)
	{
		this.chapterList = chapterList;
	}

	public long getAddedTime()
	{
		return addedTime;
	}

	public void setAddedTime(long addedTime)
	{
		this.addedTime = addedTime;
	}

	public long getLastPlayedTime()
	{
		return lastPlayedTime;
	}

	public void setLastPlayedTime(long lastPlayedTime)
	{
		this.lastPlayedTime = lastPlayedTime;
	}

	public String getPinyin()
	{
		return pinyin;
	}

	public void setPinyin(String pinyin)
	{
		this.pinyin = pinyin;
	}

	@Deprecated
	public int getChapterIndex()
	{
		return chapterIndex;
	}

	@Deprecated
	public void setChapterIndex(int chapterIndex)
	{
		this.chapterIndex = chapterIndex;
	}

	public int getLastPlayIndex()
	{
		return lastPlayIndex;
	}

	public boolean tryUseNextChapterIndex()
	{
		// Compares against the map size rather than its keys: with 10 chapters, index 8 advances
		// to 9 and returns true, while index 9 returns false. The chapter map must be non-null.
		if (lastPlayIndex + 1 < chapterList.size())
		{
			lastPlayIndex++;
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setLastPlayIndex(int lastPlayIndex)
	{
		this.lastPlayIndex = lastPlayIndex;
	}

	public void setOnItemClickHandler(Runnable onItemClickHandler)
	{
		this.onItemClickHandler = onItemClickHandler;
	}

	public void setOnItemDeleteHandler(Runnable onItemDeleteHandler)
	{
		this.onItemDeleteHandler = onItemDeleteHandler;
	}

	public Runnable getOnItemDeleteHandler()
	{
		return onItemDeleteHandler;
	}

	public Runnable getOnItemClickHandler()
	{
		return onItemClickHandler;
	}

	/**
	 * 唯一标识
	 */
	public String getIdentity()
	{
		// Local books are matched on this title in isSameBook.
		return this.title;
	}

	public String getBookId()
	{
		return this.bookId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public void setClassId(String classId)
	{
		this.classId = classId;
	}

	public String getClassId()
	{
		return classId;
	}

	public int getChaptersNum()
	{
		return this.chaptersNum;
	}

	public void setChaptersNum(int val)
	{
		this.chaptersNum = val;
	}

	/**
	 * 由书名和从1开始的序号组成章节名
	 */
	public String getChapterName(int index)
	{
		// Converts the 0-based index to 1-based, so index 0 of "Book" yields "Book 1".
		return this.title + " " + (index + 1);
	}

	public List<Chapter> fetchChaptersByPage(int pageNo)
	{

		// The loop below reads chapterList without a null check, so the lazy load must leave it
		// non-null.
		ShelfDataRepo.Instance.lazyLoadChapters(this);

		List<Chapter> ret = new ArrayList<Chapter>();

		// 每页30集
		int start = pageNo * CONSTANTS.ItemsPerPageNum;
		// The window is inclusive on both ends; with 30 items per page, page 2 covers indexes 60
		// through 89. Missing keys are skipped, so a page can hold fewer than a full page of
		// chapters.
		int end = (pageNo + 1) * CONSTANTS.ItemsPerPageNum - 1;
		for (int j = start; j <= end; j++)
		{
			if (this.chapterList.containsKey(j))
			{
				Chapter tmp = this.chapterList.get(j);
				ret.add(tmp);
			}
		}

		return ret;
	}

	/**
	 * Merges into any existing map instead of clearing it, replacing entries whose chapter index
	 * repeats.
	 */
	public void loadChaptersFrom(List<Chapter> chapterList)
	{
		if (this.chapterList == null)
		{
			this.chapterList = new HashMap<Integer, Chapter>();
		}

		for (Chapter obj : chapterList)
		{
			this.chapterList.put(obj.getChapterIndex(), obj);
		}
	}

	/**
	 * The quality comes from the argument, not from lastPlayedQuality; the chapter's stored URL is
	 * passed to OnlineConfiguration.EndPoints.alterCurrentQualityMediaUrl to be rewritten.
	 */
	public String combineRemoteUrl(Chapter chapter, int quality)
	{
		String ret = chapter.getRemoteUrl();
		ret = OnlineConfiguration.EndPoints.alterCurrentQualityMediaUrl(quality, ret);
		return ret;
	}

	public String combineChapterName(Chapter chapter)
	{
		if (!isFromOnline)
		{
			return chapter.getChapterName();
		}
		else
		{
			// Only online books with auto URLs get a generated "title N" name; every other case
			// uses the chapter's own name.
			if (isAutoUrl)
			{
				return this.getChapterName(chapter.getChapterIndex());
			}
			else
			{
				return chapter.getChapterName();
			}
		}
	}

	public boolean hasChaptersLoaded()
	{
		return (chapterList != null && chapterList.size() != 0);
	}

	public boolean isShownInShelf()
	{
		return shownInShelf;
	}

	public void setShownInShelf(boolean shownInShelf)
	{
		this.shownInShelf = shownInShelf;
	}

	public boolean isShownInDownload()
	{
		return shownInDownload;
	}

	public void setShownInDownload(boolean shownInDownload)
	{
		this.shownInDownload = shownInDownload;
	}

	/**
	 * Looks up by chapter-index key, not list position, and returns null for an absent key.
	 */
	public Chapter getChapterAt(int index)
	{
		return chapterList.get(index);
	}

	public void setHasHighQuality(boolean val)
	{
		this.hasHighQuality = val;
	}

	public boolean getHasHighQuality()
	{
		return this.hasHighQuality;
	}

	public int getCommentsNum()
	{
		return this.commentsNum;
	}

	public void setCommentsNum(int num)
	{
		this.commentsNum = num;
	}

	public int getDefaultCoverResId()
	{
		return isFromOnline ? R.drawable.online_default_cover : R.drawable.book;
	}

	public int getLastPlayedQuality()
	{
		return this.lastPlayedQuality;
	}

	public void setLastPlayedQuality(int value)
	{
		this.lastPlayedQuality = value;
	}

	public void initQualitySetting()
	{
		// Turns the unset value -1 into quality 0 and leaves any value of 0 or above unchanged.
		if (this.getLastPlayedQuality() < 0)
		{
			this.setLastPlayedQuality(0);
		}
	}

}
