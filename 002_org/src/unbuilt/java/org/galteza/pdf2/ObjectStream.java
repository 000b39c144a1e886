/*
 * Packs PDF objects into one object stream when writing, and parses such a stream back when
 * reading. In write mode the first constructor registers the stream with an ObjectCache. Each
 * writeEntry call then appends an object body to a cache-backed buffer and a "number offset" pair
 * to a separate header buffer, and writeObject joins header and bodies into the stream data and
 * emits it as an indirect object. In read mode the second constructor parses the header into the
 * offsets array, nextObject seeks to each object in header order, and closeStream releases the
 * tokenizer.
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

/**
 * <p>A Stream designed to hold PDF objects, used for writing and
 * reading object streams.
 */
class ObjectStream extends PDFStream {
    /**
     * The number this stream got from the ObjectCache; cross-reference entries for the contained
     * objects point at it. It is zero in read mode.
     */
    private final int objectNumber;
    /**
     * Objects written so far; it is also the zero-based index that the next writeEntry records in
     * the cross-reference table.
     */
    private int count; // Number of objects

    private ObjectCache writer;
    private ByteArrayOutputStream headerBuffer;
    private CountingOutputStream countingStream;
    private Cache.Entry cacheEntry;
    
    ObjectStream(ObjectCache writer) {
        this.writer = writer;
        put("Type", PDFName.valueOf("ObjStm"));
        cacheEntry = PDFStreamWriter.cache.newEntry(10000);
        OutputStream out = cacheEntry.getOutputStream();
        countingStream = new CountingOutputStream(out);
        headerBuffer = new ByteArrayOutputStream();
        writer.add(this);
        // Read after add so the cache already holds an entry for this stream; writeEntry needs the
        // number before any object goes in.
        objectNumber = writer.getEntry(this).getNumber();
    }
    
    
    // State used when reading objects from the stream
    private ObjectParser reader;
    private FileBuffer tokenizer;
    private int readIndex;
    
    ObjectStream(final ObjectParser parent, final PDFStream parms, final ObjectCache writer, final OutputProfile profile) throws IOException {
        super(parms);
        final int n = getN();
        // The cap of half of Integer.MAX_VALUE keeps n * 2 from overflowing.
        if (n < 0 || n > Integer.MAX_VALUE / 2)
            throw new IOException("Invalid object count "+n);
        final int len = n * 2;
        final InputStream in = getInputStream();
        if (in instanceof SeekableInputStream) {
            tokenizer = new FileBuffer((SeekableInputStream)in);
        } else {
            tokenizer = new FileBuffer(new SemiSeekableInputStream(in, 4096));
        }
        boolean ok = false;
        try {
        tokenizer.setOutputProfile(profile);
        reader = new ObjectParser(tokenizer, writer, profile, null);
        reader.setParent(parent);
        objectNumber = 0;
        int first = getPDFNumber("First").intValue();
        // The array starts at no more than 1024 slots and doubles as tokens arrive, up to len, so
        // a large N is not allocated up front.
        int[] offs = new int[Math.min(len, 1024)];
        for (int i=0;i<len;i++) {
            if (i == offs.length)
                offs = Arrays.copyOf(offs, (int)Math.min((long)len, (long)offs.length * 2));
            int tt = tokenizer.nextToken();
            if (tt!=3)
                throw new IOException("Expected offset, found "+tokenizer.getToken());
            offs[i] = tokenizer.getInt();
            // The header holds pairs: even slots keep the object number, odd slots the offset,
            // which First turns into a position from the start of the decoded data. Example: First
            // 40 and header "12 0 13 25" give {12, 40, 13, 65}.
            if ((i&0x01)==0x01)
                offs[i] += first;
        }
        offsets = offs;
        ok = true;
        } finally {
            // On any failure the tokenizer is closed here, because the caller never gets an
            // instance it could close.
            if (!ok)
                tokenizer.close();
        }
    }
    
    // Add an entry
    void writeEntry(final ObjectCache.CacheEntry entry, final ObjectCache.XRefTable crossref) throws IOException {
        // A type 2 entry places the object in stream objectNumber at index count, read before the
        // increment, so the first object gets index 0.
        crossref.add(entry.getNumber(), 2, objectNumber, count);
        // The position is relative to the start of the bodies, matching the reader, which adds
        // First.
        long pos = countingStream.tell();
        entry.getObject().write(writer, countingStream, null, 0, 0);
        PDFObject.writeAscii(entry.getNumber()+" "+pos+"\n", headerBuffer);
        // A newline follows each body so it stays delimited from the next one.
        countingStream.write('\n');
        count++;
    }
    
    @Override
    int getCount() {
        return count;
    }

    /**
     * After this has been called, no more entries can be added.
     */
    void writeObject(CountingOutputStream out, ObjectCache.XRefTable xreftable, EncryptionHandler encryptionHandler) throws IOException {
        countingStream.close();
        headerBuffer.close();
        put("N", PdfNumber.ofInt(count));
        // First is the header's byte length, because the header is written directly before the
        // bodies.
        put("First", PdfNumber.ofInt(headerBuffer.size()));
        // This local shadows the writer field, so the cache is reached through this.writer below.
        PDFStreamWriter writer = new PDFStreamWriter(this);
        try {
            headerBuffer.writeTo(writer);
            PDFObject.copy(cacheEntry.getInputStream(), writer);
            writer.complete();
        } finally {
            writer.close();
        }
        
        ObjectCache.CacheEntry us = this.writer.getEntry(this);
        // The position is taken before the "obj" line is written, so the cross-reference points at
        // the object header.
        us.setOffset(out.tell());
        xreftable.add(us.getNumber(), 1, out.tell(), us.getGeneration());
        out.write(us.getNumber()+" "+us.getGeneration()+" obj\n");
        us.getObject().write(this.writer, out, encryptionHandler, us.getNumber(), us.getGeneration());
        out.write("\nendobj\n");
    }
    
    
    //////////////////////////////////////////////////////////////
    // Reading
    //////////////////////////////////////////////////////////////

    int getN() {
        return getPDFNumber("N").intValue();
    }
    
    private int[] offsets = null;
    /**
     * Returns the even slot of pair i, which holds the object number read from the header.
     */
    int getOffset(int i) {
        return offsets[i*2];
    }
    
    PDFObject nextObject() throws IOException {
        // Objects come back in header order, and each call consumes one pair.
        int pos = offsets[readIndex * 2 + 1];
        tokenizer.seek(pos);
        readIndex++;
        return reader.readObject();
    }
  
    void closeStream() throws IOException {
        tokenizer.close();
        // The offsets are cleared, so getOffset and nextObject can't be used after this.
        offsets = null;
    }
}
