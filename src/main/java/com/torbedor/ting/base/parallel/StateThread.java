/*
 * Worker thread whose runnable and flags are volatile, so setters called from other threads take
 * effect at the worker's next check.
 */
package com.torbedor.ting.base.parallel;

import com.torbedor.ting.base.log.LogRoot;

/**
 * Worker thread that runs its runnable once, or again and again in repeat mode, until
 * setCanceled(true). Cancelling lets the current round finish; no further round starts.
 */
public class StateThread extends Thread {
	private volatile Runnable runnable;
	private volatile boolean repeatMode;
	private volatile boolean canceled;

	public StateThread() {
		// As a daemon thread, even an endless repeat loop does not keep the JVM alive.
		setDaemon(true);
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public void setRepeatMode(boolean repeat) {
		this.repeatMode = repeat;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean hasCanceled() {
		return canceled;
	}

	@Override
	public void run() {
		while (!canceled) {
			Runnable r = runnable;
			if (r == null) {
				// With no runnable set, the thread ends at once; setting one after run has
				// returned has no effect.
				break;
			}
			try {
				r.run();
			} catch (Exception ex) {
				LogRoot.error("tr", ex);
			}
			if (!repeatMode) {
				break;
			}
		}
	}
}
