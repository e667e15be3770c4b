/*
 * Shows one ShelfItemData as a grid cell with its title, a cover image and a tip that gives the
 * chapter count. The constructor inflates the layout into this view and looks up the cover and
 * title views once. bindData then fills them, and it can be called again to show a different item
 * in the same cell.
 */
package com.torbedor.ting.modules.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.shelf.ShelfItemCoverView;

import tiger.unfamous.R;

public class UpdatedBookItemView extends RelativeLayout {

    private ShelfItemCoverView coverView = null;

    private TextView tvTitle = null;

    public UpdatedBookItemView(Context context) {
        super(context);
        // initialize must run before bindData, because bindData uses coverView and tvTitle without
        // checking them for null.
        initialize();
        setBackgroundResource(R.drawable.updatedbooksgrid_item_statedrawable);
    }

    /**
     * 绑定一条数据到当前视图上
     */
    public void bindData(ShelfItemData dataItem) {
        tvTitle.setText(dataItem.getTitle());

        // 初始化封面首先，可能会有本地的，也可能没有
        try {
            // The item's default cover goes on first, so a cover still shows when no local file
            // exists at the title's cover path; a cached or local bitmap replaces it when one is
            // found.
            coverView.setCoverBitmap(dataItem.getDefaultCoverResId());
            String localCoverPath = PATH.getCoverPath(dataItem.getTitle());
            Bitmap bmpSys = BitmapCache.Instance.getFileImageOrCache(
                    localCoverPath);
            if (null != bmpSys) {
                // 有本地图片，则显示之
                coverView.setCoverBitmap(bmpSys);
            }
        } catch (Exception e) {
            // If any step in the try throws, including building the cover path, the cover falls
            // back to the generic book drawable and not to the item's own default.
            coverView.setCoverBitmap(R.drawable.book);
        }

        // 设置更新提示
        coverView.showUpdatedTipArea(dataItem.getChaptersNum() + "集");

    }

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the layout's children to this view, so findViewById on
        // the returned root finds them.
        View viewRoot = inflater.inflate(
                R.layout.ctl_updated_book_itemview, this);

        coverView = (ShelfItemCoverView) viewRoot
                .findViewById(R.id.ctlMediaCover);
        tvTitle = (TextView) viewRoot.findViewById(R.id.tvTitle);
    }
}
