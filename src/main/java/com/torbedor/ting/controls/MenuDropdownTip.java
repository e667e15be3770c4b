/*
 * Tracks how far a pull-down drag has gone, shows a matching tip text and runs a callback when the
 * drag is released at the bottom. Callers move it through onDragToMiddle or onDragToBottom and
 * then call one of the release methods, each of which returns the state to inactive.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tiger.unfamous.R;

public class MenuDropdownTip extends RelativeLayout {

	private static final int DragUnActived = 0;
	private static final int DragToMiddle = 1;
	private static final int DragToBottom = 2;
	private TextView tvTip;
	private ImageView ivIndicator;
	private int dragPosition = DragUnActived;
	private Runnable onReleaseDragOnBottom;

	public MenuDropdownTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public void onDragToMiddle() {
		// The text is set only when the stage changes, so repeated drag events at the same stage
		// cost nothing.
		if (dragPosition != DragToMiddle) {
			dragPosition = DragToMiddle;
			tvTip.setText("下拉激活增强菜单");
		}
	}

	public void onDragToBottom() {
		if (dragPosition != DragToBottom) {
			dragPosition = DragToBottom;
			tvTip.setText("松开激活增强菜单");
		}
	}

	public void onReleaseDragOnBottom() {
		// The callback must have been set with setOnReleaseDragOnBottom first; the state is reset
		// only after it runs.
		onReleaseDragOnBottom.run();
		dragPosition = DragUnActived;
	}

	/**
	 * Releasing from the middle just resets the state and runs no callback.
	 */
	public void onReleaseDragOnMiddle() {
		dragPosition = DragUnActived;
	}

	private void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.ctl_menu_dropdowntip,
				this);
		ivIndicator = (ImageView) findViewById(R.id.ivIndicator);
		tvTip = (TextView) findViewById(R.id.tvTip);
	}

	public void setOnReleaseDragOnBottom(Runnable runnable) {
		onReleaseDragOnBottom = runnable;
	}
}
