package org.galteza.pdf;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The base of the classes of this package, each wrapping an object of the org.galteza.pdf2
 * library. Wrapping the same library object twice gives the same wrapper.
 */
public abstract class PDFWrapper {

    private static final Map wrappers = new WeakHashMap();

    PDFWrapper() {
    }

    /**
     * Return the org.galteza.pdf2 object this wraps
     */
    abstract Object getLibraryObject();

    /**
     * Return the wrapper of a library object (a PDFAction, PDFAnnotation, PDFBookmark, PDFPage,
     * PDFSound or FormElement of org.galteza.pdf2), or null for null
     */
    static PDFWrapper wrap(Object o) {
        if (o == null) {
            return null;
        }
        synchronized (wrappers) {
            WeakReference ref = (WeakReference)wrappers.get(o);
            PDFWrapper w = ref == null ? null : (PDFWrapper)ref.get();
            if (w == null) {
                if (o instanceof org.galteza.pdf2.PDFAction) {
                    w = new PDFAction((org.galteza.pdf2.PDFAction)o);
                } else if (o instanceof org.galteza.pdf2.PDFAnnotation) {
                    w = new PDFAnnotation((org.galteza.pdf2.PDFAnnotation)o);
                } else if (o instanceof org.galteza.pdf2.PDFBookmark) {
                    w = new PDFBookmark((org.galteza.pdf2.PDFBookmark)o);
                } else if (o instanceof org.galteza.pdf2.PDFPage) {
                    w = new PDFPage((org.galteza.pdf2.PDFPage)o);
                } else if (o instanceof org.galteza.pdf2.PDFSound) {
                    w = new PDFSound((org.galteza.pdf2.PDFSound)o);
                } else if (o instanceof org.galteza.pdf2.FormElement) {
                    w = new FormElement((org.galteza.pdf2.FormElement)o);
                } else {
                    throw new IllegalArgumentException("Cannot wrap " + o.getClass().getName());
                }
                wrappers.put(o, new WeakReference(w));
            }
            return w;
        }
    }

    public boolean equals(Object o) {
        return o instanceof PDFWrapper && ((PDFWrapper)o).getLibraryObject() == getLibraryObject();
    }

    public int hashCode() {
        return System.identityHashCode(getLibraryObject());
    }
}
