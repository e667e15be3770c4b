/*
 * Overlay that inflates ctl_guide_3 into itself and waits for a single tap. The tap fades the
 * whole guide from opaque to clear over one second and then removes it from its parent.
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
 * Same tap-to-fade overlay as PlayerButtonGuide, using the ctl_guide_3 layout.
 */
public class AdvPlayCtlGuide extends RelativeLayout implements Guide {

	public AdvPlayCtlGuide(Context context) {
		super(context);
		this.mContext = context;
		// When a root is passed, inflate returns that root, so mView is this guide itself and the
		// listener covers the whole overlay.
		this.mView = LayoutInflater.from(context).inflate(R.layout.ctl_guide_3, this);

		this.mView.setClickable(true);
		// Being clickable, the overlay takes every tap, so nothing beneath it reacts; color 0 is
		// fully transparent, leaving only the layout's own drawing visible.
		this.mView.setBackgroundColor(0);
		this.mView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parent is captured before the 1 s fade; if it is null the faded view stays
				// attached.
				final ViewGroup viewGroup = (ViewGroup) AdvPlayCtlGuide.this.getParent();
				// AlphaAnimation changes only how the view is drawn; the view keeps its place and
				// keeps taking taps until onAnimationEnd removes it.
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
							viewGroup.removeView(AdvPlayCtlGuide.this);
					}
				});

				AdvPlayCtlGuide.this.startAnimation(aa);
				// Detached straight away so extra taps during the fade start no new animation.
				AdvPlayCtlGuide.this.mView.setOnClickListener(null);
			}

		});

	}

	Context mContext;
	View mView;
	View mImageView;

}
