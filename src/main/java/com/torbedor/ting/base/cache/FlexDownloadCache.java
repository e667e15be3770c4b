/*
 * Disk cache for URL content: each URL maps to a file named by its MD5 hash inside a per-id
 * directory under external storage. Each instance has its own pool of five download threads. A
 * file counts as fresh while its modification time is within CacheExpiredTime. Callers can get
 * bytes asynchronously or synchronously, get a fresh path or start a download, or just download to
 * the cache file. Results go through Action callbacks, which often run on pool threads.
 */
package com.torbedor.ting.base.cache;

import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.componments.suck.MD5;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 可弹性替换的缓存策略。注意对缓存文件的命名，都是先进行MD5字符串计算
 *
 */
public class FlexDownloadCache {
	/**
	 * In bytes: 20 × 1024 × 1024 = 20,971,520.
	 */
	public static final int LIMIT_CACHE_SIZE = 20 * 1024 * 1024; //总的缓存文件空间大小不能超过20M
	public static final int SUGGEST_CACHE_SIZE = 5 * 1024 * 1024; //建议总的缓存文件空间大小，目前是5M
	public static String DEFAULT_CACHE = "default";
	/**
	 * getInstance returns one shared object per id. Instance is not added to this map, so
	 * getInstance(DEFAULT_CACHE) builds a second object over the same directory.
	 */
	private static Map<String, FlexDownloadCache> _cacheInst = new HashMap<String, FlexDownloadCache>();
	public static final FlexDownloadCache Instance = new FlexDownloadCache();
	/**
	 * Milliseconds, per instance: 1000 × 60 × 5 = 300,000, which is five minutes.
	 */
	public long CacheExpiredTime = 1000l * 60 * 5;
	
	private ExecutorService _downloadPool = Executors.newFixedThreadPool(5);
	/**
	 * The field initializer runs before the constructor appends the id, giving "<external
	 * storage>/default" for Instance.
	 */
	private String cacheBaseDir = Environment.getExternalStorageDirectory() + "/";
	
	public static FlexDownloadCache getInstance(String id) {
		FlexDownloadCache ret;
		if(_cacheInst.containsKey(id)) {
			ret = _cacheInst.get(id);
		}
		else {
			ret = new FlexDownloadCache(id);
			_cacheInst.put(id, ret);
		}
		
		return ret;
	}

	public FlexDownloadCache(String id) {
		this.cacheBaseDir += id;
	}
	
	private FlexDownloadCache() {
		this(DEFAULT_CACHE);
	}
	
	/**
	 * The callback runs on a pool thread, not the caller's.
	 */
	public void useCacheOrDownloadRawResult(final String url, final Action<byte[]> onCompleted) {
		_downloadPool.submit(new Runnable() {			
			@Override
			public void run() {
				useCacheOrDownloadRawResultSync(url, onCompleted);
			}
		});
	}

	/**
	 * 废弃缓存文件
	 * @param url 网络获取的地址
	 */
	public void invalideCache(String url){
		String path=tryGetCache(url);
		if(!TextUtils.isEmpty(path)){
			File fileF=new File(path);
			if(fileF.exists()){
				fileF.delete();
			}
		}
	}

	/**
	 * A stale file is still used when there is no internet. A read failure deletes the file and
	 * yields null without trying the network. Otherwise the content is downloaded; if writing it
	 * fails, the new file is deleted but the bytes are still delivered. Any other exception
	 * deletes the file at path, which may be the old cache file, and yields null.
	 */
	public void useCacheOrDownloadRawResultSync(String url, Action<byte[]> onCompleted) {
		String path = this.tryGetCache(url);
		byte[] raw = null;
		try {
			if(path!=null) {
				File cacheF = new File(path);
				if(!hasCacheExpired(cacheF) || !InternetStateMgr.getInstance(AppModule.getContext()).hasInternet()) {
					try {
						raw = StreamToolkit.readRawFromFile(cacheF.getAbsolutePath());
						onCompleted.execute(raw);
						return;
					}catch(Exception e) {
						///有异常出现，直接删除最旧的缓存
						cacheF.delete();
						LogRoot.error("tr", e);
						onCompleted.execute(null);
						return;
					}
				}
			}

			raw = HttpConnProxy.downloadData(url);
			if(raw!=null && raw.length!=0) {
				try{
					path = getCachePath(url);
					StreamToolkit.writeRawToFile(raw, path);
				}
				catch(IOException e) {
					LogRoot.error("tr", e);
					///写入出现问题，直接删除这些有问题的新缓存
					File file=new File(path);
					file.delete();
				}
			}
			// Null or empty download results are passed through unchanged.
			onCompleted.execute(raw);
		}
		catch(Exception e) {
			LogRoot.error("tr", e);
			///因异常引起的，也直接删除这些有问题的新缓存
			if(path!=null) {
				File file=new File(path);
				file.delete();
			}
			onCompleted.execute(null);
		}
	}
	
	/**
	 * Reads the cache synchronously on the caller's thread. Download results arrive on a pool
	 * thread, and a failed read after download calls the callback with null.
	 */
	public void useCacheOrDownloadResult(final String url, final Action<byte[]> onCompleted) {		
		// Unlike the synchronous variant, a stale file is never served when offline; it is
		// downloaded again.
		String path = this.tryGetCache(url);
		if(path!=null) {
			File cacheF = new File(path);
			if(!hasCacheExpired(cacheF)) {
				try {
					byte[] raw = StreamToolkit.readRawFromFile(cacheF.getAbsolutePath());
					onCompleted.execute(raw);
					return;
				}catch(Exception e) {
					///有异常出现，直接删除最旧的缓存
					cacheF.delete();
					LogRoot.error("tr", e);
					onCompleted.execute(null);
					return;
				}
			}
		}
		
		downloadAndCache(url, new Action<Boolean>() {
			@Override
			public void execute(Boolean hasCached) {
				if(!hasCached) {
					onCompleted.execute(null);
				}
				else {
					String path = tryGetCache(url);
					File cacheF = new File(path);
					try {
						byte[] raw = StreamToolkit.readRawFromFile(cacheF.getAbsolutePath());
						onCompleted.execute(raw);
					} catch (Exception e) {
						cacheF.delete();
						LogRoot.error("tr", e);
						onCompleted.execute(null);
					}
				}
			}
		});
	}

	/**
	 * Returns the path of a fresh file. Otherwise it returns null, and the success flag later
	 * reaches the callback on a pool thread.
	 */
	public String useCacheOrDownload(String url, Action<Boolean> onCompleted) {
		String path = tryGetCache(url);
		if(path!=null) {
			File cacheF = new File(path);
			if(!hasCacheExpired(cacheF)) {
				return path;
			}
		}
		
		downloadAndCache(url, onCompleted);
		return null;
	}
	
	/**
	 * Checks only that a regular file exists, not freshness; getCachePath also creates the
	 * directory.
	 */
	public String tryGetCache(String url) {
		String path = getCachePath(url);
		File f = new File(path);
		if(!(f.exists() && f.isFile())) {
			path = null;
		}
		
		return path;
	}
	
	/**
	 * Any exception is logged and reported as false.
	 */
	public void downloadAndCache(final String url, final Action<Boolean> onCompleted) {
		_downloadPool.submit(new Runnable() {			
			@Override
			public void run() {
				try {
					String path = getCachePath(url);
					boolean isSuccess = HttpConnProxy.downloadToFile(url, path);
					onCompleted.execute(isSuccess);
				} catch (Exception e) {
					LogRoot.error("tr", e);
					onCompleted.execute(false);
				}				
			}
		});
	}
	
	/**
	 * 获取一个基于当前时间的临时缓存字段串
	 * @return 临时缓存文件sub path
	 */
	public String getRandomTempPathSalt() {
		// The current time as a decimal count of milliseconds.
		String ret = new Date().getTime()+"";
		return ret;
	}
	
	/**
	 * Creates the base directory if needed and joins it to the URL's hash with '/'.
	 */
	public String getCachePath(String url) {
		File dir = new File(cacheBaseDir);
		if(!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		
		String hash = MD5.getMD5(url);
		return cacheBaseDir + "/" + hash;
	}

	public String getCacheBaseDir() {
		return cacheBaseDir;
	}

	/**
	 * Later lookups use the new directory; files under the old one are no longer found.
	 */
	public void setCacheBaseDir(String cacheBaseDir){
		this.cacheBaseDir=cacheBaseDir;
	}

	/**
	 * 获取指定文件夹中文件的总大小
	 * @param dir 文件夹路径
	 * @return 总字节数
	 * */
	public long getDirSize(String dir){
		// Sums the lengths of direct children only, without recursion; a missing path or
		// non-directory gives 0.
		File df=new File(dir);
		File[] files=df.listFiles();
		long rest=0;
		if(files==null){
			return rest;
		}
		for(File file:files){
			rest+=file.length();
		}
		return rest;
	}
	
	/**
	 * A file modified 360,000 ms ago is past 300,000 and so expired; at exactly 300,000 it is
	 * still fresh.
	 */
	private boolean hasCacheExpired(File cacheF) {
		long interval = System.currentTimeMillis() - cacheF.lastModified();
		//超过缓存有效期，认为已经过期
		boolean expired = interval > CacheExpiredTime;
		return expired;
	}
	
	public void deleteCache(String url) {
		String path = tryGetCache(url);
		if(path==null) {
			return;
		}
		File pathF = new File(path);
		if(pathF.exists()) {
			pathF.delete();
		}
	}
}
