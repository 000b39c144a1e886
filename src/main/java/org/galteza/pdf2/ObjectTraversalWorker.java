/*
 * Walks the object graph in worker threads, registering each object in the writer's
 * cross-reference table and enqueueing referenceable children not yet parsed as new work items.
 * Every table access is synchronized on pdf.writer, which all workers share.
 */
package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.Queue;
import org.galteza.util.Worker;

class ObjectTraversalWorker extends Worker {

    final PDF pdf;

    ObjectTraversalWorker(PDF pdf, int numworkers) {
        super(numworkers);
        this.pdf = pdf;
    }

    @Override
    public void action(final Object object, final int count) {
        final PDFObject o = (PDFObject)object;
        XRefTable.XRefEntry entry;
        // Marking the entry parsed inside the lock lets only one worker process an object; any
        // later call for it returns here.
        synchronized(pdf.writer) {
            entry = pdf.writer.findEntry(o);
            if (entry==null) {
                entry = pdf.writer.addNewEntry(o);
            } else if (entry.isParsed()) {
                return;
            }
            entry.setParsed(true);
        }
        if (o.isContainer()) {
            Queue queue = new Queue();
            queue.push(o);
            for (Iterator it;queue.size()>0;) {
                PDFObject next = (PDFObject)queue.pop();
                for (it=next.childIterator();it.hasNext();) {
                    PDFObject n = (PDFObject)it.next();
                    // Referenceable children become separate work items, while direct containers
                    // are walked here through the local queue.
                    if (n.isReferenceable()) {
                        synchronized(pdf.writer) {
                            XRefTable.XRefEntry e = pdf.writer.findEntry(n);
                            if (e==null || !e.isParsed()) {
                                enqueue(n);
                            }
                        }
                    } else if (n.isContainer()) {
                        queue.push(n);
                    }
                }
            }
        }
    }

}
