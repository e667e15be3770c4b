/*
 * Regroups the items of another BaseAdapter into rows of columnNum cells so a list can show them
 * as a grid. getCount reports rows rather than items, and getView builds each row from the wrapped
 * adapter's own views, padding the last row with blank views. A click on a cell reports that
 * cell's flat item index through the handler given to setOnItemClickHandler, which has to be set
 * before any cell is clicked.
 */
package com.torbedor.ting.controls;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.log.LogRoot;

public class ListGridViewAdapter<T> extends BaseAdapter {
	private BaseAdapter dataAdapter;

	private int columnNum;
	private Context context;
	private Action<Integer> onItemClickListener;

	public ListGridViewAdapter(Context context, int columnNum,
			BaseAdapter dataAdapter) {
		this.context = context;
		this.columnNum = columnNum;
		this.dataAdapter = dataAdapter;
		LogRoot.debug("tr", "total count..." + dataAdapter.getCount());
	}

	@Override
	public int getCount() {
		// Rows are the item count divided by the column count, rounded up: 7 items in 3 columns
		// gives ceil(2.33) = 3 rows, and 0 items gives 0 rows.
		float recoder = columnNum;
		float totalcount = dataAdapter.getCount() * 1.0f;
		return (int) Math.ceil(totalcount / recoder);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row number position covers flat indexes start to end inclusive: with 3 columns, row 2
		// covers 6 to 8, and with 7 items only cell 6 is real while 7 and 8 become blank views
		// that keep the row full width.
		ListGridLineItemView gridLineView = new ListGridLineItemView(context);
		int start = position * columnNum;
		final int end = (position + 1) * columnNum - 1;
		int dataCount = dataAdapter.getCount();

		for (int i = start; i <= end; i++) {
			// Copied into a final local so each click listener captures its own cell's index
			// rather than the loop variable.
			final int itemIndex = i;
			if (i < dataCount) {
				View indexView = dataAdapter.getView(i, null, null);
				gridLineView.addGridItemView(indexView);
				indexView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClickListener.execute(itemIndex);
					}
				});
			} else {
				View blankItemView = new View(context);
				gridLineView.addGridItemView(blankItemView);
			}
		}
		return gridLineView;
	}

	/**
	 * Sets this adapter on the list inside a Runnable handed to AppModule.runOnDispatcher instead
	 * of calling setAdapter directly.
	 */
	public void bindGrid(final DropdownableListView2 listView) {
		AppModule.runOnDispatcher(new Runnable() {

			@Override
			public void run() {
				listView.setAdapter(ListGridViewAdapter.this);
			}
		});
	}

	/**
	 * The invalidation is posted to the UI thread through the context, so the context passed in
	 * must be an Activity or the cast throws.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListGridViewAdapter.super.notifyDataSetInvalidated();
			}
		});
	}

	public void setOnItemClickHandler(Action<Integer> action) {
		onItemClickListener = action;
	}
}
