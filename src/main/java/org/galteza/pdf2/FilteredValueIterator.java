/*
 * Wraps an iterator of map entries from a PDFDictionary. Skip asks the dictionary's acceptEntry
 * about each entry. Next returns only the entry's value, replacing an IndirectReference with what
 * it resolves to. Remove always throws.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/*
 * Iterator over the values of a dictionary, skipping the entries the
 * dictionary rejects and resolving indirect references.
 */
class FilteredValueIterator extends IteratorWrapper {                      
    final PDFDictionary dictionary;
    FilteredValueIterator(PDFDictionary dictionary, Iterator it) {
        super(it);
        this.dictionary = dictionary;
    }
    @Override
    public PDFObject next() {
        PDFObject obj = (PDFObject)(((Map.Entry)super.next()).getValue());
        // Only one resolve step is taken, so a reference that resolves to another reference is
        // returned as it is.
        if (obj instanceof IndirectReference)
            obj = ((IndirectReference)obj).resolve();
        return obj;
    }   
    @Override
    protected boolean skip(Object obj) {
        try {
            return !dictionary.acceptEntry((Map.Entry)obj);
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
