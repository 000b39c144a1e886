package org.galteza.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A simple locking object. Yep, there's a few of these around
 */
public class SimpleLock {

    private Thread exclusiveOwner;
    private final Set<Thread> sharedHolders = new HashSet<Thread>();

    /**
     * Get an exclusive lock. Any shared lock held by this thread is dropped first,
     * then this waits until no other thread holds a lock.
     */
    public synchronized void getExclusiveLock() {
        purgeDeadThreads();
        if (exclusiveOwner == Thread.currentThread()) {
            return;
        }
        // The thread's own shared lock is dropped first so it does not wait on itself. That lock
        // is not kept while waiting, so another thread may take the exclusive lock first.
        sharedHolders.remove(Thread.currentThread());
        while(true) {
            try {
                if (exclusiveOwner != null || !sharedHolders.isEmpty()) {
                    // The timeout lets the loop recheck for holders that died without unlocking,
                    // since nothing notifies in that case. Interrupts are swallowed and waiting
                    // continues.
                    wait(1000);
                } else {
                    exclusiveOwner = Thread.currentThread();
                    return;
                }
            } catch(InterruptedException e) {
            }
            purgeDeadThreads();
        }
    }

    /**
     * Get a non-exclusive shared lock. As many threads as necessary can hold a shared lock.
     * If another thread holds the exclusive lock, this waits until it is released; if the
     * current thread holds it, this returns immediately.
     */
    public synchronized void getSharedLock() {
        purgeDeadThreads();
        // The exclusive owner is not added to the shared set, so its next unlock() releases the
        // exclusive lock.
        if (exclusiveOwner == Thread.currentThread()) {
            return;
        }
        while(true) {
            if (exclusiveOwner != null) {
                try {
                    wait(1000);
                } catch(InterruptedException e) {
                }
                purgeDeadThreads();
            } else {
                sharedHolders.add(Thread.currentThread());
                break;
            }
        }
    }

    // Release any locks held by threads that have terminated
    private synchronized void purgeDeadThreads() {
        if (exclusiveOwner != null && !exclusiveOwner.isAlive()) {
            exclusiveOwner = null;
            notifyAll();
        }
        for (Iterator i=sharedHolders.iterator();i.hasNext();) {
            if (!((Thread)i.next()).isAlive()) {
                i.remove();
                notifyAll();
            }
        }
    }
    /**
     * Release the current thread's lock
     */
    public synchronized void unlock() {
        if (exclusiveOwner == Thread.currentThread()) {
            exclusiveOwner = null;
            notifyAll();
        } else if (sharedHolders.contains(Thread.currentThread())) {
            sharedHolders.remove(Thread.currentThread());
            notifyAll();
        }
    }

    /**
     * Return <code>true</code> if the current thread has an exclusive lock
     */
    public synchronized boolean hasExclusiveLock() {
        return exclusiveOwner == Thread.currentThread();
    }

    /**
     * Return <code>true</code> if the current thread has a shared lock
     */
    public synchronized boolean hasSharedLock() {
        return sharedHolders.contains(Thread.currentThread());
    }

}
