package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * Provide a subclass of PDFStream that can be constructed from a reader, or used to
 * write out objects one by one and then finally finish()ed.
 */
class ObjectStream extends PDFStream {

    private Cache.Entry cacheEntry;
    private CountingOutputStream entryOut;
    private SeekableByteArrayOutputStream header;
    private ObjectParser reader;
    private int streamObjNum;
    private int count;
    private XRefTable writer;
    private int[] objectNums = null;
    private PdfTokenizer parser;

    /**
     * Writing constructor. It registers this stream in the xref table to get its object number,
     * streamObjNum, before any object is added.
     */
    ObjectStream(XRefTable writer) {
        this.writer = writer;
        getDict().put("Type", new PDFName("ObjStm"));
        this.cacheEntry = PDFStreamWriter.defaultCache.newEntry(10000);
        this.entryOut = new CountingOutputStream(cacheEntry.getOutputStream());
        this.header = new SeekableByteArrayOutputStream();
        writer.addNewEntry(this);
        streamObjNum = writer.findEntry(this).getObjNum();
    }

    /**
     * Reading constructor. It reads N pairs of object number and offset, then moves to First, so
     * readNext starts at the first object.
     */
    ObjectStream(PDFStream stream, XRefTable xref, OutputProfile outp) throws IOException {
        copyFrom(stream, false);
        objectNums = new int[getObjectCount()*2];
        InputStream in = getDecodedStream();
        if (in instanceof SeekableInputStream) {
            this.parser = new PdfTokenizer((SeekableInputStream)in);
        } else {
            this.parser = new PdfTokenizer(new SemiSeekableInputStream(in));
        }
        this.reader = new ObjectParser(this.parser, xref, outp, null);
        boolean ok = false;
        try {
        int first = getDict().getNumber("First").intValue();
        for (int i=0;i<getObjectCount()*2;i++) {
            objectNums[i] = this.parser.readNextToken().parseInt();
        }
        // Skips whatever lies between the pair list and the first object.
        while (this.parser.tell() < first) { // align
            this.parser.read();
        }
        ok = true;
        } finally {
            if (!ok)
                this.parser.close();
        }
    }

    /**
     * Records the object as a type 2 xref entry, inside stream streamObjNum at index count. Its offset
     * is counted from the start of the object data, and the header gets the number and offset
     * pair.
     */
    void writeObject(XRefTable.XRefEntry entry, XRefTable.XRefStreamEntries xrefEntries) throws IOException {
        xrefEntries.addEntry(entry.getObjNum(), 2, streamObjNum, count);
        entry.setOffset((int)this.entryOut.tell());
        entry.getObject().writeObject(this.writer, this.entryOut, null, 0, 0);
        writeString(entry.getObjNum()+" "+entry.getOffset()+"\n", this.header);
        // A newline separates consecutive objects.
        entryOut.write('\n');
        count++;
    }

    int getCount() {
        return count;
    }

    /**
     * First is the header size, because the pair list is written before the object data. The
     * finished stream is then written as an ordinary object, with a type 1 xref entry at out's
     * position.
     */
    void finish(CountingOutputStream out, XRefTable.XRefStreamEntries xrefEntries, EncryptionHandler encryption) throws IOException {
        this.entryOut.close();
        this.header.close();
        getDict().put("N", new PDFNumber(this.count));
        getDict().put("First", new PDFNumber(this.header.size()));
        PDFStreamWriter cw = new PDFStreamWriter(this);
        this.header.writeTo(cw.getOutputStream());
        copyStream(this.cacheEntry.getInputStream(), cw.getOutputStream());
        cw.finish();
        XRefTable.XRefEntry entry = writer.findEntry(this);
        entry.setOffset((int)out.tell());
        xrefEntries.addEntry(entry.getObjNum(), 1, (int)out.tell(), entry.getGen());
        out.write(entry.getObjNum()+" "+entry.getGen()+" obj\n");
        entry.getObject().writeObject(this.writer, out, encryption, entry.getObjNum(), entry.getGen());
        out.write("\nendobj\n");
    }

    int getObjectCount() {
        return getDict().getNumber("N").intValue();
    }

    /**
     * Pairs are stored flat, so object i's number sits at index 2*i.
     */
    int getObjectNum(int i) {
        return objectNums[i*2];
    }

    PDFObject readNext() throws IOException {
        return reader.readObject();
    }

    /**
     * Drops the offset table and closes the parser that readNext reads from.
     */
    void closeParser() throws IOException {
        this.parser.close();
        this.objectNums = null;
    }
}
