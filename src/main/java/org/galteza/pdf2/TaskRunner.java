/*
 * Runs Runnables on the executor from PDF.getExecutor and lets the creating thread block until all
 * have finished. A synchronized counter rises on submit and falls in each wrapper's finally block,
 * which also notifies waiters. While a task runs, the wrapper names the creating thread as
 * BFOLogger's primary thread.
 */
package org.galteza.pdf2;

import java.util.concurrent.ExecutorService;

import org.galteza.util.log.BFOLogger;

/**
 * Utility class for running a bunch of submitted Runnable tasks on the PDF executor
 * and waiting for them to complete.
 */
class TaskRunner {
  
  private final ExecutorService executor = PDF.getExecutor();
  private final Thread primaryThread = Thread.currentThread();
  private int pendingTasks;
  
  public TaskRunner() {
  }
  
  public synchronized void submitTask(final Runnable task) {
    pendingTasks++;
    executor.execute( new TaskWrapper(task) );
  }
  
  private synchronized void taskFinished() {
    pendingTasks--;
    notifyAll();
  }
  
  /**
   * Exceptions from wait, interrupts included, are swallowed and the wait resumes, so this returns
   * only at zero.
   */
  public synchronized void waitFor() {
    while (pendingTasks>0) {
      try {
        wait();
      } catch (Exception e) {}
    }
  }
  
  private class TaskWrapper implements Runnable {
    private final Runnable task;
    TaskWrapper(final Runnable task) {
      this.task = task;
    }
    public void run() {
      BFOLogger.setPrimaryThread(primaryThread);
      try {
        task.run();
      } finally {
        BFOLogger.setPrimaryThread(null);
        taskFinished();
      }
    }
  }
  
}
