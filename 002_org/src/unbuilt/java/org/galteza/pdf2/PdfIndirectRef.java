/*
 * Represents a PDF indirect reference, written as "objectNumber generation R", and passes
 * dirty-state, copying and lookup questions to the object it names. The named object is looked up
 * on every call through an ObjectCache. That is the owning PDF's cache once setPdf has attached a
 * PDF, and the cache passed to the constructor before then. A lookup that finds nothing yields
 * PDFObject.NULL rather than null, so callers of resolve need no null check.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Iterator;

// Internal object that represents a reference to an object
// in the xref table. 
final class PdfIndirectRef extends PDFObject {
    /**
     * Together these form the key passed to ObjectCache.find and contains, and neither changes
     * after construction.
     */
    private final int objectNumber, generation;
    /**
     * Fallback cache, used only while pdf is null; once a PDF is attached, that PDF's own cache is
     * consulted instead.
     */
    private ObjectCache xref;
    private PDF pdf;

    PdfIndirectRef(int objectNumber, int generation, ObjectCache xref) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        this.xref = xref;
    }

    /**
     * Only the first non-null PDF is kept and later calls are ignored, so a reference stays bound
     * to the document it was first attached to.
     */
    void setPdf(PDF pdf) {
        if (this.pdf == null)
            this.pdf = pdf;
    }

    PDF getPdf() {
        return pdf;
    }

    int getObjectNumber() {
        return objectNumber;
    }

    int getGeneration() {
        return generation;
    }

    boolean isImmutable() {
        return false;
    }

    /**
     * Dirtiness belongs to the resolved object, so a reference whose target is missing reads and
     * sets the flag of PDFObject.NULL.
     */
    boolean isDirty() {
        return resolve().isDirty();
    }

    boolean isMarked() {
        return true;
    }

    void setDirty(boolean dirty) {
        resolve().setDirty(dirty);
    }

    boolean isLoaded() {
        return pdf != null;
    }

    boolean isInUse() {
        PDF pdf = getPdf();
        ObjectCache xref = pdf != null ? pdf.getObjectCache() : this.xref;
        ObjectCache.CacheEntry entry = xref.find(objectNumber, generation);
        return entry != null && entry.isInUse();
    }

    PDFObject resolve() {
        PDF pdf = getPdf();
        ObjectCache xref = pdf != null ? pdf.getObjectCache() : this.xref;
        return resolveIn(xref);
    }

    PDFObject resolveIn(ObjectCache xref) {
        ObjectCache.CacheEntry entry = xref.find(objectNumber, generation);
        if (entry != null) {
            PDFObject po = entry.getObject();
            // An entry without an object is filled with PDFObject.NULL, so the warning is logged
            // once per entry and later lookups return NULL quietly.
            if (po == null) {
                po = PDFObject.NULL;
                entry.setObject(po);
                PDF.logger.warning("RF1", "No object " + objectNumber + "/" + generation + " in " + xref);
            }
            return po;
        } else if (xref.contains(objectNumber, generation)) {
            PDF.logger.warning("RF1", "No object " + objectNumber + "/" + generation + " in " + xref);
        }
        return PDFObject.NULL;
    }

    /**
     * A reference offers no iteration of its own; resolve it first to walk the named object.
     */
    Iterator<PDFObject> iterator() {
        throw new UnsupportedOperationException();
    }

    PDFObject deepCopy(IdentityHashMap<Object,Object> replacements) {
        return resolve().deepCopy(replacements);
    }

    /**
     * Only the reference is written here, never the target: object 12 with generation 0 becomes
     * "12 0 R".
     */
    void writeTo(ObjectCache xref, OutputStream w, EncryptionHandler sh, int flags, int obj) throws IOException {
        PdfNumber.writeInt(objectNumber, w);
        w.write(' ');
        PdfNumber.writeInt(generation, w);
        w.write(' ');
        w.write('R');
    }

    /**
     * Inside a dictionary, string or array the answer follows the parent's mark; any other parent
     * gets true.
     */
    boolean isDirectFor(PDFObject parent) {
        if ((parent instanceof PDFDictionary || parent instanceof PDFString) || parent instanceof PDFArray)
            return parent.isMarked();
        return true;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(objectNumber);
        b.append(' ');
        b.append(generation);
        b.append(' ');
        b.append('R');
        return b.toString();
    }
    String typeName() {
        return "ref";
    }
    /**
     * Feeds the low three bytes of the object number and the low two of the generation, high byte
     * first, so the digest depends on which object is named and not on its contents.
     */
    void updateDigest(MessageDigest md) {
        md.update( (byte)(objectNumber>>16) );
        md.update( (byte)(objectNumber>>8) );
        md.update( (byte)objectNumber );
        md.update( (byte)(generation>>8) );
        md.update( (byte)generation );
    }
}
