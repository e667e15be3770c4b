/*
 * Holds one ShelfItemData, which setPlayItem can replace after construction.
 */
package com.torbedor.ting.modules.media;

import com.torbedor.ting.modules.data.entity.ShelfItemData;

public class PlayTask {

	private ShelfItemData playItem;

	public PlayTask(ShelfItemData playItem) {
		this.playItem = playItem;
	}

	public ShelfItemData getPlayItem() {
		return playItem;
	}

	public void setPlayItem(ShelfItemData playItem) {
		this.playItem = playItem;
	}

}
