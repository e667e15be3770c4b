/*
 * Keeps a registry of DataSetObservers, using the list itself as the lock for every access.
 * Registration rejects null and duplicates, unregistering an unknown observer is ignored, and each
 * notify call invokes every observer from the most recently added to the first.
 */
package com.torbedor.ting.modules.localfiles;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

public class AdapterDataSetObserver {
    private List<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();

    public void registerDataSetObserver(DataSetObserver observer) {
        if (observer == null)
            throw new IllegalArgumentException("The observer is null.");
        synchronized (mDataSetObservers) {
            // Rejecting duplicates guarantees that each observer receives one callback per
            // notification.
            if (mDataSetObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mDataSetObservers.add(observer);
        }
    }

    public void unregisterObserver(DataSetObserver observer) {
        if (observer == null)
            throw new IllegalArgumentException("The observer is null.");
        synchronized (mDataSetObservers) {
            int index = mDataSetObservers.indexOf(observer);
            // An observer that was never registered is ignored without error.
            if (index != -1) {
                mDataSetObservers.remove(index);
            }
        }
    }

    public void unregisterObserverALL() {
        synchronized (mDataSetObservers) {
            mDataSetObservers.clear();
        }
    }

    public void notifyChanged() {
        synchronized (mDataSetObservers) {
            // Callbacks run while the lock is held. Java monitors are reentrant, so an observer
            // may unregister itself from the same thread, and walking backwards keeps the lower
            // indices valid after that removal.
            for (int i = (mDataSetObservers.size() - 1); i >= 0; i--) {
                mDataSetObservers.get(i).onChanged();
            }
        }
    }

    public void notifyInvalidated() {
        synchronized (mDataSetObservers) {
            for (int i = (mDataSetObservers.size() - 1); i >= 0; i--) {
                mDataSetObservers.get(i).onInvalidated();
            }
        }
    }
}
