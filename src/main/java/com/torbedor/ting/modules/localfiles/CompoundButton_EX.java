/*
 * A CompoundButton that stores a background resource id and can apply it again later through
 * setTheme, plus helpers for text colour and for putting a single drawable on one side of the
 * text. The XML constructor reads the background from the first attribute of the themeBackGround
 * styleable. setBackgroundResourceId stores an id and applies it at once. Several overrides just
 * pass the call on to the superclass. The nested OnSwitchListener interface is only declared here.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.torbedor.ting.base.AppModule;

import tiger.unfamous.R;

public class CompoundButton_EX extends CompoundButton {
    /**
     * A value of 0 means no stored background, and setTheme then leaves the current background
     * alone.
     */
    private int mBackGroundId;
    public CompoundButton_EX(Context context) {
        super(context);
    }

    /**
     * constructor method
     * @param context
     * @param str
     */
    public CompoundButton_EX(Context context, CharSequence str) {
        // With a null AttributeSet, no XML attributes or themeBackGround lookup apply, so
        // mBackGroundId stays 0.
        super(context, null);
        if (str != null && !str.equals("")) {
            setText(str);
        }
        setGravity(Gravity.CENTER);
        // Only this constructor forces a single line. The colour constructor below leaves wrapping
        // as it is.
        setSingleLine();
    }

    /**
     * constructor method
     * @param context
     */
    public CompoundButton_EX(Context context, CharSequence str, int colorId) {
        super(context, null);
        if (str != null && !str.equals("")) {
            setText(str);
        }
        // colorId must be a colour resource id. It is resolved through AppModule's resources, not
        // through the given context.
        this.setTextColor(AppModule.getResources().getColor(colorId));
        setGravity(Gravity.CENTER);
    }

    /**
     * constructor method
     * @param context
     * @param attrs
     */
    public CompoundButton_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is the first attribute of the styleable. Unless hasValue confirms it,
        // mBackGroundId stays 0 and setTheme is not called.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround,0,0);
            if(array.hasValue(0)){
                mBackGroundId = array.getResourceId(0, 0);
                setTheme();
            }
        array.recycle();
    }
    // Sub-class override.
    public void setColorStateList() {

    };

    /**
     * set the color of text
     * @param id
     */
    public void setColorStateList(int id) {
        // id must name a colour state list resource, so the text colour can change with the
        // checked and pressed states.
        setTextColor(this.getContext().getResources().getColorStateList(id));
    }

    public void setTextSize(int size) {
        // This passes through TextView.setTextSize(float), so size is in scaled pixels.
        super.setTextSize(size);
    }

    /**
     * set button drawable
     */
    @Override
    public void setButtonDrawable(int resid) {
        super.setButtonDrawable(resid);
    }

    /**
     * set drawable of button
     * @param d the drawable of button
     */
    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(d);
    }

    /**
     * set background resource
     */
    public void setBackgroundResourceId(int resid) {
        mBackGroundId = resid;
        // The id is stored before it is applied, so a later setTheme() applies this same
        // background again.
        setTheme();
    }

    // reset this theme
    public void setTheme() {
        if(mBackGroundId != 0){
            setBackgroundResource(mBackGroundId);
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

    }

    /**
     * Sets the Drawables (if any) to appear next to the checkbox.
     * 
     */
    public void setGravityDrawable(int gravity, int drawableResId) {
        // setCompoundDrawables uses the bounds it is given and does not measure them itself. Each
        // drawable is therefore sized to its minimum, for example a 24×24 rectangle from (0,0).
        Drawable drawable = getResources().getDrawable(drawableResId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                .getMinimumHeight());
        // Each branch replaces all four compound drawables, so only one side keeps a drawable.
        // Gravity.CENTER, and any value not listed, leaves the existing drawables unchanged.
        switch (gravity) {
            case Gravity.TOP:
                setCompoundDrawables(null, drawable, null, null);
                break;
            case Gravity.LEFT:
                setCompoundDrawables(drawable, null, null, null);
                break;
            case Gravity.CENTER:
    
                break;
            case Gravity.RIGHT:
                setCompoundDrawables(null, null, drawable, null);
                break;
            case Gravity.BOTTOM:
                setCompoundDrawables(null, null, null, drawable);
                break;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    // on the listener
    public interface OnSwitchListener {
        // OnSwitched method.
        void onSwitchedListener(boolean checked, View view);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
