/*
 * Backs a file list whose ArrayList<FileItem> mixes label rows, which act as section headers, with
 * file and directory rows. getView renders label rows itself; other rows get an edit-mode view
 * only when the display mode is 1, and in any other mode getView hands back the convertView it
 * received. mCheckedCount tracks the rows whose mSelected flag is set, and the selection methods
 * reset or recount it. Row and delete taps pass the FileItem to the Action handlers, which must be
 * set beforehand. The item list is shared with its owner and AdapterFast by reference.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.modules.config.PlayerBehavior;

import java.io.File;
import java.util.ArrayList;

import tiger.unfamous.R;

public class AdapterLocalFile extends BaseAdapter {
    /**
     * Of the values seen here, only 1 selects edit-mode rows.
     */
    private int mModeDisplay = 2;

    protected Context mContext;
    protected ArrayList<FileItem> mItems;
    protected LayoutInflater mInflater = null;

    /**
     * The number of selected rows, changed by selectedAll, invertSelection, remove and
     * changeCheckedCount.
     */
    private int mCheckedCount;

    private Action<FileItem> onItemClickHandler;

    private Action<FileItem> onDeleteItemHandler;

    public AdapterLocalFile(Context context, ArrayList<FileItem> items, int mode) {
        // The list is stored, not copied, so removals here change the caller's list.
        mItems = items;
        this.mModeDisplay = mode;
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<FileItem> items) {
        // Sends no notification; callers must call notifyDataSetChanged themselves.
        mItems = items;
    }

    public ArrayList<FileItem> getItems() {
        return mItems;
    }

    public void changeCheckedCount(int count) {
        mCheckedCount -= count;
        // The count is clamped at zero, so 2 checked minus 5 gives 0 rather than -3.
        mCheckedCount = mCheckedCount <= 0 ? 0 : mCheckedCount;
    }

    /**
     * Removes the row, plus its label if the label is left with no rows, and decrements the count
     * if the row was selected.
     */
    public void remove(FileItem item) {
        if (mItems != null && mItems.size() > 0) {
            removeByLabel(item);
            if (item.mSelected) {
                mCheckedCount -= 1;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Counts rows that are neither labels nor directories. For example, [label, a.mp3, dir, b.amr]
     * gives 2.
     */
    public int getSize() {
        int count = 0;
        FileItem item;
        if (mItems == null)
            return count;
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            item = mItems.get(i);
            if (!item.isLabel() && !item.isDirectory()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The item must be in the list. It is removed, and its preceding label is removed too when no
     * row would remain under that label.
     */
    private void removeByLabel(FileItem item) {
        int index = mItems.indexOf(item);
        // For the last row: in [A, x], removing x finds label A before it, so both are removed and
        // the list becomes empty.
        if (index == mItems.size() - 1) {//最后一个了
            if ((index - 1) >= 0) {
                FileItem temp = mItems.get(index - 1);
                if (temp.mType == FileItem.ITEM_TYPE_LABEL) {
                    mItems.remove(index);
                    // The higher index is removed first so that index - 1 still points at the
                    // label.
                    mItems.remove(index - 1);
                } else {
                    mItems.remove(index);
                }
            } else {//上一个不存在
                mItems.remove(index);
            }
        } else if (((index - 1) >= 0) && ((index + 1) <= (mItems.size() - 1))) {
            FileItem temp = mItems.get(index - 1);
            FileItem temp1 = mItems.get(index + 1);
            if (temp.mType == FileItem.ITEM_TYPE_LABEL && temp1.mType == FileItem.ITEM_TYPE_LABEL) {
                mItems.remove(index);
                mItems.remove(index - 1);
            } else {
                mItems.remove(index);
            }
        } else {
            mItems.remove(index);
        }
    }

    /**
     * Once a row with the same full path is found, the passed item is pointed at desPath and
     * listeners are notified.
     */
    public void update(FileItem item, String desPath) {
        if (mItems != null && mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                if (item.getFullPath().equals(mItems.get(i).getFullPath())) {
                    item.setFile(new File(desPath));
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Creates the list lazily and sends no notification.
     */
    public void addItem(FileItem item) {
        if (mItems == null) {
            mItems = new ArrayList<FileItem>();
        }
        mItems.add(item);
    }

    @Override
    public int getCount() {
        return mItems != null && mItems.size() > 0 ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or the position is past the end.
        return mItems != null && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mItems != null && mItems.size() > 0 && position < mItems.size()) {
            FileItem item = mItems.get(position);
            if (item.mType == FileItem.ITEM_TYPE_LABEL) {
                convertView = getViewByLabel(position, convertView, parent);
            } else {
                // In any mode other than 1, a non-label row returns the convertView it was given.
                switch (mModeDisplay) {
                    case 1:
                        convertView = getEditModeView(position, convertView, parent);
                        break;
                    default:
                        break;
                }
            }
        }

        return convertView;
    }

    /**
     * The search starts at the item's own index, so a label row returns itself. An item not in the
     * list gives index -1, the loop does not run, and the method returns null.
     */
    public FileItem getPreviousLabel(FileItem item) {
        if (mItems != null) {
            int index = mItems.indexOf(item);
            for (int i = index; i >= 0; i--) {
                FileItem temp = mItems.get(i);
                if (temp.mType == FileItem.ITEM_TYPE_LABEL) {
                    return temp;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Only rows that canImport are selected; all other rows are cleared, and the count becomes the
     * number selected.
     */
    public void selectedAll() {
        mCheckedCount = 0;
        if (mItems != null && mItems.size() > 0) {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
                FileItem item = mItems.get(i);
                if (item.canImport()) {
                    item.mSelected = true;
                    mCheckedCount++;
                } else {
                    item.mSelected = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Inverts the selection of importable rows and recounts the checked ones.
     */
    public void invertSelection() {
        // For example, three importable rows with one selected end with two selected and a count
        // of 2. Rows that cannot be imported keep their state.
        if (mItems != null && mItems.size() > 0) {
            int count = mItems.size();
            mCheckedCount = 0;
            for (int i = 0; i < count; i++) {
                FileItem item = mItems.get(i);
                if (item.canImport()) {
                    item.mSelected = !item.mSelected;
                    if (item.mSelected) {
                        mCheckedCount++;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void clearSelectedState() {
        mCheckedCount = 0;
        if (mItems != null && mItems.size() > 0) {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
                FileItem item = mItems.get(i);
                if (item.mSelected) {
                    item.mSelected = false;
                }
            }
        }
        // Sends an invalidation rather than a change notice, and sends it even when the list is
        // empty.
        notifyDataSetInvalidated();
    }

    public void clearSelectedStateOtherByPath(String path) {
        // The count becomes 0 whether or not the row at path stays selected, and no notification
        // is sent, so callers must refresh the list themselves.
        mCheckedCount = 0;
        if (mItems != null && mItems.size() > 0) {
            int count = mItems.size();
            for (int i = 0; i < count; i++) {
                FileItem item = mItems.get(i);
                if (!item.getFullPath().equals(path) && item.mSelected) {
                    item.mSelected = false;
                }
            }
        }
    }

    public int getModeDisplay() {
        return mModeDisplay;
    }

    public void setModeDisplay(int modeDisplay) {
        this.mModeDisplay = modeDisplay;
    }

    public void removeByFast() {
        if (mItems != null) {
            int i = 0;
            // The index advances only when nothing was removed, so consecutive labels are all
            // removed. This method sends no notification.
            while (mItems != null && i < mItems.size()) {
                FileItem item = mItems.get(i);
                if (item.isLabel()) {
                    mItems.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Inflates a fresh row on every call and ignores any recycled view. An exception is printed,
     * and whatever view exists at that point is returned.
     */
    protected View getEditModeView(int position, View convertView, ViewGroup parent) {
        final FileItem item = (FileItem) getItem(position);
        try {
            convertView = mInflater.inflate(R.layout.file_browser_edititem, null);
            convertView.findViewById(R.id.file_browser_item_select_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickHandler.execute(item);

                }
            });

            // setHolderData puts a no-op listener on btnDelete, so it must run before the real
            // delete listener below, which replaces it.
            setHolderData(position, convertView, item);
            convertView.setTag(item);
            View btnDelete = convertView.findViewById(R.id.btnDelete);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onDeleteItemHandler.execute(item);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Fills the icon, name and size views of an inflated edit row.
     */
    private void setHolderData(int position, View convertView, FileItem item) {
        ImageView mIcon;
        TextView mItemSize;
        View btnDelete;
        TextView mItemName;
        TextView mItemPath;
        View fileInfoPanel;

        mIcon = (ImageView) convertView.findViewById(R.id.icon);
        mItemSize = (TextView) convertView.findViewById(R.id.item_size);
        btnDelete = convertView.findViewById(R.id.btnDelete);
        mItemName = (TextView) convertView.findViewById(R.id.text);
        mItemPath = (TextView) convertView.findViewById(R.id.item_type);
        fileInfoPanel = convertView.findViewById(R.id.fileInfoPanel);

        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

            }
        });

        if (item.isFile() || item.mType != FileItem.DIRECTORY_TYPE) {
            // The file length is in bytes. For example, 512000 bytes shows as 500.00KB, and
            // 3145728 bytes is 3072 KB, which shows as 3.00MB.
            double slength = item.mFile.length() / 1024.00;
            if (slength < 1024.00) {
                mItemSize.setText(String.format("%.2fKB", slength));
            } else {
                mItemSize.setText(String.format("%.2fMB", slength / 1024.00));
            }
        } else if (item.isDirectory()) {
            PlayerBehavior.getDownloadDir();
            mItemSize.setText("");
            // Rows are inflated fresh each time, so the hidden panel never carries over to a file
            // row.
            fileInfoPanel.setVisibility(View.GONE);
        }

        int resId;
        // EBK2 and EBK3 share one icon, and any type not listed gets the generic icon.
        switch (item.mType) {
        case FileItem.DIRECTORY_TYPE:
            resId = R.drawable.menu_bookshelf_local;
            break;
        case FileItem.MP3_FILE_TYPE:
            resId = R.drawable.mp3;
            break;
        case FileItem.AMR_FILE_TYPE:
            resId = R.drawable.amr;
            break;
        case FileItem.EBK2_FILE_TYPE:
        case FileItem.EBK3_FILE_TYPE:
            resId = R.drawable.ebk;
            break;
        default:
            resId = R.drawable.ic_file_unknow;
            break;
        }
        mIcon.setImageResource(resId);
        mItemName.setText(item.mName);

    }

    protected View getViewByLabel(int position, View convertView, ViewGroup parent) {
        if (position >= getCount() || position < 0) {
            return null;
        }
        FileItem item = (FileItem) getItem(position);
        // A recycled view is reused only if it holds the label text view, so an edit row is never
        // reused as a label.
        if (convertView == null || convertView.findViewById(R.id.file_list_label_text) == null) {
            convertView = mInflater.inflate(R.layout.file_browser_label_layout, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.file_list_label_text);
        textView.setText(item.mName);
        convertView.setTag(item);

        return convertView;
    }

    /**
     * Always inflates a new label view and does not set a tag on it.
     */
    public View getLabelView(FileItem item) {
        View convertView = mInflater.inflate(R.layout.file_browser_label_layout, null);
        TextView textView = (TextView) convertView.findViewById(R.id.file_list_label_text);
        textView.setText(item.mName);

        return convertView;
    }

    /**
     * Must be set before any edit-mode row is tapped, because the click listener calls it
     * directly.
     */
    public void setOnItemClickHandler(Action<FileItem> onItemClickHandler) {
        this.onItemClickHandler = onItemClickHandler;
    }

    /**
     * Must be set before any delete button is tapped, because the listener calls it directly.
     */
    public void setOnDeleteItemHandler(Action<FileItem> onDeleteItemHandler) {
        this.onDeleteItemHandler = onDeleteItemHandler;
    }
}
