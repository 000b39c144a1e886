package org.galteza.util;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Delete a file when an object is no longer referenced. This is useful for providing a
 * mechanism to clean up temporary files sensibly. 
 *
 */
public class FileReaper {

    /**
     * Created once, lazily, by the first track call under the class lock. The thread then runs for
     * the life of the JVM.
     */
    private static Thread reaperThread;
    private static ReferenceQueue reaperQueue;
    /**
     * Holds each FileDeleter strongly. A phantom reference that is itself collected is never
     * enqueued, and its file is never deleted.
     */
    private static Collection tracked;
    
    /** 
     * Set the supplied file to be deleted once the supplied object is no longer
     * strongly reachable
     */
    public static synchronized void track(File f, Object obj) {
        if (reaperThread==null) {
            reaperQueue=new ReferenceQueue();
            tracked=new LinkedList();
            reaperThread=new Thread("jbig2dec reaper") {
                public void run() {
                    for (;;) {
                        FileDeleter fd = null;
                        try {
                            // Blocks until a tracked object becomes phantom reachable. An
                            // interrupt is swallowed and the wait resumes.
                            fd = (FileDeleter)reaperQueue.remove();
                        } catch (Exception e) {
                            continue;
                        }
                        fd.delete();
                        fd.clear();
                        synchronized (FileReaper.class) { tracked.remove(fd); }
                    }
                }
            }; 
            // A daemon thread does not keep the JVM running, so files whose objects are still
            // reachable at exit are left in place.
            reaperThread.setDaemon(true);
            reaperThread.start();
        }
        tracked.add(new FileDeleter(f,obj,reaperQueue));
    }
    
    private static class FileDeleter extends PhantomReference  {
        /**
         * The path is kept separately because get() on a phantom reference always returns null.
         */
        private final String path;
        FileDeleter(File f, Object obj, ReferenceQueue queue) {
            super(obj,queue);
            path=f.getAbsolutePath();
        }
        void delete() {
            new File(path).delete();
        }
    }
}
