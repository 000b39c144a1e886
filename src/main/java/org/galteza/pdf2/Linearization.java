/*
 * Reads a PDF linearization dictionary and its hint stream to work out the byte range of each page
 * in the file, then registers per-page and whole-document fetch states with a backed input stream
 * so callers can poll load progress and be told as pages arrive. The constructor reads the
 * Linearized flag, and setup supplies the stream, cache, encryption handler and profile.
 * loadPageHints builds pageHints and fetchStates, which isLoaded, setListener, getLoadState,
 * loadPage and findPageIndex all read, so it must run before them. Pages are parsed by one
 * ObjectParser per thread and stored in the document's xref cache. Fetch callbacks clear a page's
 * fetch state under a lock on fetchStates and pass the page index, or -1 for the whole document,
 * to the listener.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamInputStream;

/**
 * <p>An internal class to contain the linearization information about a PDF
 * document</p>
 */
class Linearization extends PDFDictionary {

    /**
     * Volatile because clearLinearized may be called on one thread while another reads the flag.
     */
    private volatile boolean linearized;
    private PageHint[] pageHints;
    private BackedInputStream.FetchState[] fetchStates;
    private BackedInputStream stream;
    private XRefTable objectCache;
    private EncryptionHandler encryptionHandler;
    private OutputProfile profile;
    private PageFetchListener listener;
    /**
     * Each thread lazily gets its own parser over its own duplicate of the stream, so concurrent
     * page loads don't share a read position.
     */
    private ThreadLocal<ObjectParser> threadParser = new ThreadLocal<ObjectParser>();

    Linearization(PDFDictionary dictionary) {
        super(dictionary, null);
        PDFNumber linstate = getNumber("Linearized");
        // Only a Linearized value of exactly 1 counts; a missing entry or any other number leaves
        // the document treated as not linearized.
        linearized = (linstate!=null && linstate.intValue()==1);
    }

    void setup(BackedInputStream stream, XRefTable objectCache, EncryptionHandler encryptionHandler, OutputProfile profile) {
        this.stream = stream;
        this.objectCache = objectCache;
        this.encryptionHandler = encryptionHandler;
        this.profile = profile;
    }

    boolean isLinearized() {
        return linearized;
    }

    void clearLinearized() {
        linearized = false;
    }

    long getFileLength() {
        // The L entry also bounds page and shared-object counts in parsePageOffsets, at one per 16
        // bytes.
        return getNumber("L").longValue();
    }

    int getPageCount() {
        return getNumber("N").intValue();
    }

    /**
     * Load the page hint tables. Returns false if they can't be found or
     * aren't streams, and throws an IOException if they are corrupt
     */
    boolean loadPageHints(ObjectParser parser) throws IOException {
        // H holds one or two offset/length pairs, each of which must parse to a stream; any other
        // size is treated as having no usable hints.
        PDFArray harray = getArray("H");  
        if (harray == null) {
            return false;
        }
        if (harray.size()!=2 && harray.size()!=4) {
            return false;
        }
        for (int i=0;i<harray.size();i+=2) {
            long offset = harray.getNumber(i).longValue();
            long length = harray.getNumber(i+1).longValue();
            PDFObject obj = parser.parseObject(offset, length, 0, 0);
            if (obj instanceof PDFStream) {
                parseHintStream((PDFStream)obj, offset, length);
            } else {
                return false;
            }
        }
        return true;
    }

    boolean isLoaded(int pageno) {
        // All access to fetchStates slots is guarded by the array itself, because fetch callbacks
        // clear slots from other threads.
        synchronized(fetchStates) {
            if (pageno<0) {
                // A negative page number selects the extra last slot, which tracks the whole
                // document.
                pageno=fetchStates.length-1;
            }
            // A null slot means the callback already fired, or no stream was set up so nothing was
            // registered.
            return (fetchStates[pageno] == null || fetchStates[pageno].getBytesRemaining() == 0);
        }
    }

    /**
     * Set the listener that will be told when a particular page has been
     * completely fetched. This may be called immediately for a page
     * that has already been fetched 
     * @param listener the listener to receive notification
     */
    void setListener(PageFetchListener listener) {
        // Finished pages are collected under the lock but reported after it, so listener code runs
        // without holding the fetchStates lock.
        BitSet bits = new BitSet();
        synchronized(fetchStates) {
            this.listener = listener;
            // Stops one short of the end because the last slot is the whole-document state,
            // reported separately as -1 below.
            for (int i=0;i<fetchStates.length-1;i++) {
                if (fetchStates[i] == null || fetchStates[i].getBytesRemaining() == 0) {
                    bits.set(i);
                }
            }
        }

        for (int i=bits.nextSetBit(0);i>=0;i=bits.nextSetBit(i+1)) {
            this.listener.run(i);
        }

        // The document is reported only once its slot has been cleared by the callback, not merely
        // when bytes remaining reach zero.
        if (fetchStates[fetchStates.length-1] == null) {
            this.listener.run(-1);
        }
    }

    private void onFetched(int pageno) {
        synchronized(fetchStates) {
            // Clearing the slot is what isLoaded and getLoadState later read as finished.
            fetchStates[pageno < 0 ? fetchStates.length-1 : pageno] = null;
        }
        // The listener is called outside the lock and may still be null; setListener replays pages
        // that finished before it was set.
        if (listener != null) {
            listener.run(pageno);
        }
    }

    /**
     * Gets the LoadState for a specific page, or refers to the entire
     * document if <tt>pageno</tt> is -1. Will return <tt>null</tt> if the
     * page is already loaded
     */
    LoadState getLoadState(int pageno) {
        // A pageno equal to the page count passes this check and, like -1, selects the
        // whole-document slot in fetchStates.
        if (pageno > pageHints.length) {
            throw new IllegalArgumentException("index = "+pageno);
        }
        BackedInputStream.FetchState fetch = fetchStates[(pageno<0) ? fetchStates.length-1 : pageno];
        if (fetch == null) {
            return null;
        }
        return new PageLoadState(fetch);
    }    

    /**
     * Load the page from the underling stream, using the Linearization
     * hint tables to place the boundaries correctly, then add this
     * object to the object cache so that future accesses can be fast.
     * @param index the index of the page hint to load from
     */
    PDFPage loadPage(PDF pdf, int index) {
        // Returns null when hints were never loaded or the index is past the last page.
        if (pageHints == null || index>=pageHints.length) {
            return null;
        }
        // Uses the given document's xref table, which shadows the field of the same name.
        XRefTable objectCache = pdf.getXref();
        long offset = pageHints[index].offset;
        long length = pageHints[index].length;
        ObjectParser parser = getParser();
        try {
            PDFPage rv = (PDFPage)parser.parseObject(offset, length, -1, -1);

            int objectNumber = parser.getObjectNumber();
            int generation = parser.getGeneration();
            // If this object is already resolved in the cache, the cached page is returned and the
            // freshly parsed one is dropped, so callers always share one instance per object.
            XRefTable.CacheEntry entry = objectCache.find(objectNumber, generation);
            if (entry != null && entry.isResolved()) {
                return (PDFPage)entry.getValue();
            }
            if (entry==null) {
                entry = objectCache.add(objectNumber, generation, offset);
            }
            // The cache entry takes the offset and length the parser reports, not the hint values,
            // so later lookups reread exactly that range.
            entry.setOffset(parser.getHintOffset());
            entry.setLength(parser.getHintLength());
            entry.setObject(rv);
            rv.setDocument(pdf);
            return rv;
        } catch (IOException e) {
            PDF.logger.warning("LD4", "Invalid linearization hints", e);
            return null;
        } catch (ClassCastException  e) {
            PDF.logger.warning("LD4", "Invalid linearization hints: object at "+offset+" is not a page");
            return null;
        }
    }

    /**
     * Find the index of the page that has the given offset, or -1
     */
    int findPageIndex(long offset) {
        // Linear scan for an exact match against the start offsets computed in parsePageOffsets;
        // an offset inside a page returns -1.
        for (int i=0;i<pageHints.length;i++) {
            if (offset == pageHints[i].offset) {
                return i;
            }
        }
        return -1;
    }

    private ObjectParser getParser() {
        ObjectParser parser = threadParser.get();
        if (parser == null) {
            // The tokenizer wraps a duplicate so this thread's seeks never move the shared stream.
            PdfTokenizer buffer = new PdfTokenizer(stream.duplicate());
            buffer.setProfile(profile);
            parser = new ObjectParser(buffer, objectCache, profile, encryptionHandler);
            threadParser.set(parser);
        }
        return parser;
    }

    /**
     * Parse a hint stream.
     */
    private void parseHintStream(PDFStream hintstream, long offset, long length) throws IOException {
        InputStream in = hintstream.getDecodedStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // At least one byte, because reading into an empty array returns 0 and the copy loop below
        // would never reach end of stream.
        byte[] tb = new byte[Math.max(1, hintstream.getDict().getNumber("Length").intValue())];
        try {
            int c = in.read(tb);
            while (c>=0) {
                bout.write(tb, 0, c);            
                c = in.read(tb);
            }
        } finally {
            in.close();
        }
        // The whole decoded hint stream is held in memory because the tables are located by byte
        // offsets into it.
        byte[] data = bout.toByteArray();
        BackedInputStream bin = BackedInputStream.getInstance(data, 0, data.length);
        // The page offset table starts at byte 0 of the decoded data, so no seek happens before
        // it.
        parsePageOffsets(bin, offset, length);

        // S gives the byte offset of the shared object table within the decoded data.
        long soffset = hintstream.getDict().getNumber("S").longValue();            
        parseSharedHints(bin, soffset);

        // The optional tables are only read far enough to prove their header is present; a
        // truncated one throws EOFException.
        readHintEntry(bin, hintstream, "T");
        readHintEntry(bin, hintstream, "O");
        readHintEntry(bin, hintstream, "A");
        readHintEntry(bin, hintstream, "E");
        readHintEntry(bin, hintstream, "V");
        readHintEntry(bin, hintstream, "I");
        readHintEntry(bin, hintstream, "C");
        readHintEntry(bin, hintstream, "L");
        readHintEntry(bin, hintstream, "R");
        readHintEntry(bin, hintstream, "B");
    }

    private void parsePageOffsets(BackedInputStream bin, long offset, long length) throws IOException {
        int pagecount = getPageCount();
        // Allows at most one page per 16 bytes of file, e.g. L of 1600 permits 100 pages, so a
        // corrupt count fails before any arrays are allocated.
        if (pagecount < 0 || pagecount > getFileLength() / 16) {
            throw new IOException("Invalid page count reported by linearization dictionary: "+pagecount);
        }
        StrictBitStream in = new StrictBitStream(bin);
        // The header pairs 32-bit minimum values with 16-bit bit widths; per-page entries store
        // only a delta of that width added to the minimum, e.g. minobjlen 500 plus a 4-bit entry
        // of 3 gives a length of 503.
        int minobj = (int)in.readbitslong(32);
        long minoff = in.readbitslong(32);
        int bloptlen = in.readbits(16);
        long minobjlen = in.readbitslong(32);
        int bloptobjlen = in.readbits(16);

        long minsharedobjoff = in.readbitslong(32);
        int bloptsharedobjoff = in.readbits(16);

        long minsharedsize = in.readbitslong(32);
        int bloptsharedsize = in.readbits(16);

        int bloptsharedcount = in.readbits(16);
        int bloptsharedid = in.readbits(16);
        int bloptsharedlen = in.readbits(16);
        in.readbits(16);

        // The same 16-byte bound limits per-page shared counts, so a corrupt value can't force
        // huge allocations.
        int maxcount = (int)(getFileLength() / 16); // Upper limit on shared object references per page

        pageHints = new PageHint[pagecount];
        for (int p=0;p<pagecount;p++) {
            pageHints[p] = new PageHint();
            if (bloptlen > 0) {
                // With a width of zero nothing is read and the field keeps its default of 0.
                pageHints[p].objectNumber = in.readbits(bloptlen)+minobj;
            }
        }
        // Each table section is padded to a byte boundary, so leftover bits are skipped before the
        // next one starts.
        while (in.tell() % 8 != 0) {
            in.readbits(1);
        }
        if (bloptobjlen > 0) {
            for (int p=0;p<pagecount;p++) {        
                pageHints[p].length = in.readbitslong(bloptobjlen)+minobjlen;
            }
        }
        while (in.tell() % 8 != 0) {
            in.readbits(1);
        }
        if (bloptsharedcount > 0) {
            for (int p=0;p<pagecount;p++) {        
                // The count read here sizes the id and length arrays that the next two sections
                // fill.
                int n = in.readbits(bloptsharedcount);
                if (n>maxcount) {
                    throw new IOException("Too many shared objects reported by linearization dictionary: "+n);
                }
                pageHints[p].sharedCount = n;
                pageHints[p].sharedIds = new int[n];
                pageHints[p].sharedLengths = new int[n];
            }
            while (in.tell() % 8 != 0) {
                in.readbits(1);
            }
        }
        if (bloptsharedid > 0) {
            for (int p=0;p<pagecount;p++) {
                // These sections have no per-page count of their own; they depend on sharedCount
                // having already been read for every page.
                for (int s=0;s<pageHints[p].sharedCount;s++) {
                    pageHints[p].sharedIds[s] = in.readbits(bloptsharedid);
                }
            }
            while (in.tell() % 8 != 0) {
                in.readbits(1);
            }
        }
        if (bloptsharedlen > 0) {
            for (int p=0;p<pagecount;p++) {
                for (int s=0;s<pageHints[p].sharedCount;s++) {
                    pageHints[p].sharedLengths[s] = in.readbits(bloptsharedlen);
                }
            }
            while (in.tell() % 8 != 0) {
                in.readbits(1);
            }
        }
        if (bloptsharedobjoff > 0) {
            for (int p=0;p<pagecount;p++) {
                pageHints[p].sharedOffset = in.readbitslong(bloptsharedobjoff)+minsharedobjoff;
            }
            while (in.tell() % 8 != 0) {
                in.readbits(1);
            }
        }
        if (bloptsharedsize > 0) {
            for (int p=0;p<pagecount;p++) {
                pageHints[p].sharedSize = in.readbitslong(bloptsharedsize)+minsharedsize;
            }
            while (in.tell() % 8 != 0) {
                in.readbits(1);
            }
        }

        // Work out where each page starts in the file and register a FetchState
        // for each page with the underlying stream.
        long pos = minoff;
        BackedInputStream bis = this.stream;
        // One slot per page plus a final slot for the whole document.
        fetchStates = new BackedInputStream.FetchState[pagecount+1];
        // Starting at minoff, each page begins where the previous one ends; the hint stream's
        // range is skipped once, e.g. minoff 1000, 200-byte pages and a 50-byte hint stream at
        // 1200 put page 1 at 1250. Zeroing offset and length afterwards makes later passes add
        // nothing.
        for (int i=0;i<pagecount;i++) {
            // The hint stream itself sits between the pages, so skip over it once reached
            if (pos >= offset) {
                pos += length;
                length = 0;
                offset = 0;
            }
            pageHints[i].offset = pos;
            pos += pageHints[i].length;
            
            int j=i;
            // Without a stream no fetch state is registered and every slot stays null, so all
            // pages read as already loaded.
            if (bis != null) {
                fetchStates[i] = bis.addFetchListener(pageHints[j].offset, pageHints[j].length, new PageFetchCallback(j));
            }
        }

        // Add listener for the document as a whole, so we can notify listeners when the
        // pageno=-1 page is done
        if (bis != null) {
            // The document-wide state covers byte 0 to the stream's full length.
            fetchStates[pagecount] = bis.addFetchListener(0, bis.length(), new DocumentFetchCallback());
        }
    }

    /**
     * Parse the shared object hint table. The values are read and
     * checked but only the digests are kept.
     */
    private void parseSharedHints(BackedInputStream bin, long offset) throws IOException {
        // The seek is relative to the decoded hint data, not the file.
        bin.seek(offset);
        StrictBitStream in = new StrictBitStream(bin);

        // Of the header fields only the object count and two bit widths are kept; the rest are
        // read to advance the stream.
        in.readbitslong(32);
        in.readbitslong(32);
        in.readbitslong(32);
        int nshared  = (int)in.readbitslong(32);
        int deltalen = in.readbits(16);
        in.readbitslong(32);
        int leng1mbl = in.readbits(16);

        // Rejects a negative or implausibly large count before allocating one entry per object.
        if (nshared < 0 || nshared > 65535) {
            throw new IOException("Shared object hints table is garbage");
        }

        // The array is local, so this pass reads the whole table and a truncated one fails with
        // EOFException.
        SharedHint[] sharedHint = new SharedHint[nshared];
        for (int i=0;i<sharedHint.length;i++) {
            sharedHint[i] = new SharedHint();
        }
        // Per-object values that are skipped
        if (leng1mbl > 0) {
            for (int i=0;i<sharedHint.length;i++) {
                in.readbits(leng1mbl);
            }
        }
        for (int i=0;i<sharedHint.length;i++) {
            // One flag bit per object says whether a 16-byte digest follows in the next section.
            sharedHint[i].hasDigest = in.readbits(1) == 1;
        }
        for (int i=0;i<sharedHint.length;i++) {
            if (sharedHint[i].hasDigest) {
                sharedHint[i].digest = new byte[16];
                // Loops because a single read may return fewer than 16 bytes; a negative result
                // ends with EOFException.
                for (int total=0;total<16;) {
                    int c = in.read(sharedHint[i].digest,total,sharedHint[i].digest.length-total);
                    if (c<0) {
                        throw new EOFException();
                    }
                    total += c;
                }
            }
        }
        // Per-object values that are skipped
        if (deltalen > 0) {
            for (int i=0;i<sharedHint.length;i++) {
                in.readbits(deltalen);
            }
        }
    }

    /**
     * Treats any negative result from the base bit reader as end of data and throws, so a
     * truncated table fails instead of yielding -1 as a value.
     */
    private static class StrictBitStream extends BitStreamInputStream {

        StrictBitStream(BackedInputStream in) {
            super(in);
        }
        @Override
        public int readbits(int bits) throws IOException {
            int c = super.readbits(bits);
            if (c<0) {
                // The cast holds because the only constructor takes a BackedInputStream; the
                // message reports how far the stream had got.
                throw new EOFException("EOF at "+((BackedInputStream)in).tell());
            }
            return c;
        }
        @Override
        public long readbitslong(int bits) throws IOException {
            long c = super.readbitslong(bits);
            if (c<0) {
                throw new EOFException("EOF at "+((BackedInputStream)in).tell());
            }
            return c;
        }
    }

    /**
     * When the hint stream dictionary has the key, seeks to its offset and reads four 32-bit
     * words, discarding them, which checks that at least 16 bytes exist there.
     */
    private void readHintEntry(BackedInputStream bin, PDFDictionary dict, String key) throws IOException {
        if (dict.containsKey(key)) {
            bin.seek(dict.getNumber(key).longValue());
            StrictBitStream in = new StrictBitStream(bin);
            in.readbitslong(32);
            in.readbitslong(32);
            in.readbitslong(32);
            in.readbitslong(32);
        }
    }

    /**
     * interface implemented by classes that want to receive notification of pages
     * that have been fetched
     */
    interface PageFetchListener {

        /** 
         * The page is finished (or, if <tt>pageno</tt> is <tt>-1</tt>, the document is)
         * @param pageno the index of the loaded page, or <tt>-1</tt> if the whole document
         * is finished
         */
        public void run(int pageno);
    }

    /**
     * Filled by parsePageOffsets; offset is computed from page lengths, not read from the table.
     */
    private static class PageHint {
        long offset;
        long length;
        int objectNumber;
        int sharedCount;
        long sharedOffset;
        long sharedSize;
        int[] sharedIds;
        int[] sharedLengths;
    }

    private static class SharedHint {
        boolean hasDigest;
        byte[] digest;
    }

    /**
     * BackedInputStream Listener that monitors the substates corresponding to each page
     */
    private class PageFetchCallback implements Runnable {
        private final int pageno;
        public PageFetchCallback(int pageno) {
            this.pageno=pageno;
        }
        /**
         * Fired by the stream when this page's range has been fetched; clears the slot and
         * notifies the listener.
         */
        public void run() {
            onFetched(pageno);
        }
    }

    /**
     * BackedInputStream Listener that monitors the substate corresponding to the entire
     * document, and notifies listeners that pageno==-1
     */
    private class DocumentFetchCallback implements Runnable {
        public void run() {
            // Reports -1, which onFetched maps to the last slot.
            onFetched(-1);
        }
    }

    /**
     * Adapts a FetchState to LoadState: bytes fetched are not tracked and report -1, remaining
     * bytes report -1 once the fetch has failed, and the state is always polled.
     */
    private class PageLoadState extends LoadState {
        private BackedInputStream.FetchState fetch;
        PageLoadState(BackedInputStream.FetchState fetch) {
            this.fetch = fetch;
        }
        public long getBytesFetched() {
            return -1;
        }
        public long getBytesRemaining() {
            if (fetch.failed()) {
                return -1;
            }
            return fetch.getBytesRemaining();
        }
        public boolean isPolling() { 
            return true; 
        }
        public boolean failed() { 
            return fetch.failed();
        }
    }    
}
