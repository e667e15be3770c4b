/*
 * A pop-up menu that, in onCreate, lays its adapter's items out as a grid when the styled column
 * count is positive. Each row is a horizontal LinearLayout of up to mMenuCol cells, stacked in
 * mBaseLayout, and position maps to the cell at row times mMenuCol plus column. Each cell carries
 * its MenuItem as tag and its position as id. A click dismisses the menu and posts the listener
 * callback after the animation time. The update methods edit the adapter's MenuItem, store its
 * position in mUpdatePos and notify invalidation; onSetInvalidated re-binds only that cell.
 * onDisable, onSetChanged, onSetInvalidated and recycle use mBaseLayout, so onCreate must run
 * first.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.ting.base.ScreenToolkit;

import tiger.unfamous.R;

public class PopMenu extends BasePopData 
{
	/**
	 * Cells per row; it stays 0 without the attribute, and then onCreate builds no grid.
	 */
	private int mMenuCol;
	
	protected Drawable mTopBackgroundDrawable;
	
	/**
	 * Position last changed by an update method, read by onSetInvalidated.
	 */
	private int mUpdatePos;
	
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View v) 
		{
			// Every click drops both background drawables.
			mButtomBackgroundDrawable = null;
			mTopBackgroundDrawable = null;
			if (mAdapterListener != null) 
			{
				// The tag is read before dismissing so the delayed callback gets the item.
				final MenuItem item = (MenuItem)v.getTag();
				dismiss();
				// run the callback after the dismiss animation has finished
				mHandler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						mAdapterListener.onClickListener(v.getId(), item, v, mAdapterBase);
					}
				}, mAnimation != null? mAnimation.getDuration():200);

			}
		}};

	public PopMenu(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public PopMenu(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public PopMenu(Context context) 
	{
		super(context, null);
	}

	@Override
	protected void init(Context context, AttributeSet attrs)
	{
		super.init(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PopCustom);
		// Index 0 holds the column count and index 2 the top background; index 1 is not read here.
		if(attributes.hasValue(0))
		{
			mMenuCol = attributes.getInt(0, -1);
		}
		if(attributes.hasValue(2))
		{
			mTopBackgroundDrawable = attributes.getDrawable(2);
		}
		// Must come after all reads, since a recycled TypedArray cannot be used.
		attributes.recycle();
	}
	@Override
	public void onCreate(Activity ac)
	{
		super.onCreate(ac);
		if(mMenuCol > 0)
		{
			
			int count = mAdapterBase.getCount();
			mBaseLayout = initParent();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.gravity = Gravity.CENTER;
			// Ceiling division: 7 items in 3 columns give 3 rows, holding items 0-2, 3-5 and 6.
			int parentChild = count%mMenuCol == 0?count/mMenuCol:count/mMenuCol + 1;
			int padding =ScreenToolkit.dipToPixel(getContext(), 5);
			for(int i = 0;i < parentChild;i ++)
			{
				LinearLayout child = new LinearLayout(getContext());
				child.setLayoutParams(params);
				child.setOrientation(LinearLayout.HORIZONTAL);
				// Every row gets 5 dp of top padding; only the last row gets bottom padding.
				child.setPadding(0, padding, 0, i == parentChild - 1?padding:0);
				for(int j = i*mMenuCol;j < (i + 1)*mMenuCol && j < count;j ++)
				{
					View v = mAdapterBase.getView(child, null, j);
					v.setTag(mAdapterBase.getItem(j));
					// The click callback receives v.getId(), so it gets the adapter position.
					v.setId(j);
					v.setOnClickListener(mClickListener);
					// One params object with weight 1 is shared, so cells split each row's width
					// equally.
					v.setLayoutParams(params);
					child.addView(v);
				}
				mBaseLayout.addView(child, i);
			}
			addView(mBaseLayout, mRootParams);
		}
	
	}
	
	public void updateMenuItem(int pos,MenuItem item)
	{
		MenuItem temp = (MenuItem)mAdapterBase.getItem(pos);
		if(temp != null)
		{
			mUpdatePos = pos;
			// Fields are copied into the object the adapter returns instead of replacing it.
			temp.mId = item.mId;
			temp.mImageId = item.mImageId;
			temp.mName = item.mName;
			mAdapterBase.notifyDataInvalidated();
		}
	}

	public void goneMenuItem(int pos)
	{
		MenuItem temp = (MenuItem)mAdapterBase.getItem(pos);
		if(temp != null)
		{
			temp.mVisibility = View.GONE;
			mUpdatePos = pos;
			mAdapterBase.notifyDataInvalidated();
		}
	}

	public void invisibleMenuItem(int pos)
	{
		MenuItem temp = (MenuItem)mAdapterBase.getItem(pos);
		if(temp != null)
		{
			temp.mVisibility = View.INVISIBLE;
			mUpdatePos = pos;
			mAdapterBase.notifyDataInvalidated();
		}
	}
	
	public void onDisable(int pos)
	{
		// Finds cell pos by row and column; with 3 columns, pos 4 is row 1, column 1. Cells must
		// be ViewGroups for the cast.
		int childCount = mBaseLayout.getChildCount();
		ViewGroup child = null;
		for(int i = 0;i < childCount;i ++)
		{
			child = (ViewGroup)mBaseLayout.getChildAt(i);
			int subCount = child.getChildCount();
			for(int j = 0;j < subCount;j ++)
			{
				int temp = mMenuCol*i + j;
				if(pos == temp)
				{
					ViewGroup vg = (ViewGroup)child.getChildAt(j);
					vg.setEnabled(false);
					break;
				}
			}
		}
	}
	@Override
	protected void onSetChanged() 
	{
		{
			int childCount = mBaseLayout.getChildCount();
			ViewGroup child = null;
			for(int i = 0;i < childCount;i ++)
			{
				child = (ViewGroup)mBaseLayout.getChildAt(i);
				int subCount = child.getChildCount();
				for(int j = 0;j < subCount;j ++)
				{
					// Each cell goes back to getView as the view to reuse; the returned view is
					// not re-added, so only changes to the passed view show.
					int pos = mMenuCol*i + j;
					ViewGroup vg = (ViewGroup)child.getChildAt(j);
					vg = (ViewGroup)mAdapterBase.getView(child, vg, pos);
				}
			}
		}
	}



	@Override
	protected void onSetInvalidated() 
	{
		{
			int childCount = mBaseLayout.getChildCount();
			for(int i = 0;i < childCount;i ++)
			{
				ViewGroup child = (ViewGroup)mBaseLayout.getChildAt(i);
				int subCount = child.getChildCount();
				for(int j = 0;j < subCount;j ++)
				{
					int pos = mMenuCol*i + j;
					// Only the cell at mUpdatePos is re-bound.
					if(mUpdatePos == pos)
					{
						ViewGroup vg = (ViewGroup)child.getChildAt(j);
						vg = (ViewGroup)mAdapterBase.getView(child, vg, pos);
						break;
					}
				}
			}
		}
	}

	/**
	 * Lets go of background drawables; mBaseLayout must already exist.
	 */
	public void recycle()
	{
		mBaseLayout.setBackgroundDrawable(null);
		mButtomBackgroundDrawable = null;
		mTopBackgroundDrawable = null;

	}
	
}
