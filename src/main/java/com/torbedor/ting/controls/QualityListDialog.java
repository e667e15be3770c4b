/*
 * Dialog offering fast (流畅版) and high-quality (高品质) choices, either for the chapters on this page
 * or for all chapters of a ShelfItemData. onCreate binds the four rows and routes every row click
 * to one method. That method hands the row to the Action set by setOnItemClickListener, then
 * cancels the dialog. show(ShelfItemData) fills the labels and sets the row tags the listener
 * reads, using the page count given earlier to setThisPageNum.
 */
package com.torbedor.ting.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import tiger.unfamous.R;

public class QualityListDialog extends Dialog {

	private ViewGroup rlQuality1;
	private ViewGroup rlQuality2;
	private ViewGroup rlQuality3;
	private ViewGroup rlQuality4;
	private TextView tvQuality1;
	private TextView tvQuality2;
	private TextView tvQuality3;
	private TextView tvQuality4;

	private ImageView ivQuality1;
	private ImageView ivQuality2;
	private ImageView ivQuality3;
	private ImageView ivQuality4;

	/**
	 * Chapter count for the current page, which must be set before show; it is shown in the
	 * this-page rows and used for digit padding.
	 */
	private int itemNum;
	private Action<View> mAction;

	public QualityListDialog(Context context) {
		super(context, R.style.QualityListDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctl_quality_dialog_control);
		rlQuality1 = (RelativeLayout) findViewById(R.id.rlQuality1);
		rlQuality2 = (RelativeLayout) findViewById(R.id.rlQuality2);
		rlQuality3 = (RelativeLayout) findViewById(R.id.rlQuality3);
		rlQuality4 = (RelativeLayout) findViewById(R.id.rlQuality4);
		tvQuality1 = (TextView) findViewById(R.id.tvQuality1);
		tvQuality2 = (TextView) findViewById(R.id.tvQuality2);
		tvQuality3 = (TextView) findViewById(R.id.tvQuality3);
		tvQuality4 = (TextView) findViewById(R.id.tvQuality4);

		ivQuality1 = (ImageView) findViewById(R.id.ivQuality1);
		ivQuality2 = (ImageView) findViewById(R.id.ivQuality2);
		ivQuality3 = (ImageView) findViewById(R.id.ivQuality3);
		ivQuality4 = (ImageView) findViewById(R.id.ivQuality4);

		rlQuality1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnItemClickListener(v);
			}
		});
		rlQuality2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnItemClickListener(v);
			}
		});
		rlQuality3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnItemClickListener(v);
			}
		});
		rlQuality4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnItemClickListener(v);
			}
		});
	}

	public void setOnItemClickListener(Action<View> listener) {
		mAction = listener;
	}

	/**
	 * The dialog is cancelled whether or not a listener is set.
	 */
	private void OnItemClickListener(View v) {
		if (mAction != null) {
			mAction.execute(v);
		}
		cancel();
	}

	public void setThisPageNum(int itemNum) {
		this.itemNum = itemNum;
	}

	public void show(ShelfItemData shelfItemData) {
		// super.show runs first because showing makes the dialog create itself, so onCreate has
		// bound the row fields before they are filled below.
		super.show();
		int totalChptersNum = shelfItemData.getChaptersNum();
		String holder = ""; // 填充字符
		// Pads the this-page labels with two non-breaking spaces per digit the page count lacks
		// against the total. For example, 120 chapters in all and 20 on the page give one pad. A
		// negative difference adds nothing.
		int lenght = String.valueOf(totalChptersNum).length()
				- String.valueOf(itemNum).length();
		for (int i = 0; i < lenght; i++) {
			holder += "&nbsp;&nbsp;";
		}
		boolean isHighQuality = shelfItemData.getHasHighQuality();
		String htmlN = "<font color=\"#00ac66\">{0}&nbsp;</font>";
		String htmlH = "<font color=\"#904fcd\">{0}&nbsp;</font>";
		if (isHighQuality) {
			tvQuality1.setText(Html.fromHtml(htmlN.replace("{0}", "流畅版")
					+ "本页" + itemNum + "集" + holder));
			tvQuality2.setText(Html.fromHtml(htmlH.replace("{0}", "高品质")
					+ "本页" + itemNum + "集" + holder));
			tvQuality3.setText(Html.fromHtml(htmlN.replace("{0}", "流畅版")
					+ "全部" + totalChptersNum + "集"));
			tvQuality4.setText(Html.fromHtml(htmlH.replace("{0}", "高品质")
					+ "全部" + totalChptersNum + "集"));
			// Tags tell rows apart: "1" and "2" are fast and high quality for this page, "3" and
			// "4" are fast and high quality for all chapters.
			rlQuality1.setTag("1");
			rlQuality2.setTag("2");
			rlQuality3.setTag("3");
			rlQuality4.setTag("4");

		} else {
			// Without high quality, only rows 1 and 4 stay. Row 4 shows the fast all-chapters
			// option with the rocket icon and is tagged "3", so the listener treats it like that
			// option.
			rlQuality2.setVisibility(View.GONE);
			rlQuality3.setVisibility(View.GONE);
			tvQuality1.setText(Html.fromHtml(htmlN.replace("{0}", "流畅版")
					+ "本页" + itemNum + "集" + holder));
			tvQuality4.setText(Html.fromHtml(htmlN.replace("{0}", "流畅版")
					+ "全部" + totalChptersNum + "集"));
			ivQuality4.setImageResource(R.drawable.rocket);

			rlQuality1.setTag("1");
			rlQuality4.setTag("3");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the dialog itself, not consumed by a row, closes it before normal
		// handling.
		dismiss();
		return super.onTouchEvent(event);
	}
}
