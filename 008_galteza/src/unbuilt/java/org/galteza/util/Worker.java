package org.galteza.util;

import java.util.Iterator;
import java.util.Stack;

/**
 * A Worker processes a list of actions concurrently using a defined number of threads.
 * <p>
 * To implement, create a new class which extends <code>Worker</code>, create one and call {@link #start start}
 * <pre>
 *   Worker worker = new Worker(4, locations.iterator()) { // uses 4 Threads to process the list
 *       public void action(Object obj, int threadNum) throws Exception {
 *           load(obj);
 *       }
 *   };
 *   worker.start(); // blocks until all the work is complete
 * </pre>
 * The {@link #start start} method blocks until the work is complete, so if that's not wanted
 * it should be called from a separate Thread.
 */
public abstract class Worker { 

    /**
     * This is a sentinel compared by identity, so a null item from the iterator or from enqueue is
     * still handed to action.
     */
    private static final Object endMarker = new Object();
    private final Iterator source;
    private final Stack pending;
    private final int threadCount;
    private int activeCount;      // number of items currently being processed
    private Throwable failure;
    
    /**
     * Create a new Worker. If the number of threads is 1, then it is guaranteed that
     * {@link #action action} will be called on the thread that called {@link #start start}.
     * 
     * @param threadCount the number of threads to use. 
     */
    public Worker(int threadCount) {
        this(threadCount, null);
    }
    
    /**
     * Create a new Worker, with an <code>Iterator</code> to be used as a source
     * 
     * @param threadCount the number of threads to use. If 1, {@link #action action} will be
     * performed on the same thread as {@link #start start} is called from.
     * @param source An Iterator to act as a source of objects to work with
     */
    public Worker(int threadCount, Iterator source) {
        this.threadCount = threadCount;
        this.source = source;
        // The stack exists only when there is no iterator. enqueue refuses to work otherwise.
        this.pending = source == null ? new Stack() : null;
    }

    /*
     * Get the next work item, or the end marker if there is no more work. If source is
     * null, this blocks until an item is enqueued or no items are being processed,
     * otherwise it's just a straight call to next.
     */
    final Object takeNext() {
        synchronized(this) {
            // This is checked on every take. Once it returns false, each thread stops after its
            // current item.
            if (!isActive()) {
                return endMarker;
            }
            if (source != null) {
                // Once any thread has failed, the others stop taking new items.
                return failure == null && source.hasNext() ? source.next() : endMarker; 
            }
            else {
                for (;;) {
                    if (failure != null) {
                        return endMarker;
                    }
                    else if (!pending.isEmpty()) {
                        // The item is counted before it is handed out. This stops idle threads
                        // from seeing an empty stack with nothing active and quitting while this
                        // item might still enqueue more work.
                        activeCount++;
                        return pending.pop();
                    }
                    else if (activeCount == 0) { // nothing being processed and the queue is empty
                        // This thread ends here, and anything enqueued later is not picked up by
                        // it.
                        return endMarker;
                    }
                    else {
                        try {
                            // Woken by notifyAll in enqueue, or by a worker thread exiting.
                            wait();
                        }
                        catch (InterruptedException e) {
                            // keep waiting
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Add work to the Worker. This method should not be called unless the worker was
     * constructed without an {@link Iterator}.
     */
    public void enqueue(Object item) {
        if (source != null) throw new UnsupportedOperationException();
        synchronized(this) {
            pending.push(item);
            notifyAll();
        }
    }
    
    /**
     * Return true if the work represented by the Worker is still relevant. If this
     * returns false, no further items are handed out for processing.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Start the Worker and call {@link #action action} for each item until there is no
     * more work. If {@link #action action} throws an Exception (or, more likely a
     * RuntimeException) then it is rethrown to the caller of <code>start</code>.
     */
    public void start() throws Exception {
        
        // On this path an exception from action or initialize goes straight to the caller.
        // completed is then not called.
        if (threadCount == 1) { // everything is done on the current thread
            initialize(0);
            Object obj;
            while ((obj = takeNext()) != endMarker) {
                action(obj, 0);
                // No lock is needed because only this thread uses the counter.
                activeCount--;
            }
            completed();
        }
        else {
            final Thread[] threads = new Thread[threadCount];
            for (int i = 0;i < threadCount;i++) {
                final int threadNum = i;
                threads[i] = new Thread() { 
                   public void run() { 
                      try {
                          initialize(threadNum);
                          Object obj;
                          while ((obj = takeNext()) != endMarker) {
                              action(obj, threadNum);
                              synchronized(Worker.this) {
                                  activeCount--;
                              }
                          }
                          completed();
                      }
                      catch (Throwable t) {
                        synchronized(Worker.this) {
                            // A later failure replaces an earlier one, so only the last one is
                            // rethrown. completed is skipped on a thread that failed.
                            failure = t;
                        }
                      }
                      finally {
                          synchronized(Worker.this) {
                              // A thread finishing its last item exits through here. This notify
                              // lets waiting threads recheck failure and see activeCount reach
                              // zero.
                              Worker.this.notifyAll();
                          }
                      }
                   }
                };
                threads[i].start();
            }
            boolean interrupted = false;
            for (int i=0;i<threadCount;i++) {
                try {
                    threads[i].join();
                }
                catch (InterruptedException e) {
                    // join again, so no thread is left running, and restore the interrupt status
                    // once all have finished
                    interrupted = true;
                    i--;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            // join guarantees the failure written by a worker is visible here.
            if (failure != null) {
                if (failure instanceof Exception) {
                    throw (Exception) failure;
                }
                throw (Error) failure;
            }
        }
    }

    /**
     * Initialize the Worker, calling any preparatory work for the specified thread number
     * @param threadNum the number of the thread
     */
    public void initialize(int threadNum) throws Exception { }
    
    /**
     * Called on each thread when it has no further work to do
     */
    public void completed() throws Exception { }
    
    /**
     * Perform an action on an object, which will be one of the objects pulled from
     * the source iterator, or an object passed to {@link #enqueue enqueue}.
     * @param obj the object to work on
     * @param threadNum the number of the thread
     */
    public abstract void action(Object obj, int threadNum) throws Exception;

}
