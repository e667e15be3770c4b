/*
 * Runs a keyed set of Runnables in rounds about five minutes apart on one background StateThread.
 * addTask stores or replaces a task by key in a ConcurrentHashMap. start replaces any worker with
 * a new one in repeat mode whose body is internalRun, and stop cancels and drops the worker;
 * start, stop and startOrResume are synchronized on the instance.
 */
package com.torbedor.ting.modules.common;

import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.parallel.StateThread;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimedRollTask {
    public final static TimedRollTask Instance = new TimedRollTask();

    private StateThread worker = null;

    private Map<String, Runnable> tasks = new ConcurrentHashMap<String, Runnable>();

    public synchronized void start() {
        stop();

        worker = new StateThread();
        worker.setRunnable(new Runnable() {
            @Override
            public void run() {
                internalRun();
            }
        });
        worker.setRepeatMode(true);
        worker.start();
    }

    public void addTask(String key, Runnable task) {
        tasks.put(key, task);
    }

    public boolean hasRunning() {
        return worker != null && !worker.hasCanceled();
    }

    public void clearAllTasks() {
        tasks.clear();
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.setCanceled(true);
            worker = null;
        }
    }

    protected void internalRun() {
        try {
            long l = System.currentTimeMillis();
            try {
                Collection<Runnable> collection = tasks.values();
                Iterator<Runnable> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    // Each task runs in its own try, so an exception is logged and the remaining
                    // tasks still run in this round.
                    try {
                        iterator.next().run();
                    } catch (Exception ex) {
                        LogRoot.error("tr", ex);
                    }
                }
            } catch (Exception ex) {
                LogRoot.error("tr", ex);
            } finally {
                long interval = System.currentTimeMillis() - l;
                // wait out the rest of a five minute round
                interval = 5 * 60 * 1000 - interval;
                // A round whose tasks took 20 s sleeps 280 s; one that took more than five minutes
                // gets a negative value, clamped here to a sleep of 0.
                if (interval < 0)
                    interval = 0;
                Thread.sleep(interval);
                Thread.yield();
            }
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
    }

    public synchronized void startOrResume() {
        if (!hasRunning())
            start();
    }
}
