/*
 * Builds file system paths for the app. A hidden data directory on external storage holds
 * per-title caches, covers, metadata and temporary files. The download directory from
 * PlayerBehavior holds books and chapters, and an internal package directory holds bundled web
 * resources. Several directory getters create the directory through createDirectoryIfNotExist, so
 * calling them has side effects, while getShelfDataDirByContract and getDownloadedChapterPath only
 * build strings. Small helpers also decide which files the local browser shows and whether a
 * folder lies in the download directory.
 */
package com.torbedor.ting.modules.data;

import android.os.Environment;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import java.io.File;

public class PATH {

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getShelfDataDirByContract(String title) {
		// Only joins strings; the folder is not created here.
		String dir = getBookDir() + "/" + title;
		return dir;
	}

	/***
	 * 获取这个shelfItem的本地缓存路径
	 * @param title
	 * @return
	 */
	public static String getMediaAppDataDir(String title) {

		String dir = getAppDataBaseDir() + "/" + title;
		// Because the folder is created on every call, getCoverPath, getChapterMetaFile and
		// getShelfItemBackupPath create the title's folder too.
		createDirectoryIfNotExist(dir);
		return dir;
	}
	
	public static String getCoverPath(String titlename){
		return getMediaAppDataDir(titlename) + "/.cover.thumb";
	}

	public static String getAppDataBaseDir() {
		
		String path = getSdcardPath() + "/.SA_tingapp";
		createDirectoryIfNotExist(path);
		return path;
	}

	/***
	 * 获取保存所有书籍的目录
	 * @return
	 */
	public static String getBookDir() {

		return getMediaStoredDir();
	}
	/***
	 * 获取保存所有书籍的目录，创建目录
	 * @return
	 */
	public static String getMediaStoredDir(){
		return PlayerBehavior.getDownloadDir();
	}
	
	/***
	 * 获取保存所有书籍的目录，不自动创建目录
	 * @return
	 */
	public static String getMediaStoredDirWithoutAutoCreate(){
		
		return PlayerBehavior.getDownloadDirWithoutAutoCreate();
	}
	
	public static String getChapterMetaFile(String titlename){
		return getMediaAppDataDir(titlename) + "/.chapters.meta";
	}
	
	private static String getShelfItemDataPathFromAnyDirectory(String localPath){
		return new File(localPath).getAbsolutePath() + "/.shelf_item_data.meta";
	}
	
	public static String getShelfMarkPathFromAnyDirectory(String localPath) {
		// Marker file inside a book folder; LocalMediaDataLoader reads its text as the title that
		// leads to the backup path.
		return new File(localPath).getAbsolutePath() + "/.mark.meta";
	}
	
	public static String getTempdir() {
		String path = getAppDataBaseDir() + "/.temp";
		createDirectoryIfNotExist(path);
		return path;
	}
	
		

	public static boolean hasDownloadedChapterFileExist(ShelfItemData itemData,
			Chapter chapter, int quality) {
		String chapterPath = getDownloadedChapterPath(itemData, chapter, quality);
		File file = new File(chapterPath);
		// A directory at that path does not count; it must be a regular file.
		return file.exists() && file.isFile();
	}

	public static String getDownloadedChapterPath(ShelfItemData itemData,
			Chapter chapter, int quality) {
		String title = itemData.getTitle();
		String shelfDir = getShelfDataDirByContract(title);
		String chapterName = itemData.combineChapterName(chapter);
		String chapterPath = shelfDir + "/" + chapterName + ".mp3";
		// Only quality 1 goes into the high-quality subfolder; any other value, such as 0 or 2,
		// maps to shelfDir/name.mp3.
		if (quality == 1) {
			// 高品质章节存放在子目录中
			chapterPath = shelfDir + "/高品质/" + chapterName + ".mp3";
		}
		return chapterPath;
	}

	/*
	 * 动态配置类目录
	 */
	public static String getDynamicConfigDir() {
		String path = getAppDataBaseDir() + "/dynamic_config";
		createDirectoryIfNotExist(path);
		return path;
	}

	public static String getDynamicWebTabsFile() {
		return getDynamicConfigDir() + "/web_home_tabs";
	}

	/***
	 * 确保目录创建
	 * 
	 * @param dir
	 */
	public static void createDirectoryIfNotExist(String dir) {
		File file = new File(dir);

		// mkdirs also creates any missing parent directories.
		if (!file.exists() || !file.isDirectory()) {

			file.mkdirs();
		}
	}

	public static void createParentDirectoryIfNotExist(String filePath) {
		File file = new File(filePath);
		// filePath must have a parent part; for a bare file name, getParent returns null.
		String parentDir = file.getParent();
		createDirectoryIfNotExist(parentDir);
	}

	public static String getPkgRootDir() {
		return "/data/data/" + AppModule.getPackageName();
	}

	public static String getInsideWebResourcesRootDir() {
		String path = getPkgRootDir() + "/inner_web";
		File dir = new File(path);
		// Created when missing, or when a plain file holds that name.
		if (!dir.exists() || dir.isFile()) {
			dir.mkdirs();
		}
		return path;
	}

	public static String getInsideWebResourcePath(String filename) {
		String dir = getInsideWebResourcesRootDir();
		return dir + "/" + filename;
	}
	
	/**
	 * 获取NavPage的升级包下载二进制zip临时存放目录
	 * 
	 * @return
	 */
	public static String getDownloadNavPageTmpDir() {
		String dirPath = getAppDataBaseDir() + "/navpage_upgrade_tmp";
		createDirectoryIfNotExist(dirPath);
		return dirPath;
	}

	/**
	 * 获取NavPage的升级包下载二进制zip临时存放路径
	 * 
	 * @return
	 */
	public static String getDownloadNavPageTmpZipPath() {
		return getDownloadNavPageTmpDir() + "/upgrade.zip";
	}

	/**
	 * 获取NavPage的升级包下载二进制zip解压后临时存放目录
	 * 
	 * @return
	 */
	public static String getDownloadNavPageTmpDecompressPath() {
		String dirPath = getDownloadNavPageTmpDir() + "/temp";
		createDirectoryIfNotExist(dirPath);
		return dirPath;
	}
	
	public static boolean isFileNeedShownInLocalBrowser(File file){
		// Directories are always shown. Files are shown only when they end in .mp3 or .amr, and
		// the test is case-sensitive, so SONG.MP3 is hidden.
		if(!file.isDirectory()){
			String filename = file.getName();
			if(filename.endsWith(".mp3")||filename.endsWith(".amr")){
				return true;
			}else{
				return false;
			}
			
		}
		return true;
	}
	
	/***
	 * 包括路径的文件名
	 * @param title
	 * @return
	 */
	public static String getShelfItemBackupPath(String title){
		// Resolves the title's app data folder, creating it, then appends the hidden shelf item
		// data file name.
		String shelfDataDir = getMediaAppDataDir(title);
		return getShelfItemDataPathFromAnyDirectory(shelfDataDir);
	}
	
	public static boolean isContainedInDownloadDir(String localDir){
		String downloadDir = PlayerBehavior.getDownloadDir();
		// A substring test on the path text: any path that contains the download directory path
		// matches, such as a book folder inside it.
		if(localDir.contains(downloadDir)){
			return true;
		}
		return false;
	}
}
