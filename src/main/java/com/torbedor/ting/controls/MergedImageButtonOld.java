/*
 * Image-and-text button with Normal, Pressed and Checked looks that can join a named radio-style
 * group held in a static map shared by all its instances. Layout attributes load the images,
 * colors, text, size and group name, and the constructor then shows the Normal look. A touch that
 * goes down and comes up without leaving the button checks it, runs its checked callback, and
 * returns each other member of the group to Normal while running that member's unchecked callback.
 * dispose removes the button from its group again.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.IDispose;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tiger.unfamous.R;

/**
 * 可带组的可定义图片文字按钮
 * 
 */
public class MergedImageButtonOld extends RelativeLayout implements IDispose {
	private int text;// 文字
	private float textSize;// 文字大小
	private int textColor;// 文字颜色

	private int imageSource;// 图片资源

	private ImageView ivItemIcon;
	private TextView tvItemText;

	private int imagePressedsource;// 图片资源
	private int textPressedColor;// 文字颜色

	private int lastTouchAction = -1;

	private EnumViewState viewState;

	/**
	 * 当点击时直接执行
	 */
	private Runnable onChecked;

	private Runnable onUnChecked;

	/**
	 * 所处的组名
	 */
	private String groupname;

	private EnumViewState previousViewState;

	private boolean isThisTouchSequenceFaked;

	/**
	 * Group name to member buttons; a button remains here until dispose or removeGroupButtons
	 * removes it.
	 */
	private static Map<String, Set<MergedImageButtonOld>> groupsButtons = new HashMap<String, Set<MergedImageButtonOld>>();

	public MergedImageButtonOld(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Order matters: applyTheme fills the text view that initialize inflates, and the final
		// changeViewState uses both.
		initialize();
		applyTheme(attrs, defStyle);

		changeViewState(EnumViewState.Normal);
	}

	public static void removeGroupButtons(String groupname) {
		groupsButtons.remove(groupname);
	}

	public MergedImageButtonOld(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int currentTouchAtion = event.getAction();
		// Dragging past the left, top or right edge (right only once width is non-zero) while
		// pressed restores the earlier look and marks the gesture so the up is ignored; moving
		// below the bottom is not checked.
		if (MotionEvent.ACTION_MOVE == currentTouchAtion
				&& (event.getY() < 0 || event.getX() < 0 || (event.getX() > getWidth() && getWidth() > 0))
				&& viewState == EnumViewState.Pressed) {
			// 如果超出
			isThisTouchSequenceFaked = true;
			changeViewState(previousViewState);
		}
		// Repeated identical actions are skipped, so only the first of several moves reaches the
		// switch, while the edge test above sees each event.
		if (currentTouchAtion != lastTouchAction) {
			lastTouchAction = currentTouchAtion;
			switch (lastTouchAction) {
			case MotionEvent.ACTION_DOWN:
				isThisTouchSequenceFaked = false;
				// Kept so a cancel or an outward drag can put back the look shown before the
				// press, such as Checked.
				previousViewState = viewState;
				changeViewState(EnumViewState.Pressed);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (viewState == EnumViewState.Pressed) {
					changeViewState(previousViewState);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!isThisTouchSequenceFaked) {
					onThisChecked();
				}
			}
		}
		// Returning true claims the whole gesture for this button.
		return true;
	}

	public void setUnCheckedListener(Runnable action) {
		onUnChecked = action;
	}

	public void setCheckedListener(Runnable clickAction) {
		onChecked = clickAction;
	}

	/**
	 * 将状态更改为某个状态
	 * 
	 * @param viewState
	 *            图片文字按钮的状态
	 */
	public void changeViewState(EnumViewState viewState) {
		this.viewState = viewState;
		switch (viewState) {
		case Normal:
			ivItemIcon.setImageResource(imageSource);
			tvItemText.setTextColor(textColor);

			setBackgroundResource(R.drawable.menu_btn);
			break;
		// Pressed and Checked draw identically, so a checked button still looks pressed.
		case Pressed:
			ivItemIcon.setImageResource(imagePressedsource);
			tvItemText.setTextColor(textPressedColor);

			setBackgroundResource(R.drawable.menu_btn_f);

			break;
		case Checked:
			ivItemIcon.setImageResource(imagePressedsource);
			tvItemText.setTextColor(textPressedColor);

			setBackgroundResource(R.drawable.menu_btn_f);
			break;
		}
	}

	@Override
	public void dispose() {
		// Only removes this button from its group's set; nothing happens without a group name.
		if (!TextUtils.isEmpty(groupname) && groupsButtons.containsKey(groupname))
			groupsButtons.get(groupname).remove(this);
	}

	public void onThisChecked() {
		// The checked look is set before onChecked runs; each other member then gets Normal and
		// its onUnChecked, whatever its state was.
		changeViewState(EnumViewState.Checked);

		if (null != onChecked) {
			onChecked.run();
		}

		if (!TextUtils.isEmpty(groupname)) {
			Set<MergedImageButtonOld> btns = groupsButtons.get(groupname);
			if (btns != null) {
				for (Iterator iterator = btns.iterator(); iterator.hasNext();) {
					MergedImageButtonOld mergedImageButton = (MergedImageButtonOld) iterator
							.next();
					if (mergedImageButton == MergedImageButtonOld.this)
						continue;

					mergedImageButton.changeViewState(EnumViewState.Normal);

					if (null != mergedImageButton.onUnChecked)
						mergedImageButton.onUnChecked.run();
				}
			}
		}
	}

	private void applyTheme(AttributeSet attrs, int defStyle) {
		Context context = getContext();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MergedImageButton, defStyle, 0);

		// Indexes 4 and 5 give the two images, 2 and 3 color resources, 0 the text and 1 a size
		// resource. Colors and size are resolved at once, so those attributes must refer to
		// existing resources.
		imageSource = a.getResourceId(4, 0);
		imagePressedsource = a.getResourceId(5, 0);

		textColor = a.getResourceId(2, 0);
		textColor = getContext().getResources().getColor(textColor);

		textPressedColor = a.getResourceId(3, 0);

		textPressedColor = getContext().getResources().getColor(
				textPressedColor);

		text = a.getResourceId(0, 0);

		textSize = getResources().getDimensionPixelSize(
				a.getResourceId(1, 0));

		tvItemText.setText(text);
		tvItemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// A group set is made the first time a name appears and shared by every later button using
		// it.
		if (a.hasValue(6)) {
			groupname = a.getString(6);

			if (!groupsButtons.containsKey(groupname))
				groupsButtons.put(groupname,
						new HashSet<MergedImageButtonOld>());

			groupsButtons.get(groupname).add(this);
		}
		// Recycled after the last read, as TypedArray requires.
		a.recycle();
	}

	private void initialize() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates ctl_merged_button_old into this layout, which must hold ivItemIcon and
		// tvItemText.
		View parentView = inflater.inflate(R.layout.ctl_merged_button_old, this);

		ivItemIcon = (ImageView) parentView.findViewById(R.id.ivItemIcon);
		tvItemText = (TextView) parentView.findViewById(R.id.tvItemText);
	}
}
