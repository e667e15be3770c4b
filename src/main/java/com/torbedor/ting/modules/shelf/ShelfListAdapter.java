/*
 * Feeds shelf rows from a database cursor into ShelfListItemView rows. Each bound row is parsed
 * into ShelfItemData by ShelfDataRepo and given click and delete callbacks that forward to
 * handlers set by the owner. A row is marked as playing when it holds the player service's current
 * book.
 */
package com.torbedor.ting.modules.shelf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;

public class ShelfListAdapter extends CursorAdapter 
{
	private Action<ShelfItemData> onItemClickHandler;
	private Action<ShelfItemData> onItemDeleteHandler;
	
	public ShelfListAdapter(Context context, Cursor c) 
	{
		super(context, c);
	}
	
	@Override
	public void bindView(View sender, Context ctx, Cursor cursor) 
	{
		ShelfItemData itemData = ShelfDataRepo.Instance.parseFromCursor(cursor);
		final ShelfListItemView shelfListItemView = (ShelfListItemView)sender;		
		shelfListItemView.bindData(itemData);
		
		// The callbacks read the item from the row view when they run, so a recycled row reports
		// the item it shows now. Both handlers must be set before a row is tapped.
		itemData.setOnItemClickHandler(new Runnable()
		{			
			@Override
			public void run() 
			{
				onItemClickHandler.execute(shelfListItemView.getItemData());
			}
		});
		
		itemData.setOnItemDeleteHandler(new Runnable()
		{			
			@Override
			public void run() 
			{
				onItemDeleteHandler.execute(shelfListItemView.getItemData());
			}
		});
		
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag()) 
		{
			ShelfItemData playingBag = srv.getCurrentPlayBag();
			// The second argument is false only while the player is in its visual-only preparing
			// state, which selects the recent-play text.
			if (ShelfItemData.isSameBook(itemData, playingBag))
				shelfListItemView.setPlayingState(true, srv.isMediaVisualOnlyPreparing()? false:true);
			else
				shelfListItemView.setPlayingState(false);
		} 
		else 
			shelfListItemView.setPlayingState(false);
	}
	
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) 
	{
		return new ShelfListItemView(ctx);
	}
	
	@Override
	public void changeCursor(final Cursor cursor)
	{
		// Cursor swaps are posted to the dispatcher, whatever thread calls this.
		AppModule.runOnDispatcher(new Runnable()
		{	
			@Override
			public void run() 
			{
				ShelfListAdapter.super.changeCursor(cursor);
			}
		});
	}
	
	public void setOnItemClickHandler(Action<ShelfItemData> handler)
	{
		this.onItemClickHandler=handler;
	}
	
	public void setOnItemDeleteHandler(Action<ShelfItemData> handler)
	{
		this.onItemDeleteHandler=handler;
	}
}
