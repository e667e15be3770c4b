/*
 * Binds (id, label) tuples to checkbox rows, checking the row whose id equals checkedId and
 * reporting row clicks by id to a listener. It can hide the checkboxes so rows act as plain
 * choices.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.ting.base.Action;

import java.util.List;

import tiger.unfamous.R;

class ChapterAdapter extends ArrayAdapter<Tuple<Integer, String>> {

	/**
	 * Starts at 0, so with ids from 1 upward no row is checked until setCheckedId is called.
	 */
	private int checkedId;
	private boolean chapterPagesMode;
	private Action<Integer> onItemClick;

	public ChapterAdapter(Context context, List<Tuple<Integer, String>> objects) {
		super(context, 0, objects);
	}

	public void setChapterPagesMode(boolean b) {
		this.chapterPagesMode = b;
	}

	public int getCheckedId() {
		return checkedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.ctl_chaptersscheduled_itemview, null);
		}
		final Tuple<Integer, String> dataItem = super.getItem(position);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		CheckBox rbBox = (CheckBox) convertView.findViewById(R.id.rbBox);
		tvTitle.setText(dataItem.getArg2());
		
		// The checkbox is set on every bind because a recycled row keeps whatever state it last
		// showed.
		if (checkedId == dataItem.getArg1()) {
			rbBox.setChecked(true);
		} else {
			rbBox.setChecked(false);
		}
		// A new listener is set on each bind so a recycled row reports the id of the item it now
		// shows; setOnItemClickListener must be called before any row is tapped.
		convertView.findViewById(R.id.layoutRoot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick.execute(dataItem.getArg1());				
			}
			
		});
		
		if (chapterPagesMode) {
			rbBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setCheckedId(int id) {
		this.checkedId = id;
		// Redraws the rows so the check mark moves to the new id.
		super.notifyDataSetChanged();
	}

	public void setOnItemClickListener(Action<Integer> onItemClick) {
		this.onItemClick = onItemClick;
	}
}
