/*
 * Lays out a vertical pull-down panel and drives its scrolling. The first child sits just above
 * the top edge and is only revealed when the scroll position goes negative. Dragging moves the
 * content directly through scrollVerticalBy. The auto-scroll methods animate with a Scroller that
 * computeScroll advances frame by frame. Drag depth is measured against dropperHeight / 1.1 to
 * choose which callback of the bound MenuDropdownTip to fire. bindDropHeader must be called before
 * moveDown or resetPosition, because both call the header without checking it.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.torbedor.ting.base.ScreenInfo;

import tiger.unfamous.R;

public class DropdownListPanel extends ViewGroup {

	/** 自动滚动动画的时长 */
	public static final int AUTOMOVE_STORYBOARD_INTERVAL = 600;

	public DropdownListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A factor of 6 makes a strong ease-out: the animation covers most of its distance early
		// and then slows sharply.
		DecelerateInterpolator easingFunction = new DecelerateInterpolator(6);
		scroller = new Scroller(context, easingFunction);

		this.dropperHeight = context.getResources().getDimensionPixelSize(
				R.dimen.ctl_menu_dropcontrol_height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int childNum = super.getChildCount();
		int offset = this.dropperHeight * -1;
		for (int i = 0; i < childNum; i++) {
			if (i == 0) {
				// The first child spans from -dropperHeight to 0, above the visible area, so it
				// only shows once scrollY is negative.
				this.getChildAt(i).layout(0, offset, right - left, 0); // 拖拽高度
			} else {
				View view = this.getChildAt(i);
				// Every later child gets the same full-size rectangle at the origin, so these
				// children overlap one another.
				view.layout(0, 0, right - left, bottom - top);
				offset += (bottom - top);
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int childNum = super.getChildCount();
		for (int i = 0; i < childNum; i++) {
			super.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void computeScroll() {
		// While an animation runs, each frame applies the scroller's position and requests another
		// frame, which calls this method again.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * 竖直方向滚动，不超过顶部，向下最多拖出140像素
	 */
	public void scrollVerticalBy(int pullTriggerHeight) {
		if (!this.scroller.isFinished()) {
			this.scroller.abortAnimation();
		}

		// 阻力系数
		int lastOffset = this.lastOffset;
		// Smooths the offset by averaging the new value with the smaller of the old and new
		// values: last 10 and new 20 give (10 + 20) / 2 = 15.
		this.lastOffset = (Math.min(lastOffset, pullTriggerHeight) + pullTriggerHeight) / 2;
		int scrollY = this.getScrollY();

        // Once the panel sits at the full workspace height, an upward (negative) drag is ignored.
        if (scrollY == ScreenInfo.getWorkspaceHeight() && pullTriggerHeight<0){
			return;
		}

		// A positive value drags downward, because the scroll below uses its negation. Clamping to
		// scrollY stops scrollY from going above 0. For example, scrollY -30 with a value of -50
		// gives 20 > 0, so the value becomes -30 and the scroll ends at exactly 0.
		if (scrollY - pullTriggerHeight > 0) {
			pullTriggerHeight = scrollY;
		}

		// A step that would take scrollY below -140 is dropped rather than clamped: scrollY -130
		// with a value of 20 would reach -150, so the panel stays at -130.
		if (scrollY - pullTriggerHeight < -140) {
			return;
		}

		this.scrollBy(0, pullTriggerHeight * -1);
	}

	/**
	 * 自动翻到最下面
	 */
	public void autoScrollToBottom() {
		// Duration grows with the square root of the fraction scrolled. With scrollY at half the
		// workspace height, sqrt(0.5) * 600 gives about 424 ms.
		int interval = (int) (Math.sqrt(this.getScrollY() * 1.0f / ScreenInfo.getWorkspaceHeight()) * DropdownListPanel.AUTOMOVE_STORYBOARD_INTERVAL);
		// Scrolls by -scrollY so the animation ends at scrollY 0.
		this.scroller.startScroll(this.getScrollX(), this.getScrollY(), 0,
				this.getScrollY() * -1, interval);
		this.postInvalidate();
	}

	/**
	 * 自动翻到到最上面
	 */
	public void autoScrollToTop() {
		// Duration is proportional to the distance left: scrollY 0 takes the full 600 ms, and a
		// quarter of the height already scrolled takes 450 ms.
		int interval = (int) ((1.0f * ScreenInfo.getWorkspaceHeight() - this
				.getScrollY()) / ScreenInfo.getWorkspaceHeight() * DropdownListPanel.AUTOMOVE_STORYBOARD_INTERVAL);
		this.scroller
				.startScroll(this.getScrollX(), this.getScrollY(), 0,
						ScreenInfo.getWorkspaceHeight() - this.getScrollY(),
						interval);
		this.postInvalidate();
	}

	/**
	 * 回到第一盖
	 */
	public void autoScrollToFirstTop() {
		// Passing the current scrollY makes scrollVerticalBy move by its negation, so the panel
		// jumps to 0 with no animation. For example, scrollY -80 gives scrollBy(0, 80).
		this.scrollVerticalBy(this.getScrollY());
	}

	public void moveDown(int pullTriggerHeight) {
		this.scrollVerticalBy(pullTriggerHeight);

		// The split is at dropperHeight / 1.1. With a height of 110 the limit is 100, so a pull of
		// 100 px or less counts as middle and more counts as bottom.
		if (this.hasDragOnMiddle()) {
			ctlDropHeader.onDragToMiddle();
		} else if (this.hasDragOnBottom()) {
			ctlDropHeader.onDragToBottom();
		}
	}

	public void resetPosition() {
		// The header is told about a release only for a deep pull. It is checked before the
		// position is reset, because the reset would clear the depth.
		if (this.hasDragOnBottom()) {
			ctlDropHeader.onReleaseDragOnBottom();
		}
		this.autoScrollToFirstTop();
	}

	public boolean hasScrolled() {
		return this.getScrollY() != 0;
	}

	private boolean hasDragOnBottom() {
		return (this.getScrollY() * -1) > (this.dropperHeight / 1.1);
	}

	private boolean hasDragOnMiddle() {
		return (this.getScrollY() * -1) <= (this.dropperHeight / 1.1);
	}

	public void bindDropHeader(MenuDropdownTip ctlDropHeader) {
		this.ctlDropHeader = ctlDropHeader;
	}

	private int lastOffset;
	private Scroller scroller;
	private int dropperHeight;
	private MenuDropdownTip ctlDropHeader;
}
