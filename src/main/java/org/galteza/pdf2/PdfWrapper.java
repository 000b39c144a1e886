/*
 * Stands in for an indirect PDF object and forwards copying, iteration, writing, equality and
 * resolving to a delegate PDFObject. The owning PDF is held only weakly, so the wrapper does not
 * keep it reachable. A modified flag, true from creation, is raised again whenever a different
 * delegate is set. Once setImmutable() succeeds the delegate is frozen too, and copies of an
 * immutable wrapper return the wrapper itself.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.galteza.util.IdentityMap;

/**
 * This object is used to wrap another object that appears in the document
 * as an indirect object, delegating to it.
 */
class PdfWrapper extends PDFObject
{
    private WeakReference pdfRef;
    private PDFObject delegate;
    private boolean immutable;
    private boolean modified=true;
    private boolean locked;

    void setDelegate(PDFObject delegate) 
    { 
        if (isImmutable())
            throw new IllegalStateException("Immutable");
        // Only a change of identity marks the wrapper modified; setting the same delegate again
        // leaves the flag alone.
        if (delegate!=this.delegate)
            modified=true;
        this.delegate = delegate; 
    }

    PDFObject getDelegate() { return delegate; }

    @Override
    PDFObject copy(IdentityMap map)
    { 
        if (isImmutable())
            return this;

        // The identity map makes each wrapper copied once per copy pass, so shared references stay
        // shared in the result.
        PdfWrapper copy = (PdfWrapper)map.get(this);
        if (copy==null) {
            copy = (PdfWrapper)deepCopy();
            // Registered before the delegate is copied, so a delegate that refers back to this
            // wrapper finds this copy in the map rather than recursing without end.
            map.put(this, copy);
            // The map may pair the source PDF with a target PDF; when it does, the copy is bound
            // to the target.
            PDF pdf = (PDF)map.get(getPDF());
            if (pdf!=null)
                copy.pdfRef=new WeakReference(pdf);
            PDFObject delegate = getDelegate();
            if (delegate!=null)
                copy.setDelegate(delegate.deepCopy(map));
        }
        return copy;
    }

    @Override
    PDFObject deepCopy()
    { 
        if (isImmutable())
            return this;
        PdfWrapper copy = (PdfWrapper)clone();
        // Set before the delegate copy so the new wrapper counts as modified even if setDelegate
        // keeps the same object.
        copy.modified=true;
        PDFObject delegate = getDelegate();
        if (delegate!=null)
            copy.setDelegate(delegate.deepCopy());
        return copy;
    }

    
    @Override
    Iterator iterator()
    {
        PDFObject delegate = getDelegate();
        if (delegate==null)
            return super.iterator();
        return delegate.iterator();
    }
    
    @Override
    void writeTo(ObjectWriter out, OutputStream os, EncryptionHandler encryption, int objnum, int gennum) throws IOException 
    { 
        final PDFObject delegate = getDelegate();
        // Writing with no delegate fails at once, with the wrapper's description as the message.
        if (delegate==null)
            throw new NullPointerException(toString());
        delegate.writeTo(out,os,encryption,objnum,gennum);
    }
    
    @Override
    public String toString() 
    { 
        String s = super.toString();
        // A trailing $ marks an immutable wrapper, e.g. a string followed by "${...}".
        if (isImmutable())
            s+="$";
        final PDFObject delegate = getDelegate();
        return s+"{"+(delegate==null?"null":delegate.toString()) +"}";
    }

    @Override
    public boolean equals(Object o) 
    { 
        if (o instanceof PdfWrapper)
        {
            PDFObject delegate = getDelegate();
            PDFObject other = ((PdfWrapper)o).getDelegate();
            // Two wrappers are equal when both delegates are null or the delegates are equal;
            // wrapper identity and PDF do not count.
            return delegate==null ? other==null : delegate.equals(other);
        }
        return false;
    }

    @Override final boolean isIndirect() { return true; }
    @Override final boolean isLocked() { return locked; }
    @Override final void lock() { locked = true; }
    @Override final boolean isImmutable() { return immutable; }
    @Override final PDF getPDF() { return pdfRef==null ? null : (PDF)pdfRef.get(); }
    @Override final void setPDF(PDF pdf) { pdfRef = new WeakReference(pdf); }
    @Override final boolean isModified() { return modified; }
    @Override void setModified(boolean b) { modified=b; }
    @Override
    void setImmutable() 
    {
        if (isImmutable())
            return;
        // Only a wrapper not yet bound to a PDF can be made immutable.
        if (pdfRef!=null) 
            throw new IllegalStateException("Setting Immutable on PDF-related object");
        // The delegate is frozen before the flag is set, so if that call throws, the wrapper stays
        // mutable.
        getDelegate().setImmutable();
        immutable = true; 
    }
    @Override
    void resolve()
    {
        final PDFObject delegate = getDelegate();
        if (delegate!=null) 
            delegate.resolve();
    }
}
