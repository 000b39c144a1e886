package org.galteza.pdf2;

import java.util.Collection;
import java.util.Iterator;

import org.galteza.util.IdentitySet;
import org.galteza.util.Queue;
import org.galteza.util.Worker;

/**
 * A utility to traverse a PDF tree of objects, visiting each node.
 */
abstract class TreeWorker extends Worker {
    
    private Collection visited;
    
    TreeWorker() {
        this(PDF.getWorkerCount(null));
    }

    TreeWorker(int max) {
        super(max);
    }
    
    public final void action(Object obj, int flags) {
        PDFObject pdf = (PDFObject)obj;
        if (pdf.isDictionary()) {
            Queue queue = new Queue();
            queue.push(pdf);
            while (queue.size() > 0) {
                pdf = (PDFObject)queue.pop();
                visitNode(pdf,flags);
                for (Iterator j = pdf.childIterator(); j.hasNext(); ) {
                    PDFObject obj2 = (PDFObject)j.next();
                    if (obj2.isReferenceable()) {
                        if (visited!=null) {
                            synchronized(visited) {
                                if (!visited.contains(obj2)) {
                                    visited.add(obj2);
                                    enqueue(obj2);
                                }
                            }
                        }
                    }
                    else if (obj2.isDictionary()) {
                        queue.push(obj2);
                    }
                    else {
                        visitNode(obj2,flags);
                    }
                }
            }
        }
        else {
            visitNode(pdf,flags);
        }
    }

    /**
     * Called for every node reached during the traversal. Referenceable nodes
     * are queued as separate work items the first time they are seen.
     */
    abstract void visitNode(PDFObject pdf, int flags);
    
    /**
     * Start from the given node and traverse the tree to visitNode every referenced object.
     */
    void traverse(PDFObject baseobj) throws Exception {
        visited = new IdentitySet();
        enqueue(baseobj);
        start();
        visited = null;
    }
}
