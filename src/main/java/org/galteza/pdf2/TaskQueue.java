/*
 * Counts tasks submitted to the executor from PDF.getExecutor(), and waitFor blocks until that
 * count returns to zero. Each task runs with the logger's primary thread set to the thread that
 * created the queue.
 */
package org.galteza.pdf2;

import java.util.concurrent.ExecutorService;

import org.galteza.util.log.BFOLogger;

/*
 * Runs tasks on the shared executor and lets the creating thread
 * wait until all of them have finished.
 */
class TaskQueue {

    private int pendingCount;
    private final ExecutorService executor;
    private final Thread primary;

    public TaskQueue() {
        this.executor = PDF.getExecutor();
        this.primary = Thread.currentThread();
    }

    public synchronized void submitTask(Runnable runnable) {
        // The count rises under the lock before the task is handed over, so a waitFor call after
        // submitTask cannot miss a task.
        pendingCount++;
        executor.execute(new PrimaryThreadTask(runnable));
    }

    private synchronized void taskFinished() {
        pendingCount--;
        notifyAll();
    }

    public synchronized void waitFor() {
        while (pendingCount > 0) {
            try {
                // An interrupt does not end the wait; the loop waits again until the count reaches
                // zero.
                wait();
            }
            catch (Exception e) {
                // Ignored, keep waiting
            }
        }
    }

    private class PrimaryThreadTask implements Runnable {
        private final Runnable task;
        PrimaryThreadTask(Runnable task) {
            this.task = task;
        }
        public void run() {
            BFOLogger.setPrimaryThread(primary);
            try {
                task.run();
            }
            catch (Throwable t) {
                // A failing task is logged and not rethrown, so the executor thread keeps running.
                PDF.logger.error("Uncaught exception", t);
            }
            finally {
                BFOLogger.setPrimaryThread(null);
                // Called in finally, so a task that throws still lowers the count, and waitFor can
                // return.
                taskFinished();
            }
        }
    }

}
