/*
 * A RelativeLayout-based toggle button whose icon and label switch between normal and pressed
 * resources, while the background drawable stays fixed. The constructor inflates the child views,
 * reads the MergedImageButton attributes into them and starts in the Normal state. onTouchEvent
 * drives a state machine over Normal, Pressed and Checked. A press shows Pressed and remembers the
 * prior state, and a release toggles between Normal and Checked and fires the matching callback.
 * Dragging off the view or a cancel restores the prior state without toggling.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.IDispose;
import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

/**
 * 可以切换的图标按钮控件<br/>
 * 图标会显示两个状态, 背景不显示状态,具体处理手段是切换图标和文字的颜色<br/>
 */
public class SimpleMergedImageButton extends RelativeLayout implements
        IDispose {

    // attributes
    public int imageSource; // 图标source
    public int imagePressedsource;
    private int text; // 文字资源
    private float textSize; // 文字size
    private int textColor; // 切换正常色
    private int textPressedColor; // 选中后颜色

    private ImageView ivItemIcon;
    private TextView tvItemText;

    /**
     * Last handled MotionEvent action, -1 before any touch; used to ignore repeats of the same
     * action.
     */
    private int lastTouchAction = -1;

    // 当前view状态和前一个view状态(用来在touch取消的时候恢复状态用)
    private EnumViewState viewState;
    /**
     * Saved on ACTION_DOWN, so a cancelled or dragged-out press can return to it and a real
     * release can toggle from it.
     */
    private EnumViewState previousViewState;

    // 回调
    private Runnable onChecked;
    private Runnable onUnChecked;

    // 共通: 有取消状态标志
    private boolean isThisTouchSequenceFaked;

    public SimpleMergedImageButton(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initialize must run before applyTheme, which writes into the inflated text view.
        // changeViewState(Normal) runs afterwards so that it shows the icon and colours read from
        // the attributes.
        initialize();
        applyTheme(attrs, defStyleAttr);
        changeViewState(EnumViewState.Normal);
        setBackgroundResource(R.drawable.playlist_menu_btn);
    }

    public SimpleMergedImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // 特殊处理: 拖出控件范围,相当于取消触屏处理
        if (action == MotionEvent.ACTION_MOVE
                && !((event.getY() >= 0 && (event.getX() >= 0 && (event.getX() <= getWidth() || getWidth() <= 0))))) {
            // Reached when a MOVE passes the top, left or right edge; a width of 0 or less skips
            // the right-edge test. Only an active press is reverted.
            if (viewState == EnumViewState.Pressed) {
                // Marks the sequence so that the coming ACTION_UP does not toggle.
                isThisTouchSequenceFaked = true;
                changeViewState(previousViewState);
            }
        }
        // action无变化,不处理
        if (action == lastTouchAction) {
            // Consecutive events with the same action, such as a stream of MOVEs, stop here after
            // the bounds check above has already run.
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            isThisTouchSequenceFaked = false;
            previousViewState = viewState;
            changeViewState(EnumViewState.Pressed);
        } else if (action == MotionEvent.ACTION_UP) {
            // 非移动取消的Touch Sequence, 才允许真的执行操作
            if (!isThisTouchSequenceFaked) {
                // 恢复按下前的状态再切换
                viewState = previousViewState;
                // Example: from Normal, DOWN shows Pressed and saves Normal; UP restores Normal,
                // onThisToggle turns it into Checked and runs onChecked. The next tap goes from
                // Checked to Normal and runs onUnChecked.
                onThisToggle();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (viewState == EnumViewState.Pressed) {
                changeViewState(previousViewState);
            }
        }
        lastTouchAction = action;
        return true;
    }

    public void setUnCheckedListener(Runnable onUnCheckedListener) {
        this.onUnChecked = onUnCheckedListener;
    }

    public void setCheckedListener(Runnable onCheckedListener) {
        this.onChecked = onCheckedListener;
    }

    /** 切换按钮状态 */
    public void changeViewState(EnumViewState toState) {
        // Any exception while updating the views is logged with tag "tr" and not rethrown;
        // viewState is already assigned by then.
        try {
            this.viewState = toState;
            switch (toState) {
                case Normal:
                    ivItemIcon.setImageResource(imageSource);
                    tvItemText.setTextColor(textColor);
                    break;
                // Pressed and Checked look identical; only Normal uses the plain resources.
                case Pressed:
                    ivItemIcon.setImageResource(imagePressedsource);
                    tvItemText.setTextColor(textPressedColor);
                    break;
                case Checked:
                    ivItemIcon.setImageResource(imagePressedsource);
                    tvItemText.setTextColor(textPressedColor);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
    }

    @Override
    public void dispose() {
        // do nothing
    }

    public void onThisToggle() {
        // Flips only between Checked and Normal, and the callbacks run after the views are
        // updated. Because the method is public, a direct call toggles without any touch.
        this.viewState = getToggledCurrentViewState();
        changeViewState(viewState);
        if (viewState == EnumViewState.Checked) {
            if (onChecked != null) {
                onChecked.run();
            }
        } else if (viewState == EnumViewState.Normal) {
            if (onUnChecked != null)
                onUnChecked.run();
        } else {
            throw new RuntimeException(
                    "simple merged image button::onThisToggle, unknown state");
        }
    }

    /** 读取属性 */
    private void applyTheme(AttributeSet attrs, int defStyleAttr) {
        try {
            Context context = getContext();
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.MergedImageButton, defStyleAttr, 0);
            // Styleable indices: 0 text, 1 text-size dimension, 2 normal colour, 3 pressed colour,
            // 4 icon, 5 pressed icon. Colour attributes hold resource ids, which are resolved to
            // colour values below.
            imageSource = a.getResourceId(4, 0);
            imagePressedsource = a.getResourceId(5, 0);
            textColor = a.getResourceId(2, 0);
            textColor = getContext().getResources().getColor(textColor);
            textPressedColor = a.getResourceId(3, 0);
            textPressedColor = getContext().getResources().getColor(
                    textPressedColor);
            text = a.getResourceId(0, 0);
            // The dimension is converted to whole pixels and applied with COMPLEX_UNIT_PX, so it
            // is not scaled a second time.
            textSize = getResources()
                    .getDimensionPixelSize(a.getResourceId(1, 0));
            // 应用到控件
            tvItemText.setText(text);
            tvItemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            a.recycle();
        } catch (Exception ex) {
            // On failure, fields read before the error keep their values and the rest stay 0.
            LogRoot.error("tr", ex);
        }
    }

    /** initialize */
    private void initialize() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        // Inflates with this view as the root, so the icon and text become its children.
        View items = factory.inflate(R.layout.ctl_merged_button_old, this);
        ivItemIcon = (ImageView) items.findViewById(R.id.ivItemIcon);
        tvItemText = (TextView) items.findViewById(R.id.tvItemText);
    }

    /** 获得当前控件的state切换后的结果,比如 判断状态一,给出状态N */
    private EnumViewState getToggledCurrentViewState() {
        if (viewState == EnumViewState.Checked) {
            return EnumViewState.Normal;
        } else {
            return EnumViewState.Checked;
        }
    }

}
