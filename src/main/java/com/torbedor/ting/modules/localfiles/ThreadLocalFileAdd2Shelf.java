/*
 * Adds the selected file items to the shelf on a background thread. It posts message 809, with
 * arg1 5 and a tip string, before starting. Each item is tried through LocalTryAdd2BookShelf, and
 * message 805 carries the number of successes.
 */
package com.torbedor.ting.modules.localfiles;

import android.os.Handler;
import android.os.Message;

import com.torbedor.ting.base.AppModule;

import java.util.ArrayList;

import tiger.unfamous.R;

public class ThreadLocalFileAdd2Shelf extends ThreadLocalBase {
    // 构造函数 
    public ThreadLocalFileAdd2Shelf(ArrayList<FileItem> items, Handler handler) {
        super(handler);
        mItems = items;
    }

    @Override
    public void run() {
        Message msg = mHandler.obtainMessage();
        msg.arg1 = 5;
        msg.obj = AppModule.getResources().getString(
                R.string.tip_add_book);
        msg.what = 809;
        mHandler.sendMessage(msg);

        // 尝试解析分析
        LocalTryAdd2BookShelf localTryStream = new LocalTryAdd2BookShelf();

        // mStop is checked before each item, so a stop takes effect between books. Null or
        // unselected items are skipped, and only a true result from tryAnalyBook raises the count.
        if (mItems != null && mItems.size() > 0) {
            FileItem fileItem;
            int i;
            int analyBookCount = mItems.size();
            for (i = 0; i < analyBookCount; ++i) {
                if (mStop) {
                    break;
                }
                fileItem = mItems.get(i);
                if ((fileItem != null) && fileItem.mSelected) {
                    if (localTryStream.tryAnalyBook(fileItem, false)) {
                        mItemSuccessCount++;
                    }
                }
            }
        }
        // After a stop no 805 is sent, so the handler gets only the first 809 message.
        if (!mStop) {
            msg = mHandler.obtainMessage();
            msg.what = 805;
            msg.obj = mItemSuccessCount;
            mHandler.sendMessage(msg);
        }
    }
}
