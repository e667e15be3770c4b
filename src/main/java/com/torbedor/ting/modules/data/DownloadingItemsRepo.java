/*
 * Keeps the queue of pending chapter downloads in one SQLite table and tells registered listeners
 * when it changes. In practice a row is identified by book id, chapter index and quality. An
 * insert first looks that triple up, so a repeated request rewrites the existing row instead of
 * adding another. The delete and exists methods match on the same triple or on the book id alone.
 * Every query reads all columns and turns rows into DownloadTask objects through parseFromCursor,
 * which shares one cached column-index map. Each write method ends by calling every registered
 * handler's no-argument onDataChanged.
 */
package com.torbedor.ting.modules.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.downloads.DownloadHistoryRecords;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadingItemsRepo extends SQLiteOpenHelper {

	public static final String DbName = "db_ting_download";
	/**
	 * Version 2 is the schema with the quality column; opening a version 1 database runs
	 * onUpgrade.
	 */
	static final int DbVer = 2;
	/**
	 * Shared instance built when the class is first loaded, with whatever context AppModule
	 * returns at that moment; the request overload of hasDownloadTaskExists always queries this
	 * object.
	 */
	public static final DownloadingItemsRepo Instance = new DownloadingItemsRepo(
			AppModule.getAppContext());
	/**
	 * Maps each column name to its cursor index. It is filled once from the first cursor parsed
	 * and reused for every later cursor, which only holds because every query here selects all
	 * columns of this one table, so the layouts match.
	 */
	private volatile Map<String, Integer> fullColumnIndexMap = new HashMap<String, Integer>();

	class DownloadTableSchema {
		static final String TableName = "db_ting_download";
		static final String Field_Tid = "_id";
		static final String Field_ChapterIndex = "chapter_index";
		static final String Field_TotalBytes = "total_bytes";
		static final String Field_CreatedTime = "created_time";
		static final String Field_BookId = "book_id";
		static final String Field_DownloadUrl = "download_url";
		static final String Field_SavedPath = "saved_path";
		static final String Field_Quality = "quality";
		
		/**
		 * New databases get the quality column here; databases created at version 1 get it from
		 * upgradeFromVersion1To2 instead.
		 */
		static final String Sql_CreateTable = "CREATE TABLE if not exists " + TableName
				+ " (" 
				+ Field_Tid + " integer primary key autoincrement"+ ", "
				+ Field_BookId + " text"+ ", " 
				+ Field_ChapterIndex + " integer"+ ", " 
				+ Field_TotalBytes + " integer" + ", " 
				+ Field_CreatedTime + " integer"+ ", "
				+ Field_DownloadUrl + " text"+ ", "
				+ Field_SavedPath + " text" + ", " 
				+ Field_Quality + " integer" 
				+ ");";

	}

	public DownloadingItemsRepo(Context context) {
		super(context, DbName, null, DbVer);
	}

	/**
	 * Copy-on-write set, so a handler registered twice is kept once. Handlers may also add or
	 * remove themselves during notifyDataChangedToObservers, because iteration walks a snapshot.
	 */
	private Set<IShelfDataChangedHandler> shelfDataChangedObservers = new CopyOnWriteArraySet<IShelfDataChangedHandler>();

	public void addDataChangledObserver(IShelfDataChangedHandler handler) {
		shelfDataChangedObservers.add(handler);
	}

	public void removeDataChangedObserver(IShelfDataChangedHandler handler) {
		shelfDataChangedObservers.remove(handler);
	}


	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadTableSchema.Sql_CreateTable);
	}

	

	@Override
	public void onUpgrade(SQLiteDatabase db, int version,
			int version_new) {
		// Only the step from 1 to 2 exists; any other old version leaves the schema as it is.
		if(version == 1){
			upgradeFromVersion1To2(db);
		}
	}

	public List<DownloadTask> queryDownloadingItemsByBookId(String bookId) {
		List<DownloadTask> items = new ArrayList<DownloadTask>();
		SQLiteDatabase db = super.getReadableDatabase();
		// A null projection returns every column, which the shared index map in parseFromCursor
		// relies on.
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				DownloadTableSchema.Field_BookId + "=?",
				new String[] { bookId }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				DownloadTask downloadTask = parseFromCursor(cursor);
				items.add(downloadTask);
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	
	/**
	 * 按书籍查找下载任务数量
	 * @param bookId
	 */
	public int queryDownloadingItemsByBookIdCount(String bookId) {
		SQLiteDatabase db = super.getReadableDatabase();
		// Counts by loading the matching rows and taking the cursor size; an unknown book id gives
		// 0.
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				DownloadTableSchema.Field_BookId + "=?",
				new String[] { bookId }, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
	
	
	/**
	 * 等待下载的任务数量
	 */
	public int queryDownloadingItemsCount() {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				null, null, null, null, DownloadTableSchema.Field_CreatedTime + " desc");
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}


	/**
	 * 等待下载的任务
	 */
	public List<DownloadTask> queryDownloadingItems() {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				null, null, null, null, DownloadTableSchema.Field_CreatedTime + " desc");
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		try {
			while(cursor.moveToNext()){
				DownloadTask downloadTask = parseFromCursor(cursor);
				tasks.add(downloadTask);
			}
		} finally {
			cursor.close();
		}
		
		return tasks;
	}

	
	/**
	 * 插入下载任务记录
	 * @param itemData
	 */
	public void insertOrUpdateShelfItem(DownloadTask itemData) {
		// Looks for a stored row with the same book, chapter and quality. If one exists, its tid
		// is copied onto the caller's itemData, so the branch below updates that row instead of
		// adding a duplicate.
		DownloadTask tryQueriedItem = queryDownloadingItem(itemData.getBookId(), itemData.getChapterIndex(), itemData.getQuality());
		if (tryQueriedItem != null)
			itemData.setTid(tryQueriedItem.getTid());
		SQLiteDatabase db = super.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DownloadTableSchema.Field_ChapterIndex, itemData.getChapterIndex());
		values.put(DownloadTableSchema.Field_CreatedTime,
				itemData.getCreatedTime());
		values.put(DownloadTableSchema.Field_TotalBytes,
				itemData.getTotalBytes());
		values.put(DownloadTableSchema.Field_BookId, itemData.getBookId());
		values.put(DownloadTableSchema.Field_DownloadUrl,
				itemData.getDownloadUrl());
		values.put(DownloadTableSchema.Field_SavedPath,
				itemData.getSavedPath());
		values.put(DownloadTableSchema.Field_Quality, itemData.getQuality());
		// A negative tid means no stored row is known, so a new row is inserted with an
		// autoincrement id; that new id is not written back to itemData. Otherwise the row whose
		// _id equals tid is overwritten, and if none has that id, nothing changes.
		if (itemData.getTid() < 0) {
			db.insert(DownloadTableSchema.TableName, null, values);
		} else {
			db.update(DownloadTableSchema.TableName, values,
					DownloadTableSchema.Field_Tid + "=?", new String[] { "" + itemData.getTid() });
		}
		String savedPath = itemData.getSavedPath();
		// Also records the saved path in the download history, passing true when
		// OnlineConfiguration does not class the download URL as high quality.
		DownloadHistoryRecords.insertOrUpdate(savedPath, !OnlineConfiguration.EndPoints.isHighQualityUrl(itemData.getDownloadUrl()));
		
		notifyDataChangedToObservers();
	}


	public void deleteTask(String bookId, int chapterIndex, int quality) {
		SQLiteDatabase db = super.getWritableDatabase();
		// Removes only the row for this exact book, chapter and quality; observers are told even
		// when no row matched.
		db.delete(DownloadTableSchema.TableName,
				DownloadTableSchema.Field_BookId + "=? and " +
				DownloadTableSchema.Field_ChapterIndex + "=? and " +
				DownloadTableSchema.Field_Quality + "=?",
				new String[] { bookId,
				 "" + chapterIndex, "" + quality });
	
		notifyDataChangedToObservers();
	}

	/**
	 * 删除全部任务
	 */
	public void deleteAllTasks(){
		SQLiteDatabase db = super.getWritableDatabase();
		db.delete(DownloadTableSchema.TableName,
				null, null);
	
		notifyDataChangedToObservers();
	}
	
	
	public void deleteTask(String bookId) {
		SQLiteDatabase db = super.getWritableDatabase();
		db.delete(DownloadTableSchema.TableName,
				DownloadTableSchema.Field_BookId + "=?",
				new String[] { bookId });
		
		notifyDataChangedToObservers();
	}


	public DownloadTask parseFromCursor(Cursor cursor) {
		// The first call builds the shared index map from this cursor; later calls reuse it,
		// whichever query produced the cursor.
		if (fullColumnIndexMap.size() == 0) {
			buildFullColumnIndexMap(cursor);
		}
		DownloadTask itemData = new DownloadTask();
		itemData.setChapterIndex(cursor.getInt(fullColumnIndexMap
				.get(DownloadTableSchema.Field_ChapterIndex)));
		itemData.setCreatedTime(cursor.getLong(fullColumnIndexMap
				.get(DownloadTableSchema.Field_CreatedTime)));
		itemData.setBookId(cursor.getString(fullColumnIndexMap
				.get(DownloadTableSchema.Field_BookId)));
		itemData.setTid(cursor.getInt(fullColumnIndexMap
				.get(DownloadTableSchema.Field_Tid)));
		itemData.setTotalBytes(cursor.getLong(fullColumnIndexMap
				.get(DownloadTableSchema.Field_TotalBytes)));
		itemData.setDownloadUrl(cursor.getString(fullColumnIndexMap
				.get(DownloadTableSchema.Field_DownloadUrl)));
		itemData.setSavedPath(cursor.getString(fullColumnIndexMap
				.get(DownloadTableSchema.Field_SavedPath)));
		itemData.setQuality(cursor.getInt(fullColumnIndexMap.get(DownloadTableSchema.Field_Quality)));
		
		return itemData;
	}

	private void buildFullColumnIndexMap(Cursor cursor) {
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		String[] fieldsArr = new String[] { 
				DownloadTableSchema.Field_ChapterIndex,
				DownloadTableSchema.Field_CreatedTime,
				DownloadTableSchema.Field_BookId,
				DownloadTableSchema.Field_Tid,
				DownloadTableSchema.Field_TotalBytes,
				DownloadTableSchema.Field_DownloadUrl,
				DownloadTableSchema.Field_SavedPath,
				DownloadTableSchema.Field_Quality};
		for (String field : fieldsArr) {
			// getColumnIndex yields -1 for a column the cursor lacks, and that -1 is stored as is.
			int index = cursor.getColumnIndex(field);
			indexMap.put(field, index);
		}
		// Assigned only once the map is complete, so readers of the volatile field see either the
		// empty map or a full one.
		fullColumnIndexMap = indexMap;
	}

	/**
	 * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade; a newer
	 * schema is opened unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int arg1, int arg2) {
		//ignore
	}


	public boolean hasDownloadTaskExists(String bookId) {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				DownloadTableSchema.Field_BookId + "=?",
				new String[] { bookId }, null, null, null);
		try {
			
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	
	/**
	 * 是否存在下载任务
	 */
	public boolean hasDownloadTaskExists(DownloadTask.Request taskId) {
		// Delegates to the shared Instance, not to this object, so the singleton's database is
		// queried whichever repo this is called on.
		return DownloadingItemsRepo.Instance.hasDownloadTaskExists(taskId.BookId, taskId.ChapterIndex, taskId.Quality);
	}

	public boolean hasDownloadTaskExists(String bookId, int chapterIndex, int quality)  {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				DownloadTableSchema.Field_BookId + "=? and " + DownloadTableSchema.Field_ChapterIndex + "=? and " +
				DownloadTableSchema.Field_Quality + "=?",
				new String[] { bookId,  chapterIndex+"", quality+"" }, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public DownloadTask queryDownloadingItem(DownloadTask.Request taskId) {
		return queryDownloadingItem(taskId.BookId, taskId.ChapterIndex, taskId.Quality);
	}
	
	public DownloadTask queryDownloadingItem(String bookId, int chapterIndex, int quality) {
		SQLiteDatabase db = super.getReadableDatabase();
		Cursor cursor = db.query(DownloadTableSchema.TableName, null,
				DownloadTableSchema.Field_BookId + "=? and " + DownloadTableSchema.Field_ChapterIndex + "=? and " + DownloadTableSchema.Field_Quality + "=?",
				new String[] { bookId, chapterIndex+"" , quality+""}, null, null, null);
		try {
			// No match gives null; with several matches, only the first row in cursor order is
			// parsed.
			if(cursor.getCount() == 0){
				return null;
			}else{
				cursor.moveToNext();
				return parseFromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
	}

	
	
	public void notifyDataChangedToObservers() {
		// Runs on the caller's thread and uses only the no-argument callback; if a handler throws,
		// the handlers after it are not called.
		for (IShelfDataChangedHandler handler : shelfDataChangedObservers) {
			handler.onDataChanged();
		}
	}
	
	private void upgradeFromVersion1To2(SQLiteDatabase db){
		// Existing rows take quality 0 from the DEFAULT, so lookups with quality 0 find them.
		String alterSql = "ALTER TABLE " + DownloadTableSchema.TableName  
				+ " ADD " + DownloadTableSchema.Field_Quality + " integer"
				+ " DEFAULT 0";
		
		db.execSQL(alterSql);
	}

}
