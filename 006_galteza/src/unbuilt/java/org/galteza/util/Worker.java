package org.galteza.util;

import java.util.Iterator;
import java.util.Stack;

/**
 * A simple class for consuming a list of items using any number of threads.
 * Items are taken either from an iterator passed to the constructor, or from
 * a queue filled with {@link #enqueue}. Work is done by calling {@link #start}.
 * <p>
 * Only one method, {@link #action}, is required to be implemented.
 */

public abstract class Worker {

    /**
     * Sentinel compared by identity, so it can never be mistaken for an item, including a null
     * item.
     */
    private static final Object endMarker = new Object();

    private final Stack queue;
    private final Iterator iterator;
    private final int threadCount;
    /**
     * Counts queue items taken but not yet finished. While it is non-zero an empty queue does not
     * mean the work is done, because a running action may still enqueue more.
     */
    private volatile int inProgress;
    private Throwable failure;

    /**
     * Create a new Worker that processes items from a queue
     * using a pre-defined number of threads.
     */
    public Worker(int threadCount) {
        this(threadCount, null);
    }

    /**
     * Create a new Worker that processes items from an iterator using
     * a given number of threads.
     */
    public Worker(int threadCount, Iterator iterator) {
        // Zero or negative counts become one thread, which runs on the caller's thread.
        this.threadCount = Math.max(threadCount,1);
        this.iterator = iterator;
        // The queue exists only when there is no iterator.
        this.queue = iterator==null ? new Stack() : null;
    }

    /**
     * Returns endMarker once isActive is false or a failure is recorded. In queue mode it also
     * returns endMarker when the queue is empty and nothing is in progress.
     */
    private synchronized Object nextItem() {
        if (!isActive())
            return endMarker;
        if (iterator != null) {
            if (failure == null && iterator.hasNext())
                return iterator.next();
        }
        else {
            while (failure == null) {
                if (!queue.isEmpty()) {
                    inProgress++;
                    return queue.pop();
                }
                if (inProgress != 0) {
                    try {
                        // Woken by enqueue or by a thread finishing an item, after which the loop
                        // re-checks the queue, the failure and the count.
                        wait();
                    }
                    catch (InterruptedException t) {
                        // keep waiting
                    }
                }
                else {
                    break;
                }
            }
        }
        return endMarker;
    }

    /**
     * Non-iterator based Workers can add items to the queue, either before
     * {@link #start} is called or from within {@link #action}.
     * 
     * @throws UnsupportedOperationException if the Worker has a non-null iterator
     */
    public void enqueue(Object object) {
        if (iterator != null)
            throw new UnsupportedOperationException();
        synchronized(this) {
            queue.push(object);
            notifyAll();
        }
    }

    /**
     * Return true if the Worker should still be doing work. 
     * This method is polled before grabbing the next object
     * from the iterator or queue.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Processes items (using one thread if that was passed in the constructor,
     * or a number of threads specified) until the iterator or queue is exhausted.
     * Each thread calls {@link #initialize} before processing and {@link #completed}
     * afterwards.
     * <p>
     * If any thread throws an Exception, no further items are taken, and once
     * all threads have finished the Exception is thrown.
     *
     * @throws Exception if any call to action, initialize or completed throws one
     */
    public void start() throws Exception {
        // With one thread, everything runs on the caller's thread and any exception propagates
        // directly, skipping completed.
        if (threadCount == 1) {
            initialize(0);
            for (Object item;(item=nextItem())!=endMarker;) {
                action(item, 0);
                inProgress--;
            }
            completed();
            return;
        }
        Thread[] threads = new Thread[threadCount];
        for (int i=0;i<threads.length;i++) {
            final int threadnum = i;
            threads[i] = new Thread() {
                public void run() {
                    try {
                        initialize(threadnum);
                    }
                    catch (Throwable t) {
                        // The thread still enters the loop, but nextItem returns endMarker at once
                        // because failure is set. If several threads fail, only the last recorded
                        // failure is thrown.
                        failure = t;
                    }
                    for (Object item;(item=nextItem())!=endMarker;) {
                        try {
                            action(item,threadnum);
                        }
                        catch (Throwable t) {
                            failure = t;
                        }
                        finally {
                            // Decremented in finally under the Worker lock, even on failure, so
                            // threads waiting in nextItem re-check and can finish.
                            synchronized (Worker.this) {
                                inProgress--;
                                Worker.this.notifyAll();
                            }
                        }
                    }
                    try {
                        completed();
                    }
                    catch (Throwable t) {
                        failure = t;
                    }
                }
            };
            threads[i].start();
        }
        boolean interrupted = false;
        for (int i=0;i<threads.length;i++) {
            try {
                threads[i].join();
            }
            catch (InterruptedException t) {
                // Join this thread again, and restore the interrupt status once all have finished.
                interrupted = true;
                i--;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        if (failure != null) {
            if (failure instanceof Exception) {
                throw (Exception)failure;
            }
            else {
                // Any Throwable that is not an Exception is rethrown as an Error.
                throw (Error)failure;
            }
        }
    }

    /**
     * Executed in each thread before any item is processed. Throwing an
     * exception here stops the Worker, and the exception is thrown from
     * {@link #start}. The default implementation does nothing.
     */
    public void initialize(int threadnum) throws Exception {
    }

    /**
     * Do work on a single item. If this method throws an exception, the
     * Worker stops taking new items and the exception is thrown from
     * {@link #start} once all threads have finished.
     *
     * @param object the item
     * @param threadnum the thread number
     */
    public abstract void action(Object object, int threadnum) throws Exception;

    /**
     * Executed in each thread after the iterator or queue is exhausted or
     * the Worker has stopped. The default implementation does nothing.
     */
    public void completed() throws Exception {
    }

}
