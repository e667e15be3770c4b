/*
 * Deletes entries in each downloaded book's local directory whose names are not listed as the
 * saved temp path of one of that book's pending download tasks. cleanUpAsync runs the sweep over
 * all downloaded books through ParallelOperator.doAsync. cleanUpPath handles a single book.
 * Observers of DownloadingItemsRepo are notified after each directory is processed.
 */
package com.torbedor.ting.modules.downloads;

import android.database.Cursor;

import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FakeFilesCleanUp
{
	public static void cleanUpAsync()
	{
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				cleanUpSync();
			}
		});
	}
	
	private static void cleanUpSync()
	{
		ShelfDataRepo shelfDataRepo = ShelfDataRepo.Instance;
		Cursor cursor = shelfDataRepo.queryDownloadedShelfItems();
		// Walks every downloaded shelf item and closes the cursor once the loop ends.
		while (cursor.moveToNext())
		{
			ShelfItemData shelfItem = shelfDataRepo.parseFromCursor(cursor);
			
			String path = shelfItem.getLocalPath();
			cleanUpPath(shelfItem, path);
		}
		cursor.close();
	}
	
	public static void cleanUpPath(ShelfItemData shelfItem)
	{
		String path = shelfItem.getLocalPath();
		cleanUpPath(shelfItem, path);
	}

	public static void cleanUpPath(ShelfItemData shelfItem, String path) 
	{
		List<DownloadTask> downloadingItems = DownloadingItemsRepo.Instance.queryDownloadingItemsByBookId(shelfItem.getBookId());
		
		File dir = new File(path);  
		String[] dirFiles = dir.list();
		  
		// The kept names come from the task rows; contains compares them as exact strings.
		ArrayList<String> recordedItems = new ArrayList<String>();
		for (DownloadTask task : downloadingItems)
		{
			String tmpFilePath = task.getSavedTempPath();
			recordedItems.add(tmpFilePath);
		}
		
		// list() gives null when the directory is missing or unreadable
		if (dirFiles != null)
		{
			for (String f : dirFiles)
			{
				if (!recordedItems.contains(f))
				{
					// Each unlisted entry is passed to deleteFileIfMediaFiles and then deleted
					// with File.delete.
					TingFilesToolkit.deleteFileIfMediaFiles(new File(f));
					
					new File(f).delete();
				}
			}
		}
		
		// Observers are notified even when nothing was deleted or the directory could not be
		// listed.
		DownloadingItemsRepo.Instance.notifyDataChangedToObservers();
	}

}
