/*
 * Strips references to pages that are not in the keep list from every object reachable from the
 * objects queued on this multi-threaded worker. Each call to action walks one queued object.
 * Direct arrays and dictionaries nested inside it are followed on a local queue. Indirect objects
 * are handed back through enqueue, so any thread may take them, and the shared seen collection
 * stops any of them being queued twice.
 */
package org.galteza.pdf2;

import java.util.Collection;

import org.galteza.util.Queue;
import org.galteza.util.Worker;

/**
 * Walks the objects reachable from each queued object, removing references
 * to pages that are not in the list of pages to keep.
 */
class PurgeWorker extends Worker {

    /**
     * pages holds the pages to keep. seen is shared by every call and records which indirect
     * objects have already been queued.
     */
    final Collection/*PdfObject*/ pages, seen;
    final PageResourcePurger purger;

    PurgeWorker(PageResourcePurger p, int threads, Collection pages, Collection seen) {
        super(threads);
        this.purger = p;
        this.pages = pages;
        this.seen = seen;
    }
    public void action(Object obj, int id) {
        Queue queue = new Queue();
        queue.push(obj);
        while (queue.size() > 0) {
            PdfObject obj2 = (PdfObject)queue.pop();
            // Unwrapping lets the type tests below see the underlying array or dictionary.
            if (obj2 instanceof PdfWrapper) {
                obj2 = ((PdfWrapper)obj2).getDelegate();
            }
            if (obj2 instanceof PDFArray) {
                PDFArray arr2 = (PDFArray)obj2;
                for (int i=0;i<arr2.size();i++) {
                    PdfObject obj3 = arr2.get(i);
                    if (obj3 instanceof PDFPage && !pages.contains(obj3)) {
                        if (purger.debug) PDF.logger.debug("PurgeResources", "Purging page \""+purger.pdf.getNameResolver().describe(obj3)+"\" from array in \""+purger.pdf.getNameResolver().describe((PdfObject)obj)+"\"");
                        // In an array the slot is set to null rather than removed, so later
                        // elements keep their positions.
                        arr2.set(i, PdfObject.NULL);
                    } else {
                        if (obj3.isIndirect()) {
                            // add returns false when the object is already recorded, so each
                            // indirect object is queued only once across all threads.
                            if (seen.add(obj3)) {
                                enqueue(obj3);
                            }
                        } else if (obj3.isContainer()) {
                            // A direct container can only be reached through this parent, so it is
                            // walked here on the local queue, not passed to the shared worker
                            // queue.
                            queue.push(obj3);
                        }
                    }
                }
            } else if (obj2 instanceof PdfDictionary || obj2 instanceof ObjectBase) {
                PdfDictionary dict = obj2 instanceof PdfDictionary ? (PdfDictionary)obj2 : ((ObjectBase)obj2).getDictionary();
                PdfDictionary.EntryIterator i = dict.entries();
                while (i.next()) {
                    PdfObject obj3 = i.getObject();
                    if (obj3 instanceof PDFPage && !pages.contains(obj3)) {
                        if (purger.debug) PDF.logger.debug("PurgeResources", "Purging page \""+purger.pdf.getNameResolver().describe(obj3)+"\" from map in \""+purger.pdf.getNameResolver().describe((PdfObject)obj)+"\"");
                        // In a dictionary the whole entry is removed through the iterator, which
                        // keeps the iteration valid.
                        i.remove();
                    } else {
                        if (obj3.isIndirect()) {
                            if (seen.add(obj3)) {
                                enqueue(obj3);
                            }
                        } else if (obj3.isContainer()) {
                            queue.push(obj3);
                        }
                    }
                }
            }
        }
    }
}
