package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;

import org.galteza.util.IdentityMap;

final class IndirectReference extends PDFObject {
    
    private final int objectNumber, generation;
    private PDF document;
    private XRefTable xref;

    /**
     * Create a new instance
     * @param objectnum the object number
     * @param generation the generation
     * @param xref the cross-reference table used while no document is set
     */
    IndirectReference(int objectnum, int generation, XRefTable xref) {
        this.objectNumber = objectnum;
        this.generation = generation;
        this.xref = xref;
    }

    /**
     * Set the document this value is associated with, unless one is already set.
     * @param document the document
     */
    @Override
    void setDocument(PDF document) {
        // The first document set wins; later calls are ignored.
        if (this.document == null) {
            this.document = document;
        }
    }

    @Override
    PDF getDocument() {
        return document;
    }

    int getObjectNumber() {
        return objectNumber;
    }
    
    int getGeneration() {
        return generation;
    }

    boolean isNullObject() {
        return false;
    }

    @Override
    boolean isReferenceable() {
        return true;
    }

    /**
     * Return <tt>true</tt> if this object has already been passed to
     * {@link #setDocument}.
     */
    boolean hasDocument() {
        return document != null;
    }

    /**
     * Return <tt>true</tt> if this reference has an allocated entry
     * in the current cross-reference table.
     */
    boolean isAllocated() {
        PDF doc = getDocument();
        // Once a document is set its current table is used; the table given to the constructor
        // applies only before that.
        XRefTable useXref = doc!=null ? doc.getXref() : xref;
        XRefTable.XRefEntry e = useXref.findEntryByNum(objectNumber, generation);
        return e!=null && e.getObject()!=null;
    }

    /**
     * Return the value this reference points to
     * in the <b>current</b> cross-reference table.
     * See {@link #resolveIn}.
     */
    PDFObject resolve() {
        PDF doc = getDocument();
        XRefTable useXref = doc!=null ? doc.getXref() : xref;
        return resolveIn(useXref);
    }

    /**
     * Return the value this reference points to
     * in the specified cross-reference table, or the null
     * object if there is no such value.
     */
    PDFObject resolveIn(XRefTable xref) {
        XRefTable.XRefEntry e = xref.findEntryByNum(objectNumber, generation);
        if (e == null) {
            // Free entries are not kept in the table, so a missing entry resolves silently to
            // the null object.
            return PDFObject.NULL;
        }
        PDFObject value = e.getObject();
        // An entry with no value is given the null object, so the warning below is logged only on
        // the first resolve.
        if (value == null) {
            value = PDFObject.NULL;
            e.setObject(value);
            PDF.reportWarning("RF1", "No object " + objectNumber + "/" + generation + " in " + xref);
        }
        return value;
    }

    @Override
    Iterator<PDFObject> childIterator() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    PDFObject deepCopy(IdentityMap map) {
        // Copying follows the reference and returns a copy of its target, not a new reference.
        return resolve().deepCopy(map);
    }

    /**
     * Written as "objectNumber generation R"; the object and generation arguments passed in are
     * ignored.
     */
    @Override
    void writeObject(XRefTable table, OutputStream stream, EncryptionHandler handler, int objectNumber, int objectGeneration) throws IOException {
        PDFNumber.writeInt(this.objectNumber, stream);
        stream.write(' ');
        PDFNumber.writeInt(generation, stream);
        stream.write(' ');
        stream.write('R');
    }

    boolean isCompatible(PDFObject v) {
        if (v instanceof TypedDictionary || v instanceof PDFString || v instanceof PDFArray) {
            return v.isReferenceable();
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(objectNumber);
        buf.append(' ');
        buf.append(generation);
        buf.append(' ');
        buf.append('R');
        return buf.toString();
    }


    @Override
    String typeName() {
        return "ref";
    }

    void updateDigest(MessageDigest md) {
        // Only the low 24 bits of the object number and the low 16 of the generation are fed, so
        // object 1 and object 16777217 digest alike.
        md.update((byte)(objectNumber >> 16));
        md.update((byte)(objectNumber >> 8));
        md.update((byte)(objectNumber));
        md.update((byte)(generation >> 8));
        md.update((byte)(generation));
    }


}
