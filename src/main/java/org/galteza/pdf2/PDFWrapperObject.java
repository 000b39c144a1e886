/*
 * Wraps one PDFObject value and adds document ownership, a modified flag, immutability and a
 * referenceable flag around it. childIterator, resolveReferences and writeObject are passed
 * through to the wrapped value. The document is held through a WeakReference, so getDocument
 * returns null once the PDF has been collected, and setDocument pushes the document down to the
 * children. Immutable wrappers refuse setValue, ignore setDocument and are returned unchanged by
 * both copy methods.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.galteza.util.IdentityMap;

class PDFWrapperObject extends PDFObject {

    private WeakReference pdfRef;
    private PDFObject value;
    private boolean immutable;

    /*
     * Set whenever the wrapped value or the owning document changes,
     * and on every copy.
     */
    private boolean dirty = true; 

    private boolean referenceable;

    void setValue(PDFObject value) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        if (value!=this.value) // if value changes at all, we're now dirty
            dirty = true;
        this.value = value;
    }

    PDFObject getValue() {
        return this.value;
    }

    final boolean isContainer() { return true; }

    /**
     * True only after makeReferenceable().
     */
    final boolean isReferenceable() { return referenceable; }
    
    final boolean isModified() { return dirty; }

    final boolean isImmutable() {
        return immutable;
    }
    
    final PDF getDocument() {
        return (pdfRef==null) ? null : (PDF)pdfRef.get();
    }

    /**
     * Ignored for immutable wrappers. The modified flag is set only when moving away from a
     * non-null document, so a first attachment leaves it as it was. Children are updated through
     * childIterator, which returns null when there is no value.
     */
    final void setDocument(PDF pdf) {
        if (isImmutable()) 
            return;
        PDF old = getDocument();
        if (old != pdf) {
            if (old != null)
                dirty=true;
            pdfRef = new WeakReference(pdf);
            for (Iterator i=childIterator();i!=null && i.hasNext();)
                ((PDFObject)i.next()).setDocument(pdf);
        }
    }

    final void makeReferenceable() { referenceable = true; }

    void resolveReferences() { 
        PDFObject obj = getValue();
        if (obj != null)
            obj.resolveReferences();
    }

    /**
     * Only allowed while no document is attached. The wrapped value is made immutable first, so a
     * value must be present here.
     */
    void setImmutable() {
        if (!isImmutable()) {
            if (pdfRef != null)
                throw new IllegalStateException("Setting Immutable on PDF-related object");
            getValue().setImmutable();
            immutable=true;
        }
    }

    Iterator childIterator() {
        PDFObject obj = getValue();
        return (obj==null) ? null : obj.childIterator();
    }

    /**
     * Immutable objects are shared. A copy is always dirty and wraps a shallow copy of the
     * value.
     */
    PDFObject shallowCopy() {
        if (isImmutable())
            return this; // saves loads of pointless cloning
        PDFWrapperObject copy = (PDFWrapperObject)clone();
        copy.dirty = true;
        PDFObject obj = getValue();
        if (obj != null)
            copy.setValue(obj.shallowCopy());
        return copy;
    }

    PDFObject deepCopy(IdentityMap imap) {
        if (isImmutable()) // immutable objects can be returned as-is
            return this;
        // imap maps originals to copies, so an object reached twice through shared structure is
        // copied once. The copy is registered before recursing into the value. The document is
        // swapped for its mapped copy only when imap holds one; otherwise pdfRef stays as clone
        // produced it.
        PDFWrapperObject copy = (PDFWrapperObject)imap.get(this);
        if (copy==null) {
            copy = (PDFWrapperObject)shallowCopy();
            imap.put(this, copy);
            PDF pdf = (PDF)imap.get(getDocument());
            if (pdf!=null)
                copy.pdfRef = new WeakReference(pdf);
            PDFObject obj = getValue();
            if (obj!=null)
                copy.setValue(obj.deepCopy(imap));
        }
        return copy;
    }

    void setModified(boolean on) {
        this.dirty = on;
    }

    /**
     * Writes the wrapped value under this wrapper's object and generation numbers. A wrapper with
     * no value raises a NullPointerException carrying its toString.
     */
    void writeObject(XRefTable xref, OutputStream out, EncryptionHandler crypter, int objNum, int genNum) throws IOException {
        PDFObject obj = getValue();
        if (obj == null)
            throw new NullPointerException(toString());
        obj.writeObject(xref, out, crypter, objNum, genNum);
    }

    public String toString() {
        String s = super.toString();
        if (isImmutable())
            s += "$";
        PDFObject wrapped = getValue();
        return s + "{" + (wrapped==null ? "null" : wrapped.toString()) + "}";
    }

    /**
     * Compares wrapped values; two wrappers with no value are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PDFWrapperObject))
            return false;
        PDFObject value = getValue(), other = ((PDFWrapperObject)obj).getValue();
        return value==null ? other==null : value.equals(other);
    }
}
