/*
 * Keeps the cross-reference data of a PDF and writes the document out. Each entry ties an object
 * number and generation to a bound object, a file offset, a size and an optional object-stream
 * slot. XRefs form a chain through previous, newest first. Lookups by object or by number walk
 * that chain, and the highest object number is taken over all of it. addObject numbers new objects
 * after the highest in use, and Entry.getObject loads objects on demand through a Linearizer.
 * write2 picks one of three writers: a classic table, a compressed form with object streams and a
 * cross-reference stream, or a linearized layout. The linearized writer renders its parts into
 * buffers to learn their offsets before it writes the final bytes. A read-write lock guards the
 * entry collections and the flag sets.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.galteza.util.BackedInputStream;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.Progress;
import org.galteza.util.SparseArray;
import org.galteza.util.SparseBitSet;

final class XRef {

    /**
     * Logs the time since start on the RenderPerformance debug channel and returns a fresh
     * timestamp. Callers chain it as time = logElapsed(..., time) to time each stage in turn.
     */
    private static long logElapsed(String message, long start) {
        long now = System.currentTimeMillis();
        if (PDF.logger.isDebug("RenderPerformance")) {
            PDF.logger.debug("RenderPerformance", message + " took " + (now - start) + "ms");
        }
        return System.currentTimeMillis();
    }

    /**
     * Create an empty XRef.
     */
    XRef() {
        // reset builds the empty entry set and maps, which every lookup and add expects to exist.
        reset();
        this.trailer = new PDFDictionary();
        this.progress = new Progress();
    }

    /**
     * Copy an XRef, substituting objects found in the renamed map.
     * Note this does NOT copy the backing stream!
     */
    XRef(XRef c, PDF pdf, IdentityHashMap<Object,Object> renamed) {
        // this() supplies fresh collections, an empty trailer and a new Progress, so the source's
        // trailer is not carried over.
        this();
        this.pdf = pdf;
        this.maxObjectNumber = c.maxObjectNumber;
        // Each source entry becomes a new Entry with the same number, generation, offset and size.
        // If its object is a key in renamed, the mapped value is bound instead. An entry whose
        // object is null stays unbound.
        for (Iterator<Entry> e = c.entries.iterator(); e.hasNext(); ) {
            Entry a1 = e.next();
            Entry a2 = new Entry(this, a1.getObjectNumber(), a1.getGeneration());
            PDFObject obj = a1.getObject();
            PDFObject obj2 = (PDFObject)renamed.get(obj);
            if (obj2 != null) {
                obj = obj2;
            }
            if (obj != null) {
                a2.bindObject(obj);
            }
            a2.setOffset(a1.getOffset());
            a2.setSize(a1.getSize());
            this.addEntry(a2);
        }
        if (c.previous != null) {
            // The older XRefs are copied recursively with the same PDF and renamed map, so the
            // whole chain is duplicated.
            this.previous = new XRef(c.previous, pdf, renamed);
        }
    }

    void setPrevOffset(long prevOffset) {
        this.prevOffset = prevOffset;
    }

    void setStartOffset(long offset) {
        this.startOffset = offset;
    }

    BitSet getObjectFlags() {
        // Created lazily. mergeEntries ORs the flags only when both XRefs have already created
        // theirs.
        if (objectFlags == null) {
            objectFlags = new BitSet();
        }
        return objectFlags;
    }

    PDF getPDF() {
        return pdf;
    }

    void setPDF(PDF pdf) {
        this.pdf = pdf;
        // The PDF is passed down the whole chain so every older XRef refers to the same document.
        if (previous != null) {
            previous.setPDF(pdf);
        }
    }

    void setLinearizer(Linearizer linearizer) {
        this.linearizer = linearizer;
    }

    void prepareForm() throws IOException {
        // Only with a linearizer: every object is loaded first, then the form, if any, is asked
        // for its elements.
        if (linearizer != null) {
            linearizer.loadAll();
            Form form = pdf.getForm();
            if (form != null) {
                form.getElements();
            }
        }
    }

    boolean markAllocated(int objectno, int generation) {
        // Masks the generation to its low 16 bits and the object number to its low 28 bits. It
        // then sets the object's bit in that generation's sparse set and returns true only the
        // first time a pair is marked. Example: generation 2 with an array of length 1 grows the
        // array to length 3 and creates set 2.
        generation &= 65535;
        objectno   &= 268435455;
        boolean changed = false;
        lock.writeLock().lock();
        try {
            if (generation >= objectFlagSets.length) {
                SparseBitSet[] sets = new SparseBitSet[generation+1];
                System.arraycopy(objectFlagSets, 0, sets, 0, objectFlagSets.length);
                objectFlagSets = sets;
            }
            if (objectFlagSets[generation] == null) {
                objectFlagSets[generation] = new SparseBitSet();
            }
            SparseBitSet set = objectFlagSets[generation];
            // The old bit is read before setting it, so a repeated call for the same pair returns
            // false.
            changed = !set.get(objectno);
            set.set(objectno);
        } finally {
            lock.writeLock().unlock();
        }
        return changed;
    }

    // Set the InputStream for this file
    void setBackingStream(BackedInputStream stream) {
        this.backingStream = stream;
        // baseSize records the highest object number at the moment the stream is attached. When
        // appending, writeClassic uses it as the starting value for its table.
        this.baseSize = getMaxObjectNumber();
        this.hasBackingFile = true;
    }

    void setFileBased(boolean fileBased) {
        // For a file-based stream only the flag changes, so the stream stays and file mode can be
        // turned back on. Otherwise, turning file mode off drops the stream, baseSize and
        // prevOffset, so later writes produce a whole new file instead of appending.
        if (this.backingStream != null && this.backingStream.isFileBased()) {
            this.hasBackingFile = fileBased;
        } else if (!fileBased) {
            this.backingStream = null;
            this.baseSize = 0;
            this.prevOffset = 0;
        }
    }

    BackedInputStream getBackingStream() {
        return backingStream;
    }

    /**
     * Return the maximum object number in use by this XRef
     */
    int getMaxObjectNumber() {
        // The chain's maximum is folded into this XRef's cached value, so the cache only ever
        // grows.
        if (previous != null) {
            int max = previous.getMaxObjectNumber();
            if (max > maxObjectNumber)
                maxObjectNumber = max;
        }
        return maxObjectNumber;
    }

    void mergeTrailer(PDFDictionary trailer) {
        // Keys from the given trailer overwrite same-named keys here, unlike getMergedTrailer,
        // where this trailer's keys win.
        for (Iterator i = trailer.entryIterator(); i.hasNext(); ) {
            Map.Entry mapentry = (Map.Entry)i.next();
            String key = (String)mapentry.getKey();
            PDFObject merge = (PDFObject)mapentry.getValue();
            this.trailer.put(key, merge);
        }
    }

    /**
     * @return the length of the chain of XRef's (so if there are no updates, returns 1)
     */
    int getChainLength() {
        if (previous == null)
            return 1;
        return previous.getChainLength()+1;
    }

    void setPrevious(XRef xref) {
        previous = xref;
    }
    
    XRef getPrevious() {
        return previous;
    }

    /**
     * Return a debug description of this XRef
     */
    @Override
    public String toString() {
        // The three sizes are entriesByObject, entries and entriesByNumber. They can differ,
        // because entries without a bound object stay out of the object map and object 0 stays out
        // of the number map.
        return "XRef@"+Integer.toHexString(System.identityHashCode(this))+"(offset="+startOffset+" sz=" +entriesByObject.size()+"/"+entries.size()+"/"+entriesByNumber.size()+" max="+getMaxObjectNumber()+" len="+getFileLength()+" prev="+previous+")";
    }

    ReaderState getReaderState() {
        // Without a linearizer there is no reader state, so this returns null.
        if (linearizer == null) {
            return null;
        }
        return linearizer.getState();
    }

    void clearTrailer() {
        trailer.clear();
    }

    /**
     * Remove the inuse flags on all entries in this and the previous XRefs
     */
    void clearInUse() {
        // Walks from this XRef back to the oldest one in the chain.
        for (XRef c=this; c != null; c = c.previous) {
            for (Iterator<Entry> i = c.entryIterator(); i.hasNext(); ) {
                Entry entry = i.next();
                entry.setInUse(false);
            }
        }
    }

    /**
     * Collect the object and, breadth first, the referenced objects that qualify for collection
     */
    void collectObjects(PDFObject obj, Set<PDFObject> collector, Set<PDFPage> pages) {
        // The first object is collected whether or not it is collectable. Only referenced objects
        // with isCollectable are queued after it.
        if (obj == null) {
            return;
        }
        LinkedList<PDFObject> list = new LinkedList<PDFObject>();
        list.add(obj);
        while (!list.isEmpty()) {
            obj = list.removeFirst();
            // collector.add returns false for an object already seen, so each object's pages and
            // references are handled once and reference cycles end.
            if (collector.add(obj)) {
                obj.addPages(this, pages);
                for (Iterator i = obj.references(); i.hasNext(); ) {
                    PDFObject r = (PDFObject)i.next();
                    if (r.isCollectable()) {
                        list.add(r);
                    }
                }
            }
        }
    }

    /**
     * Return the trailer, with any keys only set in previous trailers added to it.
     */
    PDFDictionary getMergedTrailer() {
        // The recursion merges from the oldest trailer upward, and a key already set in a newer
        // trailer wins. This XRef's own trailer is changed in place and returned. Example: if this
        // trailer has Root and the previous one has Root and Info, the result keeps this Root and
        // gains the older Info.
        if (previous != null) {
            PDFDictionary prevTrailer = previous.getMergedTrailer();
            for (Iterator i = prevTrailer.entryIterator(); i.hasNext(); ) {
                Map.Entry mapentry = (Map.Entry)i.next();
                String key = (String)mapentry.getKey();
                if (!trailer.containsKey(key)) {
                    trailer.put(key, (PDFObject)mapentry.getValue());
                }
            }
        }
        return trailer;
    }

    long getFileLength() {
        return fileLength;
    }

    void setFileLength(long len) {
        fileLength = len;
    }

    Progress getProgress() {
        return progress;
    }

    void mergeEntries(XRef xref) {
        // An entry with no match by number and generation anywhere in this chain is moved over:
        // its xref is pointed here and it is added.
        for (Iterator<Entry> iter = xref.entryIterator(); iter.hasNext(); ) {
            Entry a = iter.next();
            int obj = a.getObjectNumber();
            int gen = a.getGeneration();
            Entry a2 = findEntry(obj, gen);
            if (a2 == null) {
                a.xref = this;
                addEntry(a);
            } else if (a.getOffset() != a2.getOffset()) {
                PDF.logger.warning("XR1", "Collision merging XRefs: "+obj+"/"+gen+" at both "+a2.getOffset()+" and "+a.getOffset()+", discarding latter");
                iter.remove();
            }
        }
        // The flags are combined only when both XRefs have a flag set.
        if (this.objectFlags == null || xref.objectFlags == null)
            return;
        this.objectFlags.or(xref.objectFlags);
    }

    /**
     * Write the file's objects and cross-reference data to the supplied OutputStream,
     * with optional linearization.
     * @param pdf the PDF to write
     * @param stationary unused
     * @param usestreams if TRUE, write cross-reference streams and object streams
     * @param optimise if TRUE, linearize the file
     * @return the offset of the last cross-reference section written
     */
    long write2(PDF pdf, int modspec, CountingOutputStream os, EncryptionHandler handler, boolean stationary, boolean usestreams, boolean optimise) throws IOException {
        // Progress runs up to the highest object number, and each writer advances it by one per
        // object written. optimise takes priority; within the linearized writer, usestreams
        // chooses streams or tables.
        progress.setMax(getMaxObjectNumber());
        long ret;
        if (optimise) {
            ret = writeLinearized(pdf, modspec, os, handler, usestreams);
        } else if (usestreams) {
            ret = writeCompressed(pdf, modspec, os, handler);
        } else {
            ret = writeClassic(pdf, modspec, os, handler);
        }
        progress.complete();
        return ret;
    }

    private void writeHeader(PDF pdf, int modspec, CountingOutputStream os) throws IOException {
        // modspec below 8 gives "1." followed by modspec, so 5 gives "1.5". From 8 up to below the
        // PDFVersion20 minimum the version is "1.7", and at or above it "2.0". A second comment
        // line of non-ASCII characters follows.
        String vers = modspec < 8 ? ("1."+modspec) : (modspec < org.galteza.pdf2.OutputProfile.Feature.PDFVersion20.minVersion ? "1.7" : "2.0");
        os.write("%PDF-"+vers+"\n%\u00df\u00fe\u00f8\u00b2\n");
    }

    /**
     * Lays out a linearized file: header and parameter dictionary (Part 2), the first-page
     * cross-reference section at quickbuild (Part 3), Parts 4, 5 (the hint stream) and 6, then
     * Parts 7 and 8 and the main cross-reference section. Offsets and hints depend on the sizes of
     * later parts. So each part is first rendered into a buffer or a counting sink, its offsets
     * fixed, the hint stream built, and later parts shifted by the hint stream's size. Only then
     * are the real bytes written. This XRef is reset and renumbered in file order, and the
     * previous chain is dropped.
     */
    private long writeLinearized(PDF pdf, int modspec, CountingOutputStream os, EncryptionHandler handler, boolean usestreams) throws IOException {
        long quickbuild = 136;        // Offset of the first-page cross-reference section
        long prevOffset = usestreams ? Long.MAX_VALUE : 9999999999L;    // Placeholder, as wide as the real value can be
        XRef xref = this;

        XRefStream cgc = null;
        XRefStream cgs = null;
        XRefTable cg = null;
        XRefTable cgstream = null;
        if (usestreams) {
            cgs = new XRefStream(pdf);
            cgc = new XRefStream(pdf);
        } else {
            cg = new XRefTable();
            cgstream = new XRefTable();
        }

        long time = System.currentTimeMillis();
        LinearizationInfo linearizationInfo = new LinearizationInfo(pdf);
        linearizationInfo.analyze();
        PDFDictionary paramDict = linearizationInfo.getParameterDictionary();
        PDFStream hintStream = linearizationInfo.getHintStream();
        time = logElapsed("Linearize init", time);

        // Collect the objects of Parts 4, 6, 7 and 8. Each stream is followed
        // by its /Length, if that is an indirect number.
        List<PDFObject> list1 = new ArrayList<PDFObject>();     // Part 4
        List<PDFObject> list2 = new ArrayList<PDFObject>();     // Part 6
        List<PDFObject> list3 = new ArrayList<PDFObject>();     // Part 7
        List<PDFObject> list4 = new ArrayList<PDFObject>();     // Part 8
        // Referenceable numbers on their own are skipped, and each one is added again right after
        // the stream whose /Length it is. Example: a Part 7 stream S with an indirect Length N
        // yields S, N in list3.
        for (int i=0;i<4;i++) {
            List ovs = Arrays.asList(list1, list2, list3, list4);
            Collection<PDFObject> v1 = (Collection<PDFObject>)Arrays.asList(new Collection[] { linearizationInfo.getPart4(), linearizationInfo.getPart6(), linearizationInfo.getPart7(), linearizationInfo.getPart8() }).get(i);
            Collection<PDFObject> v2 = (Collection<PDFObject>)ovs.get(i);
            for (Iterator<PDFObject> i1 = v1.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                if (obj instanceof PDFNumber && obj.isReferenceable()) {
                    continue;
                }
                v2.add(obj);
                if (obj instanceof PDFStream) {
                    obj = ((PDFStream)obj).getDict().get("Length");
                    if (obj instanceof PDFNumber && obj.isReferenceable()) {
                        v2.add(obj);
                    }
                }            
            }
        }
        time = logElapsed("Length-associate", time);
        // The free entry for object 0 goes in the main cross-reference section
        if (usestreams) {
            // Object 0, with generation 65535, is the free head entry, and it goes only to the
            // main section (cgc or cgstream).
            cgc.addFreeEntry(new Entry(this, 0, 65535));
        } else {
            cgstream.add(new Entry(this, 0, 65535));
        }
        int objs;
        if (usestreams) {

            // Move the compressible objects into object streams. Parts 7 and 8 use
            // the main cross-reference stream, Parts 4 and 6 the first-page one.
            PDFObject encrypt = pdf.get("Encrypt");

            ObjectStream astream = null;
            List tlist = new ArrayList<PDFObject>(list3);
            list3.clear();
            // A page stays outside object streams and also closes the current stream, so objects
            // after a page start a new stream. Other compressible objects are packed into streams
            // of at most 200 objects, each stream sitting in the list where its first member
            // stood. Non-compressible objects keep their place. Streams for Parts 7 and 8 record
            // into cgc.
            for (Iterator<PDFObject> i1 = tlist.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a = findEntry(obj);
                if (obj instanceof PDFPage) {
                    list3.add(obj);
                    astream = null;
                } else if (a.isCompressible(encrypt)) {
                    if (astream == null || astream.size() == 200) {
                        astream = new ObjectStream(xref, cgc);
                        list3.add(astream);
                    }
                    astream.add(obj);
                } else {
                    list3.add(obj);
                }
            }
            time = logElapsed("Part7 add", time);
            // Resetting astream keeps Part 8 objects out of any stream begun in Part 7.
            astream = null;
            tlist = new ArrayList<PDFObject>(list4);
            list4.clear();
            for (Iterator<PDFObject> i1 = tlist.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a = findEntry(obj);
                if (a.isCompressible(encrypt)) {
                    if (astream == null || astream.size() == 200) {
                        astream = new ObjectStream(xref, cgc);
                        list4.add(astream);
                    }
                    astream.add(obj);
                } else {
                    list4.add(obj);
                }
            }
            time = logElapsed("Part8 add", time);

            astream = null;
            tlist = new ArrayList<PDFObject>(list1);
            list1.clear();
            for (Iterator<PDFObject> i1 = tlist.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a = findEntry(obj);
                if (a.isCompressible(encrypt)) {
                    if (astream == null || astream.size() == 200) {
                        // Part 4 and Part 6 object streams record into cgs, the first-page
                        // cross-reference stream.
                        astream = new ObjectStream(xref, cgs);
                        list1.add(astream);
                    }
                    astream.add(obj);
                } else {
                    list1.add(obj);
                }
            }
            time = logElapsed("Part4 add", time);

            astream = null;
            tlist = new ArrayList<PDFObject>(list2);
            list2.clear();
            for (Iterator<PDFObject> i1 = tlist.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a = findEntry(obj);
                if (a.isCompressible(encrypt)) {
                    if (astream == null || astream.size() == 200) {
                        astream = new ObjectStream(xref, cgs);
                        list2.add(astream);
                    }
                    astream.add(obj);
                } else {
                    list2.add(obj);
                }
            }
            time = logElapsed("Part6 add", time);

            // Renumber the objects in file order
            xref.reset();

            for (Iterator<PDFObject> i1 = list3.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a2 = xref.addObject(obj);
                int an = a2.getObjectNumber();
                // Each member of an object stream takes the next number after the stream and
                // records the stream's number and its index. Example: a stream given 10 with three
                // members numbers them 11, 12 and 13 at indexes 0, 1 and 2.
                if (obj instanceof ObjectStream) {
                    ObjectStream astream2 = (ObjectStream)obj;
                    for (int j=0;j<astream2.size();j++) {
                        PDFObject obj2 = astream2.getDict().get(j);
                        Entry a3 = xref.addObject(obj2);
                        a3.setObjectStreamNumber(an);
                        a3.setObjectStreamIndex(j);
                    }
                }
            }
            time = logElapsed("Part7 add", time);

            for (Iterator<PDFObject> i1 = list4.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a2 = xref.addObject(obj);
                int an = a2.getObjectNumber();
                if (obj instanceof ObjectStream) {
                    ObjectStream astream2 = (ObjectStream)obj;
                    for (int j=0;j<astream2.size();j++) {
                        PDFObject obj2 = astream2.getDict().get(j);
                        Entry a3 = xref.addObject(obj2);
                        a3.setObjectStreamNumber(an);
                        a3.setObjectStreamIndex(j);
                    }
                }
            }
            time = logElapsed("Part8 add", time);

            xref.addObject(cgc);
            xref.addObject(paramDict);

            for (Iterator<PDFObject> i1 = list1.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a2 = xref.addObject(obj);
                int an = a2.getObjectNumber();
                if (obj instanceof ObjectStream) {
                    ObjectStream astream2 = (ObjectStream)obj;
                    for (int j=0;j<astream2.size();j++) {
                        PDFObject obj2 = astream2.getDict().get(j);
                        Entry a3 = xref.addObject(obj2);
                        a3.setObjectStreamNumber(an);
                        a3.setObjectStreamIndex(j);
                    }
                }
            }
            time = logElapsed("Part4 add", time);

            for (Iterator<PDFObject> i1 = list2.iterator(); i1.hasNext(); ) {
                PDFObject obj = i1.next();
                Entry a2 = xref.addObject(obj);
                int an = a2.getObjectNumber();
                if (obj instanceof ObjectStream) {
                    ObjectStream astream2 = (ObjectStream)obj;
                    for (int j=0;j<astream2.size();j++) {
                        PDFObject obj2 = astream2.getDict().get(j);
                        Entry a3 = xref.addObject(obj2);
                        a3.setObjectStreamNumber(an);
                        a3.setObjectStreamIndex(j);
                    }
                }
            }
            time = logElapsed("Part6 add", time);
            xref.addObject(cgs);
            // The list sizes count each object stream once, not its members. The 3 adds cgc, the
            // parameter dictionary and cgs.
            objs = list2.size()+list1.size()+list4.size()+list3.size()+3;

        } else {

            // Renumber the objects in file order
            xref.reset();
            for (Iterator<PDFObject> iter = list3.iterator(); iter.hasNext(); ) {
                xref.addObject(iter.next());
            }
            for (Iterator<PDFObject> iter = list4.iterator(); iter.hasNext(); ) {
                xref.addObject(iter.next());
            }
            xref.addObject(paramDict);
            for (Iterator<PDFObject> iter = list1.iterator(); iter.hasNext(); ) {
                xref.addObject(iter.next());
            }
            for (Iterator<PDFObject> iter = list2.iterator(); iter.hasNext(); ) {
                xref.addObject(iter.next());
            }
            // The 1 adds the parameter dictionary, which is numbered between Part 8 and Part 4.
            objs = list2.size()+list1.size()+list4.size()+list3.size()+1;
        }

        xref.addObject(hintStream);
        objs++;
        // The exception is thrown only when the output profile denies IndirectObjectOverflow.
        if (objs > 8388607 && pdf.getBasicOutputProfile().isDenied(org.galteza.pdf2.OutputProfile.Feature.IndirectObjectOverflow)) {
            throw new ProfileComplianceException("File is too big! xref references " + objs + " indirect objects, OutputProfile limit is "+8388607, org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow, true);
        }

        // Render Part 4 into memory
        FastByteArrayOutputStream fastbs = new FastByteArrayOutputStream();
        CountingOutputStream os4 = new CountingOutputStream(fastbs);
        for (Iterator<PDFObject> iter = list1.iterator(); iter.hasNext(); ) {
            Entry a2 = xref.findEntry(iter.next());
            if (usestreams) {
                xref.writeObjectAndRecord(xref, a2, handler, os4, cgs);
            } else {
                xref.writeObject(xref, a2, handler, os4);
                cg.add(a2);
            }
            progress.set(progress.getLast()+1);
        }
        os4.flush();
        time = logElapsed("Part4 render", time);

        // Render Part 6 into the cache
        Cache.Entry fastbs2 = TempStorage.CACHE.newEntry(8192);
        CountingOutputStream os2 = new CountingOutputStream(fastbs2.getOutputStream());
        for (Iterator<PDFObject> iter = list2.iterator(); iter.hasNext(); ) {
            Entry a2 = xref.findEntry(iter.next());
            if (usestreams) {
                xref.writeObjectAndRecord(xref, a2, handler, os2, cgs);
            } else {
                xref.writeObject(xref, a2, handler, os2);
                cg.add(a2);
            }
            progress.set(progress.getLast()+1);
        }
        os2.flush();
        time = logElapsed("Part6 render", time);

        // Unless LinearizedSinglePass is set, Parts 7 and 8 are rendered here only to
        // measure them, and rendered again when the file is written.
        boolean bigobjects = PDF.getPropertyManager().getProperty("LinearizedSinglePass") == null;
        Cache.Entry fastbs3 = TempStorage.CACHE.newEntry(8192);
        // The anonymous stream throws every byte away, but the CountingOutputStream still counts
        // them. So os3.tell() and the entry offsets give the sizes of Parts 7 and 8 without
        // holding their bytes.
        CountingOutputStream os3 = bigobjects ? new CountingOutputStream(new OutputStream() {
            @Override
            public void write(int b) {}
            @Override
            public void write(byte[] buf) {}
            @Override
            public void write(byte[] buf, int off, int len) {}
            @Override
            public void close() {}
            @Override
            public void flush() {}
        }) : new CountingOutputStream(fastbs3.getOutputStream());

        // Parts 7 and 8 share os3, so Part 8's relative offsets continue from the end of Part 7.
        // In table mode their entries go to cgstream, the main table.
        for (Iterator<PDFObject> iter = list3.iterator(); iter.hasNext(); ) {
            Entry a2 = xref.findEntry(iter.next());
            if (usestreams) {
                xref.writeObjectAndRecord(xref, a2, handler, os3, cgc);
            } else {
                xref.writeObject(xref, a2, handler, os3);
                cgstream.add(a2);
            }
            progress.set(progress.getLast()+1);
        }
        time = logElapsed("Part7 sizing render", time);

        for (Iterator<PDFObject> iter = list4.iterator(); iter.hasNext(); ) {
            Entry a2 = xref.findEntry(iter.next());
            if (usestreams) {
                xref.writeObjectAndRecord(xref, a2, handler, os3, cgc);
            } else {
                xref.writeObject(xref, a2, handler, os3);
                cgstream.add(a2);
            }
            progress.set(progress.getLast()+1);
        }
        time = logElapsed("Part8 sizing render", time);

        os3.flush();

        // Part 2 - the linearization parameter dictionary
        Entry prepage = xref.findEntry(paramDict);
        prepage.setOffset(15);
        if (usestreams) {
            cgs.addInUseEntry(prepage);
        } else {
            cg.add(prepage);
        }

        // Part 3 - size the first-page cross-reference section, using placeholder values
        FastByteArrayOutputStream xrefbs = new FastByteArrayOutputStream();
        if (usestreams) {
            // In stream mode the first-page cross-reference stream lists itself at quickbuild.
            Entry a13 = xref.findEntry(cgs);
            a13.setOffset(quickbuild);
            cgs.addInUseEntry(a13);
            cgs.getDict().put("Prev", PDFNumber.valueOf(prevOffset));
            cgs.writeDictionary();
            CountingOutputStream os6 = new CountingOutputStream(xrefbs);
            xref.writeObject(xref, a13, null, os6);
            os6.flush();
            xrefbs.write(new byte[135]);
        } else {
            cg.setStart(cgstream.getSize());
            cg.write(xrefbs);
            xrefbs.write(new byte[32]);
            // The sizing trailer copies the document dictionary's keys and sets Size to the
            // highest object number.
            PDFDictionary trailer = new PDFDictionary();
            trailer.putAll((AbstractDictionary)pdf);
            trailer.put("Size", PDFNumber.valueOf(getMaxObjectNumber()));
            trailer.put("Prev", PDFNumber.valueOf(prevOffset));
            PDFObject.writeString("trailer\n", xrefbs);
            trailer.writeObject(xref, xrefbs, null, 0, 0);
            xrefbs.write(10);
        }
        PDFObject.writeString("startxref\n0\n%%EOF\n", xrefbs);
        time = logElapsed("Part3 sizing render", time);

        // Calculate the offsets of the parts
        long start4 = quickbuild+xrefbs.size();
        long start5 = start4+fastbs.size();
        long end8 = os2.tell()+os3.tell()+start5;
        long last = end8-1;
        // setOffsets adds each part's start to its buffer-relative offsets. Parts 7 and 8 both use
        // the Part 7 start because they were measured in one stream.
        setOffsets(xref, list1, usestreams, cgs, start4);
        setOffsets(xref, list2, usestreams, cgs, start5);
        setOffsets(xref, list3, usestreams, cgc, start5+os2.tell());
        setOffsets(xref, list4, usestreams, cgc, start5+os2.tell());
        linearizationInfo.setEndOffset(end8);
        // computeHints runs once the part offsets and end offset are set, and before the hint
        // stream is rendered below.
        linearizationInfo.computeHints();

        // Part 5 - the hint stream
        Entry a11 = xref.findEntry(hintStream);
        // The hint stream sits at start5, between Parts 4 and 6. It is rendered by hand into its
        // own buffer rather than through writeObject, so its offset stays start5. The number and
        // generation are masked as writeObject masks them.
        a11.setOffset(start5);
        if (usestreams) {
            cgs.addInUseEntry(a11);
        } else {
            cg.add(a11);
        }
        FastByteArrayOutputStream fastbs5 = new FastByteArrayOutputStream();
        PDFNumber.writeInt(a11.getObjectNumber()&0xfffffff, fastbs5);
        fastbs5.write(32);
        PDFNumber.writeInt(a11.getGeneration()&0xffff, fastbs5);
        PDFObject.writeString(" obj\n", fastbs5);
        hintStream.writeObject(xref, fastbs5, handler, a11.getObjectNumber()&0xfffffff, a11.getGeneration()&0xffff);
        PDFObject.writeString("\nendobj\n", fastbs5);

        // Everything after the hint stream moves up by its size
        int size = fastbs5.size();
        long mainXRefOffset = end8+size;
        long lastByte = last+size;
        setOffsets(xref, list2, usestreams, cgs, size);
        setOffsets(xref, list3, usestreams, cgc, size);
        setOffsets(xref, list4, usestreams, cgc, size);

        // Size the main cross-reference section
        long length = mainXRefOffset;
        xrefbs.reset();
        AbstractDictionary mainTrailer;
        if (usestreams) {
            mainTrailer = cgc;
            Entry a12 = xref.findEntry(cgc);
            a12.setOffset(mainXRefOffset);
            cgc.addInUseEntry(a12);
            cgc.getDict().remove("Prev");
            cgc.writeDictionary();
            CountingOutputStream os7 = new CountingOutputStream(xrefbs);
            xref.writeObject(xref, a12, null, os7);
            os7.flush();
        } else {
            cgstream.write(xrefbs);
            length += xrefbs.size();
            xrefbs.reset();
            mainTrailer = new PDFDictionary();
            mainTrailer.put("Size", PDFNumber.ofInt(cgstream.getSize()));
            if (pdf.has("Encrypt")) {
                mainTrailer.put("Encrypt", pdf.getReference("Encrypt"));
            }
            mainTrailer.put("ID", pdf.getValue("ID"));
            PDFObject.writeString("trailer\n", xrefbs);
            mainTrailer.write(xref, xrefbs, null, 0, 0);
            xrefbs.write(10);
        }
        // Both startxref values point at quickbuild, the first-page section.
        PDFObject.writeString("startxref\n", xrefbs);
        PDFNumber.writeLong(quickbuild, xrefbs);
        PDFObject.writeString("\n%%EOF\n", xrefbs);
        long totalLength = length+xrefbs.size();
        time = logElapsed("PartX sizing render", time);

        // The real parameter values are set before the parameter dictionary is written below,
        // replacing what the sizing passes assumed.
        linearizationInfo.setParameters(start5, size, totalLength, lastByte);

        // Parts 1 and 2
        writeHeader(pdf, modspec, os);
        xref.writeObject(xref, prepage, null, os);
        padTo(os, quickbuild-1, "linearization parameter dictionary");
        os.write(10);

        // Part 3
        if (usestreams) {
            Entry a5 = findEntry(cgs);
            cgs.getDict().put("Prev", PDFNumber.valueOf(mainXRefOffset));
            cgs.writeDictionary();
            xref.writeObject(xref, a5, null, os);
        } else {
            cg.write(os);
            PDFObject.writeString("trailer\n", os);
            pdf.remove("XRefStm");
            pdf.put("Prev", PDFNumber.valueOf(mainXRefOffset));
            pdf.put("Size", PDFNumber.valueOf(getMaxObjectNumber()));
            pdf.writeObject(xref, os, null, 0, 0);
            os.write(10);
        }
        PDFObject.writeString("startxref\n0\n%%EOF\n", os);
        time = logElapsed("Dummy XRef render", time);
        // Padding puts Part 4 exactly at start4, the offset already written into the sections and
        // hints.
        padTo(os, start4-1, "catalog");
        os.write(10);

        // Parts 4, 5 and 6
        fastbs.writeTo(os);
        fastbs5.writeTo(os);

        InputStream in = fastbs2.getInputStream();
        PDFObject.copyStream(in, os);
        in.close();

        // Parts 7 and 8
        if (!bigobjects) {
            InputStream in3 = fastbs3.getInputStream();
            PDFObject.copyStream(in3, os);
            in3.close();
            time = logElapsed("Parts 78 copy", time);
        } else {
            for (Iterator<PDFObject> iter = list3.iterator(); iter.hasNext(); ) {
                Entry a2 = xref.findEntry(iter.next());
                if (usestreams) {
                    xref.writeObjectAndRecord(xref, a2, handler, os, cgc);
                } else {
                    xref.writeObject(xref, a2, handler, os);
                }
            }
            time = logElapsed("Parts 7 render", time);
            for (Iterator<PDFObject> iter = list4.iterator(); iter.hasNext(); ) {
                Entry a2 = xref.findEntry(iter.next());
                if (usestreams) {                
                    xref.writeObjectAndRecord(xref, a2, handler, os, cgc);
                } else {                
                    xref.writeObject(xref, a2, handler, os);
                }
            }
            time = logElapsed("Parts 8 render", time);
        }

        // Part 11 - the main cross-reference section
        if (usestreams) {
            Entry a5 = xref.findEntry(cgc);
            xref.writeObject(xref, a5, null, os);
        } else {
            cgstream.write(os);
            PDFObject.writeString("trailer\n", os);
            mainTrailer.write(xref, os, null, 0, 0);
            os.write(10);
        }
        PDFObject.writeString("startxref\n", os);
        PDFNumber.writeLong(quickbuild, os);
        PDFObject.writeString("\n%%EOF\n", os);
        logElapsed("Part 11 render and done", time);

        os.close();
        
        // Pump all new entries back into this XRef and we're done
        copyFrom(xref);
        return mainXRefOffset;
    }

    /**
     * Adds offset to each listed entry's current offset, treating a negative one as 0, and in
     * stream mode records the result in the given cross-reference stream. It is called once with a
     * part's start, then again for Parts 6 to 8 with the hint stream size. Object stream members
     * are not in the lists, only their streams.
     */
    private void setOffsets(XRef xref, Collection<PDFObject> list, boolean usestreams, XRefStream cgc, long offset) {
        // Calculate offsets
        for (Iterator<PDFObject> iter = list.iterator(); iter.hasNext(); ) {
            Entry a2 = xref.findEntry(iter.next());
            long o = a2.getOffset();
            if (o < 0) o = 0;
            o += offset;
            a2.setOffset(o);
            if (usestreams) {
                cgc.setOffset(a2.getObjectNumber(), o);
            }
        }
    }

    /**
     * Throws if already past pos, otherwise writes spaces up to it. Example: at 130 with pos 135,
     * five spaces are written, and the caller's newline lands at 135.
     */
    private void padTo(CountingOutputStream os, long pos, String txt) throws IOException {
        if (os.tell() > pos) {
            throw new IOException("Linearization: "+txt+" overflow: "+os.tell()+" > "+pos);
        }
        while (os.tell() < pos) {
            os.write(' ');
        }
    }

    // A "classic" write
    private long writeClassic(PDF pdf, int modspec, CountingOutputStream out, EncryptionHandler handler) throws IOException {
        int offset = 0;
        boolean addHeader = hasBackingFile && backingStream != null;
        if (addHeader) {
            backingStream.seek(0);
            backingStream.writeTo(out, fileLength);
            offset = baseSize;

            // Now add a \n following previous %%EOF, if necessary
            backingStream.seek(fileLength-1);
            int b = backingStream.read();
            // A newline goes after the old %%EOF when the copied data does not end with one.
            if (b != '\n') {
                out.write('\n');
                offset++;
            }
        } else {
            writeHeader(pdf, modspec, out);
        }

        // Traverse all XRefs and collect all the entries we'll need to
        // write out.
        pdf.remove("Size");
        pdf.remove("XRefStm");
        XRef xref = pdf.getXRef();
        // The TreeSet orders entries by number, generation and offset, so objects are written in
        // ascending number order. objnos keeps the first entry met for each object number, and the
        // newest XRef is visited first.
        TreeSet<Entry> uncompressed = new TreeSet<Entry>();
        SparseBitSet objnos = new SparseBitSet();
        int objs = 0;
        do {
            for (Iterator i = xref.entries.iterator(); i.hasNext(); ) {
                Entry a2 = (Entry)i.next();
                int objno = a2.getObjectNumber();
                if (!a2.isInUse()) {
                    continue;
                }
                // objs counts every in-use entry in the chain, including ones then skipped as
                // repeats or as unmodified.
                ++objs;
                if (objnos.get(objno&268435455)) {
                    continue;
                }
                // When appending, only modified or newly added objects are written
                if (!addHeader || a2.getObject().isModified() || a2.isFixed()) {
                    objnos.set(objno&268435455);
                    uncompressed.add(a2);                
                }
            }
        } while ((xref = xref.getPrevious()) != null);

        if (objs > 8388607 && pdf.getBasicOutputProfile().isDenied(org.galteza.pdf2.OutputProfile.Feature.IndirectObjectOverflow)) {
            throw new ProfileComplianceException("File is too big! xref references " + objs + " indirect objects, OutputProfile limit is "+8388607, org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow, true);
        }

        // Write out the entries
        xref = pdf.getXRef();
        XRefTable cg = new XRefTable();
        cg.setStart(offset);
        for (Iterator i = uncompressed.iterator(); i.hasNext(); ) {
            Entry a2 = (Entry)i.next();
            writeObject(xref, a2, handler, out);
            cg.add(a2);
            progress.set(progress.getLast()+1);
        }

        // Write out the trailer and startxref
        long startxref = out.tell();
        cg.write(out);
        PDFObject.writeString("trailer\n", out);
        // Size is one more than the highest object number: a highest of 41 gives Size 42.
        pdf.put("Size", PDFNumber.valueOf(getMaxObjectNumber()+1));
        // Prev links back to the earlier section only when appending and that offset is known.
        if (addHeader && prevOffset != 0) {
            pdf.put("Prev", PDFNumber.valueOf(prevOffset));
        } else {
            pdf.remove("Prev");
        }
        // Stream keys are dropped so the trailer is written as a plain dictionary.
        pdf.remove("Filter");
        pdf.remove("Length");
        pdf.remove("DecodeParms");
        pdf.writeObject(xref, out, null, 0, 0);
        PDFObject.writeString("\nstartxref\n", out);
        PDFNumber.writeLong(startxref, out);
        // This is thrown after the startxref value has already been written to the output.
        if (startxref > 2147483647L && pdf.getBasicOutputProfile().isDenied(org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow)) {
            throw new ProfileComplianceException("File is too big! startxref offset " + startxref + ", OutputProfile integer limit is "+2147483647L, org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow, true);
        }
        PDFObject.writeString("\n%%EOF\n", out);

        return startxref;
    }

    // Warning - mutates things passed in
    private void writeObject(XRef xref, Entry a2, EncryptionHandler handler, CountingOutputStream out) throws IOException {
        int objno = a2.getObjectNumber();
        int generation = a2.getGeneration();
        a2.setOffset(out.tell());
        PDFNumber.writeInt(objno&268435455, out);
        out.write(' ');
        PDFNumber.writeInt(generation&65535, out);
        out.write(" obj\n");
        PDFObject obj = a2.getObject();
        PDF objpdf = obj.getDocument();
        // Checked only when the TestOwnerMismatch property is set.
        if (testOwnerMismatch && objpdf != null && objpdf != pdf && !obj.isReferenceable()) {
            throw new IllegalStateException("Object "+obj+" not in this PDF! Shouldn't happen: "+obj.isReferenceable());
        }
        // The encryption dictionary itself is never encrypted
        if (handler != null && obj == handler.getEncryptDictionary()) {
            handler = null;
        }
        obj.writeObject(xref, out, handler, objno, generation);
        out.write("\nendobj\n");
        a2.setSize(out.tell() - a2.getOffset());
    }

    // A "compressed" write
    private long writeCompressed(PDF pdf, int modspec, CountingOutputStream out, EncryptionHandler handler) throws IOException {
        boolean addHeader = hasBackingFile && backingStream != null;
        if (addHeader) {
            backingStream.seek(0);
            backingStream.writeTo(out);

            // Now add a \n following previous %%EOF, if necessary
            backingStream.seek(backingStream.tell()-1);
            int b = backingStream.read();
            // No newline is added when the copied data already ends in a line feed, space,
            // carriage return or tab.
            if (b != '\n' && b != ' ' && b != 13 && b != 9) {
                out.write('\n');
            }
        } else {
            writeHeader(pdf, modspec, out);
        }

        // Traverse all XRefs and collect all the entries we'll need to
        // write out.
        pdf.remove("Size");
        pdf.remove("XRefStm");
        XRef xref = pdf.getXRef();
        XRefStream cgc = new XRefStream(pdf);
        Set uncompressed = new LinkedHashSet();
        ObjectStream objstm = new ObjectStream(xref, cgc);
        // The TreeSet walks entries in object-number order, so object streams fill in that order.
        TreeSet compressed = new TreeSet();
        int objs = 0;

        do {
            for (Iterator i = xref.entries.iterator(); i.hasNext(); ) {
                Entry a2 = (Entry)i.next();
                // An in-use entry is written when not appending, or when modified or added. Other
                // in-use entries with a positive offset are only counted, since they stay in the
                // copied original.
                if (a2.isInUse() && (!addHeader || a2.getObject().isModified() || a2.isFixed())) {
                    compressed.add(a2);
                    continue;
                }
                if (a2.isInUse() && a2.getOffset() > 0) {
                    ++objs;
                }
            }
        } while ((xref = xref.getPrevious()) != null);

        // Write out the entries
        xref = pdf.getXRef();
        // Taken before the object streams and cgc get numbers, so it reflects only the objects
        // already present.
        int lastobjno = xref.getMaxObjectNumber();
        PDFObject encrypt = pdf.get("Encrypt");
        for (Iterator i = compressed.iterator(); i.hasNext(); ) {
            Entry entry = (Entry)i.next();
            if (entry.isCompressible(encrypt)) {
                // One stream exists from the start, and a new one begins when it holds 200
                // objects. uncompressed is a LinkedHashSet, so each stream is kept once, in
                // creation order, though add runs for every member. If nothing is compressible,
                // the first stream is never added or written.
                if (objstm.size() == 200) {
                    objstm = new ObjectStream(xref, cgc);
                    ++objs;
                }
                objstm.add(entry.getObject());
                uncompressed.add(objstm);
            } else {
                writeObjectAndRecord(xref, entry, handler, out, cgc);
                ++objs;
            }
        }

        if (objs > 8388607 && pdf.getBasicOutputProfile().isDenied(org.galteza.pdf2.OutputProfile.Feature.IndirectObjectOverflow)) {
            throw new ProfileComplianceException("File is too big! xref references " + objs + " indirect objects, OutputProfile limit is "+8388607, org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow, true);
        }

        for (Iterator i=uncompressed.iterator(); i.hasNext(); ) {
            ObjectStream obj = (ObjectStream)i.next();
            // Object streams get new numbers above all existing objects and are written after the
            // plain objects.
            Entry a2 = xref.addObject(obj);
            writeObjectAndRecord(xref, a2, handler, out, cgc);
        }
        
        // Write out the cgc and startxref
        Entry a13 = addObject(cgc);
        
        long startxref = out.tell();
        a13.setOffset(startxref);
        cgc.addInUseEntry(a13);
        pdf.remove("DecodeParms");
        pdf.remove("Length");
        if (addHeader) {
            cgc.fillFreeGaps(lastobjno);
        } else {
            cgc.fillFreeGaps(0);
        }
        cgc.writeDictionary();
        if (addHeader && prevOffset != 0) {
            cgc.getDict().put("Prev", PDFNumber.valueOf(prevOffset));
        }
        writeObject(xref, a13, null, out);
        PDFObject.writeString("\nstartxref\n"+startxref+"\n%%EOF\n", out);
        if (startxref > 2147483647L && pdf.getBasicOutputProfile().isDenied(org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow)) {
            throw new ProfileComplianceException("File is too big! startxref offset " + startxref + ", OutputProfile integer limit is "+2147483647L, org.galteza.pdf2.OutputProfile.Feature.IntegerOverflow, true);
        }

        // Equals startxref, the offset of the cross-reference stream.
        return a13.getOffset();
    }

    private void writeObjectAndRecord(XRef xref, Entry entry, EncryptionHandler handler, CountingOutputStream out, XRefStream cgc) throws IOException {
        // The offset must be set before addInUseEntry so the stream records where the object
        // starts; writeObject then sets the same value again.
        entry.setOffset(out.tell());
        cgc.addInUseEntry(entry);
        writeObject(xref, entry, handler, out);
    }

    private PDF pdf;
    /**
     * Created lazily by getObjectFlags and combined in mergeEntries.
     */
    private BitSet objectFlags;
    private int maxObjectNumber;                // The highest object number in the file
    /**
     * Highest object number when the backing stream was attached; writeClassic starts its table
     * from it when appending.
     */
    private int baseSize;
    /**
     * Offset of the earlier cross-reference section; 0 means none, so no Prev is written.
     */
    private long prevOffset;
    private long fileLength;
    private long startOffset;
    private XRef previous;                      // The preceding XRef
    private PDFDictionary trailer;              // the merged trailer
    private Progress progress;
    /**
     * Together with a non-null backingStream, this selects append mode in both non-linearized
     * writers.
     */
    private boolean hasBackingFile;
    private BackedInputStream backingStream;
    /**
     * One sparse bit set per generation, indexed by generation and grown by markAllocated. It
     * starts with a single slot for generation 0.
     */
    private SparseBitSet[] objectFlagSets = new SparseBitSet[1];
    private Linearizer linearizer;

    /**
     * Read once when the XRef is built, so changing the property later does not affect this XRef.
     */
    private boolean testOwnerMismatch = PDF.getPropertyManager().getProperty("TestOwnerMismatch") != null;

    /**
     * Guards the entry collections and flag sets: lookups take the read lock and changes the write
     * lock. Being reentrant, it lets addObject call findEntry, addEntry and bindObject while
     * holding it.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * One number and generation pair, with its offset and size from the last write, or its
     * object-stream number and index, an in-use flag, and the bound object, which is loaded on
     * demand. Equality uses number and generation only, while ordering also compares offsets.
     */
    final static class Entry implements Comparable<Entry> {

        /**
         * Not final because mergeEntries moves entries to another XRef.
         */
        private XRef xref;
        private final int objectNumber;
        private final int generation;

        private long offset;        // Position of object in file
        private long size;          // Size of the object as last written
        /**
         * 0 means the object is not stored in an object stream, which toString relies on.
         */
        private int objectStreamNumber;
        private int objectStreamIndex;
        private boolean inUse;

        /**
         * Volatile so isLoaded and isLoading can read it without the entry's monitor.
         */
        private volatile byte loadState; // 4 once the object is loaded

        // This can either be the object, or a PDFProxy wrapping it
        private PDFObject object;

        Entry(XRef xref, int objectNumber, int generation) {
            this.xref = xref;
            this.objectNumber = objectNumber;
            this.generation = generation;
        }

        // True for entries created by addObject
        private boolean isFixed() {
            return fixed;
        }

        /**
         * Set only through markFixed from addObject; both non-linearized writers then output the
         * entry even when it is unmodified.
         */
        private boolean fixed;

        private void markFixed() {
            this.fixed = true;
        }

        boolean isInUse() {
            return inUse;
        }

        void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        int getObjectStreamNumber() {
            return objectStreamNumber;
        }

        int getObjectStreamIndex() {
            return objectStreamIndex;
        }

        void setObjectStreamNumber(int n) {
            objectStreamNumber = n;
        }

        void setObjectStreamIndex(int n) {
            objectStreamIndex = n;
        }

        int getObjectNumber() {
            return objectNumber;
        }

        int getGeneration() {
            return generation;
        }

        long getOffset() {
            return offset;
        }

        boolean isLoaded() {
            return loadState == 4;
        }

        boolean isLoading() {
            return loadState == 3;
        }

        // Load the object through the linearizer if that hasn't been done yet
        PDFObject getObject() {
            Entry next = null;
            synchronized(this) {
                if (isLoading()) {
                    throw new IllegalStateException("Loop loading "+objectNumber+"/"+generation);
                }
                if (loadState != 4) {
                    byte origState = loadState;
                    try {
                        ++loadState;
                        next = xref.linearizer.load(this);
                        if (next == null) {
                            origState = 4;
                        }
                    } finally {
                        loadState = origState;
                    }
                }
            }
            if (next != null) {
                next.getObject();
            }
            return object;
        }

        void setOffset(long offset) {
            this.offset = offset;
        }

        void setSize(long size) {
            this.size = size;
        }

        long getSize() {
            return size;
        }

        /**
         * Replaces the object without touching entriesByObject or the load state; addObject uses
         * it together with explicit map updates.
         */
        void setObject(PDFObject object) {
            this.object = object;
        }

        /**
         * The map is updated under the owning XRef's write lock, then the object is set to state 4
         * and onBind is called under the entry's monitor. Once loaded, getObject no longer asks
         * the linearizer.
         */
        void bindObject(PDFObject object) {
            xref.lock.writeLock().lock();
            try {
                if (this.object != null) {
                    xref.entriesByObject.remove(this.object);
                }
                xref.entriesByObject.put(object, this);
            } finally {
                xref.lock.writeLock().unlock();
            }
            synchronized(this) {
                this.object = object;
                this.loadState = 4;
                object.onBind();
            }
        }

        @Override
        public int compareTo(Entry o) {
            if (o == this) {
                return 0;
            }
            int n = objectNumber - o.objectNumber;
            if (n == 0) {
                n = generation - o.generation;
                if (n == 0) {
                    n = offset > o.offset ? 1 : offset < o.offset ? -1 : 0;
                }
            }
            return n;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry e = (Entry)o;
                return objectNumber == e.objectNumber && generation == e.generation;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Built from number and generation only, matching equals.
            return objectNumber ^ generation;
        }

        /**
         * Return a debug string describing the Entry.
         */
        @Override
        public String toString() {
            // Example outputs: "12/0 at 3 in 40/0" for an object-stream member, or "12/0 at byte
            // 5000".
            StringBuilder sb = new StringBuilder();
            sb.append(objectNumber).append('/').append(generation);
            if (objectStreamNumber != 0) {
                sb.append(" at ").append(objectStreamIndex).append(" in ").append(objectStreamNumber).append("/0");
            } else if (offset > 0) {
                sb.append(" at byte ").append(offset);
            }
            return sb.toString();
        }

        /**
         * Return TRUE if this Entry's object may be placed in an object stream.
         * It may not if:
         * <ul>
         * <li>the generation is not 0
         * <li>the object is a stream, a page, an indirect number, the Root or the supplied encryption dictionary
         * <li>the object is a dictionary with NoCompress set
         * </ul>
         */
        boolean isCompressible(PDFObject encrypt) {
            // A proxy is resolved so the checks apply to the real object.
            PDFObject obj = object;
            if (obj instanceof PDFProxy) {
                obj = ((PDFProxy)obj).resolve();
            }
            if (generation != 0 || obj instanceof PDFStream || obj == encrypt) {
                return false;
            }
            if (obj instanceof PDFPage) {
                return false;
            }
            if (obj instanceof PDFNumber && obj.isReferenceable()) {
                return false;
            }
            // Compared by identity with the document's Root value.
            if (obj == xref.pdf.get("Root")) {
                return false;
            }
            if (obj instanceof PDFDictionary && ((PDFDictionary)obj).getBoolean("NoCompress")) {
                return false;
            }
            return true;
        }

        XRef getXRef() {
            return xref;
        }
    }

    private void copyFrom(XRef xref) {
        // New collections are built around the same Entry instances; previous is left as it is.
        entries = new HashSet(xref.entries);
        entriesByObject = new HashMap<PDFObject,Entry>(xref.entriesByObject);
        entriesByNumber = new SparseArray();
        entriesByNumber.putAll(xref.entriesByNumber);
        this.maxObjectNumber = xref.maxObjectNumber;
    }

    Iterator<Entry> entryIterator() {
        return entries.iterator();
    }
    int entryCount() {
        return entries.size();
    }
    int totalEntryCount() {
        int count = entries.size();
        if (previous != null)
            count += previous.totalEntryCount();
        return count;
    }
    Iterator<Entry> sortedEntries() {
        // A sorted copy, so iterating does not touch the entry set; the order is number,
        // generation, offset.
        return new TreeSet<Entry>(entries).iterator();
    }
    private void reset() {
        // Clearing previous cuts the chain, so later lookups search only this XRef.
        entries = new HashSet<Entry>();
        entriesByObject = new HashMap<PDFObject,Entry>();
        entriesByNumber = new SparseArray<Entry>();
        previous = null;
        maxObjectNumber = 0;
    }

    private Set<Entry> entries;                 // Set of all entries
    private Map<PDFObject,Entry> entriesByObject;      // Map of all entries by object
    private SparseArray<Entry> entriesByNumber; // Entries by object number plus generation shifted left 24 bits

    // Record that an object is stored in an object stream
    void setEntry(int obj, int objnum, int index) {
        lock.writeLock().lock();
        try {
            Entry a = findEntry(obj, 0);
            if (a == null) {
                a = new Entry(this, obj, 0);
                addEntry(a);
            }
            a.setObjectStreamNumber(objnum);
            a.setObjectStreamIndex(index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Object 0 is kept only in entries, out of the number map, and never raises the maximum. The
     * number key adds the generation shifted 24 bits: 5/1 gives 5 + 16777216 = 16777221.
     */
    private void addEntry(Entry a2) {
        lock.writeLock().lock();
        try {
            int numb = a2.getObjectNumber();
            entries.add(a2);
            if (a2.object != null) {
                entriesByObject.put(a2.getObject(), a2);
            }
            if (numb != 0) {
                entriesByNumber.put(numb+(a2.getGeneration()<<24), a2);
                if (numb > getMaxObjectNumber()) {
                    maxObjectNumber = numb;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    // Find the Entry for this object number and generation, creating it if
    // necessary, and set its offset
    Entry getOrCreateEntry(int objno, int gen, long offset) {
        lock.writeLock().lock();
        try {
            Entry a = findEntry(objno, gen);
            if (a != null) {
                a.setOffset(offset);
            } else {
                a = new Entry(this, objno, gen);
                a.setOffset(offset);
                addEntry(a);
            }
            return a;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A new object gets number max + 1 with generation 0 and is marked fixed. Re-adding an
     * indirect number returns its existing entry; any other repeat throws.
     */
    Entry addObject(PDFObject obj) {
        lock.writeLock().lock();
        try {
            Entry a = findEntry(obj);
            if (a != null) {
                // An indirect number may be added more than once
                if (obj instanceof PDFNumber && obj.isReferenceable()) {
                    return a;
                }
                throw new IllegalArgumentException("Object already added: "+obj);
            }
            a = new Entry(this, this.getMaxObjectNumber()+1, 0);
            a.bindObject(obj);
            a.markFixed();
            addEntry(a);
            // An indirect Length not yet added is added right after the stream and takes the
            // following number. If it already has an entry, the two entries swap objects, so the
            // stream keeps the older number and the Length takes the one just allocated.
            if (obj instanceof PDFStream) {
                PDFStream stm = (PDFStream)obj;
                PDFObject length = stm.getDict().get("Length");
                if (length == null || !length.isReferenceable()) {
                    return a;        // Not an indirect object anyway
                }
                Entry a2 = findEntry(length);
                if (a2 == null) {
                    addObject(length);
                } else {
                    a.setObject(length);
                    a2.setObject(stm);
                    entriesByObject.put(length, a);
                    entriesByObject.put(stm, a2);
                }
            }
            return a;
        } finally {
            lock.writeLock().unlock();
        }
    }

    void replaceObject(PDFObject oldobj, PDFObject newobj) {
        // Does nothing for a null or identical old object.
        if (oldobj == newobj || oldobj == null) {
            return;
        }
        lock.writeLock().lock();
        try {
            Entry a;
            // An indirect reference is looked up by number and generation, and its bound object is
            // used as the old object.
            if (oldobj instanceof IndirectReference) {
                a = findEntry(((IndirectReference)oldobj).getObjectNumber(), ((IndirectReference)oldobj).getGeneration());
                oldobj = a == null ? null : a.getObject();
            } else {
                a = findEntry(oldobj);
            }
            // A new object with no document takes the old object's document; with no entry found,
            // nothing is rebound.
            if (newobj.getDocument() == null && oldobj != null) {
                newobj.setPDF(oldobj.getDocument());
            }
            if (a != null) {
                a.bindObject(newobj);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Find the Entry for an object in this or any previous XRef.
     */
    Entry findEntry(PDFObject obj) {
        lock.readLock().lock();
        try {
            XRef c = this;
            Entry a2 = (Entry)c.entriesByObject.get(obj);
            while (a2 == null && c.previous != null) {
                c = c.previous;
                a2 = (Entry)c.entriesByObject.get(obj);
            }
            return a2;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Find the Entry for an object number and generation in this or any previous XRef.
     */
    Entry findEntry(int num, int gen) {
        lock.readLock().lock();
        try {
            XRef c = this;
            Entry a2 = (Entry)c.entriesByNumber.get(num+(gen<<24));
            while (a2 == null && c.previous != null) {
                c = c.previous;
                a2 = (Entry)c.entriesByNumber.get(num+(gen<<24));
            }
            return a2;
        } finally {
            lock.readLock().unlock();
        }
    }


}
