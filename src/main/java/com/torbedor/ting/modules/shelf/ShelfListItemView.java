/*
 * One row of the shelf list, showing a book's title, author and cover. It loads a remote cover in
 * the background and turns taps and the delete button into the callbacks stored on its bound
 * ShelfItemData. It also shows a third line with playing or resume information. bindData must run
 * before setPlayingState or any tap, since both read itemData.
 */
package com.torbedor.ting.modules.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import tiger.unfamous.R;

/**
 * user control: 书架上的每个播放包
 */
public class ShelfListItemView extends RelativeLayout
{
	private ShelfItemCoverView coverView;
	private View layoutRoot;
	private View btnDelete;
	private TextView tvTitle;
	private TextView tvAuthor;
	private ShelfItemData itemData;
	private View ivSlideMark;
	private TextView tvThirdLineTip;
	
	public ShelfListItemView(Context context)
	{
		super(context);
		this.initialize();
	}
	
	private void initialize()
	{
		View rootLayout = LayoutInflater.from(this.getContext()).inflate(R.layout.item_shelflist_bookitem, this);
		coverView = (ShelfItemCoverView)rootLayout.findViewById(R.id.coverView);
		layoutRoot = rootLayout.findViewById(R.id.layoutRoot);
		btnDelete = rootLayout.findViewById(R.id.btnDelete);
		tvTitle = (TextView)rootLayout.findViewById(R.id.tvTitle);
		tvAuthor = (TextView)rootLayout.findViewById(R.id.tvAuthor);
		ivSlideMark = rootLayout.findViewById(R.id.ivSlideMark);
		coverView = (ShelfItemCoverView)rootLayout.findViewById(R.id.coverView);
		tvThirdLineTip=(TextView)this.findViewById(R.id.tvTip);
	}
	
	public void bindData(ShelfItemData itemData)
	{
		this.itemData = itemData;
		
		this.tvTitle.setText(itemData.getTitle());
		this.tvAuthor.setText(itemData.getAuthor());
		// The default cover is set first, so a recycled row never shows the previous book's image
		// while the remote cover loads.
		this.coverView.setCoverBitmap(itemData.getDefaultCoverResId());
		final ShelfItemData boundItem = itemData;
		if (!TextUtils.isEmpty(itemData.getCoverUrl()))
		{
			try
			{
				ShelfDataRepo.Instance.fetchCoverAsync(itemData.getTitle(), itemData.getCoverUrl(), new Action<String>()
				{
					@Override
					public void execute(String savedPath) 
					{
						// The callback is dropped when the row has been rebound to another item in
						// the meantime, so a late download cannot land on the wrong book.
						if (!TextUtils.isEmpty(savedPath) && ShelfListItemView.this.itemData == boundItem)
						{
							Bitmap bitmap = BitmapCache.Instance.getFileImageOrCache(savedPath);
							setCoverImage(bitmap);
						}
					}
				});
			}
			catch (Exception err)
			{
				LogRoot.error("tr", err);
			}
		}
		
		// The empty click listener makes the row clickable, so it receives the rest of the touch
		// stream. The touch listener then fires the item's click callback on ACTION_UP and returns
		// false to keep normal press handling.
		this.layoutRoot.setOnClickListener(new View.OnClickListener() 
		{public void onClick(View v){}});
		this.layoutRoot.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View sender, MotionEvent event) 
			{
				if(event.getAction()==MotionEvent.ACTION_UP)
					ShelfListItemView.this.itemData.getOnItemClickHandler().run();
				return false;
			}
		});
		this.btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShelfListItemView.this.itemData.getOnItemDeleteHandler().run();
			}
		});
	}
	
	public void setCoverImage(final int resId)
	{
		AppModule.runOnDispatcher(new Runnable()
		{	
			@Override
			public void run() 
			{
				coverView.setCoverBitmap(resId);
			}
		});
	}
	
	private void setCoverImage(final Bitmap bitmap)
	{
		AppModule.runOnDispatcher(new Runnable()
		{	
			@Override
			public void run() 
			{
				// A null bitmap from the cache falls back to the item's default cover; both paths
				// update the view on the dispatcher.
				if (bitmap != null)
					coverView.setCoverBitmap(bitmap);
				else
					coverView.setCoverBitmap(itemData.getDefaultCoverResId());
									
			}
		});
	}
	
	public ShelfItemData getItemData()
	{
		return itemData;
	}
	
	public void setPlayingState(boolean isPlaying,boolean isPlayingText)
	{
		this.coverView.setIsListening(isPlaying);
		this.ivSlideMark.setVisibility(isPlaying ? VISIBLE : INVISIBLE);
		
		int resId = isPlaying ? R.drawable.depress : R.drawable.shelflist_item_statedrawable;
		this.layoutRoot.setBackgroundResource(resId);
		
		if(isPlaying){
			tvThirdLineTip.setVisibility(View.VISIBLE);
			if(isPlayingText)
				tvThirdLineTip.setText("当前播放");
			else
				tvThirdLineTip.setText("最近播放");
		}else{
			// Position 0 means the book was never played. Otherwise the stored zero-based episode
			// index is shown plus one, so index 4 reads episode 5, followed by the formatted
			// position.
			long lastPlayPosition=itemData.getPosition();
			int chapterIndex=itemData.getLastPlayIndex();
			if(lastPlayPosition==0){
				tvThirdLineTip.setText("从未播放");
			}else{
				tvThirdLineTip.setVisibility(View.VISIBLE);
				String textStr = TimeToolkit.timeToMediaString(lastPlayPosition);
				tvThirdLineTip.setText("上次听到"+(chapterIndex+1)+"集   "+textStr);
			}
		}
	}
	/**
	 * Shorthand that uses the current-play text when playing.
	 */
	public void setPlayingState(boolean isPlaying){
		setPlayingState(isPlaying, true);
	}
}
