/*
 * Compound view that inflates a title TextView and a button container, then fills the container
 * with one CompoundButton_EX for each entry of a string-array resource. init runs from the
 * constructor and empties the container, so show(resId) decides every button. Clicks go to
 * mCompoundButtonOnClickListener, which is inherited from BaseGroupButton. setTitleId makes the
 * title visible; otherwise it stays as the layout defines it.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

/** 按钮组
 */
public class GroupButtonCompound extends BaseGroupButton {

    private TextView mTextView;
    private LayoutInflater mInflater;

    public GroupButtonCompound(Context context) {
        this(context, null);
    }

    public GroupButtonCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // -1 means no button is selected yet.
        mCurSelectedId = -1;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.default_group_compound_btn, this, true);
        mTextView = (TextView)findViewById(R.id.setting_group_content_id);
        mLayout = (LinearLayout)findViewById(R.id.setting_compound_layout);
        setBackgroundResourceId(android.R.color.transparent);
        mLayout.removeAllViews();
    }

    public void setTitleId(int titleId) {
        mTextView.setText(titleId);
        mTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void show(int resId) {
        Context context = AppModule.getAppContext();
        mValueNames = context.getResources().getTextArray(resId);
        LinearLayout.LayoutParams layoutPara0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutPara0.weight = 1;
        layoutPara0.gravity = Gravity.CENTER;
        // Buttons are appended without clearing mLayout. With three values, the first button gets
        // the left selector, the last gets the right selector and the middle one keeps the
        // inflated layout's background.
        for (int i = 0; i < mValueNames.length; i++) {
            CompoundButton_EX btn = (CompoundButton_EX)mInflater.inflate(R.layout.default_compound_btn, null);
            btn.setColorStateList();
            btn.setOnClickListener(mCompoundButtonOnClickListener);
            // A lone button uses the common selector instead of an end-piece background.
            if (mValueNames.length == 1) {
                btn.setBackgroundResourceId(R.drawable.common_buttons_selector);
            } else {
                if (mValueNames.length - 1 == i) {
                    btn.setBackgroundResourceId(R.drawable.btn_right_selector);
                } else if (i == 0) {
                    btn.setBackgroundResourceId(R.drawable.btn_left_selector);
                }
            }
            btn.setText(mValueNames[i]);
            mLayout.addView(btn, layoutPara0);
        }
    }

}
