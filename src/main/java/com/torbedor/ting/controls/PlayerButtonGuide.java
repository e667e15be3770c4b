/*
 * Full-screen guide overlay built from an inflated layout and dismissed by one tap. The tap
 * handler captures the current parent, starts a one-second fade of the whole overlay and then
 * drops itself; the fade's end listener then detaches the overlay from that captured parent.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import tiger.unfamous.R;

/**
 * Full-size guide overlay that fades out on tap and removes itself from its parent.
 */
public class PlayerButtonGuide extends RelativeLayout implements Guide {

	public PlayerButtonGuide(Context context) {
		super(context);

		// With this as root, inflate attaches the layout to this view and returns this, so mView
		// is the overlay itself.
		this.mView = LayoutInflater.from(context).inflate(R.layout.ctl_guide_2, this);

		// Clickable with a transparent background, so taps stop here while the screen below stays
		// visible.
		this.mView.setClickable(true);
		this.mView.setBackgroundColor(0);
		this.mView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parent is read before fading so removal does not depend on it later; a null
				// parent leaves the view attached.
				final ViewGroup viewGroup = (ViewGroup) PlayerButtonGuide.this.getParent();
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
				aa.setDuration(1000L);

				aa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (viewGroup != null)
							viewGroup.removeView(PlayerButtonGuide.this);
					}
				});

				PlayerButtonGuide.this.startAnimation(aa);
				// Clearing the listener stops a second tap from starting another fade.
				PlayerButtonGuide.this.mView.setOnClickListener(null);
			}

		});

	}

	View mView;

}
