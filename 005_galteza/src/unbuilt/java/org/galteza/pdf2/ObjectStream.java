/*
 * Packs many PDF objects into one stream and works in two modes. For writing, addObject collects
 * objects. write then serializes them into a cached body while building a header of number and
 * offset pairs, records a compressed cross-reference entry for each object, and writes the header
 * followed by the body as the stream data. For reading, the constructor parses the header table
 * once. getObject then seeks this stream's own tokenizer to one offset and parses that object, and
 * close releases the tokenizer.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

class ObjectStream extends PDFStreamBase {

    public static final int MAXOBJSTREAMSIZE = 200;

    private PDFParser reader;
    private List<PdfObject> objects;
    private int objectNumber = -1;
    private int count;
    private XRef document;
    private XRefStream xrefStream;
    private int offsets[] = null;
    private PDFTokenizer lexer;

    ObjectStream(XRef document, XRefStream xrefStream) {
        this.document = document;
        this.xrefStream = xrefStream;
        put("Type", PDFName.valueOf("ObjStm"));
        objects = new ArrayList<PdfObject>();
    }

    /**
     * Returns the object's index within this stream, which write later records in its
     * cross-reference entry; at most MAXOBJSTREAMSIZE objects are accepted.
     */
    int addObject(PdfObject obj) {
        if (objects.size() == MAXOBJSTREAMSIZE) {
            throw new IllegalStateException("Max number of objects reached");
        }
        objects.add(obj);
        return objects.size()-1;
    }

    ObjectStream(PDFParser reader, PDFStreamBase in, XRef document, OutputProfile profile) throws IOException {
        super(in);
        this.document = document;
        int n = readCount();
        // Rejects counts whose pair table size, n times 2, would overflow an int.
        if (n < 0 || n > Integer.MAX_VALUE / 2) {
            throw new IOException("Invalid object count "+n);
        }
        // The table starts at no more than 256 slots and grows by doubling, so a large declared N
        // does not allocate a large table until that many numbers have actually been read.
        int[] table = new int[Math.min(n * 2, 256)];
        InputStream is = getInputStream();
        if (is instanceof SeekableInputStream) {
            lexer = new PDFTokenizer((SeekableInputStream)is, false);
        } else {
            lexer = new PDFTokenizer(new SemiSeekableInputStream(is, 4096), false);
        }
        boolean ok = false;
        try {
        lexer.setOutputProfile(profile);
        this.reader = new PDFParser(lexer, document, profile, null);
        this.reader.inheritFrom(reader);
        this.objectNumber = 0;
        // The header holds pairs of object number and offset relative to "First"
        int f = getNumber("First").intValue2();
        for (int i=0;i<n*2;i++) {
            int type = lexer.nextToken();
            // 3 is the number token
            if (type != 3) {
                throw new IOException("Expected offset, found "+lexer.getTokenText());
            }
            if (i == table.length) {
                // Doubles the capacity but caps it at n*2, computed as long to avoid overflow; for
                // example, with n = 200 the table starts at 256 and grows to 400.
                table = Arrays.copyOf(table, (int)Math.min((long)table.length * 2, (long)n * 2));
            }
            table[i] = lexer.getIntValue();
            // Odd slots hold offsets, made absolute by adding First; even slots hold object
            // numbers.
            if ((i & 1) == 1) {
                table[i] += f;
            }
        }
        this.offsets = table;
        this.count = n;
        ok = true;
        } finally {
            // On failure the tokenizer is closed here, because the caller gets no object to close.
            if (!ok)
                lexer.close();
        }
    }

    @Override
    int size() {
        // objects stays null for a stream built by parsing, so the size comes from the declared
        // count.
        return objects != null ? objects.size() : count;
    }

    @Override
    void write(XRef document, OutputStream os, EncryptionHandler security, int keynum, int version) throws IOException
    {
        if (objects == null || objects.isEmpty()) {
            PlainObjectWriter.write(this, document, os, security, keynum, version);
            return;
        }

        XRef.Entry e = document.findEntry(this);
        if (e == null) {
            e = document.addObject(this);
        }
        objectNumber = e.getObjectNumber();
        count = 0;
        Cache.Entry centry = PDFOutputStream.CacheProvider.newEntry(10000);
        PDFOutputStream pos = null;
        CountingOutputStream cos = new CountingOutputStream(centry.getOutputStream());
        FastByteArrayOutputStream hos = new FastByteArrayOutputStream();
        for (PdfObject obj : objects) {
            int num = document.findEntry(obj).getObjectNumber();
            // Type 2 entry: the member's number, this stream's number and the index within it;
            // count serves as that index and ends as the total.
            xrefStream.putEntry(num, 2, objectNumber, count++);
            // Offsets are measured from the start of the body, matching the First-relative offsets
            // that readers expect in the header.
            long offset = cos.tell();
            obj.write(document, cos, null, 0, 0);
            cos.write('\n');
            PdfNumber.writeInt(num, hos);
            hos.write(' ');
            PdfNumber.writeLong(offset, hos);
            hos.write('\n');
        }
        cos.close();
        hos.close();
        pos = new PDFOutputStream(this);
        try {
            hos.writeTo(pos);
            PdfObject.copyStream(centry.getInputStream(), pos);
            pos.complete();
        } finally {
            pos.close();
        }
        put("N", PdfNumber.ofInt(count));
        // First is the header length, because the header is written before the body.
        put("First", PdfNumber.ofInt(hos.size()));
        super.write(document, os, security, keynum, version);
    }

    int readCount() { return getNumber("N").intValue2(); }

    int getObjectNumber(int i) { return offsets[i*2]; }

    PdfObject getObject(int i) throws IOException {
        if (objects != null)
            return objects.get(i);

        int off = offsets[i * 2 + 1];
        lexer.seek(off);
        return reader.readObject();
    }

    void close() throws IOException {
        if (lexer != null) {
            lexer.close();
        }
        offsets = null;
    }
}
