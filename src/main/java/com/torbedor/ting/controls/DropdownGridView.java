/*
 * A GridView that holds a DropdownListPanel reference set from outside; its touch events go
 * straight to the standard GridView handling.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DropdownGridView extends GridView {
	private float mDownY, mMoveY;
	private DropdownListPanel dropdownListPanel;
	private boolean enableDropdown = true;

	public DropdownGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDropdownListPanel(DropdownListPanel dropdownListPanel) {
		this.dropdownListPanel = dropdownListPanel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
}
