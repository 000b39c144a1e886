/*
 * Reads PDF objects on several threads: each item from the source iterator is cast to an XRefEntry
 * and passed to the PDFReader together with the calling thread's own ObjectParser. The broken,
 * readCount and progress arrays are shared with the caller as single-slot counters, and progress
 * is recomputed from readCount after every read. The worker reports itself inactive once broken
 * reaches maxBroken.
 */
package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.Worker;

class ObjectReadWorker extends Worker {
    final ThreadLocal readerLocal;
    private final int[] broken;
    private final int maxBroken;
    private final int[] readCount;
    private final float[] progress;
    private final float totalObjects;
    final PDFReader reader;
    /**
     * The arrays are stored by reference, so the caller sees every update through index 0.
     */
    ObjectReadWorker(PDFReader reader, int nthreads, Iterator source, int[] broken, int maxBroken, int[] readCount, float[] progress, float totalObjects) {
        super(nthreads,source);
        this.reader = reader;
        this.broken = broken;
        this.maxBroken = maxBroken;
        this.readCount = readCount;
        this.progress = progress;
        this.totalObjects = totalObjects;
        readerLocal = new ReaderThreadLocal(this);
    }
    /**
     * Reads broken[0] under its monitor; with maxBroken 10, a count of 10 returns false.
     */
    public boolean isActive() { 
        synchronized(broken) {
            return broken[0] < maxBroken;
        }
    }
    /**
     * The index i is unused; the first get on a thread builds that thread's parser.
     */
    public void action(Object n, int i) {
        ObjectParser parser = (ObjectParser)readerLocal.get();
        PDFReader pr = this.reader;
        pr.readObject((XRefTable.XRefEntry)n,parser,broken,readCount);
        // Maps objects read onto 0.05 to 0.95. For example, 200 of 400 objects gives 0.5 * 0.9 +
        // 0.05 = 0.5.
        progress[0] = readCount[0]/totalObjects * 0.9f + 0.05f;
    }
    public void completed(int threadIndex) {
        readerLocal.set(null);
        // ThreadLocal.remove() exists only from Java 5 on. Older runtimes just get the value
        // cleared.
        if (PDF.javaMajorVersion>4) {
            readerLocal.remove();
        }
    }
}
