/*
 * Holds a value through a soft reference and, once the collector has cleared it, rebuilds it by
 * calling the ResultAction with null and wrapping the new result again.
 */
package com.torbedor.ting.base.ref;

import com.torbedor.ting.base.ResultAction;

import java.lang.ref.SoftReference;

public class RelaySoftReference<T> {

    private SoftReference<T> _realObj;
    private ResultAction<T> onGetResult;

    public RelaySoftReference(T arg, ResultAction<T> onGetResult) {
        this._realObj = new SoftReference<T>(arg);
        this.onGetResult = onGetResult;
    }

    public T getObj() {
        T obj = _realObj.get();
        if (obj == null) {
            obj = onGetResult.execute(null);
            this._realObj = new SoftReference<T>(obj);
        }

        return obj;
    }
}
