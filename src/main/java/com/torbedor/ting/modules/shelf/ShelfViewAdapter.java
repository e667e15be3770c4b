/*
 * A ViewPager adapter over a fixed list of pages that are both IViewLifecycle objects and Views.
 * instantiateItem adds the page to the pager and returns the page itself, so isViewFromObject can
 * compare by identity. destroyItem calls onDeactive on the page without removing it from the
 * pager. No state is saved or restored.
 */
package com.torbedor.ting.modules.shelf;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torbedor.ting.gui.IViewLifecycle;

import java.util.List;

public class ShelfViewAdapter extends PagerAdapter {
	
	private List<? extends IViewLifecycle> views;

	public ShelfViewAdapter(Context ctx, List<? extends IViewLifecycle> views) {
		this.views = views;
	}
	
	@Override
	public int getCount() {
		return views.size() <= 1 ? views.size() : views.size();
	}

	@Override
	public void destroyItem(View sender, int position, Object destroyedItem) {
		if(destroyedItem != null 
				&& destroyedItem instanceof IViewLifecycle) {
			IViewLifecycle pageView = (IViewLifecycle)destroyedItem;
			pageView.onDeactive();
		}
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public Object instantiateItem(View container, int position) {		
		// The page object itself is the item key that isViewFromObject compares against.
		IViewLifecycle view = views.get(position % views.size());		
		ViewPager viewPager = (ViewPager) container;
		try {
			// Any exception from addView, such as the IllegalStateException Android throws when
			// the view already has a parent, is ignored and the page is still returned.
			viewPager.addView((View)view, 0);
		}catch(Exception ex) {
			
		}      

		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
}
