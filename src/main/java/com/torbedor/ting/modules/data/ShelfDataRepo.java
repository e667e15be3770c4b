/*
 * Keeps a book shelf in a single SQLite table and pairs it with files on disk: serialized chapter
 * maps, per-book backup objects and downloaded covers. insertOrUpdateShelfItem turns a
 * ShelfItemData into a row, and parseFromCursor turns a row back into one through a column-index
 * map that is built once from the first cursor it reads and then reused. Most write methods end by
 * calling the registered IShelfDataChangedHandler observers. Methods that return a Cursor leave
 * closing it to the caller. The other methods open, read and close their own cursors. Code
 * elsewhere reaches the store through the static Instance.
 */
package com.torbedor.ting.modules.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The database is opened on the first getReadableDatabase or getWritableDatabase call, not in the
 * constructor, so onCreate and onUpgrade run during that first call.
 */
public class ShelfDataRepo extends SQLiteOpenHelper {
    final static class ShelfItemTableSchema {
        /**
         * Fresh installs get lastplayed_quality here with no default. Databases at version 1 get
         * it through upgradeFromVersion1To2 with DEFAULT -1. insertOrUpdateShelfItem always writes
         * the column, so rows it inserts never rely on either default.
         */
        final static String
                Sql_CreateTable = "CREATE TABLE if not exists db_local_shelfitems (_id integer primary key autoincrement, is_from_online integer, full_title text, song_name text, play_position integer, cover_url text, author text, update_state integer, introduce text, is_auto_url integer, song_count integer, url_title text, url_base_addr text, local_path text, added_time integer, last_played_time integer, pinyin text, chapter_index integer, lastPlayIndex integer, book_id text, class_id text, known_chapter_items integer, shown_in_shlef integer, shown_in_download integer, has_high_quality int, known_max_chapters int, comments_num int, lastplayed_quality integer);",
                TableName = "db_local_shelfitems";
        /**
         * Each constant must match its column name in Sql_CreateTable exactly, including unusual
         * spellings. Renaming one without a migration breaks every query and every parse that uses
         * it.
         */
        final static String TID = "_id"
                , Field_Author = "author"
                , Field_ChapterIndex = "chapter_index"
                , Field_CoverUrl = "cover_url"
                , Field_FullTitle = "full_title"
                , Field_Introduce = "introduce"
                , Field_IsAutoUrl = "is_auto_url"
                , Field_IsFromOnline = "is_from_online"
                , Field_LocalPath = "local_path"
                , Field_LastPlayedTime = "last_played_time"
                , Field_Pinyin = "pinyin"
                , Field_PlayPosition = "play_position"
                , Field_SongCount = "song_count"
                , Field_SongName = "song_name"
                , Field_UrlBaseAddr = "url_base_addr"
                , Field_UrlBaseTitle = "url_title"
                , Field_AddedTime = "added_time"
                , Field_updatestate = "update_state"
                , Field_LastPlayIndex = "lastPlayIndex"
                , Field_BookId = "book_id"
                , Field_ClassId = "class_id"
                , Field_CHAPTERNUM = "known_chapter_items"
                , Field_ShownInShelf = "shown_in_shlef"
                , Field_ShownInDownload = "shown_in_download"
                , Field_HasHighQuality = "has_high_quality"
                , Field_KnownMaxChapters = "known_max_chapters"
                , Field_CommentsNum = "comments_num";
        /**
         * This column was added in version 2 of the database, so it has to be readable both from
         * freshly created tables and from upgraded ones.
         */
        public final static String Field_LastPlayedQuality = "lastplayed_quality";
    }

    /**
     * The singleton is built when the class loads, so AppModule.getAppContext() must already
     * return a usable context by the time anything touches ShelfDataRepo.
     */
    public final static ShelfDataRepo Instance = new ShelfDataRepo(AppModule.getAppContext());

    public final static String DbName = "db_ting";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each new
     * step needs its own branch there.
     */
    final static int DbVer = 2;

    /**
     * A copy-on-write set means notify loops iterate over a snapshot. A handler can therefore
     * register or unregister during a callback without breaking the loop, and adding the same
     * handler twice keeps only one copy.
     */
    private Set<IShelfDataChangedHandler> shelfDataChangedObservers;
    /**
     * An empty map means it has not been built yet. The field is replaced as a whole, never filled
     * in place, so other threads see either the empty map or the finished one. Every query in this
     * class selects all columns in table order, which is why indices taken from one cursor are
     * valid for every later cursor.
     */
    private volatile Map<String, Integer> fullColumnIndexMap;

    public ShelfDataRepo(Context context) {
        super(context, DbName, null, DbVer);
        shelfDataChangedObservers = new CopyOnWriteArraySet<IShelfDataChangedHandler>();
        fullColumnIndexMap = new HashMap<String, Integer>();
    }

    /**
     * The platform's default onDowngrade throws. This empty override lets an older build open a
     * newer database and keep its schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVer, int nowVer) {
        //do nothing for now
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Existing files go through onUpgrade
        // instead.
        db.execSQL(ShelfItemTableSchema.Sql_CreateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int nowVer) {
        // With DbVer at 2, onUpgrade can only be reached with oldVer 1, because version 0 goes
        // through onCreate.
        if (oldVer == 1)
            upgradeFromVersion1To2(db);
    }

    /**
     * Handlers are invoked synchronously by both notify methods, on whatever thread performed the
     * write.
     */
    public void addDataChangledObserver(IShelfDataChangedHandler handler) {
        shelfDataChangedObservers.add(handler);
    }

    public void removeDataChangedObserver(IShelfDataChangedHandler handler) {
        shelfDataChangedObservers.remove(handler);
    }

    /**
     * Runs the full shelf query only to read its row count, then closes the cursor. The query goes
     * through Instance rather than this object.
     */
    public int queryShelfItemsByRecentPlayedCount() {
        Cursor cursor = Instance.queryShelfItemsByRecentPlayed();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns only rows with shown_in_shelf = 1, most recently played first. The caller must close
     * the cursor.
     */
    public Cursor queryShelfItemsByRecentPlayed() {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_ShownInShelf + "=?", new String[]{"1"},
                null, null, ShelfItemTableSchema.Field_LastPlayedTime + " desc");
        return cursor;
    }

    /**
     * Same as the shelf query, with the extra condition is_from_online = 1. queryUpdatedBooksNum
     * uses it.
     */
    public Cursor queryShelfItemsByRecentPlayedRemoteItem() {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_ShownInShelf + "=? and " + ShelfItemTableSchema.Field_IsFromOnline + "=?",
                new String[]{"1", "1"},
                null, null, ShelfItemTableSchema.Field_LastPlayedTime + " desc");
        return cursor;
    }

    /**
     * Returns the download list, meaning rows with shown_in_download = 1, regardless of their
     * shelf flag. The caller must close the cursor.
     */
    public Cursor queryDownloadedShelfItems() {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_ShownInDownload + "=?", new String[]{"1"},
                null, null, ShelfItemTableSchema.Field_LastPlayedTime + " desc");
        return cursor;
    }

    /**
     * Returns every row regardless of the shelf and download flags, newest played first.
     */
    public Cursor queryAllItemsByRecentPlayed() {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null, null, null,
                null, null, ShelfItemTableSchema.Field_LastPlayedTime + " desc");
        return cursor;
    }

    /**
     * Passes the write to ParallelOperator.doAsync. When it runs, it still mutates itemData (tid,
     * local path and the temp-online flag), so code that reads those fields right after this call
     * may see values from before the write.
     */
    public void insertOrUpdateShelfItemAsync(final ShelfItemData itemData, final boolean saveChapters) {
        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run() {
                ShelfDataRepo.this.insertOrUpdateShelfItem(itemData, saveChapters);
            }
        });
    }

    /**
     * synchronized serializes concurrent calls to this method. That keeps the exists-check
     * followed by insert below from creating two rows for the same book. Other write methods on
     * this class are not synchronized.
     */
    public synchronized void insertOrUpdateShelfItem(ShelfItemData itemData, boolean saveChapters) {
        // Clearing this flag on the caller's object makes the item eligible for lazyLoadChapters,
        // which skips items that still carry it.
        itemData.setTempFromOnline(false);

        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();

        // The path has to be filled in before values are built. local_path is both stored and used
        // as the duplicate key for local items below.
        if (TextUtils.isEmpty(itemData.getLocalPath())) {
            itemData.setLocalPath(PATH.getShelfDataDirByContract(itemData.getTitle()));
        }
        // Every schema column except _id and added_time is written. added_time is never set here,
        // so an update leaves its stored value alone.
        values.put(ShelfItemTableSchema.Field_Author, itemData.getAuthor());
        values.put(ShelfItemTableSchema.Field_ChapterIndex, itemData.getChapterIndex());
        values.put(ShelfItemTableSchema.Field_CoverUrl, itemData.getCoverUrl());
        values.put(ShelfItemTableSchema.Field_FullTitle, itemData.getTitle());
        values.put(ShelfItemTableSchema.Field_Introduce, itemData.getIntroduce());
        values.put(ShelfItemTableSchema.Field_IsAutoUrl, itemData.isAutoUrl() ? 1 : 0);
        values.put(ShelfItemTableSchema.Field_IsFromOnline, itemData.isFromOnline() ? 1 : 0);
        values.put(ShelfItemTableSchema.Field_LastPlayedTime, itemData.getLastPlayedTime());
        values.put(ShelfItemTableSchema.Field_LocalPath, itemData.getLocalPath());
        values.put(ShelfItemTableSchema.Field_Pinyin, itemData.getPinyin());
        values.put(ShelfItemTableSchema.Field_PlayPosition, itemData.getPosition());
        values.put(ShelfItemTableSchema.Field_SongCount, itemData.getSongCount());
        values.put(ShelfItemTableSchema.Field_SongName, itemData.getSongname());
        values.put(ShelfItemTableSchema.Field_updatestate, itemData.getmUpdateState());
        values.put(ShelfItemTableSchema.Field_UrlBaseAddr, itemData.getUrlBaseAddr());
        values.put(ShelfItemTableSchema.Field_UrlBaseTitle, itemData.getUrlBaseTitle());

        values.put(ShelfItemTableSchema.Field_LastPlayIndex, itemData.getLastPlayIndex());
        values.put(ShelfItemTableSchema.Field_BookId, itemData.getBookId());
        values.put(ShelfItemTableSchema.Field_ClassId, itemData.getClassId());
        values.put(ShelfItemTableSchema.Field_CHAPTERNUM, itemData.getChaptersNum());
        values.put(ShelfItemTableSchema.Field_ShownInShelf, itemData.isShownInShelf() ? 1 : 0);
        values.put(ShelfItemTableSchema.Field_ShownInDownload, itemData.isShownInDownload() ? 1 : 0);
        values.put(ShelfItemTableSchema.Field_HasHighQuality, itemData.getHasHighQuality() ? 1 : 0);
        values.put(ShelfItemTableSchema.Field_KnownMaxChapters, itemData.getKnownMaxChapters());
        values.put(ShelfItemTableSchema.Field_CommentsNum, itemData.getCommentsNum());
        values.put(ShelfItemTableSchema.Field_LastPlayedQuality, itemData.getLastPlayedQuality());


        // A negative tid means the item has no row yet. A duplicate is detected by book id for
        // online items and by local path for local ones. In that case the method returns without
        // inserting, saving files or notifying, and the tid stays negative. An online item with an
        // empty book id makes hasShelfItemExistByBookId throw here.
        if (itemData.getTid() < 0) {
            if (itemData.isFromOnline()) {
                if (hasShelfItemExistByBookId(itemData.getBookId()))
                    return;
            } else if (hasShelfItemExistByDataDir(itemData.getLocalPath())) {
                return;
            }
            // The new row id is taken from the insert itself. If the insert fails, the tid
            // becomes -1.
            int tid = (int) db.insert(ShelfItemTableSchema.TableName, null, values);
            itemData.setTid(tid);
        } else {
            // Matches on _id only. If no row has this tid, nothing is written and no insert
            // happens as a fallback.
            db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                    append(itemData.getTid()).toString()});
        }

        // Chapters are written to their meta file only when requested, for online items, and only
        // once they are loaded. A failure is logged and does not undo the database write above.
        if (saveChapters && itemData.isFromOnline() && itemData.hasChaptersLoaded()) {
            try {
                SerializationToolkit.saveObject(itemData.getChapterList(), PATH.getChapterMetaFile(itemData.getTitle()));
            } catch (Exception ex) {
                LogRoot.error("tr", ex);
            }
        }

        // Only online items are backed up. If serialization fails, the file at the backup path is
        // deleted so a half-written backup is not left behind for later reads.
        String shelfItemBackupPath = PATH.getShelfItemBackupPath(itemData.getTitle());
        try {
            if (itemData.isFromOnline())
                SerializationToolkit.saveObject(itemData, shelfItemBackupPath);
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
            new File(shelfItemBackupPath).delete();
        }

        // Reached only by calls that were not rejected as duplicates above.
        notifyDataChangedToObservers();
    }

    /**
     * Defaults saveChapters to true.
     */
    public void insertOrUpdateShelfItem(ShelfItemData itemData) {
        insertOrUpdateShelfItem(itemData, true);
    }

    /**
     * A row must exist for this path, because the lookup result is dereferenced without a null
     * check. If the book is also in the download list, the row is kept and only hidden from the
     * shelf. In that branch observers are notified twice: once inside updateRemoveFromShelfOnly
     * and once below.
     */
    public void deleteShelfItem(String shelfItemDataDir) {
        ShelfItemData shelfItemData = queryShelfItemByDataDir(shelfItemDataDir);
        if (shelfItemData.isShownInDownload()) {
            updateRemoveFromShelfOnly(shelfItemData.getTid());
        } else {
            SQLiteDatabase db = super.getWritableDatabase();
            db.delete(ShelfItemTableSchema.TableName
                    , ShelfItemTableSchema.Field_LocalPath + "=?", new String[]{shelfItemDataDir});
        }

        notifyDataChangedToObservers();
    }

    /**
     * Removes every row. Chapter meta files, backups and covers on disk are left in place.
     */
    public void deleteAllShelfItem() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.delete(ShelfItemTableSchema.TableName
                , null, null);
        notifyDataChangedToObservers();
    }

    /**
     * Deletes at most one row, since _id is the primary key.
     */
    public void deleteShelfItemByTid(int tid) {
        SQLiteDatabase db = super.getWritableDatabase();
        db.delete(ShelfItemTableSchema.TableName
                , ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});

        notifyDataChangedToObservers();
    }

    /**
     * Deletes every row that shares this book id, not just the first one.
     */
    public void deleteShelfItemByBookId(String bookId) {
        SQLiteDatabase db = super.getWritableDatabase();
        db.delete(ShelfItemTableSchema.TableName
                , ShelfItemTableSchema.Field_BookId + "=?", new String[]{bookId});

        notifyDataChangedToObservers();
    }

    /**
     * Android binds a Boolean as 0 or 1, so this value matches the "=1" tests used by the queries
     * and the parsers.
     */
    public void updateRemoveFromShelfOnly(int tid) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_ShownInShelf, false);
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});
        notifyDataChangedToObservers();
    }

    /**
     * Sets shown_in_download to 1 for the given row, which puts it back into
     * queryDownloadedShelfItems.
     */
    public void updateAddFromDownloadList(int tid) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_ShownInDownload, true);
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});
        notifyDataChangedToObservers();
    }

    /**
     * Clears only the download flag. A row that is also on the shelf stays visible there.
     */
    public void updateRemoveFromDownloadList(int tid) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_ShownInDownload, false);
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});
        notifyDataChangedToObservers();
    }



    /**
     * The cursor must already be positioned on a row. On the first call it also fixes the
     * column-index map used by every later parse. Text columns come back as whatever the cursor
     * returns for NULL.
     */
    public ShelfItemData parseFromCursor(Cursor cursor) {
        if (fullColumnIndexMap.size() == 0) {
            buildFullColumnIndexMap(cursor);
        }

        ShelfItemData itemData = new ShelfItemData();
        itemData.setAddedTime(cursor.getLong(fullColumnIndexMap.get(ShelfItemTableSchema.Field_AddedTime)));
        itemData.setAuthor(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_Author)));
        // Flags are read as int == 1, so a stored 0, NULL or any other number all parse as false.
        itemData.setAutoUrl(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_IsAutoUrl)) == 1);
        itemData.setChapterIndex(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ChapterIndex)));
        itemData.setCoverUrl(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_CoverUrl)));
        itemData.setFromOnline(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_IsFromOnline)) == 1);
        itemData.setIntroduce(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_Introduce)));
        itemData.setLastPlayedTime(cursor.getLong(fullColumnIndexMap.get(ShelfItemTableSchema.Field_LastPlayedTime)));
        itemData.setLocalPath(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_LocalPath)));
        itemData.setmUpdateState(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_updatestate)));
        itemData.setPinyin(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_Pinyin)));
        itemData.setPosition(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_PlayPosition)));
        itemData.setSongCount(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_SongCount)));
        itemData.setSongname(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_SongName)));
        itemData.setTid(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.TID)));
        itemData.setTitle(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_FullTitle)));
        itemData.setUrlBaseAddr(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_UrlBaseAddr)));
        itemData.setUrlBaseTitle(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_UrlBaseTitle)));
        itemData.setLastPlayIndex(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_LastPlayIndex)));
        itemData.setBookId(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_BookId)));
        itemData.setClassId(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ClassId)));
        itemData.setChaptersNum(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_CHAPTERNUM)));
        itemData.setShownInShelf(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ShownInShelf)) == 1);
        itemData.setShownInDownload(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ShownInDownload)) == 1);
        itemData.setHasHighQuality(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_HasHighQuality)) == 1);
        itemData.setKnownMaxChapters(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_KnownMaxChapters)));
        itemData.setCommentsNum(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_CommentsNum)));
        itemData.setLastPlayedQuality(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_LastPlayedQuality)));

        try {
            if (itemData.isFromOnline()) {
                itemData.isAutoUrl();
            }
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }

        return itemData;
    }

    private String getChapterDataPath(String titlename) {
        return PATH.getChapterMetaFile(titlename);
    }

    /**
     * The map is built locally and published in a single assignment. Two threads that both see an
     * empty map may each build one, and either result is valid because every query here has the
     * same column layout.
     */
    private void buildFullColumnIndexMap(Cursor cursor) {
        Map<String, Integer> indexMap = new HashMap<String, Integer>();
        // This list must include every name that parseFromCursor and
        // parseFromCursorForCheckUpdateOnly look up. A missing name makes map.get return null, and
        // unboxing that null as a column index throws NullPointerException.
        String[] fullColumnNames = {ShelfItemTableSchema.TID, ShelfItemTableSchema.Field_AddedTime
                , ShelfItemTableSchema.Field_Author, ShelfItemTableSchema.Field_CoverUrl, ShelfItemTableSchema.Field_FullTitle,
                ShelfItemTableSchema.Field_Introduce, ShelfItemTableSchema.Field_IsAutoUrl, ShelfItemTableSchema.Field_IsFromOnline,
                ShelfItemTableSchema.Field_LastPlayedTime, ShelfItemTableSchema.Field_LocalPath, ShelfItemTableSchema.Field_Pinyin,
                ShelfItemTableSchema.Field_PlayPosition, ShelfItemTableSchema.Field_SongCount, ShelfItemTableSchema.Field_SongName,
                ShelfItemTableSchema.Field_updatestate, ShelfItemTableSchema.Field_UrlBaseAddr, ShelfItemTableSchema.Field_UrlBaseTitle,
                ShelfItemTableSchema.Field_ChapterIndex, ShelfItemTableSchema.Field_LastPlayIndex, ShelfItemTableSchema.Field_BookId,
                ShelfItemTableSchema.Field_ClassId, ShelfItemTableSchema.Field_CHAPTERNUM, ShelfItemTableSchema.Field_ShownInShelf,
                ShelfItemTableSchema.Field_ShownInDownload, ShelfItemTableSchema.Field_HasHighQuality
                , ShelfItemTableSchema.Field_KnownMaxChapters, ShelfItemTableSchema.Field_CommentsNum, ShelfItemTableSchema.Field_LastPlayedQuality};
        for (String fullColumnName : fullColumnNames) {
            // getColumnIndex returns -1 for a name the cursor lacks. That -1 is stored as-is and
            // only becomes a problem when the column is read.
            int index = cursor.getColumnIndex(fullColumnName);
            indexMap.put(fullColumnName, index);
        }
        fullColumnIndexMap = indexMap;
    }

    /**
     * Returns the _id of the first row whose full_title matches exactly, or 0 when none does.
     * AUTOINCREMENT ids start at 1, so 0 cannot be confused with a real row, and
     * hasShelfItemExistByTitle relies on this.
     */
    public int queryShelfItemTitle(String title) {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_FullTitle + "=?", new String[]{title},
                null, null, null);
        if (cursor.getCount() == 0) {
            return 0;
        }
        cursor.moveToFirst();
        if (fullColumnIndexMap.size() == 0) {
            buildFullColumnIndexMap(cursor);
        }
        try {
            int itemTid = cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.TID));
            return itemTid;
        } finally {
            cursor.close();
        }
    }

    /**
     * Compares local_path with SQLite's default case-sensitive text equality, so "/a/B" and "/a/b"
     * count as different books.
     */
    public boolean hasShelfItemExistByDataDir(String dataDir) {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_LocalPath + "=?",
                new String[]{dataDir}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public boolean hasShelfItemExistByBookId(String bookId) {
        SQLiteDatabase db = super.getReadableDatabase();
        // A null or empty book id throws before the query runs. insertOrUpdateShelfItem calls this
        // for every new online item, so such items must carry a book id.
        if (TextUtils.isEmpty(bookId))
            throw new RuntimeException("ShelfDataRepo.hasShelfItemExistByBookId");
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_BookId + "=?",
                new String[]{bookId}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when nothing matches. When several rows share the id, the row returned is
     * whichever SQLite yields first, since no order is given.
     */
    public ShelfItemData queryShelfItemByBookId(String bookId) {
        ShelfItemData itemData = null;
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_BookId + "=?",
                new String[]{bookId}, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return itemData;
            }
            // A fresh cursor sits before the first row, so moveToNext lands on row 0.
            cursor.moveToNext();
            itemData = parseFromCursor(cursor);
            return itemData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lookup by exact local_path. deleteShelfItem depends on it returning a row.
     */
    public ShelfItemData queryShelfItemByDataDir(String dataDir) {
        ShelfItemData itemData = null;
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_LocalPath + "=?",
                new String[]{dataDir}, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return itemData;
            }
            cursor.moveToNext();
            itemData = parseFromCursor(cursor);
            return itemData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this _id.
     */
    public ShelfItemData queryShelfItemByTid(int tid) {
        ShelfItemData itemData = null;
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.TID + "=?",
                new String[]{new StringBuilder().append(tid).toString()},
                null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return itemData;
            }
            cursor.moveToNext();
            itemData = parseFromCursor(cursor);
            return itemData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Handlers run one after another on the caller's thread. An exception from one handler stops
     * the loop, and the remaining handlers are not called.
     */
    public void notifyDataChangedToObservers() {
        Iterator<IShelfDataChangedHandler>
                iterator = shelfDataChangedObservers.iterator();
        while (iterator.hasNext()) {
            IShelfDataChangedHandler handler = iterator.next();
            handler.onDataChanged();
        }
    }

    /**
     * Passes the column name that changed. The single-column update methods use this variant to
     * tell observers which field moved.
     */
    public void notifyDataChangedToObservers(String updateField) {
        Iterator<IShelfDataChangedHandler>
                iterator = shelfDataChangedObservers.iterator();
        while (iterator.hasNext()) {
            IShelfDataChangedHandler handler = iterator.next();
            handler.onDataChanged(updateField);
        }
    }

    /**
     * Loads chapters from disk first. Only if the list is still null afterwards, for example
     * because the meta file is missing or unreadable, does it ask MediaBackgroundDirector to fetch
     * and save them.
     */
    public void lazyLoadChaptersWithAutoDownload(ShelfItemData shelfItemData) {
        //尝试从本地目录加载
        lazyLoadChapters(shelfItemData);

        //自动下载
        if (shelfItemData.getChapterList() == null) {
            MediaBackgroundDirector.Instance.fetchAndSaveMediaChapters(shelfItemData, false);
        }
    }

    /**
     * Items marked temp-from-online, and items that already have chapters, are left untouched.
     * Online items read a serialized map from their chapter meta file. Local items rescan their
     * directory instead.
     */
    public void lazyLoadChapters(ShelfItemData shelfItemData) {
        if (shelfItemData.isTempFromOnline() || shelfItemData.hasChaptersLoaded()) {
            return;
        }

        if (shelfItemData.isFromOnline()) {
            try {
                String chapterPath = PATH.getChapterMetaFile(shelfItemData.getTitle());
                File sdFile = new File(chapterPath);
                // A missing meta file returns early and leaves the chapter list as it was.
                if (!sdFile.exists()) {
                    LogRoot.warn("tr", "lazyLoadChapters... chapter meta file not exists..." + chapterPath);
                    return;
                }

                // The raw Map read here is trusted to be the Map<Integer, Chapter> that
                // insertOrUpdateShelfItem saved for the same title.
                Map<Integer, Chapter> chaptersData = SerializationToolkit.readObject(Map.class, chapterPath);
                if (chaptersData == null) {
                    LogRoot.warn("tr", "lazyLoadChapters... chapter meta file exists but bad data..." + chapterPath);
                    // An unreadable file is deleted, so the next call reports it as missing
                    // instead of failing on it again. The null map is still set on the item below.
                    new File(chapterPath).delete();
                }

                shelfItemData.setChapterList(chaptersData);

            } catch (Exception ex) {
                LogRoot.error("tr", ex);
            }

        } else {
            // Local chapters come from scanning the directory. A map of 12 entries sets
            // chaptersNum to 12. A null map leaves the count unchanged but still clears the list.
            ShelfItemData localShelfItemData = LocalMediaDataLoader.generateShelfItemDataFromDirOnlyFromLocal(shelfItemData.getLocalPath(), null);
            Map<Integer, Chapter> chapters = localShelfItemData.getChapterList();
            if (chapters != null) {
                shelfItemData.setChaptersNum(chapters.size());
            }
            shelfItemData.setChapterList(chapters);
        }
     }

    /**
     * 封面已缓存时直接回调本地路径，否则异步下载后回调本地路径，下载失败回调null
     */
    public void fetchCoverAsync(String bookName, String coverUrl, final Action<String> action) {
        // When the cover is cached, action runs on the calling thread. Otherwise it runs inside
        // the doAsync runnable.
        final String path = PATH.getCoverPath(bookName);
        if (new File(path).exists()) {
            action.execute(path);
        } else {
            final String url = coverUrl;
            // The download goes to a ".imgtmp" name and is renamed only after downloadToFile
            // reports success. The exists check above therefore never treats a partly downloaded
            // file as a cached cover.
            final String pathTmp = path + ".imgtmp";
            ParallelOperator.doAsync(new Runnable() {
                @Override
                public void run() {
                    boolean hasSuccess = HttpConnProxy.downloadToFile(url, pathTmp);
                    if (hasSuccess) {
                        new File(pathTmp).renameTo(new File(path));
                        action.execute(path);
                    } else {
                        action.execute(null);
                    }
                }
            });
        }
    }

    /**
     * Loads chapters if needed, then compares path case-insensitively with each chapter's expected
     * download path for qualityType, and with that path plus ".partial". For example,
     * "/x/A.MP3.PARTIAL" matches an expected "/x/a.mp3". It returns the first match, or null. path
     * must not be null.
     */
    public Chapter queryChapterByPath(ShelfItemData shelfItemData, String path, int qualityType) {
        lazyLoadChapters(shelfItemData);
        Map<Integer, Chapter> chaptersData = shelfItemData.getChapterList();
        if (chaptersData != null) {
            Collection<Chapter> chaptersList = chaptersData.values();
            for (Chapter chapter : chaptersList) {
                String dstPath = PATH.getDownloadedChapterPath(shelfItemData, chapter, qualityType);
                String downloadingTmpName = dstPath + ".partial";
                if (path.equalsIgnoreCase(dstPath) || path.equalsIgnoreCase(downloadingTmpName)) {
                    return chapter;
                }
            }
        } else {
            LogRoot.warn("tr", "queryChapterByPath...chapter not found" + shelfItemData.getBookId() + "," + path);
        }
        return null;
    }

    /**
     * Runs the cleanup through ParallelOperator.doAsync, with exceptions caught by
     * clearDownloadBadDataRecord.
     */
    public void clearDownloadBadDataRecordAsync() {
        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run() {
                clearDownloadBadDataRecord();
            }
        });
    }

    /**
     * Any exception during the scan is logged and swallowed. Rows processed before the failure
     * keep their changes, and the rest of the scan is skipped.
     */
    public void clearDownloadBadDataRecord() {
        try {
            clearDownloadBadDataRecordUnSafe();
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
    }

    /**
     * Any download-list row whose local directory is missing, or holds no recognised audio or
     * partial files, is dropped from the download list. The drop goes through a full
     * insertOrUpdateShelfItem, so it also rewrites the backup and notifies observers once per row.
     */
    public void clearDownloadBadDataRecordUnSafe() {
        Cursor cursor = queryDownloadedShelfItems();
        while (cursor.moveToNext()) {
            ShelfItemData shelfItemData = parseFromCursor(cursor);
            String file = shelfItemData.getLocalPath();
            File fileF = new File(file);
            if (!fileF.exists()) {
                shelfItemData.setShownInDownload(false);
                insertOrUpdateShelfItem(shelfItemData);
                continue;
            }
            // listFiles returns null when the path exists but is not a readable directory. The
            // .length then throws, and the safe wrapper catches it.
            int cacheCount = fileF.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Lower-casing first makes "Ch1.MP3" count. The 高品质 entry counts only when its
                    // name matches exactly.
                    String s = filename.toLowerCase();
                    return (s.endsWith(".mp3")
                            || s.endsWith(".amr")
                            || s.endsWith(".partial")
                            || s.equals("高品质"));
                }
            }).length;
            if (cacheCount == 0) {
                shelfItemData.setShownInDownload(false);
                insertOrUpdateShelfItem(shelfItemData);
            }
        }
        cursor.close();
    }

    /**
     * True when a row with this _id exists.
     */
    public boolean hasExistByTid(int tid) {
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.TID + "=?",
                new String[]{new StringBuilder().append(tid).toString()},
                null, null, null);
        int itemsNum = cursor.getCount();
        cursor.close();
        return itemsNum != 0;
    }

    /**
     * A null item is ignored. Unlike the other single-column updates, this one does not notify
     * observers.
     */
    public void updateLastPlayedIndex(ShelfItemData itemData) {
        if (itemData == null) {
            return;
        }
        int index = itemData.getLastPlayIndex();
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_LastPlayIndex, index);
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(itemData.getTid()).toString()});
    }

    /**
     * Notifies with the column name so observers can react to the comment count alone.
     */
    public void updateCommentsNum(ShelfItemData itemData) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_CommentsNum, itemData.getCommentsNum());
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(itemData.getTid()).toString()});
        notifyDataChangedToObservers(ShelfItemTableSchema.Field_CommentsNum);
    }

    /**
     * Writes only play_position for this tid and notifies with that column name.
     */
    public void updatePlayPosition(ShelfItemData itemData) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_PlayPosition, (int)itemData.getPosition());
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(itemData.getTid()).toString()});
        notifyDataChangedToObservers(ShelfItemTableSchema.Field_PlayPosition);
    }

    /**
     * Changes the recency order used by the shelf queries, so observers are told which field
     * changed.
     */
    public void updateLastPlayedTime(ShelfItemData itemData) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_LastPlayedTime, itemData.getLastPlayedTime());
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(itemData.getTid()).toString()});
        notifyDataChangedToObservers(ShelfItemTableSchema.Field_LastPlayedTime);
    }

    /**
     * Uses the plain notification, so observers are not told which column changed.
     */
    public void updateKnownMaxChapters(ShelfItemData itemData) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_KnownMaxChapters, itemData.getKnownMaxChapters());
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?"
                , new String[]{new StringBuilder().
                append(itemData.getTid()).toString()});

        notifyDataChangedToObservers();
    }

    /**
     * Takes the first row of the shelf query, which is ordered by last_played_time descending.
     * Returns null when the shelf is empty.
     */
    public ShelfItemData queryLastPlayedMedia() {
        ShelfItemData lastPlayedMedia;
        Cursor cursor = Instance.queryShelfItemsByRecentPlayed();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastPlayedMedia = Instance.parseFromCursor(cursor);
            cursor.close();
        } else {
            lastPlayedMedia = null;
        }
        return lastPlayedMedia;
    }

    /**
     * Counts online shelf items for which hasUnknowChapters is true. It uses the reduced parser,
     * since only a few fields are needed.
     */
    public int queryUpdatedBooksNum() {
        Cursor cursor = queryShelfItemsByRecentPlayedRemoteItem();
        int updatedBooksNum = 0;
        while (cursor.moveToNext()) {
            ShelfItemData shelfItem = parseFromCursorForCheckUpdateOnly(cursor);
            if (shelfItem.hasUnknowChapters())
                updatedBooksNum++;
        }
        cursor.close();
        return updatedBooksNum;
    }

    /**
     * Fills only the listed fields, and the rest keep ShelfItemData defaults. Passing the result
     * to insertOrUpdateShelfItem would overwrite the other columns with those defaults.
     */
    public ShelfItemData parseFromCursorForCheckUpdateOnly(Cursor cursor) {
        if (fullColumnIndexMap.size() == 0) {
            buildFullColumnIndexMap(cursor);
        }

        ShelfItemData itemData = new ShelfItemData();
        itemData.setFromOnline(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_IsFromOnline)) == 1);
        itemData.setmUpdateState(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_updatestate)));
        itemData.setTid(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.TID)));
        itemData.setTitle(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_FullTitle)));
        itemData.setBookId(cursor.getString(fullColumnIndexMap.get(ShelfItemTableSchema.Field_BookId)));
        itemData.setChaptersNum(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_CHAPTERNUM)));
        itemData.setShownInShelf(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ShownInShelf)) == 1);
        itemData.setShownInDownload(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_ShownInDownload)) == 1);
        itemData.setKnownMaxChapters(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_KnownMaxChapters)));
        itemData.setCommentsNum(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_CommentsNum)));
        itemData.setLastPlayedQuality(cursor.getInt(fullColumnIndexMap.get(ShelfItemTableSchema.Field_LastPlayedQuality)));

        return itemData;
    }


    /**
     * Despite the name, returns local_path of the most recently played row with this exact title,
     * or null when none exists.
     */
    public String queryOnlineMediaCoverSavedPath(String titlename) {
        String filename = null;
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null
                , ShelfItemTableSchema.Field_FullTitle + "=?",
                new String[]{titlename}
                , null, null, ShelfItemTableSchema.Field_LastPlayedTime + " desc");
        if (cursor.moveToFirst()) {
            ShelfItemData shelfItem = parseFromCursor(cursor);
            cursor.close();
            filename = shelfItem.getLocalPath();
        }
        return filename;
    }

    /**
     * Each row clears its flag through updateRemoveFromDownloadList, and each of those calls
     * notifies observers, followed by one more notification at the end. Three downloaded rows
     * produce four notifications.
     */
    public void removeAllDownloadsRecord() {
        Cursor cursor = queryDownloadedShelfItems();
        while (cursor.moveToNext()) {
            ShelfItemData shelfItem = parseFromCursor(cursor);
            Instance.updateRemoveFromDownloadList(shelfItem.getTid());
        }
        cursor.close();
        notifyDataChangedToObservers();
    }

    /**
     * True when some row has this exact title, based on queryShelfItemTitle returning 0 only when
     * no row matches.
     */
    public boolean hasShelfItemExistByTitle(String name) {
        return queryShelfItemTitle(name) != 0;
    }

    /**
     * Returns the first row with this exact title, or null.
     */
    public ShelfItemData queryShelfItemDataByTitle(String titleName) {
        ShelfItemData itemData = null;
        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(ShelfItemTableSchema.TableName, null,
                ShelfItemTableSchema.Field_FullTitle + "=?", new String[]{titleName},
                null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return itemData;
            }
            cursor.moveToNext();
            itemData = parseFromCursor(cursor);
            return itemData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Hides every row from the shelf without deleting anything. Rows flagged for download still
     * appear in queryDownloadedShelfItems.
     */
    public void removeAllShelfItems() {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ShelfItemTableSchema.Field_ShownInShelf, false);

        db.update(ShelfItemTableSchema.TableName, contentValues, null, null);

        notifyDataChangedToObservers();
    }

    /**
     * Sets the flag on the caller's object as well as on the row, so the object matches the
     * database without a re-read.
     */
    public void updateAddToShelf(ShelfItemData itemData) {
        int tid = itemData.getTid();
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        itemData.setShownInShelf(true);
        values.put(ShelfItemTableSchema.Field_ShownInShelf, true);
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});
        notifyDataChangedToObservers();
    }

    /**
     * Writes only lastplayed_quality for this tid.
     */
    public void updateLastPlayedQuality(ShelfItemData itemData) {
        int tid = itemData.getTid();
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ShelfItemTableSchema.Field_LastPlayedQuality, itemData.getLastPlayedQuality());
        db.update(ShelfItemTableSchema.TableName, values, ShelfItemTableSchema.TID + "=?", new String[]{new StringBuilder().
                append(tid).toString()});
        notifyDataChangedToObservers();
    }

    /**
     * Existing rows read lastPlayedQuality as -1 after this step, because of the DEFAULT on the
     * added column.
     */
    private void upgradeFromVersion1To2(SQLiteDatabase db) {
        //增加lastplayed_quality字段
        db.execSQL("ALTER TABLE " + ShelfItemTableSchema.TableName + " ADD " + ShelfItemTableSchema.Field_LastPlayedQuality + " integer DEFAULT -1");
    }
}
