/*
 * Builds a cross-reference stream. Entries keyed by object number are collected in sorted order
 * through putEntry and its free and in-use helpers, and fillFreeGaps can pad them with free
 * entries. writeDictionary then chooses field widths, writes each entry as fixed-width binary data
 * and sets W, Index and Size. setOffset can change an in-use entry's offset afterwards, but only
 * writeDictionary turns the entries into stream data.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class XRefStream extends PDFStream {

    private static class XRefEntry {
        private final int type;
        private long offset;
        private final int generation;

        XRefEntry(int type, long offset, int generation)
        { this.type = type; this.offset = offset; this.generation = generation; }

        void write(OutputStream os, int osize, int gsize) throws IOException {
            os.write((int)type & 0xff);
            // Fields are written big-endian in the chosen byte widths; for example, an offset of
            // 0x1234 with osize 4 becomes 00 00 12 34.
            for (int i=0;i<osize;i++) os.write((int)(offset >> ((osize-1-i)*8)) & 0xff);
            for (int i=0;i<gsize;i++) os.write((int)(generation >> ((gsize-1-i)*8)) & 0xff);
        }
        @Override public String toString()
        { StringBuilder out = new StringBuilder(); out.append(type); out.append(' '); out.append(offset); out.append(' '); out.append(generation); return out.toString(); }
    }

    private SortedMap<Integer,XRefEntry> entries;
    private long lastFreeNumber;

    XRefStream(PDFDictionary dict) {
        entries = new TreeMap<Integer,XRefEntry>();
        copyFrom(dict);
        getDict().remove("XRefStm");
        lastFreeNumber  = 0;
    }

    @Override
    boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    int size() {
        return entries.size();
    }

    void addFreeEntry(XRef.Entry e) {
        int n = e.getObjectNumber();
        // Free entries form a chain: each points to the previously added free number, starting at
        // 0.
        putEntry(n, 0, lastFreeNumber, e.getGeneration());
        lastFreeNumber = n;
    }

    void addInUseEntry(XRef.Entry e) {
        putEntry(e.getObjectNumber(), 1, e.getOffset(), e.getGeneration());
    }

    void putEntry(int number, int type, long offset, int generation) {
        entries.put(number, new XRefEntry(type, offset, generation));
    }

    void fillFreeGaps(int to) {
        int last = 0;
        // Walks downward from just below the highest number and turns each missing number above to
        // into a free entry with generation 1, linked to the gap found before it.
        for (int i=entries.lastKey().intValue()-1;i>to;i--) {
            XRefEntry entry = entries.get(i);
            if (entry == null) {
                putEntry(i, 0, last, 1);
                last = i;
            }
        }
        if (to == 0) {
            // When filling down to zero, object 0 is added as the head of the free list with
            // generation 65535.
            putEntry(0, 0, last, 65535);
        }
    }

    void writeDictionary() throws IOException {
        getDict().put("Type", new PDFName("XRef"));
        // Offsets take at least 4 bytes and generations at least 1 byte, widened only when some
        // entry needs more; for example, an offset of 0x100000000 needs 5 bytes.
        int osize = 4;
        int gsize = 1;
        for (XRefEntry xref : entries.values()) {
            if (xref.offset > 0xffffffffffffL) {
                osize = Math.max(osize, 7);
            } else if (xref.offset > 0xffffffffffL) {
                osize = Math.max(osize, 6);
            } else if (xref.offset > 0xffffffffL) {
                osize = Math.max(osize, 5);
            }
            if (xref.generation > 0xffffff) {
                gsize = Math.max(gsize, 4);
            } else if (xref.generation > 0xffff) {
                gsize = Math.max(gsize, 3);
            } else if (xref.generation > 0xff) {
                gsize = Math.max(gsize, 2);
            }
        }
        PDFArray warray = new PDFArray(3);
        warray.add(PDFNumber.valueOf(1));
        warray.add(PDFNumber.valueOf(osize));
        warray.add(PDFNumber.valueOf(gsize));
        getDict().put("W", warray);

        getDict().remove("Index");
        PDFOutputStream os = new PDFOutputStream(this);
        PDFArray index = new PDFArray(2);
        int base = -1;
        int count = -1;
        int size = 0;
        Iterator<Map.Entry<Integer,XRefEntry>> enumer = entries.entrySet().iterator();
        while (enumer.hasNext()) {
            Map.Entry<Integer,XRefEntry> ie = enumer.next();
            int number = ie.getKey().intValue();
            XRefEntry entry = ie.getValue();
            if (base == -1) {
                base = number;
            } else if (number > count+1) {
                index.add(PDFNumber.valueOf(base));
                index.add(PDFNumber.valueOf((count+1)-base));
                base = number;
            }
            entry.write(os, osize, gsize);
            size = number + 1;
            count = number;
        }
        os.complete();
        // Index is set only when the highest number is above 0; otherwise it is left out.
        if (count > 0) {
            index.add(PDFNumber.valueOf(base));
            index.add(PDFNumber.valueOf((count+1)-base));
            getDict().put("Index", index);
        }
        // Size is one past the highest object number written.
        getDict().put("Size", PDFNumber.valueOf(size));
    }

    void setOffset(int n, long offset)
    { XRefEntry entry = entries.get(n); if (entry != null && entry.type == 1) entry.offset = offset; }

}
