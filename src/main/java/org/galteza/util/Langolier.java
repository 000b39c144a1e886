package org.galteza.util;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;

/**
 * Class to manage a list of objects that need to be removed 
 * just before garbage collection. An object registered by calling
 * {@link #cleanup} will be connected to a Runnable; just before the
 * object is gargabe collected, the Runnable's run() method will be
 * invoked.
 * <p>
 * This class is useful for registering open files so that they can be
 * closed before deletion.
 */
public class Langolier
{
    private static Thread thread;
    /**
     * The JVM enqueues a CleanupRef here once its referent is only phantom reachable.
     */
    final static ReferenceQueue<Object> rq = new ReferenceQueue<Object>();
    /**
     * Holds the CleanupRefs strongly; a reference that was itself collected would never be
     * enqueued.
     */
    static Queue list;

    private static synchronized void init() {
        if (thread == null) {
            list = new Queue();
            thread = new CleanupThread("BFO-Langolier");
            thread.setDaemon(true);
            // setPriority may throw a SecurityException; the priority is only best effort.
            try { thread.setPriority(Thread.NORM_PRIORITY - 2); } catch (Throwable t) { }
            thread.start();
        }
    }

    /**
     * Delete a file when r is garbage-collected.
     * This will attempt to delete the file several times.
     */
    public static void deleteFile(Object r, final File f) {
        // Only the path is captured. If the Runnable referred to r, r would stay reachable through
        // list and never be collected.
        final String filename = f.getAbsolutePath();
        cleanup(r, new Runnable() {
            public void run() {
                File di = new File(filename);
                // Retries up to 100 times with 50 ms sleeps, about 5 seconds, in case the file is
                // still held open.
                for (int i = 0; !di.delete() && i < 100; i++) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
                }
            }
            public String toString() {
                return "delete:"+filename;
            }
        });
    }

    /**
     * Return an array of the cleanup actions registered.
     * The names in the list will be the string representation of the
     * Runnables passed to {@link #cleanup}
     */
    public static synchronized String[] list() {
        String list[] = new String[Langolier.list.size()];
        int i = 0;
        for (Object cr : Langolier.list) {
            list[i++] = ((CleanupRef)cr).name();
        }
        return list;
    }

    /**
     * Cleanup an object when o is garbage-collected.
     * <p>
     * The toString() method of the runnables will be used for the names
     * returned by {@link #list}.
     */
    public static synchronized void cleanup(Object o, Runnable r) {
        // r must not reference o, or o stays strongly reachable through list.
        init();
        list.add(new CleanupRef(o, r));
    }

    public static synchronized void remove(Runnable r) {
        init();
        for (Iterator<CleanupRef> it = list.iterator(); it.hasNext(); ) {
            // Matches by identity and removes only the first match. The cleanup thread then skips
            // that action.
            if (it.next().r == r) {
                it.remove();
                break;
            }
        }
    }

    static class CleanupRef extends PhantomReference<Object> {
        private final Runnable r;
        public CleanupRef(Object o, Runnable r) {
            super(o, rq);
            this.r = r;
        }
        public void cleanup() {
            r.run();
        }
        public String name() {
            return r.toString();
        }
    }
}
