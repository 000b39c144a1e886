package org.galteza.util;

import java.util.Iterator;
import java.util.Stack;

/**
 * An object representing a job used to execute tasks in a set of background threads. 
 * When the {@link #start} method is called, {@code n} background threads
 * will be created and {@link #initialize} will executed in each thread.
 * Tasks are taken either from the Iterator passed to the constructor or
 * from those passed to {@link #enqueue}. Each task is passed to the
 * {@link #action} method, run within one of the previously created threads.
 * <p>
 * After the last task is complete the {@link #completed} method will be run.
 * <p>
 * This avoids the boilerplate code required when creating many threads
 * and also means that any exceptions thrown in the threads will be thrown
 * on the calling thread (when running more than one thread, {@link #completed}
 * is run before they are re-thrown).
 *
 */
abstract public class Worker {
    private final Stack stack;
    private final Iterator iterator;
    private final int threadCount;
    private Throwable error;
    /**
     * In enqueue mode, this counts jobs that have been taken but not yet finished.
     */
    private volatile int activeCount;
    /**
     * A unique sentinel returned by takeNext when work is over. It cannot equal any job, including
     * null.
     */
    private static final Object NONE = new Object();

    /**
     * Create a Worker which is not attached to a specific queue - jobs must 
     * be created within the worker by calling {@link #enqueue}.
     * @param threadCount the number of threads to run. If &lt;= 1, the
     * jobs are run on the calling thread.
     */
    public Worker(int threadCount) {
        this(threadCount, null);
    }

    /**
     * Create a Worker which processes each of the specified jobs. The jobs
     * are fetched on-demand by atomically taking them off the iterator, so
     * there is no risk of double-execution regardless of the number of
     * threads being run.
     * @param threadCount the number of threads to run. If &lt;= 1, the
     * jobs are run on the calling thread.
     * @param iterator the jobs to run, or null to execute jobs passed to
     * {@link #enqueue} later.
     */
    public Worker(int threadCount, Iterator iterator) {
        this.threadCount = Math.max(threadCount, 1);
        this.iterator = iterator;
        // The stack exists only when no iterator is given.
        this.stack = iterator == null ? new Stack() : null;
    }

    /**
     * Every decision is made under the worker's lock, so each job is handed to exactly one thread.
     */
    final Object takeNext() {
        synchronized (this) {
            if (!isActive()) {
                return NONE;
            }
            else if (iterator != null) {
                // Iterator mode stops at the first recorded error or at the end of the iterator.
                return error == null && iterator.hasNext() ? iterator.next() : NONE;
            }
            else while (error == null) {
                if (!stack.isEmpty()) {
                    // The job counts as running until its thread decrements activeCount after
                    // action.
                    activeCount++;
                    return stack.pop();
                }
                else if (activeCount == 0) {
                    return NONE;
                }
                else {
                    // A running job may still enqueue more, so the thread waits for an enqueue or
                    // a finishing job. An interrupt just leads to a recheck.
                    try { wait(); } catch (InterruptedException e) { }
                }
            }
            return NONE; // Error condition returns NONE
        }
    }

    /**
     * Enqueue a job into the worker. This may be called before
     * {@link #start} or from one of the running threads during processing.
     * The job is pushed onto a stack and taken by the next free thread.
     */
    public void enqueue(Object o) {
        if (iterator != null) {
            throw new UnsupportedOperationException();
        }
        synchronized (this) {
            stack.push(o);
            // Wakes threads waiting in takeNext for new work.
            notifyAll();
        }
    }

    /**
     * Return false if no further tasks should be started. This method
     * is checked before each task is taken, and once it returns false the
     * jobs passed to {@link #enqueue} or specified as an Iterator will no
     * longer be processed.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Process all enqueued and Iterator jobs.
     * @throws Exception an exception thrown by {@link #initialize}, {@link #action} or {@link #completed}.
     */
    public void start() throws Exception {
        // With one thread, everything runs on the caller. Exceptions propagate directly, and
        // completed is not reached if one is thrown.
        if (threadCount == 1) {
            initialize(0);
            Object next;
            while ((next = takeNext()) != NONE) {
                action(next, 0);
                // Matches the increment in takeNext. With a single thread, no lock is needed.
                activeCount--;
            }
            completed();
        }
        else {
            Thread[] t = new Thread[threadCount];
            for (int x=0; x<threadCount; x++) {
                final int threadnum = x;
                t[x] = new Thread() {
                    public void run() {
                        try {
                            initialize(threadnum);
                        }
                        catch (Throwable e) {
                            // Errors are recorded rather than thrown. Once error is set, takeNext
                            // returns NONE, so the other threads stop taking work.
                            error = e;
                        }
                        Object next;
                        while ((next = takeNext()) != NONE) {
                            try {
                                action(next, threadnum);
                            }
                            catch (Throwable e) {
                                error = e;
                            }
                            finally {
                                synchronized (Worker.this) {
                                    // De-register completed actions after they have finished
                                    activeCount--; 
                                    // Lets waiting threads recheck whether more work can still
                                    // arrive.
                                    Worker.this.notifyAll(); 
                                }
                            }

                        }
                        try {
                            completed();
                        }
                        catch (Throwable e) {
                            error = e;
                        }
                    }
                };
                t[x].start();
            }
            // An interrupted join is retried, so every thread has finished before any error is
            // rethrown, and the interrupt status is restored afterwards.
            boolean interrupted = false;
            for (int x=0; x<threadCount; x++) {
                try { t[x].join(); } catch (InterruptedException e) { interrupted = true; x--; }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            // Only the last recorded error is rethrown, after completed has run in every thread.
            if (error != null) {
                if (error instanceof Exception)
                    throw (Exception)error;
                else
                    throw (Error)error;
            }
        }
    }

    /**
     * This is called once in each thread on startup.
     * @param id the index of the thread being started.
     */
    public void initialize(int id) throws Exception { }

    /**
     * Process a job.
     * @param o the object to process
     * @param id the index of the current thread in the range 0-(n-1).
     * If n is 1 then a single thread will be used and this method will
     * always be passed the value "0".
     */
    abstract public void action(Object o, int id) throws Exception;

    /**
     * This method is called once in each thread after either there are no
     * more jobs, the worker is no longer active (eg {@link #isActive} returns
     * {@code false}), or an exception has been thrown in a worker with more
     * than one thread.
     *
     */
    public void completed() throws Exception {
    }
}
