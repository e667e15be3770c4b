/*
 * Variant of the compound button group whose click handler reports the chosen index while every
 * button stays unchecked. The show methods build the buttons. select() walks mLayout's children to
 * find the clicked index, and mCompoundButton_EXOnClickListener then stores that index in
 * mCurSelectedId and notifies mChangeListener. Custom backgrounds and the font color are read only
 * while buttons are created, so they must be set before show is called.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

public class GroupButtonUnSelected extends GroupButtonCompound {

    /**
     * Kept here because the parent class holds its inflater in a private field.
     */
    private LayoutInflater mInflater;
    /**
     * Ignores clicks on views that select() cannot find among the children (index -1). Otherwise
     * it passes the button's text, its index and currValue() to the listener.
     */
    protected View.OnClickListener mCompoundButton_EXOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int newId = select(view);
            if (newId >= 0) {
                mCurSelectedId = newId;

                if (mChangeListener != null) {
                    mChangeListener.onCompoundChangeListener(
                            GroupButtonUnSelected.this, mValueNames[mCurSelectedId], mCurSelectedId,
                            currValue());
                }
            }

        }
    };

    // default background id:
    private static final int INVALID = -100;
    /**
     * INVALID (-100) marks a background that was not set through setBackgroundID, so show falls
     * back to the built-in selectors.
     */
    private int mBackgroundLeftID = INVALID;
    private int mBackgroundRightID = INVALID;
    private int mBackgroundCenterID = INVALID;
    /**
     * 0 keeps the layout's text color. Any other value is applied to every button created
     * afterwards.
     */
    private int mFontColor = 0;

    public void setFontColor(int id) {
        mFontColor = id;
    }

    public GroupButtonUnSelected(Context context) {
        this(context, null);
    }

    public GroupButtonUnSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes effect only for buttons built by a later show call.
     */
    public void setBackgroundID(int left, int right, int center) {
        mBackgroundLeftID = left;
        mBackgroundRightID = right;
        mBackgroundCenterID = center;
    }

    @Override
    public void show(int resId) {
        mValueNames = AppModule.getResources().getTextArray(resId);
        LinearLayout.LayoutParams layoutPara0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT widths, weight 1 shares the leftover space equally among the buttons.
        layoutPara0.weight = 1;
        int btnCount = mValueNames.length;
        for (int i = 0; i < btnCount; i++) {
            CompoundButton_EX btn = (CompoundButton_EX)mInflater.inflate(R.layout.default_compound_btn, null);
            if (mFontColor != 0)
                btn.setTextColor(mFontColor);
            btn.setOnClickListener(mCompoundButton_EXOnClickListener);
            // A single button uses the right id, or the common selector by default. With several
            // buttons, the last uses the right id and the first uses the left id, each falling
            // back to its built-in selector.
            if (mValueNames.length == 1) {
                btn.setBackgroundResourceId(mBackgroundRightID != INVALID ? mBackgroundRightID
                        : R.drawable.common_buttons_selector);
            } else {
                if (mValueNames.length - 1 == i) {
                    btn.setBackgroundResourceId(mBackgroundRightID != INVALID ? mBackgroundRightID
                            : R.drawable.btn_right_selector);
                } else if (i == 0) {
                    btn.setBackgroundResourceId(mBackgroundLeftID != INVALID ? mBackgroundLeftID
                            : R.drawable.btn_left_selector);
                } else {
                    btn.setBackgroundResourceId(mBackgroundLeftID != INVALID ? mBackgroundCenterID
                            : R.drawable.btn_right_selector);
                }
            }
            btn.setText(mValueNames[i]);
            mLayout.addView(btn, layoutPara0);
        }
    }

    /**
     * Builds every button through its constructor instead of the layout. Each button is centred
     * with 10-pixel side margins and gets the center background, or the common selector when none
     * was set.
     */
    public void show(int resId, boolean bgLeft) {
        mValueNames = AppModule.getResources().getTextArray(resId);
        LinearLayout.LayoutParams layoutPara0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutPara0.weight = 1;
        layoutPara0.gravity = Gravity.CENTER;
        layoutPara0.leftMargin = 10;
        layoutPara0.rightMargin = 10;

        int btnCount = mValueNames.length;
        for (int i = 0; i < btnCount; i++) {
            CompoundButton_EX btn = null;
            if (mFontColor != 0) {
                btn = new CompoundButton_EX(AppModule.getAppContext(), mValueNames[i], mFontColor);
            } else {
                btn = new CompoundButton_EX(AppModule.getAppContext(), mValueNames[i]);
            }
            btn.setOnClickListener(mCompoundButton_EXOnClickListener);
            btn.setText(mValueNames[i]);
            btn.setBackgroundResourceId(mBackgroundCenterID != INVALID ? mBackgroundCenterID
                    : R.drawable.common_buttons_selector);
            mLayout.addView(btn, layoutPara0);
        }

    }

    // set state:
    @Override
    protected int select(View view) {
        // Every child ends up unchecked. The return value is the clicked child's index, or -1 when
        // the view is not a child. Each child is cast to CompoundButton_EX, so mLayout must hold
        // only those.
        int id = -1;
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            CompoundButton_EX button = (CompoundButton_EX)mLayout.getChildAt(i);
            if (view == button) {
                id = i;
                button.setChecked(false);
            } else {
                button.setChecked(false);
            }
        }
        return id;
    }
}
