/*
 * An abstract list source that does not implement Android's Adapter. It hands observer
 * registration and change notices to a private AdapterDataSetObserver, and subclasses supply the
 * count, item lookup and row views.
 */
package com.torbedor.ting.modules.localfiles;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdapterBase {
    private AdapterDataSetObserver mAdapterDataSetObserver = new AdapterDataSetObserver();

    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapterDataSetObserver.registerDataSetObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mAdapterDataSetObserver.unregisterObserver(observer);
    }

    public void unregisterObserverALL() {
        mAdapterDataSetObserver.unregisterObserverALL();
    }

    public void notifyDataSetChanged() {
        mAdapterDataSetObserver.notifyChanged();
    }

    public void notifyDataInvalidated() {
        mAdapterDataSetObserver.notifyInvalidated();
    }

    public abstract int getCount();

    public abstract Object getItem(int position);

    /**
     * An empty hook that subclasses may override.
     */
    public void notifyDataItem() {
    }

    /**
     * Takes a container, a parent and an index, and has no recycled-view argument.
     */
    public abstract View getView(ViewGroup container, ViewGroup parent, int index);
}
