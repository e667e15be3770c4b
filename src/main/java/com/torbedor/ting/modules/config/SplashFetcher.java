/*
 * Fetches splash-screen settings as a DayOnceFetcherBase subclass registered under the key
 * "SplashFetcher". fetchImpl downloads a JSON array, reads the start time, end time and picture
 * URL from its first element, stores them through PlayerBehavior and starts caching the picture.
 * The static helpers later read those stored values to decide whether the current time falls in
 * the display window and to return the cached bitmap.
 */
package com.torbedor.ting.modules.config;

import android.graphics.Bitmap;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFetcher extends DayOnceFetcherBase{

	
	@Override
	protected String getUpdaterKey() {
		return "SplashFetcher";
	}

	@Override
	protected boolean fetchImpl() throws Exception {
		byte[] raw = HttpConnProxy.downloadData(OnlineConfiguration.appendUrlBasicParamters("http://splash.example/api/api.php?act=pullpic"));
		String jsonStr = new String(raw, "utf-8");
		// Only the first array element is used. All three getString calls run before anything is
		// stored, so a missing key throws out of fetchImpl and leaves the earlier values in place.
		JSONObject jsonObj = new JSONArray(jsonStr).getJSONObject(0);
		String starttime = jsonObj.getString("starttime");
		String endtime = jsonObj.getString("endtime");
		String splashUrl = jsonObj.getString("pic");
		PlayerBehavior.setSplashStartTime(starttime);
		PlayerBehavior.setSplashEndTime(endtime);
		PlayerBehavior.setSplashUrl(splashUrl);
		//缓存图片到本地
		BitmapCache.Instance.getRemoteImageOrCache(splashUrl, new Action<Bitmap>() {
			@Override
			public void execute(Bitmap args) {
			}
			
		});
		return true;
	}
	
	/**
	 * 检测splash是否可以展示
	 */
	public static boolean IsSplashAvaliable(){
		boolean result = false;
		try {
			// Both stored times must match the pattern "yyyy-MM-dd HH:mm", and both ends of the
			// window are inclusive. Any parse failure is logged, and the method then returns
			// false.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String starttime = PlayerBehavior.getSplashStartTime();
			String endtime = PlayerBehavior.getSplashEndTime();
			Date startTime = formatter.parse(starttime);
			Date endTime = formatter.parse(endtime);
			long now = System.currentTimeMillis();
			result = now >= startTime.getTime() && now <= endTime.getTime();
		} catch (Exception ex) {
			LogRoot.error("tr",ex);
		}
		return result;
	}
	
	/**
	 * 获取splash图片或下载splash图片
	 */
	public static Bitmap getOrDownloadSplash(){
		Bitmap result = null;
		try {
			final String url = PlayerBehavior.getSplashUrl();
			// A cache hit is returned directly. On a miss, a download is started and null is
			// returned this time, so a later call can find the cached picture.
			result = BitmapCache.Instance.getRemoteCache(url);
			if(result == null){//如果没有缓存则立即下载图片
				result = null;
				BitmapCache.Instance.getRemoteImageOrCache(url, new Action<Bitmap>() {
					@Override
					public void execute(Bitmap args) {
					}
					
				});
			}
		} catch (Exception ex) {
			LogRoot.error("tr",ex);
		}
		return result;
	}

}
