/*
 * Installs the local web resources for inner pages into the directory from
 * PATH.getInsideWebResourcesRootDir. They come either from bundled assets (copyFromAssetDir, which
 * walks only whitelisted folders) or from a directory on disk (copyFromPath, recursive).
 * NavPageDailyFetcher downloads a zip, unpacks it to a temp path and feeds it to copyFromPath.
 * needRestoreFromAsset and getCurrentNavPageVer use an inner_page.meta file holding
 * "channel;versionCode" to decide whether a restore is needed and which version is installed.
 */
package com.torbedor.ting.pageinside;

import android.content.res.AssetManager;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.io.ZipToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.data.PATH;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Resources {
	/**
	 * Single shared instance; the class keeps no fields, so it holds no state between calls.
	 */
	public static final Resources Instance = new Resources();

	public void copyFromAssetDir(String assetDirPath) {
		// The trailing slash matters because the copy helpers append child names straight onto
		// this string.
		String targetDir = PATH.getInsideWebResourcesRootDir() + "/";// 目标目录
		copyAssets(assetDirPath, targetDir);
	}

	public void copyFromPath(String actualDirPath) {
		String targetDir = PATH.getInsideWebResourcesRootDir() + "/";// 目标目录
		copyTo(actualDirPath, targetDir);
	}

	/**
	 * Directories recurse with a "/" added to the target; files become a target file path. For
	 * example, a source holding a.html and js/b.js gives root/a.html and root/js/b.js. A missing
	 * source is not a file, listFiles returns null, and nothing is copied.
	 */
	private void copyTo(String sourceDirPath, String targetDirPath) {// 源目录把其下所有的文件复制到目标路径中
		File localSourceF = new File(sourceDirPath);
		if (localSourceF.isFile()) {
			File localTargetParentF = new File(targetDirPath).getParentFile();
			// Only the parent of a file target is created, which is what lets nested targets like
			// root/js/b.js be written.
			if (!localTargetParentF.exists() || localTargetParentF.isFile()) {// 不存在或者不是路径
				localTargetParentF.mkdirs();
			}
			copy(localSourceF.getAbsolutePath(), targetDirPath);
		} else {
			File[] files = localSourceF.listFiles();
			for (File inFile : files != null ? files : new File[0]) {
				final String tmpTarget = targetDirPath + inFile.getName();
				if (inFile.isDirectory()) {
					copyTo(inFile.getAbsolutePath(), tmpTarget + "/");
				} else {
					copyTo(inFile.getAbsolutePath(), tmpTarget);
				}
			}
		}
	}

	/**
	 * Returns -1 when the source file cannot be opened, otherwise the result of the stream
	 * overload, which takes over closing the stream.
	 */
	public static int copy(String fromFile, String toFile) {
		int tmpRet = -1;
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			tmpRet = copy(fosfrom, toFile);
		} catch (FileNotFoundException ignore) {
		}
		return tmpRet;
	}

	public static int copy(InputStream from, String toFile) {
		try {
			int ret = 0;

			// The target is removed first so the new content fully replaces any old file.
			new File(toFile).delete();

			OutputStream fosto = new FileOutputStream(toFile);
			byte[] bt = new byte[1024];
			int c;
			while ((c = from.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			from.close();
			fosto.close();
			// Always 0 on success; any read or write exception is logged and turned into -1.
			return ret;
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
			return -1;
		}
	}

	public String getFileUri(String relativePath) {// 内页源文件的Abs位置
		return PATH.getInsideWebResourcePath(relativePath);
	}

	public android.content.res.Resources getResources() {
		return AppModule.getResources();
	}

	public AssetManager getAssets() {
		return AppModule.getContext().getAssets();
	}

	// 直接通过文件操作复制
	private void copyAssets(String assetDir, String dir) {
		String[] files;
		try {
			files = getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			return;
		}
		File mWorkingPath = new File(dir);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}

		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];
				// a name containing '.' is treated as a file, otherwise as a folder.
				if (fileName.contains(".")) {
					File outFile = new File(mWorkingPath, fileName);
					if (outFile.exists())
						outFile.delete();
					InputStream in = null;
					// An empty assetDir means the asset root, where paths have no leading folder
					// or slash.
					if (0 != assetDir.length())
						in = getAssets().open(assetDir + "/" + fileName);
					else
						in = getAssets().open(fileName);
					OutputStream out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					if ("user2".equals(fileName)
							|| "js".equals(fileName)
							|| "css".equals(fileName)
							|| "i".equals(fileName)
					) {
						if (0 == assetDir.length())
							copyAssets(fileName, dir + fileName + "/");
						else
							copyAssets(assetDir + "/" + fileName, dir + fileName + "/");
					}
				}
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadNavPageAndInstall(String navPageNetUrl) {
		new NavPageDailyFetcher(navPageNetUrl).beginFetchAsync();
	}

	public boolean needRestoreFromAsset() {
		boolean ret = true;
		// The key combines a fixed prefix with DeviceData.p2 and p3. The first call for a key
		// stores the flag and returns true; later calls return true only while the meta file is
		// missing.
		String fakeResources = "fake_resources_v11" + DeviceData.p2 + "_"
				+ DeviceData.p3;
		boolean fakeResourcesInStoraged = SPHelper.getInstance().getBoolean(fakeResources, false);
		if (!fakeResourcesInStoraged) {
			SPHelper.getInstance().setBoolean(fakeResources, true);
		} else {
			String metaFilePath = PATH.getPkgRootDir() + "/inner_web/inner_page.meta";
			ret = !(new File(metaFilePath).exists());// 介质上不存在这个文件
		}
		return ret;
	}

	public NavPageVerStruct getCurrentNavPageVer() throws Exception {
		// Throws if the meta file is missing, since nothing catches the FileInputStream failure
		// here.
		String metaFilePath = PATH.getPkgRootDir() + "/inner_web/inner_page.meta";
		FileInputStream fis = new FileInputStream(metaFilePath);
		byte[] raw = StreamToolkit.readRawFromStream(fis);
		fis.close();
		String navPageVerStr = new String(raw);
		return parseFromStr(navPageVerStr);
	}

	public static NavPageVerStruct parseFromStr(String navPageVerStr) {
		// "market;12" gives MarketChannel "market" and VerCode 12. Fewer than two fields throw
		// ArrayIndexOutOfBoundsException, and a non-numeric second field throws
		// NumberFormatException.
		String[] verStr = navPageVerStr.split(";");
		NavPageVerStruct ret = new NavPageVerStruct();
		ret.MarketChannel = verStr[0];
		ret.VerCode = Integer.parseInt(verStr[1]);
		return ret;
	}

	class NavPageDailyFetcher extends DayOnceFetcherBase {
		private String navPageZipUrl;

		public NavPageDailyFetcher(String navPageZipUrl) {
			this.navPageZipUrl = navPageZipUrl;
		}

		@Override
		protected String getUpdaterKey() {
			return "NavPageDailyFetcher";
		}

		@Override
		protected boolean fetchImpl() throws Exception {
			// A failed download returns false before any unpacking. Unpacking and copying are not
			// checked, and their exceptions pass up to DayOnceFetcherBase.
			String savedPath = PATH.getDownloadNavPageTmpZipPath();
			File savedPathF = new File(savedPath);
			boolean isSuccess = HttpConnProxy.downloadToFile(navPageZipUrl, savedPath);
			if (!isSuccess) {
				return false;
			}
			String decompressedPath = PATH.getDownloadNavPageTmpDecompressPath();
			ZipToolkit.decompress(savedPathF, decompressedPath);// 解压
			copyFromPath(decompressedPath);

			return true;
		}
	}

	public void deletePath(File fileF) {
		// Children are removed before their directory because File.delete fails on a non-empty
		// directory. A missing path is not a file, lists as null and is skipped.
		if (!fileF.isFile()) {
			File[] inFiles = fileF.listFiles();
			for (File inF : inFiles != null ? inFiles : new File[0]) {
				deletePath(inF);
			}
			fileF.delete();
		} else {
			fileF.delete();
		}
	}

	public static class NavPageVerStruct {
		public String MarketChannel;
		public int VerCode;
	}
}
