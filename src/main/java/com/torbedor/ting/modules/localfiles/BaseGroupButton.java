/*
 * Base class for a single-choice group whose CompoundButton_EX children sit in mLayout, which
 * subclasses must create and fill before any selection method runs. mCurSelectedId is a child
 * position and also indexes mValueNames and mItemsValue, so those arrays must follow the child
 * order. A click checks the clicked child and unchecks the rest, and notifies the listener only
 * when the index changes. The reported value is the mItemsValue entry if that array is set, else
 * the name, else the index.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**	
 * 单选组控件
 * 
 */
public abstract class BaseGroupButton extends ThemeRelativeLayout {
	/** 布局管理 */
	protected LinearLayout mLayout;
	/** 选项名称集 */
	protected CharSequence[] mValueNames;
	/** 状态改变监听者 */
	protected Listener_CompoundChange mChangeListener;
	/** 当前选中项 */
	protected int mCurSelectedId;
	/**
	 * Optional array of values parallel to the children. When set, it takes priority over the
	 * names as the reported value.
	 */
	protected Object[] mItemsValue;
	/** 消息记号 */
	protected static final int MSG_SEEK_ONCLIK = 1;
	/** 选项点击：选中被点项，选中项变化时通知监听者 */
	protected View.OnClickListener mCompoundButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the child that is already selected keeps it checked and sends no callback.
			// A view not found in mLayout gives -1 and leaves mCurSelectedId unchanged.
			int index = select(v);
			if (index >= 0 && index != mCurSelectedId) {
				mCurSelectedId = index;
				if (mChangeListener != null) {
					mChangeListener.onCompoundChangeListener(BaseGroupButton.this,
							mValueNames[mCurSelectedId], mCurSelectedId,
							currValue());
				}
			}
		}
	};

	public BaseGroupButton(Context context) {
		super(context);
	}

	public BaseGroupButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseGroupButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示选项
	 * 
	 * @param bufferId选项
	 */
	public void show(int bufferId) {

	}

	public void setItemValue(Object[] itemsValue) {
		this.mItemsValue = itemsValue;
	}

	/**
	 * 
	 * @param onClickListener
	 */
	public void setCompoundChangeListener(
			Listener_CompoundChange onClickListener) {
		this.mChangeListener = onClickListener;
	}

	/**
	 * 选着CompoundButton
	 * 
	 * @param v
	 * @return 返回当前选中项，默认为-1
	 */
	protected int select(View v) {
		// The index stays -1 when v is not a child. In that case every child ends up unchecked.
		int index = -1;
		CompoundButton_EX compoundButton;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (v == compoundButton) {
				compoundButton.setChecked(true);
				index = i;
			} else {
				compoundButton.setChecked(false);
			}
		}

		return index;
	}

	/**
	 * 根据当前选中项确定当前控件的值
	 * 
	 * @return
	 */
	protected Object currValue() {
		// For example, with mItemsValue {10, 20} and index 1 this returns 20. Without values but
		// with names {"A", "B"} it returns "B". With neither array it returns the boxed Integer 1.
		return (mItemsValue != null) ? mItemsValue[this.mCurSelectedId]
				: (mValueNames == null) ? this.mCurSelectedId
						: this.mValueNames[this.mCurSelectedId];
	}

	@Override
	public void setTheme() {

	}

	public int getSelectedIndex() {
		return this.mCurSelectedId;
	}

	public Object getCurrValue() {
		// With no selection (-1) and either array present this returns null instead of indexing at
		// -1. With neither array it returns -1.
		if (mCurSelectedId < 0 && (mItemsValue != null || mValueNames != null)) {
			return null;
		}
		return (Object) currValue();
	}

	public CharSequence getNameValue(int index) {
		CharSequence charSequence = null;
		// An index outside the name array, or a missing array, gives null.
		if (mValueNames != null && index >= 0 && index < mValueNames.length) {
			charSequence = this.mValueNames[index];
		}
		return charSequence;
	}

	/**
	 * 默认选 中
	 * 
	 * @param defaultChecked
	 */
	public void setDefaultByIndex(int defaultChecked) {
		CompoundButton_EX compoundButton;
		// The reset means an index outside the child range leaves nothing selected. No listener is
		// notified.
		mCurSelectedId = -1;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (i == defaultChecked) {
				compoundButton.setChecked(true);
				mCurSelectedId = i;
			} else {
				compoundButton.setChecked(false);
			}
		}
	}

	/**
	 * ItemsValue中的value值
	 * 
	 * @param defaultChecked
	 */
	public void setDefaultByValue(Object defaultChecked) {
		CompoundButton_EX compoundButton;
		mCurSelectedId = -1;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			// Matching uses defaultChecked.equals, so defaultChecked must be non-null when
			// mItemsValue is set. If several values are equal, all of them are checked and the
			// last match becomes mCurSelectedId.
			if ((mItemsValue != null)
					&& (mItemsValue.length > i)
					&& (defaultChecked
							.equals(mItemsValue[i]))) {
				compoundButton.setChecked(true);
				mCurSelectedId = i;
			} else {
				compoundButton.setChecked(false);
			}
		}
	}
	/**
	 * 根据值更新背景
	 * 
	 * @param value
	 */
	public void updateBgByValue(Object value, int backgroundId) {
		CompoundButton_EX compoundButton;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			// Every child whose value matches gets the background, not just the first.
			if ((mItemsValue != null)
					&& (mItemsValue.length > i)
					&& (value
							.equals(mItemsValue[i]))) {
				compoundButton.setBackgroundResourceId(backgroundId);
			}
		}
	}

	/**
	 * 根据索引更新背景
	 * 
	 * @param index
	 */
	public void updateBgByIndex(int index, int backgroundId) {
		CompoundButton_EX compoundButton;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (i == index) {
				compoundButton.setBackgroundResourceId(backgroundId);
			}
		}
	}

	public void invalidateChild() {

		// Any exception, for example from mValueNames having fewer entries than there are
		// children, is printed and the remaining children keep their old text.
		try {
			final int count = mLayout.getChildCount();
			CompoundButton_EX button;

			for (int i = 0; i < count; i++) {
				button = (CompoundButton_EX) mLayout.getChildAt(i);
				button.setText(mValueNames[i]);
				button.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
