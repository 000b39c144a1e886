/*
 * Handles PDF object streams in two modes. After the one-argument constructor registers a new
 * stream, addEntry writes each object into a cached body and records "number offset" header pairs,
 * and writeObjectStream joins header and body as this stream's data and writes the stream as an
 * indirect object. The parsing constructor reads an existing stream's header pairs so that
 * readObject can seek to and parse any contained object.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

class ObjectStreamBuilder extends PDFNull {
    
    private CountingOutputStream countingStream;
    private ByteArrayOutputStream objectBuffer;
    private Cache.Entry cacheEntry;
    private ObjectStore document;
    /**
     * In write mode, this stream's own object number, used as the container in each compressed
     * xref entry; zero when parsing.
     */
    private final int objectCount;
    private int entryCount; // Marker for which entry we're up to being written
    private int offsets[] = null; // indexed by object order in stream, and provides [objectnumber, offset]
    private PdfObjectParser parser;
    private PdfTokenizer lexer;
    
    ObjectStreamBuilder(ObjectStore document) {
        this.document = document;
        put("Type", new PDFName("ObjStm"));
        cacheEntry = TempCacheStream.cache.newEntry(10000);
        OutputStream os = cacheEntry.getOutputStream();
        countingStream = new CountingOutputStream(os);
        objectBuffer = new ByteArrayOutputStream();
        document.add(this);
        objectCount = document.getEntry(this).getNumber();
    }
    
    ObjectStreamBuilder(PdfObjectParser parser, PDFNull parent, ObjectStore document, OutputProfile profile) throws IOException {
        super(parent);
        int count = this.getCount();
        // Rejects negative counts and any count whose doubling would overflow an int.
        if (count < 0 || count > Integer.MAX_VALUE / 2) {
            throw new IOException("Invalid object stream count "+count);
        }
        int total = count * 2;
        // Starts with at most 1024 slots and doubles on demand, so a huge declared N only costs
        // memory as pairs are actually read; with N=1000 the array grows at i=1024 to min(2000,
        // 2048)=2000.
        offsets = new int[Math.min(total, 1024)];
        InputStream is = getInputStream();
        // The tokenizer needs a seekable source, so any other stream is wrapped to let readObject
        // seek.
        if (is instanceof SeekableInputStream) {
            lexer = new PdfTokenizer((SeekableInputStream)is);
        } else {
            lexer = new PdfTokenizer(new SemiSeekableInputStream(is, 4096));
        }
        lexer.setProfile(profile);
        this.parser = new PdfObjectParser(lexer, document, profile, null);
        this.parser.setParent(parser);
        objectCount=0;
        int first = get("First").intValue();
        for (int i=0;i<total;i++) {
            if (i == offsets.length) {
                offsets = Arrays.copyOf(offsets, (int)Math.min((long)total, (long)offsets.length * 2));
            }
            int t = lexer.nextToken();
            if (t != 3) {
                throw new IOException("Expected offset, found "+lexer.getTokenText());
            }
            offsets[i] = lexer.getInt();
            // Odd slots hold offsets relative to First and become offsets from the start of the
            // decoded data; First=50 with header "12 0 13 27" gives [12, 50, 13, 77].
            if ((i&1)==1) {
                offsets[i] += first;
            }
        }
    }
    
    void addEntry(ObjectStore.ObjectListener e, ObjectStore.PdfXrefWriter xref) throws IOException {
        xref.setEntry(e.getNumber(), 2, objectCount, entryCount);
        // The offset counts from the start of the body, which directly follows the header because
        // First is later set to the header's size.
        long objectOffset = countingStream.tell(); 
        e.getObject().write(document, countingStream, null, 0, 0);
        PDFObject.writeString(e.getNumber() + " " + objectOffset +"\n", objectBuffer);
        countingStream.write('\n');
        entryCount++;
    }
    
    /**
     * Returns the number of objects currently contained within this stream
     */
    @Override
    int getEntryCount() {
        return entryCount;
    }
    
    void writeObjectStream(CountingOutputStream output, ObjectStore.PdfXrefWriter xref, EncryptionHandler handler) throws IOException {
        countingStream.close();
        objectBuffer.close();
        // N and First must be in the dictionary before it is written below, and First equal to the
        // header length makes each recorded body offset resolve.
        put("N", PDFNumber.fromInt(entryCount));
        put("First", PDFNumber.fromInt(objectBuffer.size()));
        TempCacheStream fo = new TempCacheStream(this);
        try {
            objectBuffer.writeTo(fo);
            // The header is written before the body to form the stream data; countingStream was
            // closed first so the cached body is complete.
            PDFObject.copyStream(cacheEntry.getInputStream(), fo);
            fo.complete();
        } finally {
            fo.close();
        }
        ObjectStore.ObjectListener e = document.getEntry(this);
        e.setOffset(output.tell());
        xref.setEntry(e.getNumber(), 1, output.tell(), e.getGeneration());
        output.write(e.getNumber() + " " + e.getGeneration() + " obj\n");
        e.getObject().write(document, output, handler, e.getNumber(), e.getGeneration());
        output.write("\nendobj\n");
    }
    
    int getCount() {
        return get("N").intValue();
    }
    
    int getOffset(int i) {
        return offsets[i*2];
    }
    
    /**
     * Seeks to the absolute offset of the pair at this index and parses one object; after close it
     * fails because offsets is null.
     */
    PDFObject readObject(int index) throws IOException {
        int offset = offsets[index*2 + 1];
        lexer.seek(offset);
        return parser.parseObject();
    }
    
    void close() throws IOException {
        lexer.close();
        offsets = null;
    }
    
    private static IOException asIOException(IOException e) {
        return e;
    }
}
