/*
 * Runs a subclass's fetch at most once per day of the month, and refuses repeat attempts within
 * two minutes. The last day, the last attempt time and the last success time are kept in SPHelper.
 * Each key is the updater's own key plus a prefix, so every subclass has separate records.
 * beginFetchAsync runs beginFetchSync on the ParallelOperator, and the sync method is synchronized
 * per instance.
 */
package com.torbedor.ting.modules.common;

import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;

import java.io.IOException;
import java.util.Calendar;

public abstract class DayOnceFetcherBase
{
	public void beginFetchAsync()
	{
		ParallelOperator.doAsync(new Runnable()
		{
			@Override
			public void run()
			{
				beginFetchSync();
			}
		});
	}
	
	public synchronized void beginFetchSync()
	{
		Calendar time = Calendar.getInstance();
		// Day of the month, 1 to 31, read before fetching so that the recorded day is the day the
		// fetch started.
		int today = time.getTime().getDate();

		if(isNeedFetch())
		{
			//防抖
			setLastCheckTime(System.currentTimeMillis());
			
			try
			{
				// Only a false return or an IOException leaves the day unrecorded. Either way, a
				// retry is allowed once the two-minute window passes.
				if(!fetchImpl())
				{
					LogRoot.info("tr", "DayOnceFetcherBase.fetch failure..." + getUpdaterKey());
					return;
				}
			}
			catch(IOException e)
			{
				LogRoot.info("tr", "DayOnceFetcherBase.fetch failure..." + getUpdaterKey());
				LogRoot.error("tr", e);
				return;
			}
			catch(Exception e)
			{
				LogRoot.error("tr", e);
			}
			
			setLastUpdateDay(today);
			saveAsLastupdateTime();
			
			LogRoot.info("tr", "DayOnceFetcherBase.fetch successful..." + getUpdaterKey());
		}
	}
	
	/**
	 * The success time goes under a "last_checktime_" key, separate from the "doub_checktime_"
	 * attempt time.
	 */
	protected void saveAsLastupdateTime()
	{
		String lastFetchTimeKey = "last_checktime_" + getUpdaterKey();
		SPHelper.getInstance().setLong(lastFetchTimeKey, System.currentTimeMillis());
	}
	
	protected long getLastUpdateTime()
	{
		String lastFetchTimeKey = "last_checktime_" + getUpdaterKey();
		return SPHelper.getInstance().getLong(lastFetchTimeKey, 0L);
	}
	
	/**是否需要检查更新*/
	protected boolean isNeedFetch()
	{
		Calendar time = Calendar.getInstance();
		int today = time.getTime().getDate();
		
		if(getLastUpdateDay() == today)
		{
			LogRoot.info("tr", "DayOnceFetcherBase.fetch today has fetched, not fetch today..." + getUpdaterKey());
			return false;
		}
		
		// The window is 120,000 ms. For example, an attempt made 90 s ago is refused, and one made
		// 150 s ago is allowed.
		if(System.currentTimeMillis() - getLastCheckTime() < 1000 * 60 * 2) // 检测时间间隔小于一定时间
		{
			LogRoot.info("tr", "DayOnceFetcherBase.fetch already check recent time, not fetch again now..." + getUpdaterKey());
			return false;
		}
		
		return true;
	}
	
	public long getLastUpdateDay()
	{
		String dayTimeKey = "doub_day_" + getUpdaterKey();
		// The default of -1 never equals a day of the month, so the first run always passes the
		// day check.
		return SPHelper.getInstance().getLong(dayTimeKey, -1L);
	}
	
	public void setLastUpdateDay(long day)
	{
		String dayTimeKey = "doub_day_" + getUpdaterKey();
		SPHelper.getInstance().setLong(dayTimeKey, day);
	}
	
	public long getLastCheckTime()
	{
		String dayTimeKey = "doub_checktime_" + getUpdaterKey();
		return SPHelper.getInstance().getLong(dayTimeKey, -1L);
	}
	
	public void setLastCheckTime(long time)
	{
		String dayTimeKey = "doub_checktime_" + getUpdaterKey();
		SPHelper.getInstance().setLong(dayTimeKey, time);
	}
	
	/**
	 * Returns true on success, and only then is the day recorded.
	 */
	protected abstract boolean fetchImpl() throws Exception;
	protected abstract String getUpdaterKey();
}
