/*
 * Describes one entry in a local file list. setFile works out a type code from the extension, a
 * display name without that extension, an audio-file count for directories and a pinyin key that
 * ComparatorByName and LocalFastSort both use. Label items (ITEM_TYPE_LABEL) carry only a name and
 * act as section headers, so the accessors check for them before reading mFile. All three
 * comparators put directories ahead of other items, then order by pinyin, by newest date or by
 * ascending size.
 */
package com.torbedor.ting.modules.localfiles;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.icu;
import com.torbedor.ting.base.FakedUtils;
import com.torbedor.ting.base.log.LogRoot;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

/**
 * 文件信息
 */
public final class FileItem {

    /**
     * Section-header type with no file behind it. LocalFastSort builds these through the name-only
     * constructor, which leaves mFile null, so isFile, isDirectory, getFullPath and getName test
     * for this type first.
     */
    public static final int ITEM_TYPE_LABEL = -1;
    /** 文件类型 */
    public static final int DIRECTORY_TYPE = 0;
    public static final int OTHER_FILE_TYPE = 1;
    public static final int CHM_FILE_TYPE = 2;
    public static final int HTML_FILE_TYPE = 3;
    public static final int TXT_FILE_TYPE = 4;
    public static final int UMD_FILE_TYPE = 5;
    public static final int IMG_FILE_TYPE = 6;
    public static final int PDB_FILE_TYPE = 7;
    public static final int EBK2_FILE_TYPE = 8;
    public static final int XHTML_FILE_TYPE = 9;
    public static final int EPUB_FILE_TYPE = 10;
    public static final int EBK3_FILE_TYPE = 11;
    public static final int PDF_FILE_TYPE = 12;
    public static final int MP3_FILE_TYPE = 13;
    public static final int AMR_FILE_TYPE = 14;
    /** 导航条类型 */
    public static final int DAOHANG_TYPE = 999;

    /**
     * 导入zip包
     */
    public static final int ZIP_FILE_TYPE = 20;

    public File mFile;
    public int mType;
    public String mStrType;
    public boolean mSelected;
    /**
     * For a directory, the number of .mp3/.amr entries counted by setFile, or of all entries once
     * updateDir has run.
     */
    public int mCount;

    public String mName;
    public String mPinyin;
    /**
     * Used only on label items: the number of entries LocalFastSort has grouped under the label.
     */
    public int mLabelCount;

    public int getViewMode() {
        int type;
        if (CHM_FILE_TYPE == mType)
            type = 51;
        else if (HTML_FILE_TYPE == mType)
            type = 50;
        else
            type = 49;
        return type;
    }

    public FileItem(File file) {
        setFile(file);
        mSelected = false;
    }

    public FileItem(String name, int type) {
        mFile = new File(name);
        mType = type;
        mSelected = false;
    }

    public FileItem(File file, int type) {
        mFile = file;
        mType = type;
        mSelected = false;
    }

    /**
     * Sets only the name and type and leaves mFile null. LocalFastSort uses it to build labels.
     */
    public FileItem(String name, int type, boolean selected) {
        mName = name;
        mType = type;
        mSelected = false;
    }

    public final void setFile(File file) {
        mFile = file;
        mName = mFile.getName();

        // Directories count only children whose lowercased names end in .mp3 or .amr, and a null
        // listFiles result keeps the earlier mCount. When the file does not exist, neither branch
        // runs, so mType and mStrType keep their earlier values (0 and null for a new item).
        if (mFile.exists() && mFile.isDirectory()) {
            mType = DIRECTORY_TYPE;
            File[] files = mFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String name = filename.toLowerCase();
                    return (name.endsWith(".mp3") || name.endsWith(".amr")) ? true : false;
                }
            });
            if (null != files) {
                mCount = files.length;
            }
        } else if (mFile.exists()) {
            // Without a dot the whole name is taken as the extension, so "README" becomes
            // OTHER_FILE_TYPE with mStrType "readme". "a.tar.gz" gives "gz".
            String name = mFile.getName();
            int pos = name.lastIndexOf('.');
            if (pos != -1) {
                name = name.substring(pos + 1);
            }
            // The extension is lowercased here, so the exact equals checks for "chm" and "epub"
            // still accept any case.
            name = name.toLowerCase();
            if (name.equalsIgnoreCase("htm") || name.equalsIgnoreCase("html")) {
                mType = HTML_FILE_TYPE;
            } else if (name.equals("chm")) {
                mType = CHM_FILE_TYPE;
            } else if (name.equalsIgnoreCase("txt") || name.equalsIgnoreCase("text")) {
                mType = TXT_FILE_TYPE;
            } else if (name.equalsIgnoreCase("umd")) {
                mType = UMD_FILE_TYPE;
            } else if (name.equalsIgnoreCase("jpg") || name.equalsIgnoreCase("png")
                    || name.equalsIgnoreCase("gif") || name.equalsIgnoreCase("bmp")
                    || name.equalsIgnoreCase("jpeg")) {
                mType = IMG_FILE_TYPE;
            } else if (name.equalsIgnoreCase("pdb") || name.equalsIgnoreCase("prc")
                    || name.equalsIgnoreCase("mobi")) {
                mType = PDB_FILE_TYPE;
            } else if (name.equalsIgnoreCase("xml") || name.equalsIgnoreCase("xhtml")) {
                mType = XHTML_FILE_TYPE;
            } else if (name.equals("epub")) {
                mType = EPUB_FILE_TYPE;
            } else if (name.equalsIgnoreCase("ebk2")) {
                mType = EBK2_FILE_TYPE;
            } else if (name.equalsIgnoreCase("ebk3")) {
                mType = EBK3_FILE_TYPE;
            } else if (name.equalsIgnoreCase("zip")) {
                mType = ZIP_FILE_TYPE;
            } else if (name.equalsIgnoreCase("pdf")) {
                mType = PDF_FILE_TYPE;
            } else if (name.equalsIgnoreCase("mp3")) {
                mType = MP3_FILE_TYPE;
            } else if (name.equalsIgnoreCase("amr")) {
                mType = AMR_FILE_TYPE;
            } else {
                mType = OTHER_FILE_TYPE;
            }
            // mStrType keeps the lowercased extension. mName loses the extension only when a dot
            // was found, so "Book.MP3" gives mName "Book".
            mStrType = name;
            if (pos != -1) {
                mName = mName.substring(0, mName.lastIndexOf("."));
            }
        }

        // 设置拼音
        try {
            // An empty name gets "ZZ" as its pinyin key; if pinyin conversion throws, mPinyin stays
            // null and sorting by name will fail on it.
            if (TextUtils.isEmpty(mName))
                mPinyin = "ZZ";
            else
                mPinyin = icu.getPinYinStr(mName);
        } catch (Exception e) {
            LogRoot.error("tr", e);
        }
    }

    /**
     * Classifies a path by its extension alone and never touches the file itself: mp3 gives 50,
     * amr gives 51 and anything else gives 49.
     */
    public static final int getInitBookType(String fielPath) {
        int type;
        File file = new File(fielPath);
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        if (pos != -1) {
            name = name.substring(pos + 1);
        }
        name = name.toLowerCase();
        if (name.equalsIgnoreCase("mp3")) {
            type = 50;
        } else if (name.equalsIgnoreCase("amr")) {
            type = 51;
        } else {
            type = 49;
        }
        return type;
    }

    public boolean isFile() {
        return mType == ITEM_TYPE_LABEL ? false : mFile.isFile();
    }

    public boolean isDirectory() {
        return mType == ITEM_TYPE_LABEL ? false : mFile.isDirectory();
    }

    public boolean isCHM() {
        return mType == CHM_FILE_TYPE;
    }

    public boolean isHTML() {
        return mType == HTML_FILE_TYPE;
    }

    public boolean isPDF() {
        return mType == PDF_FILE_TYPE;
    }

    public boolean isTxt() {
        return mType == TXT_FILE_TYPE;
    }

    public boolean isUmd() {
        return mType == UMD_FILE_TYPE;
    }

    public boolean isZip() {
        return mType == ZIP_FILE_TYPE;
    }

    public boolean isLabel() {
        return mType == ITEM_TYPE_LABEL;
    }

    /**
     * True only for an existing regular file that is not a zip. Labels and directories return
     * false.
     */
    public boolean canImport() {
        return !isZip() && isFile();
    }

    public final boolean isImage() {
        return mType == IMG_FILE_TYPE;
    }

    public final boolean isEpub() {
        return mType == EPUB_FILE_TYPE;
    }

    public int getFileType() {
        return mType;
    }

    /**
     * Keeps everything up to and including the last '/', so "/sdcard/a.mp3" gives "/sdcard/". A
     * label's empty path gives "".
     */
    public String getDirName() {
        String dir_name = getFullPath();
        dir_name = dir_name.substring(0,
                dir_name.lastIndexOf("/") + 1);
        return dir_name;
    }

    public String getFullPath() {
        return mType == ITEM_TYPE_LABEL ? "" : mFile.getAbsolutePath();
    }

    // mFile.getName()会出现file为null的异常
    public String getName() {
        // Labels and file-less items return mName. Other items return the file's name with its
        // extension, whereas setFile strips the extension from mName.
        return (mFile == null || mType == ITEM_TYPE_LABEL) ? mName : mFile.getName();
    }

    /**
     * "a.b.mp3" gives "a.b". A name without a dot is returned whole.
     */
    public String getNameWithoutExtensition() {
        String name = getName();
        if (name.contains("."))
            name = name.substring(0, name.lastIndexOf("."));
        return name;
    }

    public int getNameLength() {
        return mFile.getName().length();
    }

    /**
     * Counts all entries of the directory, not only the audio files that setFile counts, and
     * returns true only when that count differs from the stored mCount. For anything that is not a
     * directory it returns false and leaves the type alone.
     */
    public boolean updateDir() {
        boolean dirChange = false;
        if (mFile.isDirectory()) {
            mType = DIRECTORY_TYPE;
            File[] files = mFile.listFiles();
            int old = mCount;
            if (null != files) {
                mCount = files.length;
            }
            if (old != mCount) {
                dirChange = true;
            }
        }
        return dirChange;
    }

    /**
     * Writes the timestamp into the static date object held by FakedUtils and formats it with the
     * static formatter there, so no objects are allocated per call.
     */
    public String getLastModified() {
        FakedUtils.mDate.setTime(mFile.lastModified());
        return FakedUtils.mDateFormatter.format(FakedUtils.mDate);
    }

    /**
     * Directories sort before non-directories. Two items of the same kind are ordered by string
     * comparison of mPinyin.
     */
    @SuppressWarnings("rawtypes")
    public static class ComparatorByName implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            FileItem fileitem1 = (FileItem)object1;
            FileItem fileitem2 = (FileItem)object2;

            int result = 0;

            if (fileitem1.isDirectory() && !fileitem2.isDirectory()) {
                result = -1;
            } else if (fileitem2.isDirectory() && !fileitem1.isDirectory()) {
                result = 1;
            } else // 按书名排序
            {
                result = fileitem1.mPinyin.compareTo(fileitem2.mPinyin);
            }
            return result;
        }
    }

    /**
     * Directories come first, then the newest modification time: a larger lastModified value
     * compares as smaller, so 2000 sorts before 1000.
     */
    @SuppressWarnings("rawtypes")
    public static class ComparatorByDate implements Comparator {
        public int compare(Object object1, Object object2) {
            FileItem fileitem1 = (FileItem)object1;
            FileItem fileitem2 = (FileItem)object2;

            int result = 0;

            long time1 = fileitem1.mFile.lastModified();
            long time2 = fileitem2.mFile.lastModified();

            if (fileitem1.isDirectory() && !fileitem2.isDirectory()) {
                result = -1;
            } else if (fileitem2.isDirectory() && !fileitem1.isDirectory()) {
                result = 1;
            } else {
                if (time1 < time2) {
                    result = 1;
                } else if (time1 > time2) {
                    result = -1;
                } else {
                    result = 0;
                }
            }

            return result;
        }

    }

    /**
     * Directories come first, then ascending file length, so a 10-byte file sorts before a 20-byte
     * one.
     */
    @SuppressWarnings("rawtypes")
    public static class ComparatorBySize implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            FileItem fileitem1 = (FileItem)object1;
            FileItem fileitem2 = (FileItem)object2;

            int result = 0;

            long size_1 = fileitem1.mFile.length();
            long size_2 = fileitem2.mFile.length();

            if (fileitem1.isDirectory() && !fileitem2.isDirectory()) {
                result = -1;
            } else if (fileitem2.isDirectory() && !fileitem1.isDirectory()) {
                result = 1;
            } else {
                if (size_1 > size_2) {
                    result = 1;
                } else if (size_1 < size_2) {
                    result = -1;
                } else {
                    result = 0;
                }
            }

            return result;
        }

    }
}
