/*
 * Removes downloaded media from local storage and checks free space in the download directory. The
 * recursive delete removes everything under a path, while the extension-filtered delete only
 * touches a path or a directory's direct children whose names end with a listed extension. The
 * media-only helpers call the filtered form and then notify DownloadingItemsRepo observers. Every
 * delete clears LocalFileView.hasFirstLoaded, and some also set
 * DownloadsView.hasLocalFilesChanged, before touching the disk.
 */
package com.torbedor.ting.base.io;

import android.os.StatFs;

import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.downloads.DownloadHistoryRecords;
import com.torbedor.ting.modules.downloads.DownloadsView;
import com.torbedor.ting.modules.localfiles.LocalFileView;

import java.io.File;

/**
 * 此为阅听自身的有关文件删除的方法<p>
 */
public class TingFilesToolkit {
	
	/**
	 * 删除文件或目录，文件直接删除,目录则递归删除文件，再删除当前目录<br>
	 * 注:删除任何文件都会删除 当前文件同名的 .partial结尾的文件
	 */
	public static void delete(final File path){
		LocalFileView.hasFirstLoaded = false;
		DownloadsView.hasLocalFilesChanged = true;
		// The sibling "<path>.partial" is removed before the existence check, so a leftover
		// partial goes even when the path itself is already gone.
		File partial = new File(path.getAbsolutePath() + ".partial");
		if(partial.exists()&&partial.isFile()){
			partial.delete();
		}
		if(!path.exists()){
			return ;
		}
		if(path.isFile()){
			DownloadHistoryRecords.delete(path.getAbsolutePath());
			path.delete();
		}else{
			// listFiles gives null when the path is not a readable directory; children must go
			// first because File.delete fails on a non-empty directory.
			File[] children = path.listFiles();
			if(children != null){
				for(final File child : children){
					delete(child);
				}
			}
			path.delete();
		}
	}
	
	/**
	 * 异步删除目录(及其"高品质"子目录)下的媒体文件
	 */
	public static void deleteMediaOnlyAsync(final File path){
		// Runs deleteMediaOnlySync through ParallelOperator.doAsync; the caller gets no result or
		// completion signal.
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				deleteMediaOnlySync(path);
				
			}
		});
		
	}
	
	public static void deleteMediaOnlyWithinDirSync(final File path,final String onlyJustLeaveTheFile){
		File[] files = path.listFiles();
		// A child whose absolute path equals onlyJustLeaveTheFile is kept; a child directory is
		// cleared of its direct media files and then removed only if that leaves it empty.
		for(File file : files != null ? files : new File[0]){
			if(file.getAbsolutePath().equals(onlyJustLeaveTheFile)){
				//ignored
			}else{
				delete(file,".amr", ".mp3", ".partial", ".downloading", ".temp",".mark.meta");
			}
		}
		DownloadingItemsRepo.Instance.notifyDataChangedToObservers();
	}
	public static void deleteMediaOnlySync(final File path){
		// The 高品质 subdirectory is handled first: the second call only tests direct children
		// against the extensions, so that directory would otherwise remain and keep path from
		// being removed.
		delete(new File(path.getAbsolutePath()+"/高品质"),".amr", ".mp3", ".partial", ".downloading", ".temp",".mark.meta");
		delete(path,".amr", ".mp3", ".partial", ".downloading", ".temp",".mark.meta");
		DownloadsView.hasLocalFilesChanged = true;
		DownloadingItemsRepo.Instance.notifyDataChangedToObservers();
	}
	
	/**
	 * 按扩展名删除 {@link #delete(File)}
	 * <br>只删除以给定扩展名结尾的文件(目录只处理其直接子文件)，之后尝试删除目录
	 * @param target 需要删除的文件扩展名
	 */
	public static void delete(final File path,String... target){
		LocalFileView.hasFirstLoaded = false;
		File partial = new File(path.getAbsolutePath() + ".partial");
		// The sibling is removed here only when .partial is among the given extensions; a call
		// without it leaves the sibling in place.
		if(partial.exists()&&partial.isFile()){
				deleteFileIfMatchExtensions(partial, target);
		}
		if(!path.exists()){
			return ;
		}
		if(path.isFile()){
			// The history record is dropped before the extension test, so it goes even when the
			// file itself is kept.
			DownloadHistoryRecords.delete(path.getAbsolutePath());
				deleteFileIfMatchExtensions(path, target);
		}else{
			// Subdirectories are not descended; a child directory is deleted only if its name ends
			// with an extension and it is empty, and path.delete() fails while any non-matching
			// child remains.
			File[] children = path.listFiles();
			if(children != null){
				for(final File child : children){
					deleteFileIfMatchExtensions(child, target);
				}
			}
			path.delete();
		}
	}

	/**
	 * 删除所有阅听罗的自身下载文件，包括部分下载的.downloading或 .temp
	 */
	public static void deleteFileIfMediaFiles(File f) {
		// Unlike the other media lists this one leaves out .mark.meta, so such files are kept.
		deleteFileIfMatchExtensions(f, ".amr", ".mp3", ".partial", ".downloading", ".temp");
	}
 
	/**
	 * 如果当前的文件以给定扩展名结束，则执行删除操作
	 * @param target 带'.'的文件扩展名。如:.mp3,.amr
	 */
	private static void deleteFileIfMatchExtensions(File f,String... target){
		// Matching is a case-sensitive suffix test on the file name: "a.mp3" matches ".mp3",
		// "a.MP3" does not; an empty list deletes nothing.
		for(final String ext : target){
			String fp = f.getName();
			if(fp.endsWith(ext)){
				f.delete();
				break;
			}
		}
	}

	/**
	 * 下载path的可用空间需大于5MB
	 */
	public static boolean hasStorageSpaceFree() {
		final int needSize = 5;
		StatFs fs;
		String path;
		try {
			path = PlayerBehavior.getDownloadDir();
			final boolean downloadPathValid = new File(path).canRead() && new File(path).canWrite();
			if(downloadPathValid){
				fs = new StatFs(path);
				// The int block size is widened to long before multiplying so large volumes do not
				// overflow; e.g. 4096-byte blocks times 2560 available is 10485760 bytes, 10 MB,
				// which passes the strict greater-than-5 test, while exactly 5 MB fails.
				long frees = (long) fs.getBlockSize() * fs.getAvailableBlocks();
				return Integer.valueOf((int) (frees / 1024 / 1024)) > needSize;
			}else{
				return false;
			}
		} catch (Exception e) {
			LogRoot.error("tr", e);
		}
		return false;
	}
}
