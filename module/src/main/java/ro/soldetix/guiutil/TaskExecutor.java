package ro.soldetix.guiutil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.RequestProcessor;

/**
 * Runs long tasks off the event thread, with a progress indicator in the status line while they
 * run.
 */
public final class TaskExecutor {

    private static final Logger logger = Logger.getLogger(TaskExecutor.class.getName());

    /** Utility classes should not have a public or default constructor. */
    private TaskExecutor() {
    }

    /**
     * Posts the task to the request processor. The progress handle, named by the description,
     * runs indeterminate until the task ends, also when it throws.
     */
    public static void scheduleExecution(RequestProcessor requestProcessor, final Runnable task, final String description) {
        requestProcessor.post(new Runnable() {

            @Override
            public void run() {
                // The handle is created in the worker, so the indicator appears only when the task
                // starts, not while it waits in the queue.
                ProgressHandle handle = ProgressHandle.createHandle(description);
                handle.start();
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    // A runtime exception is logged and swallowed. Errors still propagate, but
                    // only after the handle is finished.
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                } finally {
                    handle.finish();
                }
            }
        });
    }
}
