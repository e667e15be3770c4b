/*
 * Binds each row of the downloaded-books cursor to a DownloadMajorListItemView, working out the
 * book's download status and whether it is the book loaded in the player. Every bound row's data
 * item gets four Runnables that forward to the Action handlers the owner sets through the setters.
 * Those handlers are called without a null check, so all four must be set before the user can
 * touch a row. Cursor swaps are handed to AppModule.runOnDispatcher instead of being done inline.
 */
package com.torbedor.ting.modules.downloads;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;

public class DownloadedMajorAdapter extends CursorAdapter
{
	/**
	 * Owner-supplied callbacks that the per-row Runnables built in bindView forward to.
	 */
	private Action<DownloadShelfItemData> onItemClickHandler;
	private Action<DownloadShelfItemData> onItemDeleteHandler;
	private Action<DownloadShelfItemData> onBeginDownloadHandler;
	private Action<DownloadShelfItemData> onPauseDownloadHandler;

	public DownloadedMajorAdapter(Context context, Cursor c)
	{
		super(context, c);
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor)
	{
		final ShelfItemData shelf = ShelfDataRepo.Instance.parseFromCursor(cursor);
		final DownloadShelfItemData dataItem = new DownloadShelfItemData(shelf);

		final DownloadMajorListItemView listItemView = (DownloadMajorListItemView) view;
		
		// Status precedence is a live download first, then a leftover task row, then done. A book
		// the facade is downloading shows Downloading. A book with only a task row in
		// DownloadingItemsRepo shows Paused. A book with neither shows Downloaded.
		boolean hasDownloading = DownloadSrvFacade.Instance.hasShelfItemsDownloadingNow(shelf);
		if (hasDownloading) {
			dataItem.setDownloadStatus(MediaStorageStatus.Downloading);
		} else {
			boolean hasDownloadTaskInDb = DownloadingItemsRepo.Instance.hasDownloadTaskExists(shelf.getBookId());
			if (hasDownloadTaskInDb) {
				dataItem.setDownloadStatus(MediaStorageStatus.Paused);
			} else {
				dataItem.setDownloadStatus(MediaStorageStatus.Downloaded);
			}
		}

		listItemView.bindData(dataItem);
		
		// Each Runnable reads the item from the view when it runs, not from the captured dataItem,
		// so it acts on whatever the view holds at click time.
		dataItem.setOnItemClickHandler(new Runnable() {
			@Override
			public void run()
			{
				onItemClickHandler.execute(listItemView.getDownloadItemData());
			}
		});

		dataItem.setOnItemDeleteHandler(new Runnable() {
			@Override
			public void run() {
				onItemDeleteHandler.execute(listItemView.getDownloadItemData());				
			}
		});

		dataItem.setOnBeginDownloadAction(new Runnable() {
			@Override
			public void run() {
				onBeginDownloadHandler.execute(listItemView.getDownloadItemData());
			}
		});

		dataItem.setOnPauseDownloadAction(new Runnable() {
			@Override
			public void run() {
				onPauseDownloadHandler.execute(listItemView.getDownloadItemData());
			}
		});

		// Playing state is set in every branch because CursorAdapter reuses views, and a stale
		// true from a previous row would otherwise stay visible.
		final TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag())
		{
			ShelfItemData playingBag = srv.getCurrentPlayBag();
			// A row is marked playing only when the player holds a media bag and
			// ShelfItemData.isSameBook matches it against this row's shelf item.
			boolean isSameBook = ShelfItemData.isSameBook(dataItem.getShelfItemData(), playingBag);
			if (isSameBook) {
				listItemView.setPlayingState(true);
			} else {
				listItemView.setPlayingState(false);
			}
		} else {
			listItemView.setPlayingState(false);
		}
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent)
	{
		// Creates a bare view; all row data is applied later in bindView.
		return new DownloadMajorListItemView(ctx);
	}

	public void setOnItemClickHandler(
			Action<DownloadShelfItemData> onItemClickHandler)
	{
		this.onItemClickHandler = onItemClickHandler;
	}
	
	public void setOnItemDeleteHandler(
			Action<DownloadShelfItemData> onItemDeleteHandler)
	{
		this.onItemDeleteHandler = onItemDeleteHandler;
	}

	public void setOnBeginDownloadHandler(
			Action<DownloadShelfItemData> onBeginDownloadHandler)
	{
		this.onBeginDownloadHandler = onBeginDownloadHandler;
	}

	public void setOnPauseDownloadHandler(
			Action<DownloadShelfItemData> onPauseDownloadHandler)
	{
		this.onPauseDownloadHandler = onPauseDownloadHandler;
	}
	
	@Override
	public void changeCursor(final Cursor cursor)
	{
		// The super call is wrapped so that it runs through AppModule.runOnDispatcher.
		// CursorAdapter.changeCursor then closes the previous cursor.
		AppModule.runOnDispatcher(new Runnable() {			
			@Override
			public void run()
			{
				DownloadedMajorAdapter.super.changeCursor(cursor);				
			}
		});
	}
}
