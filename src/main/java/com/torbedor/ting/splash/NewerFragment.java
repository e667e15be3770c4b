/*
 * Guide screen made of a tall scrolling image, a pulsing arrow and an enter button. The image is
 * scaled to the screen width in initialize. Each scroll then reaches onIndicatorScrollChanged,
 * which hides the arrow once the offset passes 100 and shows it again under 100. It also slides
 * the enter button in once less than 220 of scroll remains, and out again when the user scrolls
 * back. hasHitButtonArea records which button state is current, so each animation runs once per
 * change. onEnterAction runs on a button tap, and dispose clears the image.
 */
package com.torbedor.ting.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ScreenInfo;
import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

/**
 * Despite the name this is a view: a scrolling guide image with a pulsing arrow and an enter
 * button that slides in near the bottom.
 */
public class NewerFragment  extends RelativeLayout{
	private View mImageViewTrendsArrow;
	private IndicatorScrollView svArea;
	private ImageView ivIndicator;
	private View btnEnter;

	/**
	 * Run on every tap of the enter button; repeated taps are not filtered.
	 */
	public Runnable onEnterAction;
	
	private Animation shownAnimation;
	private Animation hideAnimation;
	/**
	 * False at start, so the first scroll near the bottom runs the show animation.
	 */
	private boolean hasHitButtonArea;
	private Animation mAlphaAnimation;
	
	public NewerFragment(Context context) {
		super(context);
		
		// Must run before initialize, which starts mAlphaAnimation on the arrow.
		initAnimation();
		
		initialize();
	}
	
	protected void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.page_newer_indicator, this);	
		// The layout must use IndicatorScrollView here, or this cast fails.
		svArea = (IndicatorScrollView) findViewById(R.id.svArea);
		ivIndicator = (ImageView) findViewById(R.id.ivIndicator);
		mImageViewTrendsArrow = findViewById(R.id.imageViewTrendsArrow);
		mImageViewTrendsArrow.startAnimation(mAlphaAnimation);
		
		svArea.onScrollChanged = new Action<Integer>(){
			@Override
			public void execute(Integer top) {
				onIndicatorScrollChanged(top);
			}};
		
		btnEnter = findViewById(R.id.btnEnter);
		
		// Read straight from the resources rather than from the ImageView, so its intrinsic size
		// is available before layout.
		Drawable newerIndicatorDrawable = super.getResources().getDrawable(R.drawable.icon);
		ivIndicator.setImageDrawable(newerIndicatorDrawable);
		
		// Loaded once and reused for every show and hide.
		shownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.notifier_popup_bottom_enter);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.notifier_popup_bottom_exit);
		// Fill-after keeps the button at its final animated position instead of snapping back when
		// the animation ends.
		shownAnimation.setFillEnabled(true);
		shownAnimation.setFillAfter(true);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setFillAfter(true);
		
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			// The button is hidden and disabled only after the exit animation ends, so it stays
			// visible while sliding out.
			@Override public void onAnimationEnd(Animation animation) { 				
				btnEnter.setVisibility(View.GONE);
				btnEnter.setEnabled(false);
				btnEnter.clearAnimation();
			}
		});		
		btnEnter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// onEnterAction must be set before the button can be clicked, otherwise this
				// throws.
				onEnterAction.run();
			}});
		
		// Scale the indicator image to the screen width, keeping its aspect ratio
		final int indicatorHeight = newerIndicatorDrawable.getIntrinsicHeight() * ScreenInfo.getScreenWidth() / newerIndicatorDrawable.getIntrinsicWidth();
		// For example, a 720x2000 image on a 1080-wide screen becomes 1080x3000.
		LinearLayout.LayoutParams ivIndicatorLp = new LinearLayout.LayoutParams(ScreenInfo.getScreenWidth(), indicatorHeight);
		ivIndicator.setLayoutParams(ivIndicatorLp);
	}
	
	/**
	 * Pulses alpha 0 to 1 and back every second, forever, until cleared.
	 */
	protected void initAnimation(){
		mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAlphaAnimation.setRepeatCount(Animation.INFINITE);
		mAlphaAnimation.setRepeatMode(Animation.REVERSE);
		mAlphaAnimation.setDuration(1000);
	}
	
	protected void onIndicatorScrollChanged(int top) {
		// Every scroll position is logged, with an empty tag.
		LogRoot.debug("", top+"");
		// Exactly 100 matches neither branch, so the arrow keeps its current state there.
		if(top>100 && mImageViewTrendsArrow.getVisibility()==View.VISIBLE){
			mImageViewTrendsArrow.clearAnimation();
			mImageViewTrendsArrow.setVisibility(View.GONE);
		}else if(top<100 && mImageViewTrendsArrow.getVisibility()==View.GONE){
			// The one shared pulse animation is restarted from its beginning whenever the arrow
			// returns.
			mImageViewTrendsArrow.startAnimation(mAlphaAnimation);
			mImageViewTrendsArrow.setVisibility(View.VISIBLE);
		}
		// Read at scroll time, after layout, so it is the height set through the layout params in
		// initialize.
		int indicatorMaxScrollHeight = ivIndicator.getHeight();
		// target is how far the image can scroll: for example, 3000 image height minus 1800
		// workspace height gives 1200.
		final int target = indicatorMaxScrollHeight - ScreenInfo.getWorkspaceHeight();
		
		// With target 1200, top 1000 leaves 200, which is under 220, so the button shows; top 900
		// leaves 300 and hides it.
		int remain = target - top;
		
		// Show the enter button once the user has scrolled near the bottom
		if(remain<220)
			showEnterButtonAnim();
		else
			hideEnterButtonAnim();
	}

	private void hideEnterButtonAnim() {
		// hasHitButtonArea makes show and hide run only on state changes, so scroll events do not
		// restart the animations.
		if(hasHitButtonArea) {
			hasHitButtonArea = false;
			btnEnter.startAnimation(hideAnimation);
		}
	}

	private void showEnterButtonAnim() {
		if(!hasHitButtonArea) {
			hasHitButtonArea = true;
			// Made visible and enabled before sliding in, undoing what the hide listener did.
			btnEnter.setVisibility(View.VISIBLE);
			btnEnter.setEnabled(true);
			btnEnter.startAnimation(shownAnimation);
		}
	}
	
	public void dispose() {
		// Clears the indicator image set in initialize.
		ivIndicator.setImageBitmap(null);
	}
}
