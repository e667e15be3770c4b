/*
 * Maps a local file path to a soft-referenced Bitmap and reloads it through
 * GetImageFileResultAction when the entry is missing or has been cleared. Remote methods turn a
 * URL into a local file via FlexDownloadCache.Instance and download it on that cache's pool when
 * no file exists, so callbacks may run on a pool thread.
 */
package com.torbedor.ting.base.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ref.GetImageFileResultAction;
import com.torbedor.ting.base.ref.RelaySoftReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Soft-referenced in-memory bitmaps keyed by file path, backed by files on disk in
 * FlexDownloadCache. File path lookups are synchronized on the instance.
 */
public class BitmapCache {
	
	public static final BitmapCache Instance = new BitmapCache();
	
	private Map<String, RelaySoftReference<Bitmap>> imgRepo = new HashMap<String, RelaySoftReference<Bitmap>>();
	
	@SuppressLint("UseSparseArrays") 
	private Map<Integer, RelaySoftReference<Bitmap>> resImgRepo = new HashMap<Integer, RelaySoftReference<Bitmap>>();
	
	/**
	 * Returns the held bitmap if it is still referenced; a cleared entry is removed, the file is
	 * reloaded, and the new bitmap is stored with its loading action.
	 */
	public synchronized Bitmap getFileImageOrCache(String filePath) {
		RelaySoftReference<Bitmap> refObj = imgRepo.get(filePath);
		
		Bitmap img;
		if(refObj!=null) {
			img = refObj.getObj();
			if(img!=null) {
				return img;
			}
			imgRepo.remove(filePath);
		}
		
		GetImageFileResultAction getAction = new GetImageFileResultAction(filePath);
		img = getAction.execute(null);
		imgRepo.put(filePath, new RelaySoftReference<Bitmap>(img, getAction));
		
		return img;
	}
	
	/**
	 * Only checks that the file exists; the cache's expiry time is not consulted.
	 */
	public boolean hasImageCacheAvaliable(String imgUrl) {
		String path = FlexDownloadCache.Instance.tryGetCache(imgUrl);
		return path!=null;
	}
	
	public Bitmap getRemoteCache(String imgUrl) {
		String path = FlexDownloadCache.Instance.tryGetCache(imgUrl);
		Bitmap img = null;
		
		if(path!=null) {
			img = getFileImageOrCache(path);
		}
		
		return img;
	}
	
	/**
	 * When the file exists the callback runs on the calling thread; otherwise it runs on a
	 * download thread after success, and is never called if the download fails.
	 */
	public void getRemoteImageOrCache(final String imgUrl, final Action<Bitmap> onCompleted) throws Exception {
		String path = FlexDownloadCache.Instance.tryGetCache(imgUrl);
		if(path!=null) {
			Bitmap bitmap = getFileImageOrCache(path);
				
			onCompleted.execute(bitmap);
		}
		else {
			FlexDownloadCache.Instance.downloadAndCache(imgUrl, new Action<Boolean>() {
				@Override
				public void execute(Boolean isSuccess) {
					if(isSuccess) {
						String localPath = FlexDownloadCache.Instance.getCachePath(imgUrl);
						Bitmap bitmap = getFileImageOrCache(localPath);
						
						onCompleted.execute(bitmap);
					}
				}
			});
		}
	}
}
