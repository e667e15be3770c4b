/*
 * Interval ticker coordinated through one lock. start creates a daemon thread that runs loop,
 * tryStop clears worker and wakes that thread, and waitForExit joins lastWorker. A thread keeps
 * ticking only while worker still refers to it, so a stopped thread sees this when it wakes and
 * returns, even if a newer thread has already replaced it.
 */
package com.torbedor.ting.base.parallel;

import com.torbedor.ting.base.log.LogRoot;

/**
 * Runs the ticked handler on a background thread once every interval, until tryStop. The first
 * tick comes one interval after start. start after tryStop begins a new thread; the old one ends
 * without another tick.
 */
public class TaskTimer {
	private final Object lock = new Object();
	/**
	 * Read at the start of every wait, so a change applies from the next interval; a value of zero
	 * or less skips the wait, and ticks then run back to back.
	 */
	private volatile int interval = 1000;
	private volatile Runnable onTickedHandler;
	/** The thread that should keep ticking; null once stopped. Guarded by lock. */
	private Thread worker;
	/** The last thread started, which waitForExit joins. Guarded by lock. */
	private Thread lastWorker;

	public void setInterval(int millis) {
		this.interval = millis;
	}

	public void setOnTickedHandler(Runnable handler) {
		this.onTickedHandler = handler;
	}

	/**
	 * Does nothing while the timer is already running.
	 */
	public void start() {
		synchronized (lock) {
			if (worker != null) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					loop();
				}
			}, "TaskTimer");
			t.setDaemon(true);
			worker = t;
			lastWorker = t;
			t.start();
		}
	}

	private void loop() {
		Thread self = Thread.currentThread();
		while (true) {
			synchronized (lock) {
				// An absolute deadline is kept because wait can return early, through notifyAll or
				// a spurious wakeup, and the remaining time is recomputed each time. Example: with
				// an interval of 1000 and a wakeup at 300 ms, the thread waits 700 ms more.
				long deadline = System.currentTimeMillis() + interval;
				long left = interval;
				while (worker == self && left > 0) {
					try {
						lock.wait(left);
					} catch (InterruptedException e) {
						// An interrupt ends this thread like tryStop.
						if (worker == self) {
							worker = null;
						}
					}
					left = deadline - System.currentTimeMillis();
				}
				if (worker != self) {
					return;
				}
			}
			// The handler runs outside the lock, so start and tryStop never block behind a slow
			// tick.
			Runnable handler = onTickedHandler;
			if (handler != null) {
				try {
					handler.run();
				} catch (Exception ex) {
					// A failing tick is logged; the timer keeps going.
					LogRoot.error("tr", ex);
				}
			}
		}
	}

	/**
	 * Asks the thread to stop and returns at once; a tick already running finishes first.
	 */
	public void tryStop() {
		synchronized (lock) {
			worker = null;
			lock.notifyAll();
		}
	}

	/**
	 * Blocks until the last started thread has ended. Called from a tick itself, it returns at
	 * once instead of waiting for itself.
	 */
	public void waitForExit() {
		Thread t;
		synchronized (lock) {
			t = lastWorker;
		}
		if (t == null || t == Thread.currentThread()) {
			return;
		}
		try {
			t.join();
		} catch (InterruptedException e) {
			LogRoot.error("tr", e);
		}
	}
}
