/*
 * Builds file-system paths as plain strings by appending fixed relative segments to
 * Device.getStorageDir(), and parses chapter file names back into ids. Nothing here creates
 * directories or files. Most getters re-read Device.getStorageDir() on each call. The plugin and
 * pdf paths instead use pdfStorageDir, which is filled on first use and changes again only through
 * updatePluginBaseDir. The shared-prefs and database directories are fixed strings that do not
 * depend on storage.
 */
package com.torbedor.componments.suck;

import android.text.TextUtils;

import java.io.File;

/**
 * 规定文件夹组织结构等
 */
public class PATH {
	public static final String BACKUP_FILE_NAME = "ireader2.db";

	public static final String CACHE = ".cache";

	/**
	 * Both fields are public and not final, so any code may reassign them, and getSharePrefsDir
	 * and getDataBaseDir return whatever they hold at the moment of the call.
	 */
	public static String shared_Prefs = "/data/data/com.chaozh.iReaderFree/shared_prefs/";
	public static String databse_path = "/data/data/com.chaozh.iReaderFree/databases/";
	public static final String CUSTOM_READ_STYLE_BG = "user_Reader_theme_bg";
	/**
	 * Cached storage root for the plugin and pdf paths. It is null until getPluginBaseDir or
	 * updatePluginBaseDir first sets it.
	 */
	private static String pdfStorageDir;

	/**
	 * 获取ReaderSaveImage文件夹路径
	 * 
	 * @return 文件夹全路径
	 */
	public static String getImageSaveDir() {
		// Re-reads the storage root on each call, so a changed root shows up here at once, unlike
		// the plugin paths.
		return Device.getStorageDir() + "iReader/saveImage/";
	}
	/**
	 * 获取dataCollect文件夹路径
	 * 
	 * @return 文件夹全路径
	 */
	public static String getDataCollectDir() {
		return Device.getStorageDir() + "iReader/dataCollect/";
	}

	/**
	 * 获取nomedia文件全路径, 用于屏蔽系统扫描
	 */
	public static String getNomedia() {
		return Device.getStorageDir() + "iReader/.nomedia";
	}

	/**
	 * 获取文档根目录
	 * 
	 * @return 文件夹全路径
	 */
	public static String getBookDir() {
		return Device.getStorageDir() + "iReader/books/";
	}

	/**
	 * 获取章节Cache根目录的文件夹
	 * 
	 * @return 文件夹全路径
	 */
	public static String getChapDir() {
		return Device.getStorageDir() + "iReader/books/.chap/";
	}

	/**
	 * 获取章节列表Cache根目录的文件夹
	 * 
	 * @return 文件夹全路径
	 */
	public static String getChapListDir() {
		return Device.getStorageDir() + "iReader/books/.chap_l/";
	}

	/**
	 * 获取打开书失败的标志文件夹
	 */
	public static String getOpenFailDir() {
		return Device.getStorageDir() + "iReader/books/.openfail/";
	}

	/**
	 * 获取封面所在的文件夹路径
	 * 
	 * @return 文件夹全路径
	 */
	public static String getCoverDir() {
		return Device.getStorageDir() + "iReader/cover/";
	}

	/**
	 * 字体存放目录
	 * */
	public static String getFontDir() {
		return Device.getStorageDir() + "iReader/fonts/";
	}
	/**
	 * 皮肤存放目录
	 * 
	 * */
	public static String getSkinDir() {
		return Device.getStorageDir() + "iReader/skins/";
	}

	/**
	 * 获取缓存文件夹路径
	 * 
	 * @return 文件夹的路径
	 */
	public static String getCacheDir() {
		return Device.getStorageDir() + "iReader/tmp/";
	}

	/**
	 * 获取百万书库apk路径
	 * 
	 * @return 文件路径
	 */
	public static String getMillionApk(String postFix) {
		// postFix becomes the base name of the file, so "x" gives the tmp directory plus "x.apk".
		return Device.getStorageDir() + "iReader/tmp/" + postFix + ".apk";
	}

	/**
	 * 获取备份文件夹路径
	 * 
	 * @return 文件夹的路径
	 */
	public static String getBackupDir() {
		return Device.getStorageDir() + "iReader/backup/";
	}

	public static String getConfigZipFile_Baidu() {
		return getCacheDir() + "config_baidu.bak";
	}

	/**
	 * 获取SharedPrefs路径
	 */
	public static String getSharePrefsDir() {
		return shared_Prefs;
	}

	/**
	 * 获取DB路径
	 */
	public static String getDataBaseDir() {
		return databse_path;
	}

	/**
	 * 获取给定书ID的所有章节列表所存放的包文件路径
	 * 
	 * @param bookID 当前要读取的书的ID
	 * @return 文件全路径
	 */
	public static String getChapPacketPathName(int bookID) {
		// For example, bookID 42 gives the chapter-list directory plus "42.db".
		return getChapListDir() + bookID + ".db";
	}

	/**
	 * 获取给定书路径名的封面路径名
	 * 
	 * @param bookPathName 当前要读取的书的路径名
	 * @return 文件全路径
	 */
	public static String getCoverPathName(String bookPathName) {
		// The cover always gets a .jpg ending, whatever the book's own extension.
		return getCoverDir() + FILE.getNameNoPostfix(bookPathName)
				+ ".jpg";
	}

	/**
	 * 判断文件路径是否为章节文件路径
	 * 
	 * @param strPathName 文件路径
	 * @return 是否为章节文件
	 */
	public static boolean isChapPathName(String strPathName) {
		// The underscore must come after the first character. "12_3.chap2" is true, but "_3.chap2"
		// is false because indexOf returns 0. A null argument throws NullPointerException.
		if (strPathName.indexOf("_") > 0) {
			if (strPathName.endsWith(".chap2")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 根据章节号中的章节文件名、书ID和章节名，获取该章节内容所存放的文件路径
	 * 
	 * @param bookID 书ID
	 * @param chapName 章节名
	 * @return 该章节内容的文件全路径
	 */
	public static String getChapFullName(int bookID, String chapName) {
		// Keeps the text before the first ".cap" and adds ".chap2", so "12_3.cap" gives
		// "12_3.chap2". A null name, or one without ".cap", gives an empty string.
		int pos = chapName != null ? chapName.indexOf(".cap") : -1;
		String dir = "";

		if (chapName != null && pos >= 0) {
			dir = chapName.substring(0, pos) + ".chap2";
		}

		return dir;
	}

	public static int getBookIDByChapPathName(String pathName) {
		int id = 0;
		try {
			// Takes the text between the last '/' and the last '_', so "/x/12_3.chap2" gives 12.
			// Null input, a missing '_' or non-digits end in the catch and give 0.
			id = Integer.parseInt(pathName.substring(pathName.lastIndexOf('/')
					+ 1, pathName.lastIndexOf('_')));
		} catch (Exception e) {
		}

		return id;
	}

	public static int getChapIDByChapPathName(String pathName) {
		int id = 0;
		try {
			// Takes the text between the last '_' and the last '.', so "/x/12_3.chap2" gives 3.
			// Any parse or index failure gives 0.
			id = Integer.parseInt(pathName.substring(
					pathName.lastIndexOf('_') + 1, pathName.lastIndexOf('.')));
		} catch (Exception e) {
		}

		return id;
	}

	public static String getCoverPathByOld(String coverPathName) {

		String coverPath = getCoverDir();

		// Only the name after the last separator is hashed, so two paths with the same file name
		// in different directories map to the same cover file.
		if (coverPathName.indexOf(File.separator) >= 0) {
			coverPath += oldBaseCoverPathName(coverPathName
					.substring(coverPathName.lastIndexOf(File.separator) + 1))
					+ ".jpg";
		} else {
			coverPath += oldBaseCoverPathName(coverPathName) + ".jpg";
		}

		return coverPath;
	}

	private static String oldBaseCoverPathName(String strFileName) {
		String name = "";
		int value = strFileName.hashCode();
		// A negative hash gets an "e" prefix in place of the minus sign, so -123 becomes "e123".
		// Math.abs(Integer.MIN_VALUE) stays negative, so that one hash gives "e-2147483648".
		if (value < 0)
			name = "e" + Math.abs(value);
		else
			name = "" + strFileName.hashCode();

		return name;
	}

	/**
	 * 获取给定文件的文件全路径名
	 * 
	 * @param filePath 文件名字
	 * @return 文件全路径名
	 */
	public static String getSharePrefsPathName(String filePath) {
		// For example, "settings" gives shared_Prefs plus "settings.xml".
		return getSharePrefsDir() + filePath + ".xml";
	}
	
	/**
	 * 获取外部程序更新的全路径名字
	 * */
	public static String getAppDownloadPathName() {
			
		return  getCacheDir() + "iReader_new.apk";
	}

	/**
	 * 获取书名，去掉引号
	 * 
	 * @param bookName 书名
	 * @return 去掉引号后的书名
	 */
	public static String getBookNameNoQuotation(String bookName) {
		String dbQuotation = "<<";
		String dbQuotation1 = ">>";
		String dbQuotation2 = "《";
		String dbQuotation3 = "》";

		if (bookName.startsWith(dbQuotation)
				&& bookName.endsWith(dbQuotation1)) {
			// Only one character is cut from each end, so "<<Title>>" becomes "<Title>", while
			// "《Title》" loses both marks. A null bookName throws NullPointerException.
			return bookName.substring(1, bookName.length() - 1);
		} else if (bookName.startsWith(dbQuotation2)
				&& bookName.endsWith(dbQuotation3)) {
			return bookName.substring(1, bookName.length() - 1);
		} else {
			return bookName;
		}
	}

	/**
	 * 获取打开失败标志文件的全路径
	 * 
	 * @param pathName 书的路径
	 * @return 标志文件全路径
	 */
	public static String getBookNameCheckOpenFail(String pathName) {
		// The marker name is the 32-character MD5 hex of the book path. A null path gives only the
		// directory, because getMD5 returns an empty string for null.
		return getOpenFailDir() + MD5.getMD5(pathName);
	}

	/**
	 * 判断该书是否为内部书
	 */
	public static boolean isInternalBook(String strBookPathName) {
		if (strBookPathName == null) {
			return false;
		}

		String strInternalPathPrex = "/data/data/"; // 内置书籍的统一路径前缀
		// Any path under /data/data/ counts as internal, whichever package directory follows.
		return strBookPathName.startsWith(strInternalPathPrex);
	}

	/**
	 * 获取外置存储卡的插件的根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/
	 * </p>
	 */
	public static String getPluginBaseDir() {
		// An empty value refills the cache just as null does, so an empty storage root is fetched
		// again on the next call.
		if (TextUtils.isEmpty(pdfStorageDir)) {
			pdfStorageDir = Device.getStorageDir();
		}
		return pdfStorageDir + "iReader/plugins/";
	}

	/**
	 * 重新获取插件使用的目录
	 */
	public static void updatePluginBaseDir() {
		// Call this after the storage root changes, because every pdf path is derived from
		// pdfStorageDir through getPluginBaseDir.
		pdfStorageDir = Device.getStorageDir();
	}
	
	/**
	 * 获取pdf所存放的根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/pdf/
	 * </p>
	 */
	public static String getPdfBaseDir() {
		return getPluginBaseDir() + "pdf/";
	}

	/**
	 * 获取pdf数据所存放的文件夹
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/pdf/data/
	 * </p>
	 */
	public static String getPdfDataFilesDir() {
		return getPdfBaseDir() + "data/";
	}

	/**
	 * 获取pdf第三方分享临时文件存放路径文件夹
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/pdf/tmp_share/
	 * </p>
	 */
	public static String getPdfShareTempDir() {
		return getPdfBaseDir() + "tmp_share/";
	}

	/**
	 * 获取pdf libiReader_pdf.so 外部存放路径
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/pdf/libiReader_pdf.so
	 * </p>
	 */
	public static String getPdfLibOutsidePath() {
		return getPdfBaseDir() + "libiReader_pdf.so";
	}

	/**
	 * 返回市场所存放的根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/iDown/
	 * </p>
	 */
	public static String getMarketDir() {
		return Device.getStorageDir() + "iReader/iDown/";
	}

	/**
	 * 返回市场下载的根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/iDown/update/
	 * </p>
	 */
	public static String getAppDownloadDir() {
		return Device.getStorageDir() + "iReader/iDown/update/";
	}

	/**
	 * 返回市场图片所存放的根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/iDown/image/
	 * </p>
	 */
	public static String getMarketImageDir() {
		return Device.getStorageDir() + "iReader/iDown/image/";
	}

	/**
	 * 返回资源文件下载根目录
	 * 
	 * <p>
	 * ["storage"] + /iReader/iDown/res/
	 * </p>
	 */
	public static String getResDownloadDir() {
		return Device.getStorageDir() + "iReader/iDown/res/";
	}

	/**
	 * 返回市场中资源文件路径名
	 */
	public static String getMarketFilePathName(String strFileName) {
		return getMarketDir() + strFileName;
	}

	/**
	 * 返回应用升级文件路径全名
	 */
	public static String getAppFilePathName(String strFileName) {
		return getAppDownloadDir() + strFileName;
	}

	/**
	 * 生成临时文件全路径
	 */
	public static String createTmpPathName(String filePathName) {
		// Appends to the whole path, extension included, so "a/b.apk" becomes "a/b.apk.tmp".
		return filePathName + ".tmp";
	}

	/**
	 * 获取pdf 解压使用的临时文件
	 * 
	 * <p>
	 * ["storage"] + /iReader/plugins/pdf/catalyst.bin
	 * </p>
	 */
	public static String getPdfTmpFile() {
		return getPdfBaseDir() + "catalyst.bin";
	}
}
