/*
 * Builds a horizontally scrolling strip of tabs from a list of TabItemData, with a cursor view
 * sized to one tab. Data given to setTabItemsData becomes TabItemView children only after the
 * first layout with a nonzero width, through updateViews. Selecting a tab, by click or at build
 * time, goes through onTabSelectedChanged, which hands the view to the registered Action.
 * transitionTabCursor then shows the cursor bar on the matching tab, records which way the cursor
 * moved and scrolls partly hidden tabs into view. Call setCurrentTabIndex before the build to
 * choose the first selected tab.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ScreenInfo;
import com.torbedor.ting.base.log.LogRoot;

import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

/**
 * 分类导航控件
 * 
 */
public class TabsBar extends RelativeLayout {	
	
	public TabsBar(Context context) {
		super(context);
		initialize();
	}
	public TabsBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTheme(attrs, defStyle);
		initialize();
	}
	
	public TabsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTheme(attrs, 0);
		initialize();
	}
	
	/**
	 * Text size in pixels from the style; it stays 0 when the attribute is absent, and then tabs
	 * keep their own text size.
	 */
	private int textSize;
	/**
	 * Extra width added for each character beyond the second when enableAutoTabItemWidth is set.
	 */
	private int singleTextSize;
	
	/**
	 * Set on the first layout with a nonzero width; until then updateViews returns at once.
	 */
	private boolean hasLayoutOnce;
	private ViewGroup tabsPanel;
	private View pageCursor;
	private HorizontalScrollViewEx scrollPanel;
	private List<TabItemData<? extends Object>> itemsData;
	private int itemWidth;
	/**
	 * True when the last cursor move went to the same or a higher index; it decides which way
	 * adjustTabsLocation scrolls.
	 */
	private boolean isSlideToRightDirection = true;
	public boolean enableAutoTabItemWidth;
	/**
	 * How many base-width tabs fit across the bar; a fractional value shows part of the next tab,
	 * unless the width cap in updateViews applies.
	 */
	public float visibleTabsNum = 4.4f;
	private List<TabItemView> itemsViews;
	/**
	 * Index selected when the tabs are rebuilt; transitionTabCursor keeps it in step with the
	 * cursor.
	 */
	private int onceTabIndex = 0;
	/**
	 * Index of the tab that last had the cursor, used to derive isSlideToRightDirection.
	 */
	private int previousLocation;
	
	private Action<TabItemView> onTabSelectedHandler;
	private void applyTheme(final AttributeSet attrs, final int defStyle) {
		
		final Context ctx = this.getContext();
		// recycle at the end of this method returns the TypedArray, so it must not be read after
		// that.
		final TypedArray appearance = ctx.obtainStyledAttributes(attrs, R.styleable.TabsBar, defStyle, 0);
		
		if(appearance.hasValue(0)){												//文本大小
			// Index 0 holds a dimension resource id, which is resolved to pixels here.
			textSize = this.getResources().getDimensionPixelSize(appearance.getResourceId(0, 0));
		}
		
		singleTextSize = this.getResources().getDimensionPixelSize(R.dimen.layout_toptab_text_width);
		
		appearance.recycle();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Runs only once; the rebuild is posted so it happens after this layout pass instead of
		// adding children during it.
		if(!hasLayoutOnce && getWidth() > 0) {											//初始化
			hasLayoutOnce = true;
			new Handler().post(new Runnable(){
				public void run() {
					updateViews();
				}
			});
			
		}
	} 
	
	public Action<TabItemView> getOnTabSelectedHandler() {
		return this.onTabSelectedHandler;
	}
	
	public void setOnTabSelectedHandler(Action<TabItemView> toInject) {
		this.onTabSelectedHandler = toInject;
	}	
	
	public void setTabItemsData(List<TabItemData<? extends Object>> data) {
		this.itemsData = data;
		updateViews();
	}
	
	public int getTabsNum() {
		return itemsData == null ? 0 : itemsData.size();
	}
	
	public int getPanelVisibleWidth() {
		return getWidth();
	}
	
	/**
	 * Rebuilds every tab from scratch. It does nothing until itemsData is set; an empty itemsData
	 * or an onceTabIndex outside its range makes the selection at the end throw.
	 */
	private void updateViews() {
		if(!hasLayoutOnce || itemsData == null) return;
		this.itemsViews = new ArrayList<TabItemView>();
		this.tabsPanel.removeAllViews();
		
		// Example: a 1080 px wide bar gives 1080 / 4.4 = 245 px per tab, which is then capped by
		// layout_toptab_width.
		itemWidth = (int) ((float) getWidth() / this.visibleTabsNum);
		final int maxItemWidth = this.getResources().getDimensionPixelSize(R.dimen.layout_toptab_width);
		if(itemWidth > maxItemWidth) itemWidth = maxItemWidth;
		// The cursor uses the base tab width, without any auto-width extra.
		final ViewGroup.LayoutParams cursorLp = pageCursor.getLayoutParams();			//设定游标固定宽度
		cursorLp.width = itemWidth;
		
		for(int i = 0; i < itemsData.size(); i++) {
			final TabItemData itemData = itemsData.get(i);
			final TabItemView itemView = new TabItemView(getContext());
			if(this.textSize > 0)
			itemView.setTextSizeInPx(textSize);
			itemsViews.add(itemView);		
			itemView.setTag(i);
			itemView.bindData(itemData);
			String tabName = itemData.getTabName();
			int singleTextWidth = 0;
			// With auto width, a five-character name gets (5 - 2) * singleTextSize extra pixels;
			// names of up to two characters get none.
			if(this.enableAutoTabItemWidth){
				if(tabName.length()<= 2){
					singleTextWidth = 0;
				}else{
					singleTextWidth = (tabName.length() -2) * singleTextSize;
				}
			}

			final LinearLayout.LayoutParams tabLayoutParam = new LinearLayout.LayoutParams(itemWidth + singleTextWidth, LayoutParams.MATCH_PARENT);
			tabsPanel.addView(itemView, tabLayoutParam);
			// Clicks use the same path as the initial selection below.
			itemView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View sender) {
					onTabSelectedChanged((TabItemView)sender);
				}				
			});
		}
		
		// The TabItemData object itself is passed, so the reference match in transitionTabCursor
		// finds this tab.
		onTabSelectedChanged(itemsViews.get(onceTabIndex));
		transitionTabCursor(itemsData.get(onceTabIndex));
	}
	
	public void setCurrentTabIndex(int index) {
		this.onceTabIndex = index;
	}
	
	protected void onTabSelectedChanged(TabItemView itemView) {
		if(onTabSelectedHandler != null) onTabSelectedHandler.execute(itemView);
	}
	
	/**
	 * Matches the tab whose data is the very object passed, compared with == rather than equals,
	 * shows its cursor bar and hides all others. If nothing matches, every bar is hidden and the
	 * current index falls back to 0. Before updateViews has built the views it only logs a
	 * warning.
	 */
	public void transitionTabCursor(TabItemData<? extends Object> item) {
		if(this.itemsViews != null) {
			final int itemCnt = itemsViews.size();
			int currentLocation = 0;
			for(int i = 0; i < itemCnt; i++) {
				final TabItemView view = this.itemsViews.get(i);
				if(itemsData.get(i) == item){
					currentLocation = i;
					isSlideToRightDirection = previousLocation <= currentLocation ? true : false;
					previousLocation = currentLocation;					
					view.setCursorBarVisibility(true);
				}
				else
					view.setCursorBarVisibility(false);
			}
			TabsBar.this.setCurrentTabIndex(currentLocation);
			adjustTabsLocation(currentLocation);
		}
		else {
			LogRoot.warn("tr", "transitionTabCursor...itemsViews not prepared but transitionTabCursor invoked");
		}
	}
	
	/**
	 * Returns without scrolling while at least one full itemWidth of space remains beyond the tab
	 * on the side it moves toward: up to ScreenInfo's workspace width on the right, or the
	 * window's left edge on the left. Otherwise it walks from the tab toward that side and, for
	 * each tab cut off, scrolls by its hidden width times step. Example: a right gap of 200 px
	 * with itemWidth 245 gives 200 / 245 = 0, so scrolling happens.
	 */
	public void adjustTabsLocation(int currentPosition){		
		int step = isSlideToRightDirection ? 1 : -1;	
		TabItemView view = itemsViews.get(currentPosition);
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		if(isSlideToRightDirection){
			int rightMarginLength = ScreenInfo.getWorkspaceWidth() - rect.right;
			if(rightMarginLength / itemWidth >= 1)
				return;
		}
		else{
			int leftMarginLength = rect.left;
			if(leftMarginLength / itemWidth >= 1)
				return;
		}
		
		
		int i = currentPosition; 
		while(i < this.itemsViews.size() && i >= 0){						
				TabItemView tip = itemsViews.get(i);
				Rect rect2 = new Rect();
				tip.getGlobalVisibleRect(rect2);
				int visibleItemWidth = rect2.right - rect2.left;
				if(visibleItemWidth < tip.getWidth()){
					this.moveTabsHorizontal((tip.getWidth() - visibleItemWidth) * step);	
				}
				i = i + step;
		}
	}
	
	private void moveTabsHorizontal(int moveDistance){				
		this.scrollPanel.smoothScrollBy(moveDistance, 0);		
	}
	
	/**
	 * Compares against the base itemWidth, so a tab widened by auto width counts as fully visible
	 * once itemWidth of it shows.
	 */
	protected boolean isTabFullyVisible(final TabItemView view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		int visibleItemWidth = rect.right - rect.left;
		// Returns true when the tab is fully visible.
		return visibleItemWidth >= itemWidth;
	}
	
	private void initialize() {
		// Inflates ctl_tabsbar with this view as parent, so scrollPanel, tabsPanel and pageCursor
		// become its descendants.
		View container = LayoutInflater.from(this.getContext())
				.inflate(R.layout.ctl_tabsbar, this);
		this.scrollPanel = (HorizontalScrollViewEx)container.findViewById(R.id.scrollPanel);
		
		this.tabsPanel = (ViewGroup)container.findViewById(R.id.tabsPanel);
		this.pageCursor = findViewById(R.id.pageCursor);
		
		this.scrollPanel.setOnScrollChangedHandler(new HorizontalScrollViewEx.ScrollChangedEventHandler(){			
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
		});
	}
	
}
