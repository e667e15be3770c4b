/*
 * A horizontal row where each added view gets weight 1 with wrap-content size, so leftover width
 * is shared equally among them.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class ListGridLineItemView extends LinearLayout {

	public ListGridLineItemView(Context context) {
		super(context);

		super.setOrientation(LinearLayout.HORIZONTAL);
	}


	public void addGridItemView(View view) {

		LinearLayout.LayoutParams lp = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.weight = 1;

		super.addView(view, lp);
	}

}
