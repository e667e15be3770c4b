/*
 * A RelativeLayout whose background resource id comes from the themeBackGround styleable when it
 * is built, and is applied again whenever setTheme runs. setBackgroundResourceId swaps the id and
 * applies it at once.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tiger.unfamous.R;

/**
 * 支持换肤功能的RelativeLayout
 */
public class ThemeRelativeLayout extends RelativeLayout {
    private int mBackGroundId;

    public ThemeRelativeLayout(Context context) {
        this(context, null);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.themeBackGround, defStyle, 0);
        // Index 0 is the first attribute in the styleable; when it is absent the id is 0, and
        // setBackgroundResource(0) removes the background.
        mBackGroundId = a.getResourceId(0, 0);
        setTheme();
        a.recycle();
    }

    public void setBackgroundResourceId(int resourceID) {
        mBackGroundId = resourceID;
        setTheme();
    }

    public void setTheme() {
        // The current drawable is cleared before the resource is set, so if the resource fails to
        // load the exception is only printed and the layout is left with no background.
        try {
            setBackgroundDrawable(null);
            setBackgroundResource(mBackGroundId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
