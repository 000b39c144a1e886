/*
 * Holds a PDF indirect reference, an object and a generation number, and resolves it against a
 * cross-reference table: the attached document's XRef if there is one, otherwise the XRef given at
 * creation. Change flags and deep copies go to the resolved object, while write and toString emit
 * the "num gen R" form. newReference picks among three subclasses so that small numbers fit in a
 * short.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * References to indirect objects in a PDF.
 * There are three implementations with different fields, which saves some memory when there is no generation
 * number, and when the number itself is short
 */
abstract class PdfReference extends PdfObject {

    static PdfReference newReference(int num, int gen, XRef xref) {
        // Numbers 0..65535 with generation 0 fit ShortReference; 70000 with generation 0 gets
        // ZeroGenerationReference, and any nonzero generation gets GenerationReference.
        if (num<=0xFFFF && num>=0 && gen==0) {
            return new ShortReference(num, xref);
        } else if (gen==0) {
            return new ZeroGenerationReference(num, xref);
        } else {
            return new GenerationReference(num, gen, xref);
        }
    }

    /**
     * Fallback table used by isResolvable and resolve while no document is attached.
     */
    private final XRef xref;

    private PdfReference(XRef xref) {
        this.xref = xref;
    }

    private PDF document;

    @Override
    void attach(PDF document) {
        // The first document attached wins; later calls are ignored.
        if (this.document==null) {
            this.document = document;
        }
    }

    @Override
    PDF getPDF() {
        return document;
    }

    abstract int getNumber();

    abstract int getGeneration();

    @Override
    boolean isDirectValue() {
        return false;
    }

    @Override
    boolean isChanged() {
        // The change flag lives on the target object, so this resolves first.
        return resolve().isChanged();
    }

    @Override
    boolean isIndirect() {
        return true;
    }

    @Override
    void setChanged(boolean indirect) {
        resolve().setChanged(indirect);
    }

    boolean isAttached() {
        return document!=null;
    }

    boolean isResolvable() {
        PDF pdf = getPDF();
        XRef ref = pdf==null ? xref : pdf.getXRef();
        // Unlike resolveIn, this only looks up the entry and neither logs nor marks anything.
        XRef.Entry entry = ref.findEntry(getNumber(), getGeneration());
        return entry!=null && entry.isLoaded();
    }

    PdfObject resolve() {
        PDF pdf = getPDF();
        XRef ref = pdf==null ? xref : pdf.getXRef();
        return resolveIn(ref);
    }

    PdfObject resolveIn(XRef xref) {
        int num = getNumber();
        int gen = getGeneration();
        XRef.Entry entry = xref.findEntry(num, gen);
        if (entry==null) {
            // A warning is logged only when markAllocated returns true; either way the caller gets
            // NULL rather than an exception.
            if (xref.markAllocated(num, gen)) {
                PDF.LOGGER.warning("RF1","No object "+num+"/"+gen+" in xref ("+xref+")",getPDF());
            }
            return NULL;
        }
        PdfObject v = entry.getObject();
        // An entry without an object is bound to NULL before the warning.
        if (v==null) {
            v = NULL;
            entry.bindObject(v);
            PDF.LOGGER.warning("RF1","No object "+num+"/"+gen+" in xref ("+xref+")",getPDF());
        }
        return v;
    }
    
    @Override
    Iterator<PdfObject> children() {
        // References have no children of their own; callers resolve first.
        throw new UnsupportedOperationException();
    }

    @Override
    PdfObject deepCopy(IdentityHashMap<Object,Object> props) {
        // Returns a copy of the target object, not of the reference.
        return resolve().deepCopy(props);
    }

    @Override
    void write(XRef crossref, OutputStream out, EncryptionHandler handler, int objectnumber, int generation) throws IOException {
        // Writes e.g. 12 0 R.
        PdfNumber.writeInt(getNumber(), out);
        out.write(' ');
        PdfNumber.writeInt(getGeneration(), out);
        out.write(' ');
        out.write('R');
    }
    
    @Override
    boolean isSharable(PdfObject obj) {
        if (obj instanceof PdfDictionary || obj instanceof PDFString || obj instanceof ArrayValue) {
            return obj.isIndirect();
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getNumber());
        sb.append(' ');
        sb.append(getGeneration());
        sb.append(' ');
        sb.append('R');
        return sb.toString();
    }

    @Override
    String getTypeName() {
        return "ref";
    }

    @Override
    void updateDigest(MessageDigest md) {
        final int n = getNumber();
        final int g = getGeneration();
        // Only the low 24 bits of the number and low 16 of the generation are fed: 12 0 R gives
        // bytes 0, 0, 12, 0, 0.
        md.update((byte)(n>>16));
        md.update((byte)(n>>8));
        md.update((byte)n);
        md.update((byte)(g>>8));
        md.update((byte)g);
    }

    private static class ShortReference extends PdfReference {
        private final short num;
        ShortReference(int k, XRef xref) {
            super(xref);
            this.num = (short)k;
        }
        @Override
        int getNumber() {
            // Masking undoes sign extension: 40000, stored as short -25536, reads back as 40000.
            return num & 0xFFFF;
        }
        @Override
        int getGeneration() {
            return 0;
        }
    }

    private static class ZeroGenerationReference extends PdfReference {
        private final int num;
        ZeroGenerationReference(int k, XRef xref) {
            super(xref);
            this.num = k;
        }
        @Override
        int getNumber() {
            return num;
        }
        @Override
        int getGeneration() {
            return 0;
        }
    }

    private static class GenerationReference extends PdfReference {
        private final int num, gen;
        GenerationReference(int m, int g, XRef xref) {
            super(xref);
            this.num = m;
            this.gen = g;
        }
        @Override
        int getNumber() {
            return num;
        }
        @Override
        int getGeneration() {
            return gen;
        }
    }

}
