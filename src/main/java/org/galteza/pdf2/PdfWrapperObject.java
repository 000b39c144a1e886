/*
 * Base for objects that stand in for another PDFObject. Writing, iteration, finishing, digest and
 * equality pass through to the target. The wrapper keeps its own dirty, immutable and marked flags
 * and a weak link to the owning PDF. A target must be set before writeTo is called, or before
 * isDirectFor is called on an unmarked wrapper; otherwise a NullPointerException naming the
 * wrapper is thrown. After makeImmutable, setTarget is refused, and copy and deepCopy return the
 * wrapper itself.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Wraps another {@link PDFObject} and delegates to it.
 */
abstract class PdfWrapperObject extends PDFObject {
    /**
     * Held weakly so the wrapper alone does not keep its document reachable; getPdf returns null
     * once the PDF is collected, or if it was never set.
     */
    private WeakReference<PDF> pdf;
    private PDFObject target;
    /**
     * Starts true so that a new wrapper counts as changed.
     */
    private boolean dirty = true;
    private boolean immutable;
    private boolean marked;

    /**
     * Replacing the target with a different object marks the wrapper dirty; passing the current
     * target again leaves the flag as it is.
     */
    void setTarget(PDFObject o) {
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        else if (o != target)
            dirty = true;
        target = o;
    }

    PDFObject getTarget() {
        return target;
    }

    PDFObject deepCopy(IdentityHashMap<Object,Object> replacements) {
        if (isImmutable())
            return this;
        else {
            // The replacements map is keyed by identity, so a wrapper reached twice in one deep
            // copy is copied only once. Storing the copy before recursing means a cycle back to
            // this wrapper finds the copy instead of looping.
            PdfWrapperObject copy = (PdfWrapperObject)replacements.get(this);
            if (copy == null) {
                copy = (PdfWrapperObject) copy();
                replacements.put(this, copy);
                // If the PDF itself was already copied in this pass, the copy points at that new
                // PDF; otherwise it keeps whatever link copy() gave it.
                PDF pdfCopy = (PDF) replacements.get(getPdf());
                if (pdfCopy != null)
                    copy.pdf = new WeakReference<PDF>(pdfCopy);
                PDFObject target = getTarget();
                if (target != null)
                    copy.setTarget(target.deepCopy(replacements));
            }
            return copy;
        }
    }

    PDFObject copy() {
        if (isImmutable())
            return this;
        else {
            // The clone is marked dirty and given a copy of the target, so the two wrappers do not
            // share one target.
            PdfWrapperObject copy = (PdfWrapperObject) clone();
            copy.dirty = true;
            PDFObject target = getTarget();
            if (target != null)
                copy.setTarget(target.copy());
            return copy;
        }
    }

    Iterator<PDFObject> iterator() {
        PDFObject target = getTarget();
        if (target == null)
            return super.iterator();
        else
            return target.iterator();
    }

    void writeTo(XRefTable xref, OutputStream w, EncryptionHandler sh, int flags, int obj) throws IOException {
        PDFObject target = getTarget();
        if (target == null)
            throw new NullPointerException(this.toString());
        target.writeTo(xref, w, sh, flags, obj);
    }

    boolean isDirectFor(PDFObject parent) {
        // An unmarked wrapper answers as its target would. A marked wrapper follows the parent's
        // mark inside a dictionary, string or array, and answers true for any other parent.
        if (!isMarked()) {
            PDFObject target = getTarget();
            if (target == null)
                throw new NullPointerException(this.toString());
            return target.isDirectFor(parent);
        }
        if (parent instanceof PDFDictionary || parent instanceof PDFString || parent instanceof PDFArray)
            return parent.isMarked();
        else
            return true;
    }

    public String toString() {
        String mut = super.toString();
        if (isImmutable())
            mut = mut + "$";
        PDFObject target = getTarget();
        return mut + "{" + (target == null ? "null" : target.toString()) + "}";
    }

    final boolean isWrapper() {
        return true;
    }

    final boolean isMarked() {
        return marked;
    }

    final void mark() {
        marked = true;
    }

    final boolean isImmutable() {
        return immutable;
    }

    final PDF getPdf() {
        return pdf == null ? null : pdf.get();
    }

    final void setPdf(PDF pdf) {
        this.pdf = new WeakReference<PDF>(pdf);
    }

    void finish() {
        PDFObject target = getTarget();
        if (target != null)
            target.finish();
    }

    final boolean isDirty() {
        return dirty;
    }

    void makeImmutable() {
        if (!isImmutable()) {
            // Only a wrapper never attached to a PDF may become immutable. The target is made
            // immutable first, so a null target throws before the flag is set.
            if (pdf != null)
                throw new IllegalStateException("Setting Immutable on PDF-related object");
            getTarget().makeImmutable();
            immutable = true;
        }
    }

    /**
     * Two wrappers are equal when their targets are equal or both null; the flags and the PDF link
     * are ignored.
     */
    public boolean equals(Object o) {
        if (o instanceof PdfWrapperObject) {
            PDFObject target = getTarget(), other = ((PdfWrapperObject) o).getTarget();
            return target == null ? other == null : target.equals(other);
        } else
            return false;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    void updateDigest(MessageDigest md) throws IOException {
        getTarget().updateDigest(md);
    }

}
