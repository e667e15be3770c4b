/*
 * A pop-up list of file-type filters; picking an entry dismisses the window and hands its
 * extension array to ListenerScan. Only the constructor that takes isSearchImage builds content:
 * it stores the flag, gets an inflater and calls onCreate, which finds the list and fills it from
 * init. The first entry, labelled 全部, searches a whole extension list. Each further entry searches
 * one extension, except names containing EBK, which show as EBK and search EBK2 and EBK3. The
 * other constructors do not call onCreate, so they show no list.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tiger.unfamous.R;

public class PopScanRadioGroup extends BasePopWindow
{
	
	private ListView mListView;
	private RadioAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	private ListenerScan mListenerScan;
	private boolean isSearchImage;

	public PopScanRadioGroup(View contentView, int width, int height)
	{
		super(contentView, width, height);
	}

	public PopScanRadioGroup(View contentView, boolean isSearchImage) 
	{
		// Wraps its content and is focusable.
		super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		this.isSearchImage = isSearchImage;
		// The inflater must be set before rows are bound by RadioAdapter.getView.
		mLayoutInflater = (LayoutInflater) contentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreate(contentView);
	}

	public PopScanRadioGroup(View contentView, int width, int height, boolean focusable)
	{
		super(contentView, width, height, focusable);
	}

	@Override
	public void dismissWindow(View v, MotionEvent event) 
	{

	}

	@Override
	public void onCreate(View contentView) 
	{
		contentView.setBackgroundResource(R.drawable.popping_bg);
		setBackgroundDrawable(new BitmapDrawable());
		mListView = (ListView)contentView.findViewById(R.id.file_checked_list);
		// init runs after mListView is found because it sets the item click listener on it.
		mAdapter = new RadioAdapter(init());
		mListView.setAdapter(mAdapter);
	}

	private ArrayList<Scan> init()
	{
		ArrayList<Scan> list = new ArrayList<Scan>();
		Scan scan = new Scan();
		scan.mShowName = "全部";
		String[] array;
		if(isSearchImage)
		{
			array = FileExtFilter.EXTFILTER_IMG;
			scan.mSearchArray =  FileExtFilter.EXTFILTER_IMG;
		}
		else
		{
			array = FileExtFilter.EXTFILTER_SCAN;
			// Rows come from EXTFILTER_SCAN, but the first entry searches the full EXTFILTER list.
			scan.mSearchArray =  FileExtFilter.EXTFILTER;
		}
		
		list.add(scan);
		// A null array leaves only the first entry.
		int size = array == null?0:array.length;
		for(int i = 0;i < size;i ++)
		{
			String temp = array[i];
			Scan tp = new Scan();
			// The match ignores case, so "ebk2" is shown as EBK and searches both EBK2 and EBK3.
			if(temp.toUpperCase().indexOf("EBK") >= 0)
			{
				tp.mShowName = "EBK";
				tp.mSearchArray = new String[]{"EBK2","EBK3"};
			}
			else
			{
				tp.mSearchArray = new String[]{temp};
				tp.mShowName = temp;
			}
			list.add(tp);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Scan scan = (Scan)mAdapter.getItem(position);
				// Dismisses before the callback runs, even when no listener is set.
				dismiss();
				if(mListenerScan != null && scan != null)
				{
					mListenerScan.onScan(scan.mSearchArray);
				}
			}
		
		});
		return list;
	}
	
	public void setListenerScan(ListenerScan listener)
	{
		mListenerScan = listener;
	}

	@Override
	public void setTheme() 
	{

	}
	
	class Scan
	{
		String mShowName;
		
		String[] mSearchArray;
	}
	class RadioAdapter extends BaseAdapter
	{
		private ArrayList<Scan> mItems;
		public RadioAdapter(ArrayList<Scan> items)
		{
			this.mItems = items;
		}
		@Override
		public int getCount() 
		{
			return mItems == null? 0:mItems.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mItems == null?null:mItems.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewGroup vGroup;
			// A new row stores itself as its tag, so a reused row gets its group back from the
			// tag.
			if(convertView == null)
			{
				vGroup = (ViewGroup)mLayoutInflater.inflate(R.layout.file_scan_item, null);
				convertView = vGroup;
				
			}
			else
			{
				vGroup = (ViewGroup)convertView.getTag();
			}
			TextView tv = (TextView)convertView.findViewById(R.id.path_item_text);
			Scan item = (Scan)getItem(position);
			if(item != null)
			{
				tv.setText(item.mShowName);
			}
			convertView.setTag(vGroup);
			return convertView;
		}
	}
}
