/*
 * A single tab header with a title and a cursor view. bindData keeps the TabItemData and shows its
 * tab name. setCursorBarVisibility switches between the selected and unselected looks by showing
 * the cursor and applying FakeTextStyleToolkit styles to the title.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.modules.common.FakeTextStyleToolkit;

import tiger.unfamous.R;

public class TabItemView extends RelativeLayout {
    // data binding
    private TabItemData<? extends Object> itemData;
    private TextView tvTabTitle;
    private View pageCursor;

    public TabItemView(Context context) {
        super(context);
        initialize();
    }

    /** data accessor */
    public TabItemData<? extends Object> getItemData() {
        // Null until bindData is called.
        return itemData;
    }

    /** data binding */
    public void bindData(TabItemData<? extends Object> itemData) {
        // 设置逻辑标志位
        this.itemData = itemData;

        // 应用到控件上
        tvTabTitle.setText(itemData.getTabName());
    }

    /** 设置当前控件被点中时候的状态 */
    public void setCursorBarVisibility(boolean visible) {
        // INVISIBLE keeps the cursor's space, so the tab's layout does not shift when the
        // selection changes.
        pageCursor.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            FakeTextStyleToolkit.applyTabCheckedStyle(tvTabTitle);
        } else {
            FakeTextStyleToolkit.applyTabUncheckedStyle(tvTabTitle);
        }
    }

    /** 设置页面文字大小 */
    public void setTextSizeInPx(int sizeInPx) {
        // The pixel unit uses the value as given, with no scaled-density conversion.
        tvTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
    }

    private void initialize() {
        // XML定义布局
        LayoutInflater factory = LayoutInflater.from(getContext());
        View items = factory.inflate(R.layout.ctl_tabitem, this);
        tvTabTitle = (TextView) items.findViewById(R.id.tvTabTitle);
        pageCursor = items.findViewById(R.id.pageCursor);
    }
}
