/*
 * Checks whether books on the shelf have new chapters, at most once an hour and not within two
 * minutes of the last check. fetchImpl reads the shelf in recently played order, sends those book
 * ids in one query, and pairs each returned chapter count with the shelf item at the same
 * position. Books whose count went up are refreshed one at a time: each chapter fetch starts the
 * next one from its callback, and a single update notice is shown once the list is used up. The
 * new-books total is stored with the day of the month, and the static getters read it back with
 * the last-checked time.
 */
package com.torbedor.ting.modules.notification;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.remote.MediaDataService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BooksInfoDataUpdater extends DayOnceFetcherBase {
	/**
	 * Minimum gap in milliseconds since the last successful fetch; 3600000 ms is one hour.
	 */
	public static long UPDATE_INTERNAL=3600000L;

	@Override
	public String getUpdaterKey() {
		return "BooksInfoDataUpdater";
	}
	
	/**
	 * A fetch needs a full hour since the last update and also more than 120000 ms (two minutes)
	 * since the last check. For example, updated 70 minutes ago but checked 1 minute ago gives
	 * false.
	 */
	@Override
	protected boolean isNeedFetch() {
		boolean needFetch=false;
		long lastUpdateTime=super.getLastUpdateTime();
		
		if(System.currentTimeMillis()-lastUpdateTime<UPDATE_INTERNAL){
			LogRoot.info("tr", "DayOnceFetcherBase.fetch today has fetched, not fetch today..."+getUpdaterKey());
		}else{
			if(System.currentTimeMillis()-getLastCheckTime()<120*1000){
				LogRoot.info("tr", "DayOnceFetcherBase.fetch already check recent time, not fetch again now..."+getUpdaterKey());
			}else{
				needFetch=true;
			}
		}
		
		return needFetch;
	}
	
	@Override
	protected boolean fetchImpl() throws JSONException,
			MalformedURLException, IOException {
		ShelfDataRepo dataRepo=ShelfDataRepo.Instance;
		Cursor cursor=dataRepo.queryShelfItemsByRecentPlayed();
		ArrayList<String> ids=new ArrayList<String>();
		ArrayList<ShelfItemData> shelfItems=new ArrayList<ShelfItemData>();
		// ids and shelfItems are filled in the same order, so index i means the same book in both
		// lists and in the server reply.
		while(cursor.moveToNext()){
			ShelfItemData itemData=dataRepo.parseFromCursor(cursor);
			ids.add(itemData.getBookId());
			shelfItems.add(itemData);
		}
		cursor.close();
		
		String url=OnlineConfiguration.EndPoints.getBookUpdatedQueryUrl(ids);
		byte[] rawData=HttpConnProxy.downloadData(url);
		// A null download returns false and skips saveLastCheckedTime, so the stored check time
		// stays as it was.
		if(rawData!=null){
			String rawDataStr=new String(rawData,"utf-8");
			JSONObject jsonObj=new JSONObject(rawDataStr);
			int newsNum=jsonObj.getInt("total");
			saveTodayNewBooksNum(newsNum);
			
			// Counts holds comma separated numbers, one per requested id and in request order. For
			// example, "12,30" against stored counts 12 and 28 marks only the second book.
			String[] newestChapterNums=jsonObj.getString("Counts").split(",");
			ArrayList<ShelfItemData> needUpdatedShelfItems=new ArrayList<ShelfItemData>();
			// 比较更新作品信息
			for(int i=0;i<newestChapterNums.length;i++){
				String newestChapterNum=newestChapterNums[i];
				int num=Integer.parseInt(newestChapterNum);
				ShelfItemData shelfItem=shelfItems.get(i);
				if(shelfItem.getChaptersNum()<num){
					needUpdatedShelfItems.add(shelfItem);
				}
			}
			// 展示更新提示消息
			String text="";
			for(ShelfItemData item:needUpdatedShelfItems){
				text+=item.getTitle()+",";
			}
			// Titles are joined as "A,B,"; removing the last character gives "A,B". With no books
			// to update the text stays empty.
			if(text.endsWith(",")){
				text=text.substring(0,text.length()-1);
			}
			beginUpdateShelfItemsInfo(needUpdatedShelfItems,needUpdatedShelfItems.iterator(),text);
		}else{
			return false;
		}
		saveLastCheckedTime();
		return true;
	}
	
	private void saveLastCheckedTime(){
		SPHelper.getInstance().setLong("booksinfoupdater_lastcheckedtime",System.currentTimeMillis());
	}
	
	/**
	 * Stored as "dayOfMonth;count", for example "15;3", so that getTodayNewBooksNum can ignore a
	 * value written on another day.
	 */
	private void saveTodayNewBooksNum(int booksNum){
		int today=Calendar.getInstance().getTime().getDate();
		SPHelper.getInstance().setString("booksinfoupdater_today_newbooks_num", 
				new StringBuilder().append(today).append(";").append(booksNum).toString());
	}
	
	/**
	 * Returns 0 when nothing is stored, when the stored day differs from today's day of the month,
	 * or when parsing fails; the exception is logged, not thrown.
	 */
	public static int getTodayNewBooksNum(){
		int todayNum=0;
		try{
			String tmp=SPHelper.getInstance().getString("booksinfoupdater_today_newbooks_num","");
			if(!TextUtils.isEmpty(tmp)){
				String[] tmps=tmp.split(";");
				int recordTime=Integer.parseInt(tmps[0]);
				int today=Calendar.getInstance().getTime().getDate();
				if(recordTime==today)
					todayNum=Integer.parseInt(tmps[1]);
			}
		}catch(Exception e){
			LogRoot.error("tr", e);
		}
		return todayNum;
	}
	
	/**
	 * With no stored value it falls back to the current time, so the interval string becomes
	 * "0分钟".
	 */
	public static long getLastCheckedTime(){
		return SPHelper.getInstance().getLong("booksinfoupdater_lastcheckedtime",System.currentTimeMillis());
	}
	
	/**
	 * Picks the largest non-zero unit. For 90 seconds, days and hours are 0 and mins is
	 * 90000/60000 = 1, which gives "1分钟"; for 26 hours, days is 1, which gives "1天".
	 */
	public static String getLastCheckedTimeIntervalStr(){
		String intervalStr=null;
		
		long timeMillis=System.currentTimeMillis()-getLastCheckedTime();
		long days=timeMillis/(24*3600*1000);
		long hours=timeMillis/(3600*1000)-days*24;
		long mins=(timeMillis-hours*3600*1000)/(60*1000);
		if(days>0){
			intervalStr=new StringBuilder().append(days).append("天").toString();
		}else if(hours>0){
			intervalStr=new StringBuilder().append(hours).append("小时").toString();
		}else{
			intervalStr=new StringBuilder().append(mins==1?1:mins).append("分钟").toString();
		}
		
		return intervalStr;
	}
	
	/**
	 * Chains the chapter fetches one after another: each callback calls this method again with the
	 * same iterator. When the iterator is empty, a notice with the count and the joined titles is
	 * shown, but only if at least one book was queued. A failed fetch (null chapters) is logged
	 * and the chain still moves on to the next book.
	 */
	private void beginUpdateShelfItemsInfo(final List<ShelfItemData> needUpdatedShelfItems,
			final Iterator<ShelfItemData> iterator,
			final String notifyText) {
		if(!iterator.hasNext()){
			if(needUpdatedShelfItems.size()>0)
				MessageNotifyToolkit.showUpdateBooks(new StringBuilder().append(needUpdatedShelfItems.size()).append("部作品有更新").toString(),notifyText);
			return;
		}
		
		final ShelfItemData itemData=iterator.next();
		LogRoot.debug("tr", "update chapters begin..."+itemData.getTitle());
		MediaDataService.Instance.fetchAllChaptersAsync(itemData, new TupleAction<List<Chapter>, Integer>() {
			@Override
			public void execute(List<Chapter> chapters,
					Integer totalChapterNumbers) {
				if(chapters==null){
					LogRoot.debug("tr", "update chapters failure..."+itemData.getTitle());
				}else{
					// The chapter count, the chapter list and the database row are updated
					// together, so the next comparison in fetchImpl sees the new total.
					itemData.setChaptersNum(totalChapterNumbers);
					itemData.loadChaptersFrom(chapters);
					ShelfDataRepo.Instance.insertOrUpdateShelfItem(itemData);
					LogRoot.debug("tr", "update chapters successful..."+itemData.getTitle()+"["+totalChapterNumbers+"]");
				}
				beginUpdateShelfItemsInfo(needUpdatedShelfItems,iterator,notifyText);
			}
		});
	}
	
}
