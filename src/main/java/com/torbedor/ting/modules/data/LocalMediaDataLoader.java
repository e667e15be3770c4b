/*
 * Builds an in-memory ShelfItemData book from a folder of local media files, with one Chapter per
 * file. The main method first handles the high-quality subfolder by moving up to its parent. It
 * then tries a fast restore: when the folder lies under the download directory and holds a mark
 * file, the title read from that file leads to a serialized backup, which is loaded instead of
 * scanning. Otherwise, and always in the local-only variant, the folder is listed, sorted with
 * FileNameComparator and turned into chapters numbered from 0, with a loading indicator shown
 * during the scan.
 */
package com.torbedor.ting.modules.data;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.common.FileNameComparator;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.localfiles.LocalFilenameFilter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import tiger.unfamous.R;

public class LocalMediaDataLoader {
	
	/***
	 * 跟指定目录下的文件组成一个书籍
	 * @param dir
	 * @param selectedFile
	 * @return
	 */
	public static ShelfItemData generateShelfItemDataFromDir(final String dir, String selectedFile) {
		long st = System.currentTimeMillis();
		String realDir = dir;
		File dirF = new File(realDir);
		int qualityMode = 0;
		// A folder named like the subfolder PATH uses for quality 1 chapters (case ignored) is
		// swapped for its parent, and quality mode 1 is set on the result.
		if (dirF.getName().equalsIgnoreCase("高品质") && dirF.isDirectory()) {
			// 来自高品质目录的选择，继续解析父目录的内容， 并且开启高品质播放开关
			dirF = dirF.getParentFile();
			realDir = dirF.getAbsolutePath();
			
			qualityMode = 1;
			
		}
		String shelfMarkFile = PATH.getShelfMarkPathFromAnyDirectory(realDir);
		// Both checks must pass to take the fast path. A missing backup file or any exception
		// while reading falls through to the directory scan below.
		if (PATH.isContainedInDownloadDir(realDir) && new File(shelfMarkFile).exists()) {
			try {
				// 通过内嵌到文件里的内容，提升初始化shelfItemData的速度
				String shelfItemDataBakFile = PATH.getShelfItemBackupPath(StreamToolkit.readText(shelfMarkFile));
				if (new File(shelfItemDataBakFile).exists()) {
					ShelfItemData itemData = SerializationToolkit.readObject(ShelfItemData.class, shelfItemDataBakFile);
					// The restored data is given the current folder and quality mode, since both
					// depend on how this call was reached.
					itemData.setLocalPath(realDir);
					itemData.setLastPlayedQuality(qualityMode);
					return itemData;
				}
			} catch (Exception ex) {
				
				LogRoot.error("tr", "LocalMediaDataLoader.generateShelfItemDataFromDir:try load shelf item failure");
				LogRoot.error("tr", ex);
			}
		}
		AppModule.showIndicator(R.string.tip_loading);
		// listFiles returns null when the path is not a readable directory; that case becomes a
		// book with zero chapters.
		File[] files = dirF.listFiles(new LocalFilenameFilter(false));
		if (files == null) {
			files = new File[0];
		}
		// Sorting fixes chapter order, so indexes follow FileNameComparator rather than the order
		// the file system lists files in.
		Arrays.sort(files, new FileNameComparator());
		
		
		ShelfItemData itemData = new ShelfItemData();
		itemData.setAddedTime(System.currentTimeMillis());
		itemData.setFromOnline(false);
		itemData.setLocalPath(realDir);
		itemData.setLastPlayedQuality(qualityMode);
		itemData.setSongCount(files.length);
		itemData.setChaptersNum(files.length);
		itemData.setSongname(dirF.getName());
		itemData.setTitle(dirF.getName());
		itemData.setAuthor("本地媒体");
		
		HashMap<Integer, Chapter> chapters = new HashMap<Integer, Chapter>();
		itemData.setChapterList(chapters);
		// lastPlayIndex stays 0 when no file matches, including when selectedFile is null.
		int index = 0, lastPlayIndex = 0;
		for (File file : files) {
			Chapter chapter = new Chapter();
			chapter.setChapterIndex(index);
			chapter.setChapterName(file.getName());
			chapter.setLocalPath(file.getAbsolutePath());
			// Duration is set to -1 because files are not read here; only path and size come from
			// the file system.
			chapter.setDuration(-1);
			chapter.setFileSize(file.length());
			chapter.setMediaStorageStatus(MediaStorageStatus.Downloaded);
			chapters.put(index, chapter);
			// In quality mode, the selected file sits in the subfolder while the scanned files
			// come from the parent, so a match on file name alone is accepted. For example,
			// selecting 03.mp3 inside the subfolder picks the parent's 03.mp3.
			if (file.getAbsolutePath().equals(selectedFile) || (qualityMode == 1 && selectedFile != null
					&& file.getName().equals(new File(selectedFile).getName()))) {
				lastPlayIndex = index;
			}
			index++;
		}
		itemData.setChaptersNum(files.length);
		itemData.setLastPlayIndex(lastPlayIndex);
		long et = System.currentTimeMillis();
		LogRoot.debug("tr", "local media shelfitem cost..." + (et - st) + "ms");
		AppModule.hideIndicator();
		return itemData;
	}
	
	/***
	 * 只根据指定目录下的本地文件组成一个书籍
	 * @param dir
	 * @param selectedFile
	 * @return
	 */
	public static ShelfItemData generateShelfItemDataFromDirOnlyFromLocal(final String dir, String selectedFile) {
		long st = System.currentTimeMillis();
		// Unlike the method above, this one never swaps a high-quality subfolder for its parent,
		// never reads a backup and leaves the last played quality unset; selectedFile matches only
		// by full absolute path.
		File dirF = new File(dir);
		AppModule.showIndicator(R.string.tip_loading);
		File[] files = dirF.listFiles(new LocalFilenameFilter(false));
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new FileNameComparator());
		ShelfItemData itemData = new ShelfItemData();
		itemData.setAddedTime(System.currentTimeMillis());
		itemData.setFromOnline(false);
		itemData.setLocalPath(dir);
		itemData.setSongCount(files.length);
		itemData.setChaptersNum(files.length);
		itemData.setSongname(dirF.getName());
		itemData.setTitle(dirF.getName());
		itemData.setAuthor("本地媒体");

		HashMap<Integer, Chapter> chapters = new HashMap<Integer, Chapter>();
		itemData.setChapterList(chapters);
		int index = 0, lastPlayIndex = 0;
		for (File file : files) {
			Chapter chapter = new Chapter();
			chapter.setChapterIndex(index);
			chapter.setChapterName(file.getName());
			chapter.setLocalPath(file.getAbsolutePath());
			chapter.setDuration(-1);
			chapter.setFileSize(file.length());
			chapter.setMediaStorageStatus(MediaStorageStatus.Downloaded);
			chapters.put(index, chapter);
			if (file.getAbsolutePath().equals(selectedFile)) {
				lastPlayIndex = index;
				
				
			}
			
			index++;
		}
		itemData.setChaptersNum(files.length);
		itemData.setLastPlayIndex(lastPlayIndex);
		long et = System.currentTimeMillis();
		LogRoot.debug("tr", "cost..." + (et - st) + "ms");
		AppModule.hideIndicator();
		return itemData;
	}
	
	/***
	 * 跟指定目录下的文件组成一个书籍
	 * @param dir
	 * @return
	 */
	public static ShelfItemData generateShelfItemDataFromDir(final String dir) {
		// With a null selection, the first chapter becomes the last played one.
		return generateShelfItemDataFromDir(dir, null);
	}
}
