/*
 * Animates a download indicator by cycling paired full-size and mini frame images on a TaskTimer
 * that ticks every 200 ms. Each tick pushes one pair to
 * MessageNotifyToolkit.updateDownloadTipIcon. startIndicatorIfNotStarted loads the five-frame
 * lists and builds the timer only when none exists. stopIndicatorAnimation stops the timer, waits
 * for it and clears it, so the next start builds a new one.
 */
package com.torbedor.ting.modules.downloads;

import com.torbedor.ting.base.parallel.TaskTimer;
import com.torbedor.ting.controls.MessageNotifyToolkit;

import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

public class DynamicDownloadNotificationMaker
{
	private TaskTimer timer;
	private List<Integer> frameImagesId;
	private List<Integer> frameMiniImagesId;
	private int frameIndex;
	
	public void alterFrames(int...framesImgIds)
	{
		this.frameImagesId = new ArrayList<Integer>();
		for (int frameImgId :  framesImgIds)
		{
			this.frameImagesId.add(frameImgId);
		}
	}
	
	public void alterMiniFrames(int...framesImgIds)
	{
		this.frameMiniImagesId = new ArrayList<Integer>();
		for (int frameImgId :  framesImgIds)
		{
			this.frameMiniImagesId.add(frameImgId);
		}
	}

	public void start()
	{
		timer.start();		
	}

	/**
	 * Stops the timer but leaves the field set, so startIndicatorIfNotStarted will not create a
	 * new timer afterwards.
	 */
	public void distroyMaker()
	{
		if (timer != null)
		{
			timer.tryStop();
		}
	}
	
	/**
	 * The index is advanced once, and the mini frame is read at that same index, so both images
	 * stay in step.
	 */
	protected void onUpdateStatus() {
		int imgResId = nextFrameResId();		
		int miniResId = frameMiniImagesId.get(frameIndex);
		MessageNotifyToolkit.updateDownloadTipIcon(miniResId, imgResId);						
	}

	private int nextFrameResId()
	{
		// frameIndex starts at 0, so the ticks show frames 1, 2, 3 and 4, then 0, then repeat. The
		// index is not reset on restart.
		frameIndex = (frameIndex + 1) % 5; // 5 frames	
		return frameImagesId.get(frameIndex);
	}

	/**
	 * Synchronized, and it waits for the timer to exit before clearing the field, so no tick runs
	 * after it returns.
	 */
	public synchronized void stopIndicatorAnimation() 
	{
		if(timer != null)
		{
			timer.tryStop();
			timer.waitForExit();
			timer = null;
		}
	}

	public void startIndicatorIfNotStarted() 
	{
		if (timer == null)
		{
			alterMiniFrames(R.drawable.dynamic_download_begin_mini_1
					, R.drawable.dynamic_download_begin_mini_2
					, R.drawable.dynamic_download_begin_mini_3
					, R.drawable.dynamic_download_begin_mini_4
					, R.drawable.dynamic_download_begin_mini_5
					);
			
			alterFrames(R.drawable.dynamic_download_frame1
					, R.drawable.dynamic_download_frame2
					, R.drawable.dynamic_download_frame3
					, R.drawable.dynamic_download_frame4
					, R.drawable.dynamic_download_frame5
					);
			timer = new TaskTimer();
			timer.setInterval(200);			
			timer.setOnTickedHandler(new Runnable() {				
				@Override
				public void run() {
					onUpdateStatus();					
				}
			});
			start();
		}
	}
}
