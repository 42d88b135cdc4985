/*
 * One static executor for the process with a single non-daemon thread; nothing here shuts it down.
 */
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Runs tasks in order on one background thread.
public final class TaskExecutor {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
