package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.Queue;
import org.galteza.util.Worker;

    /**
     * This worker scans a set of objects, and all their descendents, marking each
     * one in the writer's cache. Indirect objects that are not yet marked are
     * enqueued to this worker; direct containers are walked in place.
     */
    class ObjectMarkingWorker extends Worker {
        final PDF pdf;

        ObjectMarkingWorker(PDF pdf, int threads) {
            super(threads);
            this.pdf = pdf;
        }

        public void action(Object oin, int index) {
            PDFObject o = (PDFObject)oin;
            // Testing and setting the parsed flag under the writer lock means each object is
            // walked by only one thread.
            synchronized (pdf.writer) {
                XRefTable.XRefEntry e = pdf.writer.findEntry(o);
                if (e == null) {
                    e = pdf.writer.addNewEntry(o);
                } else if (e.isParsed()) {
                    return;
                }
                e.setParsed(true);
            }
            if (o.isContainer()) {
                Iterator i;
                // Direct containers are walked here instead of being enqueued; only indirect
                // objects get their own task.
                Queue q = new Queue();
                q.push(o);
                while (q.size() > 0) {
                    i = ((PDFObject)q.pop()).childIterator();
                    while (i.hasNext()) {
                        o = (PDFObject)i.next();
                        if (o.isReferenceable()) {
                            synchronized (pdf.writer) {
                                XRefTable.XRefEntry e = pdf.writer.findEntry(o);
                                // Unparsed indirect objects go back to the worker; the flag check
                                // at the top drops duplicates.
                                if (e == null || !e.isParsed()) {
                                    enqueue(o);
                                }
                            }
                        } else if (o.isContainer()) {
                            q.push(o);
                        }
                    }
                }
            }
        }
    }
