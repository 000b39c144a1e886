/*
 * Reads a linearization dictionary and its hint streams to find each page's byte range in the
 * file, then tracks whether those ranges have been fetched by the backing BackedInputStream. After
 * construction, setSource must be called before loadHintStreams, since hint parsing registers
 * fetch listeners on the data stream and getPage parses through it. Each page range gets a
 * PageFetchCallback and the whole file an AllPagesFetchCallback. When run, these call
 * clearFetchState, which nulls the matching slot and passes the page index, or -1, to the
 * registered PageFetchListener. The fetchStates array is shared across threads and used as its own
 * lock, so it exists only after hint streams load.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamInputStream;

class LinearizationDictionary extends TypedDictionary {
    /**
     * Volatile so that clearLinearized on one thread is seen by isLinearized on another without
     * locking.
     */
    private volatile boolean linearized;
    /**
     * One entry per page in page order, filled by readPrimaryHints; null until a hint stream has
     * been read.
     */
    private PageHint[] pageHints;
    /**
     * Page slots 0 to N-1 plus a final slot for the whole file; a slot becomes null once its
     * callback has run.
     */
    private BackedInputStream.FetchState[] fetchStates;
    private BackedInputStream dataStream;
    private XRefTable xrefTable;
    private EncryptionHandler encryption;
    private OutputProfile outputProfile;
    private PageFetchListener fetchListener;
    /**
     * Each thread lazily gets its own parser from getParser.
     */
    private ThreadLocal<ObjectParser> parserCache = new ThreadLocal<ObjectParser>();
    
    LinearizationDictionary(TypedDictionary d) {
        super(d, null);
        PDFNumber l = getNumber("Linearized");
        // A missing entry or any value other than exactly 1 leaves the dictionary treated as not
        // linearized.
        linearized = l!=null && l.intValue()==1;
    }
    
    void setSource(BackedInputStream dataStream, XRefTable xrefTable, EncryptionHandler encryption, OutputProfile outputProfile) {
        this.dataStream = dataStream;
        this.xrefTable = xrefTable;
        this.encryption = encryption;
        this.outputProfile = outputProfile;
    }
    
    boolean isLinearized() {
        return linearized;
    }
    
    void clearLinearized() {
        linearized = false;
    }
    
    long getFileLength() {
        return getNumber("L").longValue();
    }
    
    int getPageCount() {
        return getNumber("N").intValue();
    }
    
    /**
     * H holds offset and length pairs, one or two of them; any other size, or an entry that does
     * not parse as a stream, returns false.
     */
    boolean loadHintStreams(ObjectParser parser) throws IOException {
        PDFArray hints = getArray("H");
        if (hints==null)
            return false;
        if (hints.size()!=2 && hints.size()!=4)
            return false;
        for (int i=0;i<hints.size();i+=2) {
            long offset = hints.getNumber(i).longValue();
            long length = hints.getNumber(i+1).longValue();
            PDFObject object = parser.readObject(offset, length, 0, 0);
            if (object instanceof PDFStream) {
                readHintStream((PDFStream)object, offset, length);
            } else {
                return false;
            }
        }
        return true;
    }
    
    boolean isPageLoaded(int pageno) {
        synchronized (fetchStates) {
            // A negative page number selects the whole-file slot; a cleared slot counts as loaded,
            // as does one with zero bytes remaining.
            if (pageno<0)
                pageno = fetchStates.length-1;
            return fetchStates[pageno]==null || fetchStates[pageno].getBytesRemaining()==0;
        }
    }
    
    
    /**
     * Registers the listener, then replays every page already loaded, followed by -1 if the
     * whole-file slot is already cleared; pages loaded later are reported through clearFetchState.
     */
    void notifyLoadedPages(PageFetchListener fetchListener) {
        BitSet alreadyLoadedPages = new BitSet();
        // The loaded set is gathered under the lock, but the listener is called after releasing
        // it, so listener code never runs while the lock is held.
        synchronized (fetchStates) {
            this.fetchListener = fetchListener;
            // Stops before the last slot, which is the whole-file entry handled separately below.
            for (int i=0;i<fetchStates.length-1;i++) {
                if (fetchStates[i]==null || fetchStates[i].getBytesRemaining()==0)
                    alreadyLoadedPages.set(i);
            }
        }
        int pageno = alreadyLoadedPages.nextSetBit(0);
        while (pageno>=0) {
            this.fetchListener.run(pageno);
            pageno = alreadyLoadedPages.nextSetBit(pageno+1);
        }
        if (fetchStates[fetchStates.length-1]==null)
            this.fetchListener.run(-1);
    }
    
    /**
     * Nulls the slot under the lock, then notifies outside it; -1 maps to the last slot, so with 3
     * pages it clears index 3 of 4.
     */
    void clearFetchState(int pageno) {
        synchronized (fetchStates) {
            fetchStates[pageno<0 ? fetchStates.length-1 : pageno] = null;
        }
        if (fetchListener!=null)
            fetchListener.run(pageno);
    }
    
    /**
     * Returns null when the range's slot has been cleared, otherwise a view over its live
     * FetchState.
     */
    LoadState getLoadState(int pageno) {
        if (pageno>pageHints.length)
            throw new IllegalArgumentException("index = "+pageno);
        BackedInputStream.FetchState fetchState = fetchStates[pageno<0 ? fetchStates.length-1 : pageno];
        if (fetchState==null)
            return null;
        return new PageLoadState(this, fetchState);
    }

    /**
     * If the cross-reference table already holds a loaded object with the parsed number and
     * generation, that object is returned, so each page has one instance. Otherwise the parsed
     * page is stored in the entry, created if absent, with its exact start and end, and attached
     * to pdf. Bad hints are logged and give null.
     */
    PDFPage getPage(final PDF pdf, int pageno) {
        if (pageHints==null || pageno>=pageHints.length)
            return null;
        XRefTable x = pdf.getXref();
        long offset = pageHints[pageno].offset;
        long length = pageHints[pageno].length;
        ObjectParser p = getParser();
        try {
            PDFPage page = (PDFPage)p.readObject(offset, length, -1, -1);
            int objNo = p.getObjectNumber(), gen = p.getGeneration();
            XRefTable.XRefEntry xref = x.getEntry(objNo, gen);
            if (xref!=null && xref.isLoaded()) {
                return (PDFPage)xref.getObject();
            }
            if (xref==null) {
                xref = x.addEntry(objNo, gen, offset);
            }
            xref.setStart(p.getObjectStart());
            xref.setEnd(p.getObjectEnd());
            xref.setObject(page);
            page.setDocument(pdf);
            return page;
        } catch (IOException e) {
            PDF.logger.warning("LD4", "Invalid linearization hints", e, pdf);
        } catch (ClassCastException e) {
            PDF.logger.warning("LD4", "Invalid linearization hints: object at "+offset+" is not a page", pdf);
        }
        return null;
    }
    
    /**
     * Exact-match linear scan of page start offsets; returns -1 when no page begins at
     * objectOffset.
     */
    int findPageIndex(long objectOffset) {
        for (int i=0;i<pageHints.length;i++) {
            if (objectOffset == pageHints[i].offset)
                return i;
        }
        return -1;
    }
    
    
    /**
     * Each thread builds its own tokenizer over dataStream.duplicate() and caches the parser, so
     * concurrent getPage calls do not share parser state.
     */
    private ObjectParser getParser() {
        ObjectParser parser = parserCache.get();
        if (parser==null) {
            PdfTokenizer tokenizer = new PdfTokenizer(dataStream.duplicate());
            tokenizer.setOutputProfile(outputProfile);
            parser = new ObjectParser(tokenizer, xrefTable, outputProfile, encryption);
            parserCache.set(parser);
        }
        return parser;
    }
    
    private void readHintStream(PDFStream stream, long offset, long length) throws IOException {
        // Read the whole hint stream into memory
        InputStream din = stream.getDecodedStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At least one byte, because read into a zero-length array returns 0 and the loop would
        // never reach end of stream.
        byte[] buf = new byte[Math.max(1, stream.getDict().getNumber("Length").intValue())];
        try {
            for (int read=din.read(buf);read>=0;read=din.read(buf)) {
                out.write(buf,0,read);
            }
        } finally {
            din.close();
        }
        byte[] data = out.toByteArray();
        BackedInputStream in = BackedInputStream.getInstance(data, 0, data.length);
        // The primary page table starts at the beginning of the decoded data; the other tables are
        // found by their offsets in the stream dictionary.
        readPrimaryHints(in, offset, length);
        readSharedObjectHints(in, stream.getDict().getNumber("S").longValue());
        // Only the header of each named table is read; skipHintTable returns at once for absent
        // keys.
        skipHintTable(in, stream, "T");
        skipHintTable(in, stream, "O");
        skipHintTable(in, stream, "A");
        skipHintTable(in, stream, "E");
        skipHintTable(in, stream, "V");
        skipHintTable(in, stream, "I");
        skipHintTable(in, stream, "C");
        skipHintTable(in, stream, "L");
        skipHintTable(in, stream, "R");
        skipHintTable(in, stream, "B");
    }

    /**
     * endOfHints and endOfHintsLength are the hint stream's own file offset and length, used to
     * step page offsets past it.
     */
    private void readPrimaryHints(BackedInputStream in, long endOfHints, long endOfHintsLength) throws IOException {
        int numpages = getPageCount();
        // Allows at most one page per 16 bytes of file; with L = 1600, up to 100 pages pass.
        if (numpages < 0 || numpages > getFileLength() / 16)  // Sanity limit on number of pages
            throw new IllegalStateException("Invalid page count reported by linearization dictionary: " + numpages);
        HintBitStream bs = new HintBitStream(in);
        // Header fields are read in fixed order; discarded values are read only to advance the bit
        // position.
        bs.readbitslong(32);
        long startobjoff = bs.readbitslong(32);
        int startobjbits= bs.readbits(16);
        long minpagestart = bs.readbitslong(32);
        int pagestartbits= bs.readbits(16);
        bs.readbitslong(32);
        int contentoffsetbits= bs.readbits(16);
        bs.readbitslong(32);
        int contentlenbits = bs.readbits(16);
        int numbershareobjref= bs.readbits(16);
        int numbershareobjnum= bs.readbits(16);
        int sharelenbits = bs.readbits(16);
        bs.readbits(16);

        // The same per-16-bytes bound caps the shared reference count of any single page.
        int warningMaxNShared = (int)(getFileLength() / 16);  // Sanity limit on shared object references per page
        
        pageHints = new PageHint[numpages];
        for (int i=0;i<numpages;i++)
            pageHints[i] = new PageHint();
        for (int i=0;i<numpages;i++) {
            if (startobjbits>0)
                bs.readbits(startobjbits);
        }
        // Each per-page array starts on a byte boundary, so leftover bits are consumed until
        // tell() is a multiple of 8.
        while (bs.tell() % 8 != 0)
            bs.readbits(1);
        if (pagestartbits>0) {
            for (int i=0;i<numpages;i++) {
                // A page's length is minpagestart plus that page's delta; with minpagestart 500
                // and delta 120 the page spans 620 bytes.
                pageHints[i].length = minpagestart + bs.readbitslong(pagestartbits);
            }
        }
        while (bs.tell() % 8 != 0)
            bs.readbits(1);
        if (numbershareobjref>0) {
            for (int i=0;i<numpages;i++) {
                // nref sizes the id and numerator arrays filled by the next two passes.
                int nref = bs.readbits(numbershareobjref);
                if (nref > warningMaxNShared)
                    throw new IllegalStateException("Too many shared objects reported by linearization dictionary: " + nref);
                pageHints[i].sharedCount = nref;
                pageHints[i].sharedIds = new int[nref];
                pageHints[i].sharedNumerators = new int[nref];
            }
        }
        while (bs.tell() % 8 != 0)
            bs.readbits(1);
        if (numbershareobjnum>0) {
            for (int i=0;i<numpages;i++) {
                for (int j=0;j<pageHints[i].sharedCount;j++)
                    pageHints[i].sharedIds[j] = bs.readbits(numbershareobjnum);
            }
        }
        while (bs.tell() % 8 != 0)
            bs.readbits(1);
        if (sharelenbits>0) {
            for (int i=0;i<numpages;i++) {
                for (int j=0;j<pageHints[i].sharedCount;j++)
                    pageHints[i].sharedNumerators[j] = bs.readbits(sharelenbits);
            }
        }
        while (bs.tell() % 8 != 0)
            bs.readbits(1);
        // Content offsets and lengths are read only to advance past them.
        if (contentoffsetbits>0) {
            for (int i=0;i<numpages;i++) {
                bs.readbitslong(contentoffsetbits);
            }
            while (bs.tell() % 8 != 0)
                bs.readbits(1);
        }
        if (contentlenbits>0) {
            for (int i=0;i<numpages;i++) {
                bs.readbitslong(contentlenbits);
            }
            while (bs.tell() % 8 != 0)
                bs.readbits(1);
        }
        
        // Pages lie back to back from startobjoff; on reaching the hint stream, the offset jumps
        // past it once, and zeroing both values makes later pages add nothing. Example:
        // startobjoff 1000, hints at 5000 with length 300, and page lengths 4000 and 2000 give
        // offsets 1000 and 5300.
        long offset = startobjoff;
        BackedInputStream source = dataStream;
        fetchStates = new BackedInputStream.FetchState[numpages+1];
        for (int i=0;i<numpages;i++) {
            if (offset >= endOfHints) {
                offset += endOfHintsLength;
                endOfHints = 0;
                endOfHintsLength = 0;
            }
            pageHints[i].offset = offset;
            offset += pageHints[i].length;
            final int pageno = i;
            // Without a data stream no listeners are registered and every slot stays null, so all
            // pages report as loaded.
            if (source!=null) {
                fetchStates[i] = source.addFetchListener(pageHints[pageno].offset, pageHints[pageno].length, new PageFetchCallback(this, pageno));
            }
        }
        if (source!=null) {
            // The final slot covers the whole stream from byte 0.
            fetchStates[numpages] = source.addFetchListener(0, source.length(), new AllPagesFetchCallback(this));
        }
    }

    /**
     * Rejects entry counts outside 0 to 65535, then reads per-entry length bits, one present flag
     * per entry, 16 bytes for each flagged entry, and per-entry bits sized by hashFlags.
     */
    private void readSharedObjectHints(BackedInputStream in, long startOffset) throws IOException {
        in.seek(startOffset);
        HintBitStream bs = new HintBitStream(in);
        bs.readbitslong(32);
        bs.readbitslong(32);
        bs.readbitslong(32);
        int shareEntryCount = (int)bs.readbitslong(32);
        
        int hashFlags = bs.readbits(16);
        bs.readbitslong(32);
        int lenBits = bs.readbits(16);
        if (shareEntryCount<0 || shareEntryCount>65535)
            throw new IllegalArgumentException("Shared object hints table is garbage");
        SharedObjectHint[] sharedHints = new SharedObjectHint[shareEntryCount];
        for (int i=0;i<shareEntryCount;i++)
            sharedHints[i] = new SharedObjectHint();
        if (lenBits>0) {
            for (int i=0;i<shareEntryCount;i++)
                bs.readbits(lenBits);
        }
        for (int i=0;i<shareEntryCount;i++) {
            sharedHints[i].present = bs.readbits(1)==1;
        }
        for (int i=0;i<shareEntryCount;i++) {
            if (sharedHints[i].present) {
                sharedHints[i].data = new byte[16];
                // read may return fewer bytes than asked, so it loops until all 16 are filled; a
                // negative result raises EOFException.
                for (int j=0;j<16;) {
                    int read = bs.read(sharedHints[i].data, j, sharedHints[i].data.length-j);
                    if (read<0)
                        throw new EOFException();
                    j += read;
                }
            }
        }
        if (hashFlags>0) {
            for (int i=0;i<shareEntryCount;i++)
                bs.readbits(hashFlags);
        }
    }

    /**
     * Seeks to the table's offset and reads four 32-bit words, so a header lying beyond the
     * decoded data raises EOFException.
     */
    private void skipHintTable(BackedInputStream in, PDFDictionary stream, String key) throws IOException {
        if (!stream.containsKey(key))
            return;
        long offset = stream.getNumber(key).longValue();
        in.seek(offset);
        HintBitStream bs = new HintBitStream(in);
        bs.readbitslong(32);
        bs.readbitslong(32);
        bs.readbitslong(32);
        bs.readbitslong(32);
    }

    /**
     * offset and length are a page's file position and byte count; sharedIds and sharedNumerators
     * each hold sharedCount entries.
     */
    private static class PageHint {
        long offset, length;
        int sharedCount;
        int[] sharedIds, sharedNumerators;
    }

    private static class SharedObjectHint {
        boolean present;
        byte[] data;
    }
    
    /**
     * Turns a negative read result into EOFException naming the underlying stream's position, so
     * truncated hint data fails instead of yielding negative field values.
     */
    private static class HintBitStream extends BitStreamInputStream {
        HintBitStream(BackedInputStream in) {
            super(in);
        }
        @Override
        public int readbits(int n) throws IOException {
            int i = super.readbits(n);
            if (i<0)
                throw new EOFException("EOF at "+((BackedInputStream)in).tell());
            return i;
        }
        @Override
        public long readbitslong(int n) throws IOException {
            long i = super.readbitslong(n);
            if (i<0)
                throw new EOFException("EOF at "+((BackedInputStream)in).tell());
            return i;
        }
    }
    
}
