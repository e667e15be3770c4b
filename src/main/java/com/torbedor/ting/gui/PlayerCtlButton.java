/*
 * Two-state toggle button that inflates one icon and swaps among four drawables by its logical
 * state (isStateOne) and its visual state (Normal, Pressed, Checked). onTouchEvent drives
 * everything. ACTION_DOWN shows the pressed image. ACTION_UP asks preChangedHandler, flips the
 * state and reports it to onStateChangeHandler. A long, nearly still press, or a drag above the
 * top edge, marks the sequence as faked, so release only restores the Normal image. After a long
 * press, touch events go to the drag callback until the finger lifts.
 */
package com.torbedor.ting.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ResultAction;
import com.torbedor.ting.controls.EnumViewState;

import tiger.unfamous.R;

public class PlayerCtlButton extends RelativeLayout {

	/**
	 * Milliseconds since ACTION_DOWN, measured with System.currentTimeMillis, that a move event
	 * must exceed to count as a long press.
	 */
	private static final int LONG_PRESSED_INTERVAL = 200;
	/**
	 * Largest drift on each axis, in the event's coordinate units, from the down point that still
	 * counts as a long press.
	 */
	private static final float LITTLE_MOVE_LENGTH = 300f;

	/**
	 * Logical toggle state; it picks between the state-one and state-two drawables and is the
	 * value both handlers receive.
	 */
	private boolean isStateOne = true;

	public PlayerCtlButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public static void adjustOffset(int offset) {

	}

	public PlayerCtlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();

		applyTheme(attrs, defStyle);
	}

	private int stateOneSrc;
	private int stateTwoSrc;
	private int stateOnePressedSrc;
	private int stateTwoPressedSrc;

	private Runnable onLongPressed;
	private long pressedTime;

	private ImageView ctl_toggle_icon;

	private void applyTheme(AttributeSet attrs, int defStyle) {
		Context context = getContext();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MergedImageButton, defStyle, 0);

		// Attribute indices 0 to 3 of the styleable are read in order; each falls back to a
		// built-in drawable when the layout leaves it unset.
		stateOneSrc = a.getResourceId(0,R.drawable.suspend);
		stateOnePressedSrc = a.getResourceId(1,R.drawable.normal_suspend);
		stateTwoSrc = a.getResourceId(2,R.drawable.player);
		stateTwoPressedSrc = a.getResourceId(3,R.drawable.normal_player);

		// The TypedArray is pooled by the framework, so it is recycled once the resource IDs are
		// copied out.
		a.recycle();
	}

	public void setPreChangedHandler(ResultAction<Boolean> preChangedHandler) {
		this.preChangedHandler = preChangedHandler;
	}

	public void setOnStateChangeHandler(
			Action<Boolean> onStateChangeHandler) {
		this.onStateChangeHandler = onStateChangeHandler;
	}

	public void setOnLongPressedListener(Runnable onLongPressed) {
		this.onLongPressed = onLongPressed;
	}

	public void setDragingTouchCallback(Action<MotionEvent> touchActionCallback) {
		this.touchActionCallback = touchActionCallback;
	}

	private Action<Boolean> onStateChangeHandler;
	private ResultAction<Boolean> preChangedHandler;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	private float pressedX;
	private float pressedY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int cAction = event.getAction();

		// A move above the top edge (negative y) while pressed, before any drag starts, cancels
		// the click. The sequence is marked faked so ACTION_UP will not toggle, and the image
		// reverts to the state saved at ACTION_DOWN, or to Normal if none was saved.
		if (!hasThumbDraging && cAction == MotionEvent.ACTION_MOVE
				&& event.getY() < 0 && viewState == EnumViewState.Pressed) {
			this.isThisTouchSequenceFaked = true;
			changeViewState(previousViewState != null ? previousViewState : EnumViewState.Normal);
		}

		// While dragging, every event goes to the drag callback and is consumed here; only
		// ACTION_UP and ACTION_CANCEL fall through so the drag flag is cleared and the button
		// returns to Normal.
		if (hasThumbDraging) {
			if (touchActionCallback != null) {
				touchActionCallback.execute(event);
			}
			// here in this state your finger is on the thumb AND inside the
			// button

			if (cAction != MotionEvent.ACTION_UP && cAction != MotionEvent.ACTION_CANCEL)
				return true;
		}

		switch (cAction) {
		case MotionEvent.ACTION_DOWN:
			// The down position and time are the reference for the long-press test in ACTION_MOVE;
			// every per-sequence flag is reset here so the previous sequence cannot leak into this
			// one.
			pressedX = event.getX();
			pressedY = event.getY();
			pressedTime = System.currentTimeMillis();
			previousViewState = this.viewState;
			hasLongTouchRaised = false; // has to be set false upon a new touch
			this.isThisTouchSequenceFaked = false;
			hasThumbDraging = false;
			changeViewState(EnumViewState.Pressed);
			if (touchActionCallback != null) {
				touchActionCallback.execute(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// a long press that barely moved starts thumb dragging
			if (System.currentTimeMillis() - pressedTime > LONG_PRESSED_INTERVAL
					&& !hasLongTouchRaised
					&& Math.abs(event.getX() - pressedX) < LITTLE_MOVE_LENGTH
					&& Math.abs(event.getY() - pressedY) < LITTLE_MOVE_LENGTH) {
				// Example: a down at (50, 40) and a move 250 ms later at (120, 60) give deltas of
				// 70 and 20, both under 300, so the press becomes a drag. The test runs only on
				// move events, and hasLongTouchRaised limits it to once per sequence.
				this.isThisTouchSequenceFaked = true;
				if (onLongPressed != null) {
					onLongPressed.run();
				}
				if (touchActionCallback != null) {
					touchActionCallback.execute(event);
				}

				hasLongTouchRaised = true;

				hasThumbDraging = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			// The drag flag is cleared so the next sequence starts undragged; a faked sequence
			// only restores the Normal image and never toggles.
			hasThumbDraging = false;
			if (this.isThisTouchSequenceFaked) {
				changeViewState(EnumViewState.Normal);
				break;
			}

			// preChangedHandler sees the state before the flip and can veto it by returning false.
			// Example: isStateOne is true and the handler returns true, so the state becomes
			// false, onStateChangeHandler receives false and the icon shows stateTwoSrc.
			boolean allowStateChanged = true;
			if (this.preChangedHandler != null) {
				if (!preChangedHandler.execute(this.isStateOne)) {
					allowStateChanged = false;
				}
			}
			if (!allowStateChanged) {
				changeViewState(EnumViewState.Normal);
				break;
			}

			alterState();

			if (this.onStateChangeHandler != null) {
				onStateChangeHandler.execute(this.isStateOne);
			}

			changeViewState(EnumViewState.Normal);
			break;

		case MotionEvent.ACTION_CANCEL:
			hasThumbDraging = false;
			changeViewState(EnumViewState.Normal);
			break;
		}

		return true;
	}

	private boolean isThisTouchSequenceFaked;
	private boolean hasThumbDraging;

	private Action<MotionEvent> touchActionCallback;
	private EnumViewState previousViewState;
	private EnumViewState viewState;
	private boolean hasLongTouchRaised;

	/**
	 * Sets the logical state without invoking either handler, then redraws the Normal image for
	 * it.
	 */
	public void changeStateAndSetNormal(boolean isStateOne){
		changeState(isStateOne);
		changeViewState(EnumViewState.Normal);
	}
	
	private void changeState(boolean isStateOne) {
		this.isStateOne = isStateOne;
	}

	/**
	 * Flips only the stored state; the icon is not redrawn until changeViewState runs.
	 */
	public void alterState(){
		this.isStateOne = !this.isStateOne;
	}
	
	public void changeViewState(EnumViewState estate) {
		this.viewState = estate;

		int imageId = 0;
		switch (estate) {
		case Normal:
			if (this.isStateOne) {
				imageId = this.stateOneSrc;
			} else {
				imageId = this.stateTwoSrc;
			}
			break;
		case Pressed:
			if (this.isStateOne) {
				imageId = this.stateOnePressedSrc;
			} else {
				imageId = stateTwoPressedSrc;
			}
			break;
		// Checked reuses the pressed drawables, so it looks the same as Pressed.
		case Checked:
			if (this.isStateOne) {
				imageId = this.stateOnePressedSrc;
			} else {
				imageId = stateTwoPressedSrc;
			}
			break;
		}
		
		ctl_toggle_icon.setImageResource(imageId);
	}

	private void initialize() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Inflates the layout into this view and keeps its icon; changeViewState needs this
		// reference.
		ctl_toggle_icon = (ImageView) inflater.inflate(
				R.layout.ctl_play_button, this).findViewById(R.id.ctl_toggle_icon);
	}
}
