/*
 * Supplies the cells of a fixed index strip: a folder entry, A through Z, and "#", 28 in total.
 * Each cell is a TextView whose look depends on isExist, which searches the linked
 * AdapterLocalFile for a label row with the same name. Until setAdapterLocalFile is called,
 * isExist returns -1 for every entry, so all cells take the unmatched style.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ScreenToolkit;

import java.util.ArrayList;

import tiger.unfamous.R;

public class AdapterFast extends BaseAdapter {
	/**
	 * The position is the array index, and getItemId returns it unchanged.
	 */
	private final static String[] A_Z = new String[] { "文件夹", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private Context mContext;
	private AdapterLocalFile mAdapterLocalFile;

	public AdapterFast(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return A_Z.length;
	}

	@Override
	public Object getItem(int position) {
		return A_Z[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = new TextView(mContext);
			convertView = textView;
		} else {
			// A recycled view's tag is the TextView stored at the end of getView, which is the
			// view itself.
			textView = (TextView) convertView.getTag();
		}

		String tmp = A_Z[position];
		// The first entry is a word rather than a letter, so it is drawn at size 15 instead of 25.
		if (tmp.equals(A_Z[0])) {// 如果是文件夹
			textView.setTextSize(15);
		} else {
			textView.setTextSize(25);
		}
		textView.setText(tmp);
		textView.setGravity(Gravity.CENTER);
		// The background and text colour are reset on every call, so a recycled cell does not keep
		// its previous state.
		convertView.setBackgroundResource(R.drawable.local_fast_item_s);
		textView.setTextColor(0xffb8b8b8);

		// Entries with a matching label row take the label text colour, and entries without one
		// get the alternate background.
		if (isExist(tmp) >= 0) {// 状态区分
			textView.setClickable(false);
			textView.setTextColor(AppModule.getResources().getColor(R.color.label_f_s));
		} else {
			convertView.setClickable(true);
			convertView.setBackgroundResource(R.color.label_f_n_bg);
		}

		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		// Cells are 60 dip tall and 50 dip wide, converted to pixels.
		textView.setHeight(ScreenToolkit.dipToPixel(mContext, 60));
		textView.setWidth(ScreenToolkit.dipToPixel(mContext, 50));
		convertView.setTag(textView);
		return convertView;
	}

	/**
	 * 此Label是否存在
	 */
	public int isExist(String az) {
		// Returns the index of the first list row whose name matches az ignoring case and whose
		// mType is -1, or -1 if there is no list or no match. For example, "a" matches a row named
		// "A". The scan is linear and runs once for every cell drawn.
		int index = -1;
		if (mAdapterLocalFile == null || mAdapterLocalFile.getCount() <= 0) {
			return index;
		}

		ArrayList<FileItem> items = mAdapterLocalFile.getItems();
		FileItem tmp;
		for (int i = 0; i < items.size(); i++) {
			tmp = items.get(i);
			if (tmp.mName.equalsIgnoreCase(az) && -1 == tmp.mType) {
				index = i;
				break;
			}
		}
		return index;
	}

	public void setAdapterLocalFile(AdapterLocalFile adapter) {
		mAdapterLocalFile = adapter;
	}

}
