/*
 * Hosts a three-page swipe container for the shelf area: page 0 is a DownloadsView, page 1 the
 * ShelfView and page 2 a NotificationCenterView, each driven through IViewLifecycle. buildView
 * inflates the layout, builds the pages, wires the tab headers to page switches and keeps a
 * sliding cursor under the selected tab. onCreate, onActive, onDeactive and onDisposeView pass the
 * call to every page in list order. onActive also subscribes to ShelfDataRepo and refreshes the
 * updated-books badge, whose count is queried off the main thread and applied on the dispatcher.
 */
package com.torbedor.ting.modules.shelf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.ScreenInfo;
import com.torbedor.ting.controls.RelativeLayoutEx;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.common.FakeTextStyleToolkit;
import com.torbedor.ting.modules.data.IShelfDataChangedHandler;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadsView;
import com.torbedor.ting.modules.notification.NotificationCenterView;

import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

public class ShelfFrame extends RelativeLayoutEx implements IViewLifecycle
{
	private TextView tvDownloadTitle;
	private TextView tvShelfTitle;
	private TextView tvBooksInfoTitle;
	private View pageCursor;
	/**
	 * Last selected page index, 0 to 2; onPageSelected reads it to choose where the cursor
	 * animation starts, then overwrites it.
	 */
	protected int currIndex;
	/**
	 * False until the first page selection has been seen; that first selection is only recorded,
	 * with no animation.
	 */
	private boolean hasFirstTabShown;
	
	private ViewPager vpContainer;
	private ShelfView shelfView;
	private ShelfViewAdapter shelfAdapter;
	/**
	 * Page views in ViewPager order, so the index used by onKeyDown and the tab click handlers
	 * matches positions in this list.
	 */
	private List<IViewLifecycle> shelfViews;
	
	private TextView tvUpdatedNum;
	private View areaUpdatedNum;
	private IShelfDataChangedHandler shelfDataChangedObserver;
	
	public ShelfFrame(Context context)
	{
		super(context);
	}
	
	@Override
	protected void buildView() 
	{
		View container = LayoutInflater.from(getContext()).inflate(R.layout.page_shelfframe, this);
		
		pageCursor = container.findViewById(R.id.pageCursor);
		tvDownloadTitle = (TextView)this.findViewById(R.id.tvDownloadTitle);
		tvShelfTitle = (TextView)this.findViewById(R.id.tvShelfTitle);
		tvBooksInfoTitle = (TextView)this.findViewById(R.id.tvBooksInfoTitle);
		
		
		// The cursor is a third of the screen wide and starts one third in, under the middle tab;
		// every animation X value below is relative to this start. On a 1080-pixel screen it is
		// 360 wide at x = 360.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageCursor.getLayoutParams();
		lp.width= ScreenInfo.getScreenWidth() / 3;
		lp.leftMargin= ScreenInfo.getScreenWidth() / 3;
		hasFirstTabShown=false;//第一次滚屏是库切换到下载管理，不做动画
		pageCursor.setLayoutParams(lp);
		
		vpContainer = (ViewPager) container.findViewById(R.id.vpContaner);
		shelfViews = new ArrayList<IViewLifecycle>();
		// The order fixes page indices: 0 downloads, 1 shelf, 2 notifications. shelfView is also
		// kept in its own field so shelf-item calls can reach it directly.
		shelfViews.add(new DownloadsView(getContext()));
		shelfView = new ShelfView(getContext());
		shelfViews.add(shelfView);
		shelfViews.add(new NotificationCenterView(getContext()));
		shelfAdapter=new ShelfViewAdapter(getContext(), shelfViews);
		vpContainer.setAdapter(shelfAdapter);
		
		// ViewPager raises limits below 1 to 1, so the pages next to the current one stay built.
		vpContainer.setOffscreenPageLimit(0);
		
		//set click event
		findViewById(R.id.tabShelf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vpContainer.setCurrentItem(1);
			}
		});
		findViewById(R.id.tabDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeDownloadsMgr();
			}
		});
		findViewById(R.id.tabNotification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeBooksUpdateView();
			}
		});
		
		//set listener
		vpContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Cursor offsets per tab are a third and two thirds of the screen width; subtracting
			// one from them gives translations relative to the middle-tab start.
			int one =ScreenInfo.getScreenWidth() / 3;//页卡1 -> 页卡2 偏移量
			int two =one*2;//页卡1 -> 页卡3 偏移量

			public void onPageScrollStateChanged(int arg0) {

			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			//0 1 2
			public void onPageSelected(int position) {
				// The first selection, delivered by the setCurrentItem(1) at the end of buildView,
				// only records the index. The cursor already sits under the middle tab from its
				// layout params, and no tab style is applied here.
				if(!hasFirstTabShown){//第一次切换屏幕，不做动画，只记录当前页
					hasFirstTabShown=true;
					currIndex=position % 3;

					return ;
				}
			    Animation animation = null;	
			    
				switch (position % 3 ) {
				case 0:
					FakeTextStyleToolkit.applyTabCheckedStyle(tvDownloadTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvShelfTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvBooksInfoTitle);
					// With one = 360, going from page 1 to page 0 translates from 0 to -360,
					// sliding the cursor from the middle tab to the left edge.
					if (currIndex == 1) {
						animation = new TranslateAnimation(0, 0-one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two-one, 0-one, 0, 0);
					}
					break;
				case 1:
					FakeTextStyleToolkit.applyTabCheckedStyle(tvShelfTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvDownloadTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvBooksInfoTitle);
					if (currIndex == 0) {
						animation = new TranslateAnimation(2-one, one-one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two-one, one-one, 0, 0);
					}
					break;
				case 2:
					FakeTextStyleToolkit.applyTabCheckedStyle(tvBooksInfoTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvDownloadTitle);
					FakeTextStyleToolkit.applyTabUncheckedStyle(tvShelfTitle);
					if (currIndex == 0) {
						animation = new TranslateAnimation(2-one, two-one, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one-one, two-one, 0, 0);
					}
					break;
				default:
					throw new RuntimeException("tab cursor position error..."+position);
				}

				currIndex = position % 3;
				// fillAfter keeps the cursor at the animation's end offset because its layout
				// position never changes; the next animation starts from the offset that matches
				// currIndex.
				animation.setFillAfter(true);
				animation.setDuration(300);
	            pageCursor.startAnimation(animation);
			}
		}); 
		// Produces the first onPageSelected call, which the listener above only records.
		this.vpContainer.setCurrentItem(1);//默认显示self
		
		// Only whole-data changes refresh the badge count; property-level notifications are
		// ignored.
		shelfDataChangedObserver = new IShelfDataChangedHandler()
		{
			@Override
			public void onDataChanged()
			{
				updateUpdatedBooksNum();
			}
			@Override
			public void onDataChanged(String propertyName)
			{
			}
		};

		areaUpdatedNum = this.findViewById(R.id.areaUpdatedNum);
		tvUpdatedNum = (TextView) this.findViewById(R.id.tvUpdatedNum);
	}
	
	@Override
	public String getViewId()
	{
		return "getViewId";
	}

	@Override
	public void onCreate() 
	{
		for (IViewLifecycle view : shelfViews)
		{
			view.onCreate();
		}
	}
	@Override
	public void onDisposeView()
	{
		for (IViewLifecycle view : shelfViews)
		{
			view.onDisposeView();
		}
	}
	@Override
	public void onActive() 
	{
		// The observer is subscribed only while the frame is active and is removed in onDeactive;
		// the refresh below covers changes made while the frame was inactive.
		ShelfDataRepo.Instance.addDataChangledObserver(shelfDataChangedObserver);
		for (IViewLifecycle view : shelfViews)
			view.onActive();
		this.updateUpdatedBooksNum();
	}
	@Override
	public void onDeactive() 
	{
		ShelfDataRepo.Instance.removeDataChangedObserver(shelfDataChangedObserver);
		for (IViewLifecycle view : shelfViews)
			view.onDeactive();		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_MENU||keyCode==KeyEvent.KEYCODE_BACK){
			// Menu and back keys go first to the current page, which must be a View. If the page
			// does not handle them, the default handling runs.
			int itemIndex = this.vpContainer.getCurrentItem() % 3;
			IViewLifecycle targetView = shelfViews.get(itemIndex);
			boolean handled = ((View)targetView).onKeyDown(keyCode, event);
			if (handled) return true;
		}
		
		return super.onKeyDown(keyCode, event); 
	}
	
	public void activeDownloadsMgr()
	{
		vpContainer.setCurrentItem(0);
	}
	
	public void activeBooksUpdateView()
	{
		vpContainer.setCurrentItem(2);
	}
	
	private void updateUpdatedBooksNum()
	{
		// The repository query runs through ParallelOperator, and the badge views are then changed
		// on the dispatcher.
		ParallelOperator.doAsync(new Runnable()
		{
			@Override
			public void run()
			{
				final int updatedBooksNum = ShelfDataRepo.Instance.queryUpdatedBooksNum();
				updateUpdatedBooksNumOnDispatcher(updatedBooksNum);
			}
		});		
	}
	
	private void updateUpdatedBooksNumOnDispatcher(final int booksNum)
	{
		AppModule.runOnDispatcher(new Runnable()
		{
			@Override
			public void run()
			{
				// A count of zero removes the badge from the layout; any other count is shown as
				// decimal text, so 5 reads 5.
				if (booksNum == 0)
					areaUpdatedNum.setVisibility(View.GONE);
				else
				{
					areaUpdatedNum.setVisibility(View.VISIBLE);
					tvUpdatedNum.setText(new StringBuilder().append(booksNum).toString());
				}
			}
		});
	}
	
	/**
	 * This and onShelfItemClicked both hand the item to the shelf page, whichever page is
	 * currently shown.
	 */
	public void openShelfItem(ShelfItemData itemData)
	{
		this.shelfView.onShelfItemClicked(itemData);
	}
	
	public void onShelfItemClicked(ShelfItemData playBag)
	{
		this.shelfView.onShelfItemClicked(playBag);
	}
}
