/*
 * Lists importable files under a path on a background thread and sends them to a Handler. run
 * posts 809 and then 807 with the path. It then either walks the tree or reads one folder, sorts
 * the result, passes it to LocalFastSort, drops any queued 809 and posts 802 with the list, the
 * sort type and the importable count. Reading one folder also starts a FileObserver on it that
 * posts 803 and 804 for created and deleted names. Each item is also passed to an optional
 * ListenerSearch as soon as it is found.
 */
package com.torbedor.ting.modules.localfiles;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.SPHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

import tiger.unfamous.R;

public class ThreadLocalFileSearch extends ThreadLocalBase {
    private String mCurrSearchPath = "";
    private String[] mSearchExt;
    protected FileWatcher mFileWatcher;
    protected Matcher mFilterMatcher;
    public int mCountEnableOpenBook;
    private ListenerSearch mItemListener;
    private boolean mRecursiveSearch;

    public ThreadLocalFileSearch(String currPath, Handler handler,
                                 String[] searchExt, boolean recursiveSearch) {
        super(handler);
        mCurrSearchPath = currPath;
        mRecursiveSearch = recursiveSearch;
        mSearchExt = searchExt;
        // The sort type starts from the "fileSortType" preference, with name sorting as the
        // default; startRun replaces it.
        setSortComparator(SPHelper.getInstance().getInt(
                "fileSortType", FILE_SORT_NAME));
    }

    public void setSearchItemListener(ListenerSearch listener) {
        mItemListener = listener;
    }

    @Override
    public void run() {
        mCountEnableOpenBook = 0;
        // If the job is stopped before the thread runs, it returns without sending any message.
        if (mStop) {
            return;
        }
        Message msg = mHandler.obtainMessage();
        msg.what = 809;
        msg.arg1 = mRecursiveSearch ? 1 : 0;
        msg.obj = AppModule.getResources().getString(
                R.string.file_come_frist);
        mHandler.sendMessage(msg);

        // 路径末尾补上"/"
        if (!mCurrSearchPath.endsWith("/")) {
            mCurrSearchPath += "/";
        }

        sendSearchPath();
        // 枚举路径
        ArrayList<FileItem> list;
        if (mRecursiveSearch) {
            list = new ArrayList<FileItem>();
            search(new File(mCurrSearchPath), list);
        } else {
            list = readDirectory();
        }

        // readDirectory returns null on failure; sorting is then skipped, and 802 carries null.
        if (list != null && mComparator != null) {
            Collections.sort(list, mComparator);
        }

        LocalFastSort.getInstance().fastSort(list, mSortType);

        // Takes out the 809 posted at the start if it is still queued, so it cannot reach the
        // handler after the result.
        mHandler.removeMessages(809);
        msg = mHandler.obtainMessage();
        msg.what = 802;
        msg.obj = list;
        msg.arg1 = mSortType;
        msg.arg2 = mCountEnableOpenBook;
        mHandler.sendMessage(msg);

    }

    private void sendSearchPath() {
        Message msg = mHandler.obtainMessage();
        msg.what = 807;
        msg.obj = mCurrSearchPath;
        mHandler.sendMessage(msg);
    }

    // 递归查找path路径下面支持的文件  
    private void search(File path, final ArrayList addList) {
        // listFiles is used only for the side effects of this filter; its returned array is
        // ignored. A matching entry is counted and added, unselected, only when canImport is true.
        // A non-matching directory is walked again through search, so the whole tree goes into one
        // shared list.
        FileExtFilter filter = new FileExtFilter(mSearchExt, false) {
            public boolean accept(File pathname, String name) {
                if (mStop) {
                    return false;
                }
                boolean enable = super.accept(pathname, name);
                if (enable) {
                    FileItem item = new FileItem(mFile);
                    if (item != null && item.canImport()) {
                        if (mStop) {
                            return false;
                        } else {
                            mCountEnableOpenBook++;
                            item.mSelected = false;
                            addList.add(item);
                            if (mItemListener != null) {
                                mItemListener.onSearchItem(item,
                                        mCountEnableOpenBook);
                            }
                        }
                    }
                } else if (mFile.isDirectory()) {
                    search(mFile, addList);
                }
                return enable;
            }
        };
        path.listFiles(filter);
    }

    // 读取目标路径下面的内容  
    private ArrayList<FileItem> readDirectory() {
        try {
            mCountEnableOpenBook = 0;
            File file = new File(mCurrSearchPath);

            if (!file.exists() || !file.isDirectory()) {
                // 路径错误，自动定位到根目录
                if (mCurrSearchPath.equals("/")) {
                    return null;
                } else {
                    mCurrSearchPath = "/";
                    file = new File(mCurrSearchPath);
                }
            }

            // The earlier watcher is stopped before a new one is made, so at most one folder is
            // watched by this job.
            stopWatching();
            // 每个文件夹使用一个Watcher  
            mFileWatcher = new FileWatcher(mCurrSearchPath, FileObserver.MOVED_FROM
                    | FileObserver.MOVED_TO | FileObserver.CREATE
                    | FileObserver.DELETE | FileObserver.MOVE_SELF);
            mFileWatcher.startWatching();

            FileExtFilter filter;
            final ArrayList array = new ArrayList<FileItem>();
            filter = new FileExtFilter(mSearchExt, true) {
                public boolean accept(File pathname, String name) {
                    if (mStop) {
                        return false;
                    }
                    boolean enable = super.accept(pathname, name);
                    if (enable) {
                        if (mStop) {
                            return false;
                        } else if (!mFile.canRead()) {
                            return false;
                        }
                        FileItem item = new FileItem(mFile);
                        if (item != null && item.canImport()) {
                            mCountEnableOpenBook++;
                        }
                        array.add(item);
                        if (mItemListener != null) {
                            mItemListener.onSearchItem(item, mCountEnableOpenBook);
                        }
                    }
                    return enable;
                }
            };
            file.listFiles(filter);
            return array;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        return null;
    }

    /**
     * Stops the current folder watcher if there is one.
     */
    protected final void stopWatching() {
        if (mFileWatcher != null) {
            mFileWatcher.stopWatching();
        }
    }

    // 文件夹监听器  
    protected class FileWatcher extends FileObserver {
        String mPath;

        public FileWatcher(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        public FileWatcher(String path) {
            super(path);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String fileName) {
            // Masking with 0xfffffff clears the top four bits, so the switch can match CREATE or
            // DELETE. The event is handled only when those top bits are exactly 0x40000000; for
            // example, 0x40000100 gives 0x100, which is FileObserver.CREATE, and is sent as 803.
            // Null names and all other events are dropped.
            final int eventFinal = 0xfffffff & event;
            Message msg = new Message();
            if ((fileName != null)) {
                if ((0xf0000000 & event) == 0x40000000) {
                    msg.obj = fileName;
                    switch (eventFinal) {
                        case FileObserver.CREATE:
                            msg.what = 803;
                            mHandler.sendMessage(msg);
                            break;
                        case FileObserver.DELETE:
                            msg.what = 804;
                            mHandler.sendMessage(msg);
                            break;
                    }
                }
            }
        }
    }
}
