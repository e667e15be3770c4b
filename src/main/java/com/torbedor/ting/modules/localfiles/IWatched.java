/*
 * Callback through which a watched object passes an arbitrary payload to its watcher.
 */
package com.torbedor.ting.modules.localfiles;

/** 主界面观察模式 */
public interface IWatched {
    public abstract void notifyWatcher(final Object obj);
}
