/*
 * Shows a popup list of storage roots and folders from a shared LinkedList of TreeItem, drawn by
 * the inner TreeAdapter, which reads that list directly. Each constructor calls onCreate to bind
 * the ListView and adapter. init then puts the root rows at the front: the storage card, the
 * library folder and, if a saved preference path still exists, that path. addItems and the two
 * remove methods edit the same list; addItems needs a later notifyDataChanged to redraw, while the
 * remove methods refresh on their own. setOnItemClickListener needs mListView, which onCreate
 * assigns, and hands each clicked row to the OnItemPathListener.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.modules.data.PATH;

import java.io.File;
import java.util.LinkedList;

import tiger.unfamous.R;

/**
 * Popup listing storage roots and folders for picking a path; the tree is a flat list whose rows
 * are indented by itemLevel.
 */
public class PopWindowFilePathTree extends BasePopWindow {

    /**
     * One row of the list: isRoot picks the storage icon and the unindented padding in getView,
     * while itemLevel is kept for callers such as getLastItem and does not affect drawing.
     */
    public static class TreeItem {
        public String itemName;
        public int itemLevel;
        public String itemPath;
        public boolean isRoot;
    }

    private ListView mListView;
    private OnItemPathListener mOnItemPathListener;
    private Context mContext;
    private LinkedList<TreeItem> mItems;
    private TreeAdapter mTreeAdapter;
    /**
     * Picks the preference key that init reads: "localSettingImagePath" when true,
     * "localSettingPath" when false.
     */
    private boolean mIsCover;

    /**
     * The given list is stored as is and may be null; init and addItems create a list only when
     * none is held.
     */
    public PopWindowFilePathTree(View viewCreate, LinkedList<TreeItem> items,
                                 Context context, boolean isCover) {
        super(viewCreate);
        this.mContext = context;
        this.mItems = items;
        this.mIsCover = isCover;
        onCreate(viewCreate);
    }

    public void init() {
        // 根据配置文件，确定显示哪个树根;

        if (mItems == null) {
            mItems = new LinkedList<TreeItem>();
        }

        // When no path is saved, the empty default makes the check below treat it as absent.
        String file_name = "";
        if (mIsCover) {
            file_name = SPHelper.getInstance().getString(
                    "localSettingImagePath", "");
        } else {
            file_name = SPHelper.getInstance().getString(
                    "localSettingPath", "");
        }

        File file = new File(file_name);
        // A saved path that is empty or no longer exists on disk is written back as empty, so it
        // is dropped from the preference and gets no row.
        if (file_name.equals("") || file.exists() == false) {
            if (mIsCover) {
                SPHelper.getInstance().setString(
                        "localSettingImagePath", "");
            } else {
                SPHelper.getInstance().setString(
                        "localSettingPath", "");
            }
        } else {
            TreeItem myPathItem = new TreeItem();

            myPathItem.isRoot = true;
            myPathItem.itemName = AppModule.getResources().getString(
                    R.string.file_my_path);
            myPathItem.itemLevel = 0;
            myPathItem.itemPath = file_name;
            // Added at index 0 before the two roots below, which are also added at index 0, so the
            // final order is storage card, library, saved path, then any rows passed to the
            // constructor.
            mItems.add(0, myPathItem);

        }

        TreeItem sdCardItem = new TreeItem();
        sdCardItem.isRoot = true;
        sdCardItem.itemName = AppModule.getString(R.string.storage_card);
        sdCardItem.itemLevel = 0;
        sdCardItem.itemPath = PATH.getSdcardPath();

        TreeItem myPathItem = new TreeItem();
        myPathItem.itemLevel = 0;
        myPathItem.isRoot = true;
        if (mIsCover) {

            myPathItem.itemName = AppModule.getResources().getString(
                    R.string.file_my_library);
            myPathItem.itemPath = PATH.getBookDir();
        } else {
            myPathItem.itemName = AppModule.getResources().getString(
                    R.string.file_my_library);
            myPathItem.itemPath = PATH.getBookDir();
        }
        // Adding the library row before the storage card row puts the storage card at the top.
        mItems.add(0, myPathItem);
        mItems.add(0, sdCardItem);

        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onCreate(View viewCreate) {
        setAnimationStyle(android.R.anim.fade_in);
        setBackgroundDrawable(new BitmapDrawable());

        mListView = (ListView) viewCreate.findViewById(R.id.file_local_path_list_id);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setFastScrollEnabled(true);
        mListView.setCacheColorHint(0);
        // A transparent selector and a zero cache colour hint keep a pressed or scrolling row from
        // being drawn over a solid highlight.
        mListView.setSelector(new ColorDrawable(0x00000000));
        mTreeAdapter = new TreeAdapter();
        mListView.setAdapter(mTreeAdapter);
    }

    public PopWindowFilePathTree(View contentView, int width, int height) {
        super(contentView, width, height);
        onCreate(contentView);
    }

    public PopWindowFilePathTree(View contentView, int width, int height,
                                 boolean focusable) {
        super(contentView, width, height, focusable);
        onCreate(contentView);
    }

    @Override
    public void onClick(View viewClick) {
    }

    @Override
    public void dismissWindow(View parent, MotionEvent event) {

    }

    @Override
    public void setTheme() {

    }

    /**
     * Gives null only when no list was ever created; an existing list must not be empty.
     */
    public TreeItem getFristItem() {
        return mItems == null ? null : mItems.getFirst();
    }

    /**
     * isFrist true adds at the front, false adds at the end. Nothing redraws until
     * notifyDataChanged is called.
     */
    public void addItems(TreeItem item, boolean isFrist) {
        if (mItems == null) {
            mItems = new LinkedList<TreeItem>();
        }
        if (isFrist) {
            mItems.addFirst(item);
        } else {
            mItems.addLast(item);
        }
    }

    public void notifyDataChanged() {
        if (mTreeAdapter != null) {
            mTreeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first row whose itemPath equals path, so every row must have a non-null
     * itemPath. Breaking right after the remove ends the for-each before its iterator runs over
     * the changed list. The first visible position is saved before the change and restored after
     * the refresh, so the list does not jump to the top.
     */
    public void removeByPath(String path) {
        int pos = mListView.getFirstVisiblePosition();
        if (mItems != null) {
            for (TreeItem item : mItems) {
                if (item.itemPath.equals(path)) {
                    mItems.remove(item);
                    break;
                }
            }
            if (mTreeAdapter != null) {
                mTreeAdapter.notifyDataSetChanged();
                mListView.setSelection(pos);
            }
        }
    }

    /**
     * TreeItem does not override equals, so contains and remove match this exact object, not
     * another row with the same path.
     */
    public void removeByItem(TreeItem item) {
        int pos = mListView.getFirstVisiblePosition();
        if (mItems != null) {
            if (mItems.contains(item)) {
                mItems.remove(item);
            }
            if (mTreeAdapter != null) {
                mTreeAdapter.notifyDataSetChanged();
                mListView.setSelection(pos);
            }
        }
    }

    private int mLevelMax;

    /**
     * Stores the magnitude only, so setMax(-3) and setMax(3) both keep 3.
     */
    public void setMax(int level) {
        this.mLevelMax = Math.abs(level);
    }

    /**
     * Returns the level of the last row, or 0 when no list exists. An existing list must not be
     * empty.
     */
    public int getLastItem() {
        if (mItems != null) {
            return mItems.get(mItems.size() - 1).itemLevel;
        }
        return 0;
    }

    public void setOnItemClickListener(OnItemPathListener onItemClickListener) {
        this.mOnItemPathListener = onItemClickListener;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked position is turned into its TreeItem through the adapter, which
                // indexes the same mItems list.
                TreeItem item = (TreeItem) mTreeAdapter.getItem(position);
                mOnItemPathListener.onRecItem(item);
            }
        });
    }

    /**
     * Reads mItems on every call, so list edits appear after notifyDataSetChanged.
     */
    class TreeAdapter extends BaseAdapter {

        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        public Object getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through the Holder kept in its tag. Root rows get a left padding of
         * 10, and other rows get the folder icon's intrinsic width plus 10; a 48-pixel icon gives
         * a 58-pixel indent. The layout params are rebuilt each time so the height always comes
         * from the item-height dimension.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TreeItem pathItem = mItems.get(position);
            Holder mHolder = null;
            if (convertView == null) {
                mHolder = new Holder();

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.file_path_item, null);

                mHolder.imageView = (ImageView) convertView.findViewById(R.id.path_item_img);
                mHolder.textView = (TextView) convertView.findViewById(R.id.path_item_text);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            mHolder.textView.setText(pathItem.itemName);
            if (pathItem.isRoot) {
                mHolder.imageView.setBackgroundResource(R.drawable.local_sd);
                convertView.setPadding(10, 5, 10, 5);
            } else {
                mHolder.imageView
                        .setBackgroundResource(R.drawable.local_folder);
                int w = mHolder.imageView.getBackground()
                        .getIntrinsicWidth();
                convertView.setPadding(w + 10, 5, 10, 5);
            }
            // A newly inflated view needs its Holder in the tag so a later reuse can find the
            // views without another findViewById.
            convertView.setTag(mHolder);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            lp.height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.layout_local_filelist_tree_item_height);
            convertView.setLayoutParams(lp);
            return convertView;
        }
    }

    class Holder {
        public ImageView imageView;
        public TextView textView;
    }

    public interface OnItemPathListener {
        void onRecItem(TreeItem item);
    }
}
