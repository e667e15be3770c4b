/*
 * Static helpers keep one int per full file path in SPHelper: insertOrUpdate writes it, delete
 * removes the key, and isNormalQuality and isRecordExist read it back with 0 as the default for a
 * missing key, so a deleted or never-written path reads as 0.
 */
package com.torbedor.ting.modules.downloads;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;

/***
 * 保存当前每个下载完成的章节用的哪个音质，用于显示章节的下载全部还是不全等界面显示记录
 *
 *          保存或更新	          insertOrUpdate()
 *          删除                  delete()
 *          查看某个key是否存在　 　 isRecordExist()
 *          查看某个key是不是全音质  isNormalQuality()
 *
 *          存储值：0 不存在，1 普通音质，2 高音质
 */

public class DownloadHistoryRecords{


    public static void insertOrUpdate(String fullPath, boolean isNormalQuality){
        SPHelper.getInstance().setInt(fullPath, (isNormalQuality)?1:2);
    }

    public static void delete(String fullPath){
        SPHelper.getInstance().remove(fullPath);
    }

    public static boolean isNormalQuality(String fullPath){
        int result = SPHelper.getInstance().getInt(fullPath, 0);
        switch(result){
            case 1:
                return true;
            case 2:
                return false;
            // A missing record is treated as normal quality instead of failing, so a path that was
            // never recorded also returns true; isRecordExist tells the two cases apart.
            case 0:
                LogRoot.info("tr", "download history not exist, see it as normal quality file");
                return true;
            default:
                throw new RuntimeException("download history...not known quality value..." + result);
        }
    }

    public static boolean isRecordExist(String fullPath){ //默认不存在
        return(SPHelper.getInstance().getInt(fullPath, 0)!=0);
    }

}
