package org.galteza.pdf2.viewer;

import javax.swing.SwingUtilities;

/**
 * A utility class that runs the {@link #construct} method on a separate thread.
 * The result can be retrieved with {@link #get}, {@link #finished} is called on
 * the Swing Event Dispatch Thread once construct has returned, and the thread
 * can be interrupted with the {@link #interrupt} method.
 */
public abstract class SwingWorker {
    private Object value;  // see getValue(), setValue()
    /**
     * Kept under its own lock so get() and interrupt() never contend with the value lock.
     */
    private ThreadHolder threadHolder;

    /**
     * Get the value produced by the worker thread, or null if it 
     * hasn't been constructed yet.
     */
    protected synchronized Object getValue() { 
        return value; 
    }

    /**
     * Set the value produced by worker thread.
     */
    private synchronized void setValue(Object x) { 
        value = x; 
    }

    /**
     * Compute the value to be returned by the <code>get</code> method. 
     */
    public abstract Object construct();

    /**
     * Called on the Swing Event Dispatch Thread after construct() has returned.
     */
    public void finished() {
    }

    /** 
     * Called to request the thread to interrupt
     */
    public void interrupt() {
        // Interrupting before start() clears the thread, so start() then does nothing and
        // construct never runs.
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.interrupt();
        }
        threadHolder.clearThread();
    }

    /** 
     * Return the value created by the <code>construct</code> method. Note
     * this may prevent the Swing Event Dispatch Thread from processing and
     * repainting the display until the result is available.
     * 
     * @return the value created by the <code>construct</code> method 
     */
    public Object get() {
        // Loops because a cleared holder means construct finished or was interrupted, and getValue
        // then returns its result or null. Called on the event thread, this blocks painting.
        while (true) {  // keep trying until value is returned, or construct is interrupted before returning a value
            Thread t = threadHolder.getThread();
            if (t == null) {
                return getValue();
            }
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // propagate
                return null;                        // join() was interrupted, so construct() did not return a value...
            }
        }
    }

    /**
     * Create a new <code>SwingWorker</code>, but does not start it running
     * until {@link #start} is called. Use {@link #construct} to generate the
     * result.
     */
    public SwingWorker() {
        final Runnable doFinished = new Runnable() {
      	    public void run() { finished(); }
        };
      
        Runnable doConstruct = new Runnable() { 
            public void run() {
                try {
                    // The thread is cleared in finally, so get() stops joining even if construct
                    // throws. In that case the exception skips invokeLater and finished() is never
                    // called.
                    setValue(construct());
                } finally {
                    threadHolder.clearThread();
                }
              
                SwingUtilities.invokeLater(doFinished);
            }
        };
      
        Thread t = new Thread(doConstruct);
        threadHolder = new ThreadHolder(t);
    }

    /** 
     * Start a thread that will call the <code>construct</code> method
     * and then exit.
     */
    public void start() {
        // Once the thread is cleared, start does nothing. Calling it twice before then makes
        // Thread.start throw IllegalThreadStateException.
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.start();
        }
    }

    /**
     * Class to maintain reference to current worker thread
     * under separate synchronization control.
     */
    private static class ThreadHolder {

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clearThread() {
            thread = null;
        }

        private Thread thread;
    }
}
