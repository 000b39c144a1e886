package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/**
 * An iterator over the values of a PDFDictionary's entries, which skips those
 * entries whose key is not visible and resolves references. Removal is not supported.
 */
class FilteredValueIterator extends IteratorWrapper {

    final PDFDictionary outer;

    FilteredValueIterator(PDFDictionary dict, Iterator it) {
        super(it);
        this.outer = dict;
    }

    @Override
    public PDFObject next() {
        // References are resolved, so callers receive the target object rather than the reference.
        PDFObject out = (PDFObject)((Map.Entry)super.next()).getValue();
        if (out instanceof PdfReference)
            out = ((PdfReference)out).resolve();
        return out;
    }

    @Override
    protected boolean skip(Object entry) {
        // Entries whose key the dictionary reports as not visible are never returned.
        return outer.isVisible((String)((Map.Entry)entry).getKey())==false;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
