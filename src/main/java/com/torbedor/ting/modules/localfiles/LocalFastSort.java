/*
 * Lazily created singleton whose fastSort inserts header items into a file list that is already
 * ordered. Only the name sort type is handled, and any other type returns the list untouched. For
 * name sort, each entry gets a label FileItem keyed by the uppercase initial of its mPinyin, or by
 * the folder text for directories. The entry is then moved to sit directly after the earlier
 * members of that label.
 */
package com.torbedor.ting.modules.localfiles;

import java.util.ArrayList;

/** 高速排序算法 */
public final class LocalFastSort {

    private final static boolean ISRUNFASTSORT = true;
    private static LocalFastSort mLocalFastSort;

    private LocalFastSort() {
    }

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static LocalFastSort getInstance() {
        if (mLocalFastSort == null) {
            mLocalFastSort = new LocalFastSort();
        }
        return mLocalFastSort;
    }

    public ArrayList<FileItem> fastSort(ArrayList<FileItem> list, int type) {
        // 按名称排序时插入头标签
        if (ThreadLocalBase.FILE_SORT_NAME == type) {
            // For name sort, a null or empty list comes back as null.
            if (list != null && list.size() > 0) {
                try {
                    FileItem tmp;
                    char tmpChar;
                    String tmpS;
                    // Example with [A1, B1, A2]: label A is inserted at 0 and i steps past A1.
                    // Label B is then inserted at 2. A2 finds label A, whose count becomes 2, and
                    // moves from index 4 to 0 + 2, giving [LA, A1, A2, LB, B1]. Labels already
                    // present in the input are removed, and the same index is checked again.
                    for (int i = 0; i < list.size(); i++) {
                        FileItem it = list.get(i);
                        if (it.getFileType() != FileItem.ITEM_TYPE_LABEL) {
                            if (it.isDirectory())
                                tmpS = "文件夹";
                            else {
                                tmpChar = Character.toUpperCase(it.mPinyin.charAt(0));
                                // Initials outside A-Z, such as digits, all share the '#' label.
                                if (tmpChar < 'A' || tmpChar > 'Z') {
                                    tmpChar = '#';
                                }
                                tmpS = String.valueOf(tmpChar);
                            }
                            tmp = new FileItem(tmpS, FileItem.ITEM_TYPE_LABEL, false);
                            int labelIndex = isExist(tmp, list);
                            if (labelIndex >= 0) {
                                FileItem item = list.get(labelIndex);
                                // 头标签 数量累加一条
                                int count = ++item.mLabelCount;
                                list.remove(i);
                                // labelIndex + count is the slot just after the label's existing
                                // members, measured after the removal at i.
                                list.add(labelIndex + count, it);
                            } else {
                                list.add(i, tmp);
                                list.get(i).mLabelCount++;
                                // Skips the item that the inserted label just shifted one place to
                                // the right.
                                i++;
                            }
                        } else {
                            list.remove(i);
                            --i;
                        }
                    }

                } catch (Exception e) {
                    // Any exception ends the pass, and the partly labelled list is still returned.
                    e.printStackTrace();
                }

            } else
                list = null;
        }
        return list;
    }

    /**
     * Only labels can match here, because both the name and the type must agree. The method
     * returns the first matching index, or -1.
     */
    private int isExist(FileItem fileItem, ArrayList<FileItem> list) {
        if (list != null) {
            FileItem tItem;
            for (int i = 0; i < list.size(); i++) {
                tItem = list.get(i);
                if (tItem.mName.equals(fileItem.mName) && fileItem.getFileType() == tItem.getFileType())
                    return i;
            }
        }
        return -1;
    }

}
