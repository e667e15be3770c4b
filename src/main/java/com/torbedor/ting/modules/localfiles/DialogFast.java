/*
 * A dialog that shows a label grid from an adapter and a click listener supplied by the caller,
 * with 7 columns in landscape and 4 in portrait. setGridAdapter must be called before the first
 * show, because onCreate gives the grid mAdapter only once. Spacing is stored in dp and turned
 * into pixels in the listener constructor.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torbedor.ting.base.ScreenToolkit;

import tiger.unfamous.R;

public class DialogFast extends Dialog{
	private Context mContext;
	private GridView mLabelGridView;
	private AdapterFast mAdapter;
    private android.widget.AdapterView.OnItemClickListener mOnItemClickListener;
	/**
	 * This starts as 5 dp. The listener constructor overwrites it with pixels, while the
	 * theme-only constructor keeps the raw 5.
	 */
	public  int GRID_VIEW_HORIZONTAL_SPACING = 5;//横向间隔
	
	public DialogFast(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * 构造方法
	 * @param context
	 * @param onItemClickListener 列表点击
	 */
	public DialogFast(Context context,AdapterView.OnItemClickListener onItemClickListener) {
		super(context,R.style.labelDialog);
		mContext = context;
		mOnItemClickListener = onItemClickListener;
        // At density 2.0, for example, 5 dp becomes 10 px. That pixel value is what onCreate uses
        // for both spacings.
        GRID_VIEW_HORIZONTAL_SPACING = ScreenToolkit.dipToPixel(getContext(), GRID_VIEW_HORIZONTAL_SPACING); // 间隔
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_grid_fast);
		mLabelGridView = (GridView) findViewById(R.id.gridview_label);
        mLabelGridView.setVerticalSpacing(GRID_VIEW_HORIZONTAL_SPACING);
        mLabelGridView.setHorizontalSpacing(GRID_VIEW_HORIZONTAL_SPACING);
        mLabelGridView.setGravity(Gravity.CENTER);
        mLabelGridView.setVerticalScrollBarEnabled(false);
        mLabelGridView.setOnItemClickListener(mOnItemClickListener);
	    // The adapter is read once, here. A setGridAdapter call after the dialog is created does
	    // not rebind the grid.
	    mLabelGridView.setAdapter(mAdapter);
	    setColnums();
	    this.setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		// On the first show, mLabelGridView is still null, so this does nothing and onCreate sets
		// the columns instead. Later shows pick up an orientation change.
		setColnums();
		super.show();
	}
	
	/**
	 * 设置列表显示列数
	 */
    public void setColnums(){
    	if(mLabelGridView != null){
    		// An orientation that is neither landscape nor portrait keeps whatever column count
    		// was set last.
    		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    			mLabelGridView.setNumColumns(7);
    		} else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			mLabelGridView.setNumColumns(4);
    		}
    	}
    }
    
	public AdapterFast getGridViewAdapter(){
		return mAdapter;
	}
	
	public void setGridAdapter(AdapterFast adapter){
		this.mAdapter = adapter;
	}
}
