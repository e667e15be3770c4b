/*
 * Runs a test action with System.exit turned into an ExitReached exception, so a test can check
 * the app's exit path and keep running. run clears the shared static exitCaller and exitStatus. It
 * then installs a security manager whose checkExit records both values and throws, and it always
 * restores the previous manager. The status comes back from the exception or its causes, or, when
 * the app caught the exception, from exitStatus.
 */
package tiger.unfamous;

import java.security.Permission;

/**
 * The app ends its process with System.exit(0) (AppModule.exitApp), which would end the test JVM.
 * While an action runs, a security manager that allows everything else turns System.exit into an
 * exception carrying its status, so a test sees that the exit was reached, after every step the app
 * takes before it, and goes on. The exit must be reached on the thread that runs the action; where the
 * app's own catch swallows the exception, the status and the caller of System.exit are still kept.
 */
final class ExitTrap {

	/**
	 * Has only static members and is never instantiated.
	 */
	private ExitTrap() {
	}

	interface Action {
		void run() throws Exception;
	}

	/** Thrown in place of System.exit. */
	static final class ExitReached extends SecurityException {
		private static final long serialVersionUID = 1L;
		final int status;

		ExitReached(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** The method that called System.exit in the last run, or null. */
	static StackTraceElement exitCaller;
	private static Integer exitStatus;

	/** Runs the action; returns the status System.exit was called with, or null when it was not called. */
	@SuppressWarnings("removal")
	static Integer run(Action action) throws Exception {
		// Cleared first, so values from an earlier run never show through; a run that never exits
		// returns null.
		exitCaller = null;
		exitStatus = null;
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				StackTraceElement[] frames = new Throwable().getStackTrace();
				// Stops one frame short of the end, because the frame after System.exit is the one
				// kept as the caller.
				for (int i = 0; i + 1 < frames.length; i++) {
					if (frames[i].getClassName().equals("java.lang.System") && frames[i].getMethodName().equals("exit")) {
						exitCaller = frames[i + 1];
					}
				}
				// Stored before throwing, so the status still comes back when the app's own catch
				// swallows ExitReached.
				exitStatus = status;
				throw new ExitReached(status);
			}
		});
		try {
			action.run();
			return exitStatus;
		} catch (RuntimeException e) {
			// Walks the cause chain, because the app may wrap ExitReached in another runtime
			// exception.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof ExitReached) {
					return ((ExitReached) t).status;
				}
			}
			throw e;
		} finally {
			// Restored in finally, so a failing action does not leave the trap in place for later
			// tests.
			System.setSecurityManager(before);
		}
	}
}
