/*
 * Reads cross-reference entries across worker threads, each thread parsing through its own
 * thread-local parser. Failure and object counters are shared in one-element arrays. The worker
 * stays active until failures reach the limit, each action reads one entry and updates progress,
 * and completion clears the thread's parser.
 */
package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.Worker;

class ReaderWorker extends Worker {
    final PDFReader reader;
    final int[] readFailures;
    final int maxFailures;
    final int[] objectCount;
    final float[] progress;
    final float numObjects;
    /**
     * Each worker thread lazily gets its own ObjectParser over a duplicate of the source. The
     * cross-reference table, profile and encryption are common to all threads.
     */
    final ThreadLocal localReader = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new ObjectParser(new PdfTokenizer(reader.source.duplicate()), reader.xref, reader.profile, reader.encryption);
        }   
    };
    
    ReaderWorker(PDFReader reader, int numthreads, Iterator iterator, int[] readFailures, int maxFailures, int[] objectCount, float[] progress, float numObjects) {
       super(numthreads, iterator);
       this.reader = reader;
       this.readFailures = readFailures;
       this.maxFailures = maxFailures;
       this.objectCount = objectCount;
       this.progress = progress;
       this.numObjects = numObjects;
    }
    
    /**
     * Reads the shared failure count while holding the array's lock.
     */
    public boolean isActive() {
        synchronized(readFailures) {
            return readFailures[0] < maxFailures;
        }
    }
                        
    public void action(Object o, int threadnum) {
        ObjectParser rc = (ObjectParser)localReader.get();
        XRefTable.XRefEntry ce = (XRefTable.XRefEntry)o;
        reader.readObject(ce,rc,readFailures, objectCount);
        // Maps objects read into the 0.05 to 0.95 range; for example, 50 of 100 objects gives 0.05
        // + 0.5 * 0.9 = 0.5.
        progress[0] = 0.05F+((float)objectCount[0]/numObjects)*0.9F;
    }

    public void completed(int threadnum) {
        localReader.set(null);
        // ThreadLocal.remove exists only from Java 5, so older runtimes rely on the null set
        // above.
        if (PDF.javaMajorVersion > 4)
            localReader.remove();
    }
}
