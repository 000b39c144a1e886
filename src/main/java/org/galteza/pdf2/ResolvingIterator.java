/*
 * Wraps an array's item iterator so that next() returns IndirectReference items as their resolved
 * targets and all other items unchanged.
 */
package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.IteratorWrapper;

/**
 * An iterator that resolves references in an array
 */
class ResolvingIterator extends IteratorWrapper {
    final PDFArray owner;

    ResolvingIterator(PDFArray owner, Iterator it) {
	super(it);
	this.owner = owner;
    }

    public PDFObject next() { 
	PDFObject obj = (PDFObject)super.next();
	if (obj instanceof IndirectReference)
	    obj = ((IndirectReference)obj).resolve();
	return obj;
    }
}
