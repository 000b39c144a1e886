package org.galteza.pdf2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.galteza.util.Progress;
import org.galteza.util.Queue;
import org.galteza.util.Worker;

/**
 * A Worker class that traverses a tree of {@link PDFObject} objects. Nodes with
 * children are walked with a local queue, while shared nodes are added once each
 * to the normal Worker queue.
 */
abstract class TreeWorker extends Worker {
    private Collection<PDFObject> visited;
    private Progress progress;
    private volatile int queuedCount;
    private volatile int processedCount;
    private static final AtomicIntegerFieldUpdater<TreeWorker> QUEUED =
            AtomicIntegerFieldUpdater.newUpdater(TreeWorker.class, "queuedCount");
    private static final AtomicIntegerFieldUpdater<TreeWorker> PROCESSED =
            AtomicIntegerFieldUpdater.newUpdater(TreeWorker.class, "processedCount");

    /* Creates a Worker with the default number of threads, tracking progress */
    TreeWorker() {
        this(PDF.getThreadCount(null));
        this.progress = new Progress();
        this.processedCount = 0;
        this.queuedCount = 0;
    }

    /* Creates a Worker with the specified number of threads */
    TreeWorker(int threads) {
        super(threads);
        this.progress = new Progress();
    }
    
    /* This method returns the progress information of this Worker */
    Progress getProgress() {
        return progress;
    }

    @Override
    public void action(Object object, int threadIndex) {
        // Nodes with children are walked through a local queue on this thread instead of being
        // queued on the Worker.
        PDFObject obj = (PDFObject)object;
        if (obj.isContainer()) {
            Queue q = new Queue();
            q.push(obj);
            QUEUED.incrementAndGet(this);
            while (q.size() > 0) {
                PDFObject thiso = (PDFObject)q.pop();
                PROCESSED.incrementAndGet(this);
                processNode(thiso,threadIndex);
                for (Iterator it = thiso.childIterator(); it.hasNext(); ) {
                    PDFObject kid = (PDFObject)it.next();
                    // Shared children go to the Worker queue at most once per traverse, guarded by
                    // visited. Outside traverse, visited is null and they are skipped.
                    if (kid.isReferenceable()) {
                        if (visited != null) {
                            synchronized(visited) {
                                if (!visited.contains(kid)) {
                                    visited.add(kid);
                                    enqueue(kid);
                                    QUEUED.incrementAndGet(this);
                                }
                            }
                        }
                    } else if (kid.isContainer()) {
                        q.push(kid);
                        QUEUED.incrementAndGet(this);
                    } else {
                        // Children without children are processed at once and not counted in
                        // progress.
                        processNode(kid,threadIndex);
                    }
                }
            }
        } else {
            QUEUED.incrementAndGet(this);
            PROCESSED.incrementAndGet(this);
            processNode(obj,threadIndex);
        }
        // Progress is processed over queued, so it can drop as more nodes are queued.
        this.progress.set((float)processedCount/(float)queuedCount);
    }

    /* Process the node */
    abstract void processNode(PDFObject obj,int threadIndex);

    /* Queue the root node, run the Worker until all nodes have been processed,
     * then mark the progress as complete.
     */
    void traverse(PDFObject root) throws Exception {
        // visited exists only during this traversal. The root is queued without being recorded in
        // it.
        visited = new HashSet<PDFObject>();
        enqueue(root);
        start();
        visited.clear();
        visited =null;
        this.progress.complete();
    }
}
