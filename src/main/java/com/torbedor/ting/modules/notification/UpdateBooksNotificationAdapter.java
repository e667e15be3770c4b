/*
 * ArrayAdapter that draws each shelf item as an UpdatedBookItemView, and can attach itself to a
 * grid on the dispatcher thread.
 */
package com.torbedor.ting.modules.notification;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import java.util.List;

public class UpdateBooksNotificationAdapter extends ArrayAdapter<ShelfItemData> {

	public UpdateBooksNotificationAdapter(Context context,
			List<ShelfItemData> objects) {
		// Resource id 0 is passed because getView builds its own rows and never inflates one.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused and only rebound to the new item, so row views are not
		// created again while scrolling.
		UpdatedBookItemView updatedBookItemView=(UpdatedBookItemView)(convertView==null?new UpdatedBookItemView(getContext()):convertView);

		ShelfItemData itemData=super.getItem(position);


		updatedBookItemView.bindData(itemData);

		return updatedBookItemView;
	}

	public void bindGrid(final GridView gridView){
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				gridView.setAdapter(UpdateBooksNotificationAdapter.this);
			}
		});
	}
}
