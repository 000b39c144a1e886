package org.galteza.util;

import java.util.Iterator;

/**
 * A simple worker framework allowing you to run a series of jobs in one or more threads.
 * The framework also allows you to interrupt all threads if something goes wrong.
 * <p>
 * To use this framework, users override the action() method. To start the workers,
 * call start(), which will run until all jobs have been processed, or
 * an exception has occured in any worker, or one of the Threads have been
 * manually interrupted.
 * <p>
 * Jobs can be supplied by {@link #enqueue} and {@link #enqueuePriority}, which can also be
 * called from within action() to push additional tasks onto the Worker queue, or by
 * initializing the worker with an Iterator of objects to be processed.
 */
public abstract class Worker {

  /**
   * This sentinel is distinct from every job, so a null job can still be returned and processed.
   */
  private final static Object noItem = new Object();

  private final Queue queue;
  private final Iterator<? extends Object> source;
  private final int threadCount;
  private volatile int activeCount;
  private volatile boolean interrupted = false;
  private Throwable failure;
  private SoftInterruptibleThread softThread;

  /**
   * Create a Worker that executes all the jobs from the {@link #enqueue} and {@link #enqueuePriority} methods
   * @param threadCount number of threads to create
   */
  public Worker(int threadCount) {
    this(threadCount,null);
  }

  /**
   * Create a Worker to process jobs from the supplied Iterator
   * @param threadCount number of threads to create
   * @param source Iterator to create jobs from
   */
  public Worker(int threadCount,Iterator<? extends Object> source) {
    this.threadCount = Math.max(threadCount,1);
    this.source = source;
    // Jobs come from either the Iterator or the queue, never both. enqueue methods throw when a
    // source is set.
    this.queue = source==null ? new Queue() : null;
  }

  // Returns the next item to process, or noItem when there is nothing more to do
  private Object nextItem() {
    // Everything here runs with the Worker locked, which the isActive() contract relies on.
    synchronized(this) {
      if (!isActive()) {
        return noItem;
      }
      if (source!=null) {
        if (failure==null && source.hasNext()) {
          return source.next();
        }
        return noItem;
      }
      // In queue mode, an empty queue is not the end while other threads are still in action(),
      // since they may enqueue more. This thread waits until an item arrives or activeCount
      // reaches 0.
      while (failure==null && !isInterrupted()) {
        if (!queue.isEmpty()) {
          // This is counted under the lock before the item is handed out. Waiting threads
          // therefore don't see zero active jobs and quit while this job may still enqueue
          // follow-ups.
          activeCount++;
          return queue.pop();
        } else if (activeCount == 0) {
          return noItem;
        } else {
          try {
            wait();
          } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            return noItem;
          }
        }
      }
      // Once any thread records a failure, every thread gets noItem and stops.
      return noItem;
    }
  }

  /**
   * Push the specified Object onto the internal Queue so it will be processed
   * by action() when threads are free. The object will be added at the end
   * of the queue - to add an object LIFO order, call {@link #enqueuePriority}.
   * @param item the object to add to the queue
   */
  public void enqueue(Object item) {
    if (source!=null) {
      throw new UnsupportedOperationException();
    }
    synchronized(this) {
      queue.push(item);
      notifyAll();
    }
  }

  /**
   * Unpop the specified Object onto the internal Queue so it will be processed
   * by action() when threads are free. The object will be added at the start
   * of the queue, to add it in FIFO order instead, call {@link #enqueue}.
   * @param item the object to add to the queue
   */
  public void enqueuePriority(Object item) {
    if (source!=null) {
      throw new UnsupportedOperationException();
    }
    synchronized(this) {
      queue.unpop(item);
      notifyAll();
    }
  }

  /**
   * Return true if this worker is "active", i.e. it should keep processing jobs
   * If false is returned, any jobs remaining in the queue will be discarded. The
   * default implementation always returns true - you might wish to override this
   * to allow the Worker to be aborted based on some other factor (e.g. another
   * thread running {@link #action}).
   * <p>
   * This method will always be called with the Worker object locked, so your
   * implementation can safely mutate thread-unsafe objects, provided they're
   * only mutated with the Worker locked.
   *
   * @return true if the threads should keep processing
   */
  public boolean isActive() {
    return true;
  }


  /**
   * Run this Worker, either in the current Thread if there's only one thread, or by
   * starting additional threads if there's more than one. This method will not
   * return until one of the following conditions is met
   * <ul>
   *  <li>There are no more jobs in the Queue and all jobs have been processed
   *  <li>There has been an Exception thrown in the action() method in any Thread, including the current one
   *  <li>One of the Threads (including the current one) has been manually interrupted (or for {@link SoftInterruptibleThread}s, one that has been soft-interrupted)
   * </ul>
   * Once action() has been called, the number of threads is guaranteed not to change.
   * @throws Exception if at least one Thread threw an Exception
   */
  public void start() throws Exception {
    // The calling thread is kept so that isInterrupted() also reports its soft interrupt.
    if (Thread.currentThread() instanceof SoftInterruptibleThread) {
      this.softThread = (SoftInterruptibleThread)Thread.currentThread();
    }
    // With one thread, exceptions from initialize, action or completed propagate straight out of
    // start(). completed is skipped if action throws.
    if (threadCount==1) {
      initialize(0);
      Object r;
      while (!isInterrupted() && (r=nextItem())!=noItem) {
        action(r,0);
        activeCount--;
      }
      completed(0);
    } else {
      // Each thread records its failure in one field, so when several fail only the last one
      // written is thrown.
      Thread[] impl = new Thread[threadCount];
      for (int ii=0;ii<threadCount;ii++) {
        impl[ii] = new WorkerThread(ii);
        impl[ii].start();
      }
      for (int ii=0;ii<threadCount;ii++) {
        try {
          impl[ii].join();
        } catch(InterruptedException e) {
          interrupt();
          ii--;
        }
      }
      // An interruption without any failure is still reported to the caller as an exception.
      if (interrupted && failure==null) {
        failure = new InterruptedException();
      }
      if (failure!=null) {
        if (failure instanceof Exception) {
          throw (Exception)failure;
        } else {
          throw (Error)failure;
        }
      }
    }
  }

  /**
   * Overridden by user to initialize this worker. This method may throw an Exception,
   * in which case the entire worker is stopped. This method is called once in each
   * thread that processes jobs.
   * @param threadIndex index (starting from zero) of the thread
   * @throws Exception if this worker could not be initialized for any reason.
   */
  public void initialize(int threadIndex) throws Exception {
  }

  /**
   * Overridden by user to take action when completed. This method may throw an Exception,
   * in which case the entire worker is stopped. This method is called once in each
   * thread that processes jobs.
   * @param threadIndex index (starting from zero) of the thread
   * @throws Exception if this worker could not be completed for any reason.
   */
  public void completed(int threadIndex) throws Exception {
  }

  /**
   * Interrupt this Worker. The thread being processed in action() is allowed to complete,
   * otherwise the Worker will not process any other (non-interrupted) jobs from the Queue.
   * Threads are not guaranteed to actually stop - for nice interruption semantics, use
   * {@link SoftInterruptibleThread} threads instead.
   */
  public void interrupt() {
    interrupted = true;
  }

  /**
   * Returns true if this Worker has been manually interrupted with {@link #interrupt}, or,
   * if the Thread in {@link #start} was a {@link SoftInterruptibleThread}, if it has been
   * soft-interrupted. Implementations of action() that potentially do a lot of processing
   * should ideally keep checking this method to make sure they're not holding up execution
   * unnecessarily.
   * @return true if this Worker has been interrupted.
   */
  public boolean isInterrupted() {
    if (interrupted) {
      return true;
    } else if (softThread==null) {
      return false;
    } else {
      return softThread.isSoftInterrupted();
    }
  }

  /**
   * Do something. This method should do whatever action is required for
   * the submitted item. If the method throws an Exception, there will be
   * no more action() calls.
   * @param item the item to act on
   * @param threadIndex index of the current Thread
   * @throws Exception if anything went wrong - this effectively stops the Worker
   */
  public abstract void action(Object item,int threadIndex) throws Exception;


  private class WorkerThread extends SoftInterruptibleThread {
    private final int threadIndex;
    WorkerThread(int threadIndex) {
      this.threadIndex = threadIndex;
    }
    public void run() {
      try {
        initialize(threadIndex);
      } catch(Throwable e) {
        // After a failed initialize, nextItem returns noItem, so this thread processes nothing but
        // still calls completed.
        failure = e;
      }
      for (;;) {
        if (super.isInterrupted() || isSoftInterrupted()) {
          break;
        }
        Object r = nextItem();
        if (r!=noItem) {
          try {
            action(r,threadIndex);
          } catch(Throwable e) {
            failure = e;
          } finally {
            // The decrement and wake-up happen under the lock. Waiting threads then recheck, and
            // they exit if the queue is empty and nothing is active.
            synchronized(Worker.this) {
              activeCount--;
              Worker.this.notifyAll();
            }
          }
        } else {
          break;
        }
      }
      try {
        completed(threadIndex);
      } catch(Throwable e) {
        failure = e;
      }
    }
    /**
     * A soft interrupt of any WorkerThread mirrors the Worker's state, so interrupting the Worker
     * stops every thread's loop.
     */
    public boolean isSoftInterrupted() {
      return Worker.this.isInterrupted();
    }
  }

}
