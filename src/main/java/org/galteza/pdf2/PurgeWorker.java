/*
 * Walks the objects reachable from a starting object and cuts off every page not in the pages
 * collection, setting array elements to the PDF null object and deleting dictionary entries.
 * Referenceable objects seen for the first time, per the seen collection, go to the worker pool
 * through enqueue. Inline containers are walked on a local queue by the same thread.
 */
package org.galteza.pdf2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.Queue;
import org.galteza.util.Worker;

class PurgeWorker extends Worker {
    final Collection pages;
    final Collection seen;
    final ResourcePurger purger;
    
    PurgeWorker  (final ResourcePurger purger, int nthreads, Collection pages, Collection seen) {
        super(nthreads);
        this.purger = purger;
        this.pages = pages;
        this.seen = seen;
    }

    public void action(Object in, int threadid){
        Queue workspace = new Queue();
        workspace.push((PDFObject)in);
        while(workspace.size()>0){
            PDFObject obj = (PDFObject)workspace.pop();
            if (obj instanceof PDFWrapperObject) {
                  obj = ((PDFWrapperObject)obj).getValue();
            }
            if (obj instanceof PDFArray) {
                PDFArray arr = (PDFArray)obj;
                for (int i=0; i< arr.size(); i++) {
                    PDFObject resolved = arr.get(i);
                    // A page outside the kept set is cut off rather than followed, so nothing
                    // reachable only through that reference is visited from here.
                    if  (resolved instanceof PDFPage && !pages.contains(resolved)) {
                        if (purger.logging) {
                            PDF.logger.debug("PurgeResources", "Purging page \""+resolved+"\" from array in \""+in+"\"");
                        }
                        // Replacing the element with null instead of removing it keeps the loop
                        // index and later positions valid.
                        arr.set(i, PDFObject.NULL);
                    } else if (resolved.isReferenceable())  {
                        if(seen.add(resolved)){
                            // First time we've seen this object
                            enqueue(resolved);
                        }
                    } else if (resolved.isContainer()) {
                        workspace.push(resolved);
                    }
                }
            } else if (obj instanceof PDFDictionary) { 
                PDFDictionary dict = (PDFDictionary)obj;
                for (Iterator it=dict.cursor().iterator();it.hasNext();) {
                    PDFObject resolved = (PDFObject)((Map.Entry)it.next()).getValue();
                    // Dictionary values may be indirect references and are resolved first, so the
                    // page and referenceable tests see the actual object.
                    if (resolved instanceof IndirectReference) {
                        resolved = ((IndirectReference)resolved).resolve();
                    } 
                    if  (resolved instanceof PDFPage && !pages.contains(resolved)) { 
                        if (purger.logging) {
                            PDF.logger.debug("PurgeResources", "Purging page \""+resolved+"\" from map in \""+in+"\"");
                        }
                        // Removing through the iterator lets the entry be deleted while the loop
                        // is still running.
                        it.remove();
                    } else if ( resolved.isReferenceable())  {
                        if(seen.add(resolved)){
                            // First time we've seen this object
                            enqueue(resolved);
                        }
                    } else if (resolved.isContainer()){
                        workspace.push(resolved);
                    } 
                }
            }
        }
    }
}
