package org.galteza.pdf2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Removes every reference to a page that is no longer in the document's page list - from
 * bookmarks, annotations, destinations and the like - so that pages which were removed,
 * and the resources only they use, are not written out. Each indirect object reachable
 * from the trailer is handed to a {@link PurgeWorker} once.
 */
class ResourcePurger {

    final PDF pdf;

    /**
     * The references removed are logged when the "PurgeResources" property is set.
     */
    final boolean logging = PDF.hasProperty("PurgeResources");

    ResourcePurger(PDF pdf) {
        this.pdf = pdf;
    }

    /**
     * Walk the document from its trailer and drop the references to removed pages.
     */
    void purge() {
        // PDFDictionary.equals is identity, so these sets hold objects by identity.
        Collection pages = new HashSet(pdf.getPages());
        Collection seen = Collections.synchronizedSet(new HashSet());
        PurgeWorker worker = new PurgeWorker(this, PDF.getThreadCount("Write"), pages, seen);
        seen.add(pdf);
        worker.enqueue(pdf);
        try {
            worker.start();
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }
}
