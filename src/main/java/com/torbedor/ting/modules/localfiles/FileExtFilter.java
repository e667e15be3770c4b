/*
 * Filters directory entries by extension. accept() keeps a directory only when the constructor's
 * extDir flag is set, and keeps a file only when the text after its last dot, uppercased, is in
 * the extension set. Each call also stores the checked entry in mFile and its hidden flag in
 * isHidden, so those fields describe the last entry tested.
 */
package com.torbedor.ting.modules.localfiles;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 对搜索到的文件类型进行过滤
 */
public class FileExtFilter implements FilenameFilter {

    public final static String[] EXTFILTER_SCAN = { "MP3", "AMR" };
    public final static String[] EXTFILTER = { "MP3", "AMR" };
    public final static String[] EXTFILTER_IMG = { "JPG", "JPEG", "PNG", "BMP" };
    public boolean isHidden;

    public File mFile;
    private HashSet<String> mExts = new HashSet<String>();
    private boolean isExtDir = false;

    /**
     * 过滤条件
     * 
     * @param ext 扩展名,需大写
     */
    public FileExtFilter(String[] ext, boolean extDir) {
        isExtDir = extDir;
        if (ext != null) {
            // A null array leaves the set empty, so only directories can pass. Because contains()
            // uppercases its argument, entries added here must already be uppercase to ever match.
            mExts.addAll(Arrays.asList(ext));
        }
    }

    public boolean contains(String ext) {
        return mExts.contains(ext.toUpperCase());
    }

    @Override
    public boolean accept(File dir, String name) {
        boolean isOK = false;
        mFile = new File(dir + File.separator + name);
        isHidden = mFile.isHidden();
        if (mFile.isDirectory()) // 包含搜索目录
        {
            isOK = isExtDir;
        } else {
            // 通过文件扩展名称过滤搜索结果
            int k = name.lastIndexOf('.');
            if (k != -1) {
                // For "song.Mp3" this yields "Mp3", which matches as "MP3". A name with no dot is
                // rejected, and a name ending in a dot yields an empty extension.
                String name_ext = (String)name.subSequence(k + 1, name.length());
                isOK = contains(name_ext);
            }
        }
        return isOK;
    }

}
