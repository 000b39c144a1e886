package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Iterator;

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

    @Override
    boolean isNullObject() {
        return false;
    }

    /**
     * Truth and flags belong to the target object, so both resolve first.
     */
    @Override
    boolean isTrue() {
        return resolve().isTrue();
    }

    @Override
    boolean isContainer() {
        return true;
    }

    @Override
    void setFlag(boolean b) {
        resolve().setFlag(b);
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
        XRefTable useXref = doc!=null ? doc.getXRef() : xref;
        XRefTable.XRefEntry e = useXref.getEntry(objectNumber, generation);
        return e!=null && e.isAllocated();
    }

    /**
     * Return the value this reference points to
     * in the <b>current</b> cross-reference table.
     * See {@link #resolveIn}.
     */
    PDFObject resolve() {
        PDF doc = getDocument();
        XRefTable useXref = doc!=null ? doc.getXRef() : xref;
        return resolveIn(useXref);
    }

    /**
     * Return the value this reference points to
     * in the specified cross-reference table, or the null
     * object if there is no such value.
     */
    PDFObject resolveIn(XRefTable xref) {
        XRefTable.XRefEntry e = xref.getEntry(objectNumber, generation);
        if (e == null) {
            // A missing entry warns only when the number is not marked free; references to free
            // objects silently resolve to the null object.
            if (!xref.isFree(objectNumber, generation)) {
                PDF.LOGGER.warning("RF1", "No object " + objectNumber + "/" + generation + " in " + xref, getDocument());
            }
            return PDFObject.NULL;
        }
        PDFObject value = e.getValue();
        // An entry with no value is given the null object, so the warning below is logged only on
        // the first resolve.
        if (value == null) {
            value = PDFObject.NULL;
            e.setValue(value);
            PDF.LOGGER.warning("RF1", "No object " + objectNumber + "/" + generation + " in " + xref, getDocument());
        }
        return value;
    }

    @Override
    Iterator<PDFObject> iterator() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    PDFObject copyWith(IdentityHashMap<Object,Object> map) {
        // Copying follows the reference and returns a copy of its target, not a new reference.
        return resolve().copyWith(map);
    }

    /**
     * Written as "objectNumber generation R"; the object and generation arguments passed in are
     * ignored.
     */
    @Override
    void write(XRefTable table, OutputStream stream, EncryptionHandler handler, int objectNumber, int objectGeneration) throws IOException {
        PDFNumber.writeInt(this.objectNumber, stream);
        stream.write(' ');
        PDFNumber.writeInt(generation, stream);
        stream.write(' ');
        stream.write('R');
    }

    @Override
    boolean isCompatible(PDFObject v) {
        if (v instanceof TypedDictionary || v instanceof PDFString || v instanceof PDFArray) {
            return v.isContainer();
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
    String getTypeName() {
        return "ref";
    }

    @Override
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
