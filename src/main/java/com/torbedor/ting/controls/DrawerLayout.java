/*
 * Stacks its children vertically, each one full height, and scrolls between them. A finger drag
 * moves the content by a clamped offset, and on release it animates to one end: scroll 0, or the
 * workspace height from ScreenInfo. The choice between the two ends comes from a smoothed recent
 * drag speed, falling back to which half the view is in.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.torbedor.ting.base.ScreenInfo;

public class DrawerLayout extends ViewGroup {
	private Scroller scroller;
	private int lastOffset;
	public static final int AUTOMOVE_STORYBOARD_INTERVAL = 2800;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A strong deceleration makes automatic scrolls start fast and ease out.
		DecelerateInterpolator easingFunction = new DecelerateInterpolator(6.0f);
		this.scroller = new Scroller(context, easingFunction);
	}
	
	@Override
	public void computeScroll() {
		// Each frame applies the scroller position and asks for another frame until the animation
		// ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int childNum = super.getChildCount();
		for(int i = 0; i < childNum; i++){
			super.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int childNum = super.getChildCount();
		int offset = 0;
		for(int i = 0; i < childNum; i++){
			View view = getChildAt(i);
			// Child i fills the area from i heights down, so scrolling by one height shows the
			// next child.
			view.layout(0, offset, right - left, (bottom - top) + offset);
			offset += (bottom - top);
		}		
	}

	/**
	 * A positive offset lowers scrollY. The result is clamped to between 0 and the workspace
	 * height, and dragging past either end does nothing.
	 */
	public void scrollVerticalBy(int offset) {
		
		if (!scroller.isFinished()) {
			// A new drag stops any automatic scroll so the two do not fight.
			scroller.abortAnimation();
		}
		// Smooths toward the newer and more negative value: from lastOffset 20 with offset 10 it
		// becomes (10 + 10) / 2 = 10; from -4 with offset 30 it becomes (-4 + 30) / 2 = 13.
		lastOffset = (Math.min(lastOffset, offset) + offset) / 2;
		
		int scrollY = getScrollY();
		if (scrollY == 0 && offset > 0) {
			return;
		}
		if (scrollY - offset < 0) {
			// Cuts the move so it ends exactly at scroll 0.
			offset = scrollY * 1;
		}
		if (scrollY == ScreenInfo.getWorkspaceHeight() && offset < 0) {
			return;
		}
		
		if (scrollY - offset > ScreenInfo.getWorkspaceHeight()) {
			// Cuts the move so it ends exactly at the workspace height.
			offset = scrollY - ScreenInfo.getWorkspaceHeight();
		}
		
		// assert state
		if (scrollY < 0) {
			// Checks the state the clamping relies on and throws if scrollY is already outside the
			// range.
			throw new RuntimeException("scrollVerticalBy: scrollY less then zero..." + scrollY + "," + offset);
		}
		if (scrollY > ScreenInfo.getWorkspaceHeight()) {
			throw new RuntimeException("scrollVerticalBy: scrollY more then screen height..." + scrollY + "," + offset);
		}
		
		scrollBy(0, offset * (-1));
	}

	public void autoScrollToTop() {
		// The duration grows with the distance left: with a height of 1000 and scrollY 250 it is
		// 750 / 1000 × 2800 = 2100 ms.
		int interval = (int)((1.0f * ScreenInfo.getWorkspaceHeight() - getScrollY()) / ScreenInfo.getWorkspaceHeight() * AUTOMOVE_STORYBOARD_INTERVAL);
		scroller.startScroll(getScrollX(), getScrollY(), 0,
				ScreenInfo.getWorkspaceHeight() - getScrollY(), interval);
		postInvalidate();
	}
	
	public void autoScrollToBottom() {
		// The duration follows the square root of the position: with a height of 1000 and scrollY
		// 250 it is 2800 × 0.5 = 1400 ms.
		int interval = (int) (AUTOMOVE_STORYBOARD_INTERVAL * Math.sqrt(1.0f * getScrollY() / ScreenInfo.getWorkspaceHeight()));
		scroller.startScroll(getScrollX(), getScrollY(), 0, getScrollY() * (-1), interval);
		postInvalidate();
	}

	public boolean isLayoutFirstPage() {
		int scrollY = getScrollY();
		return scrollY == 0;
	}

	public void autoScrollToEndSmartly() {
		// A smoothed drag of more than 9 pixels either way picks the direction. Otherwise the view
		// goes to whichever end is nearer: below half the height goes to 0, otherwise to the
		// workspace height.
		if (lastOffset < -9) {
			autoScrollToTop();
		} else if (lastOffset > 9) {
			autoScrollToBottom();
		} else {
			int currentOffsetY = getScrollY();
			int line = ScreenInfo.getWorkspaceHeight() / 2;
			if (currentOffsetY < line) {
				autoScrollToBottom();
			} else {
				autoScrollToTop();
			}
		}
	}

}
