/*
 * A list footer with previous-page, next-page and page-selector controls inflated from a layout.
 * The constructor wires each control's click to the matching Runnable of the bound DataModel,
 * which is looked up at click time. bindData can therefore be called or replaced after
 * construction, but it must be set, with non-null callbacks, before the first click. The enable
 * setters and setPageSelectorText let the owner show the current paging state.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tiger.unfamous.R;

/**
 * 列表页脚控件
 */
public class SimplePageFooter extends RelativeLayout {
    private DataModel dataModel;
    private View btnPrePage;
    private View btnNextPage;
    private TextView tvPageSelector;
    private View pageSelector;

    /** constructor */
    public SimplePageFooter(Context context) {
        super(context);
        initialize();
    }

    /**
     * 绑定数据源
     */
    public void bindData(DataModel dataModel) {
        // Replaces the callbacks for all three controls at once; no view changes.
        this.dataModel = dataModel;
    }

    /** 设置页码选择器文字 */
    public void setPageSelectorText(String text) {
        tvPageSelector.setText(text);
    }

    /** define data model */
    public static class DataModel {
        /**
         * Plain holder of the three click callbacks; the fields are public and can be reassigned
         * after construction.
         */
        public DataModel(Runnable onPrePageClick, Runnable onNextPageClick,
                         Runnable onPageSelectorClick) {
            this.onPrePageClick = onPrePageClick;
            this.onNextPageClick = onNextPageClick;
            this.onPageSelectorClick = onPageSelectorClick;
        }

        /** 点击回调 */
        public Runnable onPrePageClick;
        public Runnable onNextPageClick;
        public Runnable onPageSelectorClick;
    }

    /**
     * initialize, layout
     */
    private void initialize() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View items = factory.inflate(R.layout.ctl_playlist_footer, this);

        btnPrePage = items.findViewById(R.id.btnPrePage);
        btnPrePage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Dereferences dataModel and its Runnable with no null check, then runs it inside
                // the click.
                dataModel.onPrePageClick.run();
            }
        });

        btnNextPage = items.findViewById(R.id.btnNextPage);
        btnNextPage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dataModel.onNextPageClick.run();
            }
        });

        tvPageSelector = (TextView) items.findViewById(R.id.tvPageSelector);
        // The selector's click target is btnPageSelector, while its text lives in the separate
        // tvPageSelector.
        pageSelector = items.findViewById(R.id.btnPageSelector);
        pageSelector.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dataModel.onPageSelectorClick.run();
            }
        });
    }


    /**
     * A disabled view does not perform clicks, so onPrePageClick cannot run while disabled.
     */
    public void setPreButtonEnable(boolean enable) {
        btnPrePage.setEnabled(enable);
    }

    public void setNextButtonEnable(boolean enable) {
        btnNextPage.setEnabled(enable);
    }
}
