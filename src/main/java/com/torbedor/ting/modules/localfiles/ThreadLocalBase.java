/*
 * A base for background jobs that run on their own Thread and report results through a Handler.
 * Subclasses implement run and fill mItems. The Thread is created once in the constructor, so
 * startRun can start it only once per instance; calling Thread.start a second time throws
 * IllegalThreadStateException. stop only sets mStop, and run has to check that flag itself.
 */
package com.torbedor.ting.modules.localfiles;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Comparator;

// 后台处理线程,处理耗时操作  

public abstract class ThreadLocalBase implements Runnable {

    public final static int FILE_SORT_DATE = 1;
    public final static int FILE_SORT_NAME = 2;
    public final static int FILE_SORT_SIZE = 3;

    protected Handler mHandler;
    protected ArrayList<FileItem> mItems = null;
    protected Comparator mComparator;
    protected Thread mThread;
    protected boolean mStop = false;
    protected int mSortType;
    /**
     * Counts the items run handles successfully; subclasses add to it and can report it.
     */
    public int mItemSuccessCount = 0;

    public ThreadLocalBase(Handler handler) {
        mStop = false;
        this.mHandler = handler;
        mThread = new Thread(this);
        mItemSuccessCount = 0;
    }

    public void stop() {
        mStop = true;

    }

    public void startRun(int sortType) {
        mStop = false;
        mSortType = sortType;
        setSortComparator(mSortType);
        // 起动线程  
        if (mThread != null) {
            mThread.start();
        }
    }


    /**
     * A sort type other than the three constants leaves the comparator as it was, which is null on
     * a new instance.
     */
    public void setSortComparator(int sortType) {
        this.mSortType = sortType;

        switch (mSortType) {
            case FILE_SORT_DATE:
                this.mComparator = new FileItem.ComparatorByDate();
                break;
            case FILE_SORT_NAME:
                this.mComparator = new FileItem.ComparatorByName();
                break;
            case FILE_SORT_SIZE:
                this.mComparator = new FileItem.ComparatorBySize();
                break;
        }
    }
}
