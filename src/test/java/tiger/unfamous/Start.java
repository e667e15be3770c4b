/*
 * Runs StartRun through JUnit from a plain main method, prints every failure's trace, and exits
 * with 0 when all passed and 1 otherwise. A shutdown hook, registered before anything runs, scans
 * all threads' stacks when the process ends and reports who called System.exit.
 */
package tiger.unfamous;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.Map;

/**
 * Starts the app in Robolectric as Android launches it (`mvn -q test-compile exec:java`): the
 * manifest's Application, then the launcher activity and each activity it starts (see StartRun).
 * When the process ends, it says where: the app's own startup ends it at its signature check.
 */
public final class Start {

	public static void main(String[] args) {
		// The hook is registered first, so an exit from inside the run is still reported.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				tellWhereItEnded();
			}
		}));
		Result result = JUnitCore.runClasses(StartRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.out.println("the start ran through: " + (result.wasSuccessful() ? "ok" : "failed"));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void tellWhereItEnded() {
		// Finds a System.exit frame on any thread; the frame after it is the caller. The thread
		// name is added unless Start itself made the call.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = entry.getValue();
			// Stopping one frame short guarantees that a caller frame exists after the exit frame.
			for (int i = 0; i + 1 < frames.length; i++) {
				if (frames[i].getClassName().equals("java.lang.System") && frames[i].getMethodName().equals("exit")) {
					StackTraceElement caller = frames[i + 1];
					System.out.println("the process ended: System.exit called by " + caller.getClassName() + "."
							+ caller.getMethodName() + " (" + caller.getFileName() + ":" + caller.getLineNumber()
							+ ")" + (caller.getClassName().equals(Start.class.getName()) ? ""
									: ", on thread " + entry.getKey().getName()));
					// Prints at most the four frames above the caller, for context.
					for (int j = i + 2; j < frames.length && j < i + 6; j++) {
						System.out.println("    from " + frames[j]);
					}
					return;
				}
			}
		}
	}
}
