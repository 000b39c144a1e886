package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.BackedInputStream;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.SparseArray;

/**
 * Manages the cross-reference tables of a PDF and writes them out, either as a plain
 * table, as a cross-reference stream or as a linearized file.
 */
final class XRefTable {
    
    private int highestNum;
    private Set entries;                    // A synchronized set
    private Map entriesByObject;
    private SparseArray entriesByRef;

    private XRefTable prev;
    private BackedInputStream originalStream;
    private boolean hasOriginal;  
    private int prevOffset;

    private int bufLength;
    private PDFDictionary trailer = new PDFDictionary();

    private boolean modified;

    XRefTable() {
        initEntries();
    }
    
    /**
     * Used to copy
     */
    XRefTable(XRefTable from, IdentityMap objs) {
        this();
        highestNum = from.highestNum;
        for (Iterator i = from.entryIterator();i.hasNext();) {
            XRefEntry e = (XRefEntry)i.next();
            // Offsets and lengths are copied, but modified flags, object stream numbers and
            // indexes are not. Objects found in objs are replaced; others are shared.
            XRefEntry newe = new XRefEntry(e.getObjNum(), e.getGen());
            PDFObject obj = e.getObject();
            if (obj != null) {
                PDFObject obj2 = (PDFObject)objs.get(obj);
                newe.setObject(obj2 == null ? obj : obj2);
            }
            newe.setOffset(e.getOffset());
            newe.setLength(e.getLength());
            addEntry(newe);
        }
        if (from.prev!=null)
            prev = new XRefTable(from.prev, objs);
    }

    void setOriginal(BackedInputStream stream, int offset) {
        originalStream = stream;
        prevOffset = offset;
        hasOriginal = true;
    }

    /**
     * Mark this XRefTable as having the original data being used as the basis for
     * appended updates.
     * Only works if this XRefTable has a non-null original stream and is file based;
     * otherwise passing <code>false</code> discards the original stream.
     */
    void setHasOriginal(boolean b) {
        if (originalStream!=null && originalStream.isFileBased())
            hasOriginal = b;
        else if (!b) {
            originalStream = null;
            prevOffset = 0;
        }
    }

    /**
     * Return the original stream of this XRefTable, if any.
     */
    BackedInputStream getOriginalStream() {
        return originalStream;
    }
    
    /**
     * Return the greatest object number in this XRef or any previous XRef
     */
    int getHighestNum() {
        // This also raises highestNum to the highest number in previous tables.
        if (prev!=null) {
            int high = prev.getHighestNum();
            if (high>highestNum)
                highestNum=high;
        }
        return highestNum;
    }
    
    /**
     * Clear the trailer
     */
    void clearTrailer() {
        trailer.clear();
    }

    /**
     * Clear the modified flag on all entries in this table
     */
    void clearEntryFlags() {
        for (Iterator i = entryIterator();i.hasNext();)
            ((XRefEntry)i.next()).setModified(false);
    }

    /**
     * Make sure that all reachable objects from the PDF Objects linked object are
     * attached to this table. This recursively walks the objects tree and
     * attaches each found object that hasn't been visited yet.
     */
    void collectReachable(PDFObject obj, IdentitySet visited, int level) {
        // visited holds objects already walked, which stops cycles and repeat visits.
        if (obj!=null && !visited.contains(obj)) {
            visited.add(obj);
            obj.onAttach(this);
            boolean done = false;
            // If a ConcurrentModificationException is thrown, iteration starts again. Children
            // already in visited are passed over.
            while (!done) {
                try {
                    Iterator i = obj.childIterator();
                    while (i.hasNext()) {
                        PDFObject child = (PDFObject)i.next();
                        if (child.isContainer())
                            collectReachable(child, visited, level + 1);
                    }
                    done = true;
                } catch (ConcurrentModificationException e) {}
            }
        }
    }
    
    /**
     * Finds an <b>indirect</b> reference to the object in the XREF table and writes
     * out a cross reference to it.
     */
    void writeXrefEntry(PDFObject obj, OutputStream out) throws IOException {
        XRefEntry e = findEntry(obj);
        if (e!=null) {
            PDFNumber.writeInt(e.getObjNum(), out);
            out.write(' ');
            PDFNumber.writeInt(e.getGen(), out);
            out.write(' ');
            out.write('R');
        }
        else {
            throw new IllegalStateException("No XREF entry for indirect object "+obj+" - shouldn't happen");
        }
    }
    
    /**
     * Return the trailer for this table, including any preceding table.
     */
    PDFDictionary getTrailer() {
        // Keys from earlier tables are copied only where absent, so this table's values win. The
        // merge changes this trailer in place.
        if (prev!=null) {
            PDFDictionary.EntryCursor c = prev.getTrailer().cursor();
            while (c.next()) {
                String key = c.getKey();
                if (!trailer.containsKey(key))
                    trailer.put(key, c.getObjectOrRef());
            }
        }
        return trailer;
    }

    /**
     * Return the length of this XRef in the datafile
     */
    int getBufLength() {
        return bufLength;
    }
    
    /**
     * Set the trailer - this will merge with any existing trailer set previously
     */
    void loadTrailer(PDFDictionary dict) {
        for (PDFDictionary.EntryCursor c = dict.cursor();c.next();) {
            String key = c.getKey();
            PDFObject o = c.getObjectOrRef();
            trailer.put(key, o);
        }
        // The dictionary must carry a BufLength extra, which is read and then removed.
        bufLength = ((PDFNumber)dict.getExtra("BufLength")).getInt();
        dict.removeExtra("BufLength");
    }

    void setPrev(XRefTable prev) {
        this.prev = prev;
    }

    XRefTable getPrev() {
        return this.prev;
    }
    
    /**
     * Return a debugging string to represent this XRef table.
     */
    public String toString() {
        return "XRef@"+Integer.toHexString(System.identityHashCode(this))+"(sz="+entriesByObject.size()+" len="+getBufLength()+" prev="+prev+")";
    }
    
    boolean isModified() {
        return modified;
    }
    
    void setModified(boolean b) {
        modified = b;
    } 
    
    /**
     * Get an existing entry with the specified given objNum and gen, but if there's no such entry,
     * create a new one and add it to the table without an object.
     * @param objNum the object number
     * @param gen the generation number
     * @param offset the offset of the object
     * @return the entry
     */
    synchronized XRefEntry getOrCreateEntry(int objNum, int gen, int offset) {
        XRefEntry e =  findEntryByNum(objNum, gen);
        if (e!=null)
            e.setOffset(offset);
        else {
            e = new XRefEntry(objNum, gen);
            e.setOffset(offset);
            // Entries with offset 0 don't raise highestNum.
            if (offset!=0 && objNum>getHighestNum())
                highestNum = objNum;
            addEntry(e);
        }
        return e;
    }

    /**
     * Get or create the entry with the specified objNum and set its
     * objectStreamNum and index values.
     */
    synchronized void setEntryFields(int objNum, int objectStreamNum, int index) {
        // Lookup and creation use generation 0 only.
        XRefEntry e = findEntryByNum(objNum, 0);
        if (e==null) {
            e = new XRefEntry(objNum, 0);
            if (getHighestNum()<objNum)
                highestNum = objNum;
            addEntry(e);
        }
        e.setObjectStreamNum(objectStreamNum);
        e.setIndex(index);
    }
    
    synchronized XRefEntry addNewEntry(PDFObject obj) {
        if (findEntry(obj)!=null)
            throw new IllegalArgumentException();
        // highestNum is refreshed from previous tables first so the new number is above all of
        // them. For example, prev highest 40 and this table 12 give 41.
        highestNum = getHighestNum();
        XRefEntry e = new XRefEntry(++highestNum, 0);
        e.setObject(obj);
        addEntry(e);
        return e;
    }
    
    void replaceObject(PDFObject oldObject, PDFObject newObject) {
        if (oldObject != newObject && oldObject != null) {
            Object o = oldObject.getDocument();
            if (o == null)
                o = this;
            // Locks the owning document, or this table if there is none.
            synchronized (o) {
                XRefEntry e;
                // A reference is resolved by number and generation to its entry's current object.
                if (oldObject instanceof IndirectReference) {
                    e = findEntryByNum(((IndirectReference)oldObject).getObjectNumber(), ((IndirectReference)oldObject).getGeneration());
                    oldObject = e != null ? e.getObject() : null;
                } else
                    e = findEntry(oldObject);
                if (e != null) {
                    // The replacement takes the document of the object it replaces if it has none.
                    if (newObject.getDocument() == null && oldObject != null) {
                        newObject.setDocument(oldObject.getDocument());
                    }
                    e.setObject(newObject);
                }
            }
        }
    }

    void writeFdf(PDFDictionary dict, OutputStream out) throws IOException {
        PDFObject.writeString("%FDF-1.2\n%\u00ff\u00ff\u00ff\u00fe\n", out);
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            XRefEntry e = (XRefEntry)iterator.next();
            int objNum = e.getObjNum();
            int gen = e.getGen();
            PDFObject.writeString(objNum+" "+gen+" obj\n", out);
            e.getObject().writeObject(this, out, null, 0, 0);
            PDFObject.writeString("\nendobj\n", out);
        }
        // Root is always written as 1 0 R. Entries come from a hash set, so their order is
        // arbitrary.
        PDFObject.writeString("trailer\n<</Root 1 0 R>>\n%%EOF", out);
    }
    
    /**
     * Write out the document, either linearized, with a cross-reference stream or with a
     * plain cross-reference table, and return the offset of the last cross-reference section.
     */
    int write(PDF doc, CountingOutputStream out, EncryptionHandler eh, boolean compress, boolean xrefstream, boolean linear, int[] stats) throws IOException {
        stats[1] = getHighestNum() + 15;
        int pos;
        if (linear)
            pos = writeLinearized(doc, out, eh, stats);
        else if (xrefstream)
            pos = writeXrefStream(doc, out, eh, stats);
        else
            pos = writeTable(doc, out, eh, stats);
        return pos;
    }
    
    private int writeLinearized(PDF doc, CountingOutputStream out, EncryptionHandler eh, int[] stats) throws IOException {
        Cache.Entry tmpprim;
        
        LinearizedPdfWriter linopt = new LinearizedPdfWriter(doc);
        linopt.build();
        List order = linopt.getObjectOrder();
        // Every object is renumbered in linearized order and previous tables are dropped.
        rebuildEntries(order);

        // Objects before the Root are written after the rest
        int num2 = getHighestNum() + 1;
        int numfirst = findEntry(doc.getRaw("Root")).getObjNum() - 1;

        // Build array of primary table XRef table entries
        byte[][] prialloc = new byte[num2][];
        tmpprim = PDFStreamWriter.defaultCache.newEntry(8192);
        CountingOutputStream prisheet = new CountingOutputStream(tmpprim.getOutputStream());
        // The body starts after 116 header bytes, one 20-byte xref line for each object from
        // numfirst to num2-1, and a further 180 bytes. For example, num2 11 and numfirst 4 give
        // 116 + 140 + 180 = 436. Both scratch streams start counting here, so recorded offsets
        // match the final file.
        int pribaseshift = 116 + (num2-numfirst)*20 + 180;
        prisheet.incrementPosition(pribaseshift);
        for (int i=numfirst;i<order.size();i++) {
            XRefEntry e = findEntry((PDFObject)order.get(i));
            if (e.isModified()) {
                writeEntry(this, e, eh, prialloc, prisheet);
                stats[0]++;
            }
        }
        for (int i=0;i<numfirst;i++) {
            XRefEntry e = findEntry((PDFObject)order.get(i));
            if (e.isModified()) {
                writeEntry(this, e, eh, prialloc, prisheet);
                stats[0]++;
            }
        }
        PDFObject.writeString("xref\n", prisheet);
        PDFObject.writeString("0 "+numfirst+"\n", prisheet);
        prisheet.close();
        
        // Write out complete primary table
        PDFStream tabprim = linopt.render();
        ByteArrayOutputStream twkarea = new ByteArrayOutputStream();
        CountingOutputStream twkout = new CountingOutputStream(twkarea);
        twkout.incrementPosition(pribaseshift);
        // The hint stream is rendered only after the body is laid out, and it sits at pribaseshift
        // ahead of the body. Its size, hintSize, shifts every body offset.
        writeEntry(this, findEntry(tabprim), eh, prialloc, twkout);
        twkout.close();

        // Work out the offsets needed for the linearization dictionary
        int hintSize = twkarea.size();
        // "xref\n0 N\n" was just written, which is 8 bytes plus the digits of numfirst, so this
        // backs up to the "xref" keyword and adds the size of the hint stream written ahead of it.
        // For example, tell 5000, numfirst 4 and hintSize 300 give 4991 + 300 = 5291.
        int primalloc2 = ((int)prisheet.tell()-8) - Integer.toString(numfirst).length() + hintSize;
        int endofprimary0 = (int)prisheet.tell() - 1;
        int endofprimary1 = primalloc2 + 47 + Integer.toString(numfirst).length()*2 + numfirst*20;
        PDFDictionary pridict = linopt.buildLinearizedDict(pribaseshift, hintSize, endofprimary1, endofprimary0);

        // Now rebuild tables with real data
        setXrefEntry(prialloc, 0, 0, 65535, 'f');
        for (int i=0;i<order.size();i++) {
            XRefEntry e = findEntryByNum(i+1, 0);
            if (e.getObject()==tabprim || e.getObject()==pridict)
                continue;
            // Body offsets were recorded before the hint stream size was known, so hintSize is
            // added here. The hint stream and the linearization dictionary are skipped because
            // their offsets are already final.
            setXrefEntry(prialloc, e.getObjNum(), e.getOffset()+hintSize, e.getGen(), 'n');
        }

        // Actually write the file
        out.write("%PDF-1."+doc.getPDFVersion()+"\n%\u00ff\u00ff\u00ff\u00fe\n");
        writeEntry(this, findEntry(pridict), null, prialloc, out);
        // This makes the first xref section start at byte 116, the offset named by the last
        // startxref.
        while (out.tell()<116)
            out.write(' ');

        PDFObject.writeString("xref\n", out);
        PDFObject.writeString(numfirst+" "+(num2-numfirst)+"\n", out);
        for (int i=numfirst;i<num2;i++)
            out.write(prialloc[i]);
        
        PDFObject.writeString("trailer\n", out);
        // Prev points this trailer at the second xref section, which covers objects 0 to
        // numfirst-1.
        doc.put("Prev", new PDFNumber(primalloc2));
        doc.put("Size", new PDFNumber(prialloc.length));
        doc.writeObject(this, out, null, 0, 0);
        PDFObject.writeString("startxref\n0\n%%EOF\n", out);

        // Pads up to pribaseshift, where the recorded offsets assume the hint stream begins.
        while (out.tell() < pribaseshift) {
            out.write(' ');
        }
        twkarea.writeTo(out);

        InputStream tmpin = tmpprim.getInputStream();
        try {
            PDFObject.copyStream(tmpin, out);
        } finally {
            tmpin.close();
        }
        
        for (int i=0;i<numfirst;i++)
            out.write(prialloc[i]);
        PDFObject.writeString("trailer\n<</Size "+numfirst+">>\n", out);
        PDFObject.writeString("startxref\n"+116+"\n%%EOF\n", out);
        
        out.close();
        return primalloc2;
    }
    
    // Writes the objects followed by a plain cross-reference table, appending to
    // the original file if there is one.
    private int writeTable(PDF doc, CountingOutputStream out, EncryptionHandler eh, int[] stats) throws IOException {
        // The file uses the feature now
        doc.getBasicOutputProfile().set(OutputProfile.Feature.UncompressedXRef);
        boolean append = hasOriginal && originalStream!=null;
        if (append) {
            originalStream.seek(0);
            originalStream.writeTo(out);
        }
        else {
            out.write("%PDF-1."+doc.getPDFVersion()+"\n%\u00ff\u00ff\u00ff\u00fe\n");
        }

        doc.remove("Size");
        doc.remove("XRefStm");
        // xref table lines, indexed by object number
        byte[][] prialloc = new byte[getHighestNum()+1][];
        
        XRefTable xref;
        xref = doc.getXref();
        // Use a TreeSet so we get consistent in-order serialization of entries
        TreeSet orderedentries = new TreeSet();
        // Tables are added newest first, and XRefEntry compares by object number only, so
        // TreeSet.add keeps the newest entry for each number and drops entries with that number
        // from older tables.
        do {
            for (Iterator i = xref.entryIterator();i.hasNext();) {
                orderedentries.add(i.next());
            }
            xref = xref.getPrev();
        } while (xref!=null);

        xref = doc.getXref();
        for(Iterator i=orderedentries.iterator();i.hasNext();) {
            XRefEntry e = (XRefEntry)i.next();
            // When appending to the original bytes, a modified entry is rewritten only if its
            // object is an array or doesn't belong to doc. Without appending, every modified entry
            // is written.
            if (e.isModified() && (!append || e.getObject().isModified() || e.getObject().getDocument()!=doc)) {
                writeEntry(xref, e, eh, prialloc, out);
            }
            // stats[0] counts every entry considered, whether written or not.
            stats[0]++;
        }
        
        // We've written out all the entries to the file, so write out the xref
        int xrefpos = (int)out.tell();

        int lastfree = 0;
        // Without an original file, each unused number becomes a free entry with gen 1 pointing at
        // the next higher free number, and entry 0 heads the chain. For example, length 6 with
        // slots 2 and 4 empty gives 0→2, 2→4 and 4→0.
        for (int i=prialloc.length-1;i>0;i--) {
            if (prialloc[i]==null) {
                if (!append)
                    setXrefEntry(prialloc, i, lastfree, 1, 'f');
                lastfree = i;
            }
        }
        if (!append)
            setXrefEntry(prialloc, 0, lastfree, 65535, 'f');
        
        PDFObject.writeString("xref\n", out);
        int start = 0;
        // Each run of filled slots becomes its own subsection, so when appending, gaps split the
        // table. For example, slots 0-3 and 7-9 give "0 4" and "7 3".
        for (int i=0;i<=prialloc.length;i++) {
            if (i==prialloc.length || prialloc[i]==null) {
                if (start!=i) {
                    PDFObject.writeString(start+" "+(i-start)+"\n", out);
                    for (int j=start;j<i;j++)
                        out.write(prialloc[j]);
                    start = i;
                }
                while (start<prialloc.length && prialloc[start]==null)
                    start++;
                i = start;
            }
        }
        
        PDFObject.writeString("trailer\n", out);
        doc.put("Size", new PDFNumber(prialloc.length));
        doc.remove("Prev");
        // Prev is only set when appending, so a fresh file has a single section.
        if (append && prevOffset!=0)
            doc.put("Prev", new PDFNumber(prevOffset));
        doc.writeObject(xref, out, null, 0, 0);
        PDFObject.writeString("\nstartxref\n"+xrefpos+"\n%%EOF\n", out);
        
        return xrefpos;
    }
    
    private void writeEntry(XRefTable xref, XRefEntry e, EncryptionHandler eh, byte[][] prialloc, CountingOutputStream out) throws IOException {
        int objNum = e.getObjNum();
        int gen = e.getGen();
        
        e.setOffset((int)out.tell());
        out.write(objNum+" "+gen+" obj\n");
        // The encryption dictionary itself is written without encryption.
        if (eh != null && e.getObject() == eh.getDictionary())
            eh = null;
        e.getObject().writeObject(xref, out, eh, objNum, gen);
        out.write("\nendobj\n");
        e.setLength((int)out.tell() - e.getOffset());
        
        setXrefEntry(prialloc, objNum, e.getOffset(), gen, 'n');
    }

    // Formats a 20-byte xref table line and stores it in table[objNum]
    private void setXrefEntry(byte[][] table, int objNum, int offset, int gen, char state) {
        byte[] entry = new byte[20];
        // The offset is zero-padded to 10 digits and the generation to 5, followed by the state
        // and CRLF, for exactly 20 bytes. For example, offset 1234, gen 0 and 'n' give "0000001234
        // 00000 n\r\n". Generations above 99999 don't fit in five digits.
        entry[0] = (byte)(offset > 999999999 ? offset/1000000000 + '0' : '0');
        int rest = offset % 1000000000;
        entry[1] = (byte)(rest > 99999999 ? rest/100000000 + '0' : '0');
        rest = rest % 100000000;
        entry[2] = (byte)(rest > 9999999 ? rest/10000000 + '0' : '0');
        rest = rest % 10000000;
        entry[3] = (byte)(rest > 999999 ? rest/1000000 + '0' : '0');
        rest = rest % 1000000;
        entry[4] = (byte)(rest > 99999 ? rest/100000 + '0' : '0');
        rest = rest % 100000;
        entry[5] = (byte)(rest > 9999 ? rest/10000 + '0' : '0');
        rest = rest % 10000;
        entry[6] = (byte)(rest > 999 ? rest/1000 + '0' : '0');
        rest = rest % 1000;
        entry[7] = (byte)(rest > 99 ? rest/100 + '0' : '0');
        rest = rest % 100;
        entry[8] = (byte)(rest > 9 ? rest/10 + '0' : '0');
        entry[9] = (byte)(rest % 10 + '0');
        entry[10] = ' ';
        entry[11] = (byte)(gen > 9999 ? gen/10000 + '0' : '0');
        rest = gen % 10000;
        entry[12] = (byte)(rest > 999 ? rest/1000 + '0' : '0');
        rest = rest % 1000;
        entry[13] = (byte)(rest > 99 ? rest/100 + '0' : '0');
        rest = rest % 100;
        entry[14] = (byte)(rest > 9 ? rest/10 + '0' : '0');
        entry[15] = (byte)(rest % 10 + '0');
        entry[16] = ' ';
        entry[17] = (byte)state;
        entry[18] = '\r';
        entry[19] = '\n';
        table[objNum] = entry;
    }

    private int writeXrefStream(PDF doc, CountingOutputStream out, EncryptionHandler eh, int[] stats) throws IOException {
        // The file uses the feature now, which also raises the version in the header to 1.5.
        doc.getBasicOutputProfile().set(OutputProfile.Feature.CompressedXRef);
        boolean append = hasOriginal && originalStream!=null;
        if (append) {
            originalStream.seek(0);
            originalStream.writeTo(out);
        }
        else {
            out.write("%PDF-1."+doc.getPDFVersion()+"\n%\u00ff\u00ff\u00ff\u00fe\n");
        }

        // Remove these from the trailer
        doc.remove("Size");
        doc.remove("XRefStm");

        XRefTable xref;
        xref = doc.getXref();
        XRefStreamEntries xrefentries = new XRefStreamEntries();
        ObjectStream objstrm = new ObjectStream(xref);

        PDFStream dstxref = new PDFStream();
        dstxref.getDict().put("Type", new PDFName("XRef"));
        // The xref stream gets a number above every existing object, so it collides with no entry
        // being written.
        addNewEntry(dstxref);

        // Use a TreeSet so we get consistent in-order serialization of entries
        TreeSet orderedentries = new TreeSet();
        // As in writeTable, addAll from the newest table first means an older table's entry for an
        // object number is ignored once a newer one is present.
        do {
            orderedentries.addAll(xref.entries);
            xref = xref.getPrev();
        } while (xref!=null);

        xref = doc.getXref();
        for(Iterator i=orderedentries.iterator();i.hasNext();) {
            XRefEntry e = (XRefEntry)i.next();
            
            if (e.isModified() && (!append || e.getObject().isModified() || e.getObject().getDocument()!=doc)) {
                // Root, Encrypt, object streams and entries that aren't compressible are written
                // as plain objects. All other modified entries are packed into object streams.
                if (e.getObject()!=doc.get("Root")
                    && !(e.getObject() instanceof ObjectStream)
                    && e.getObject()!=doc.get("Encrypt")
                    && e.isCompressible()) {
                    objstrm.writeObject(e, xrefentries);
                    // The current object stream is finished and a new one started once it holds
                    // 200 objects.
                    if (objstrm.getCount() >= 200) {
                        objstrm.finish(out, xrefentries, eh);
                        objstrm = new ObjectStream(xref);
                    }
                } else {
                    // The xref stream itself is written last, after the loop.
                    if (e.getObject()!=dstxref && !(e.getObject() instanceof ObjectStream)) {
                        int objNum = e.getObjNum();
                        int gen = e.getGen();
                        
                        xrefentries.addEntry(objNum, 1, (int)out.tell(), gen);
                        e.setOffset((int)out.tell());
                        EncryptionHandler objeh = eh != null && e.getObject() != eh.getDictionary() ? eh : null;
                        out.write(objNum+" "+gen+" obj\n");
                        e.getObject().writeObject(xref, out, objeh, objNum, gen);
                        out.write("\nendobj\n");
                    }
                }
            }
            stats[0]++;
        }
        
        // Flushes the last, partly filled object stream before free entries are linked.
        objstrm.finish(out, xrefentries, eh);
        if (!append)
            xrefentries.linkFreeEntries();

        // We've written out all the entries to the file, so write out the xref stream
        XRefEntry dstxrefe = findEntry(dstxref);
        dstxrefe.setOffset((int)out.tell());
        // The xref stream's own row is added before the rows are encoded, so the stream lists
        // itself.
        xrefentries.addEntry(dstxrefe.getObjNum(), 1, (int)out.tell(), dstxrefe.getGen());
        PDFStreamWriter dstxrefow = new PDFStreamWriter(dstxref);
        xrefentries.writeEntries(dstxrefow.getOutputStream());
        dstxrefow.finish();

        // These are removed from the trailer so the merge doesn't copy them onto the xref stream's
        // dictionary.
        doc.remove("DecodeParms");
        doc.remove("Length");
        doc.remove("Prev");
        dstxref.getDict().merge((PDFDictionary) doc);
        dstxref.getDict().put("Size", new PDFNumber(xrefentries.getCount()));
        dstxref.getDict().put("Index", xrefentries.getIndex());
        // Field widths of 1, 4 and 2 bytes match the 7-byte rows built by XRefStreamEntries.
        PDFArray w = new PDFArray(3);
        w.add(new PDFNumber(1));
        w.add(new PDFNumber(4));
        w.add(new PDFNumber(2));
        dstxref.getDict().put("W", w);
        // As in writeTable, Prev is only set when appending, so a fresh file has a single section.
        if (append && prevOffset!=0)
            dstxref.getDict().put("Prev", new PDFNumber(prevOffset));
        
        out.write(dstxrefe.getObjNum()+" "+dstxrefe.getGen()+" obj\n");
        dstxref.writeObject(xref, out, null, 0, 0);
        out.write("\nendobj");
        
        PDFObject.writeString("\nstartxref\n" + dstxrefe.getOffset() + "\n%%EOF\n", out);
        
        return dstxrefe.getOffset();
    }
    
    // Entries

    private void initEntries() {
        entries = Collections.synchronizedSet(new HashSet());
        entriesByObject = Collections.synchronizedMap(new HashMap());
        entriesByRef = new SparseArray();
    }

    /**
     * Returns an iterator over the entries in this table, in no defined order.
     */
    Iterator entryIterator() {
        return entries.iterator();
    }

    int entryCount() {
        return entries.size();
    }

    /** 
     * Replace this XRef's entries with a new set of entries, built from the specified list,
     * numbering the objects in list order. Flags and object stream details are carried over
     * from any existing entry for the same object. The list of previous tables is dropped.
     */
    synchronized void rebuildEntries(List newfile) {
        Map oldobjs = entriesByObject;
        entries.clear();
        entriesByObject = Collections.synchronizedMap(new HashMap());
        entriesByRef.clear();
        // Objects are numbered 1..n in list order, all with generation 0. Flags come from this
        // table or, failing that, the previous chain.
        for (int i=0;i<newfile.size();i++) {
            PDFObject obj = (PDFObject)newfile.get(i);
            XRefEntry old = (XRefEntry)oldobjs.get(obj);
            if (old==null && prev!=null)
                old = prev.findEntry(obj);
            XRefEntry e = new XRefEntry(i+1, 0);
            e.setObject(obj);
            if (old!=null) {
                e.setModified(old.isModified());
                e.setIndex(old.getIndex());
                e.setObjectStreamNum(old.getObjectStreamNum());
            }
            entries.add(e);
            entriesByObject.put(obj, e);
            // The key puts the generation above bit 24, e.g. object 5 gen 1 gives 5 + 16777216 =
            // 16777221. Object numbers must stay below 16777216 for keys of different generations
            // to stay apart.
            entriesByRef.put(e.getObjNum()+(e.getGen()<<24), e);
        }
        prev = null;
        highestNum = newfile.size();
    }
    
    Iterator sortedIterator() {
        return new TreeSet(entries).iterator();
    }

    // add an entry to the entries table
    private synchronized void addEntry(XRefEntry e) {
        entries.add(e);
        if (e.getObject()!=null)
            entriesByObject.put(e.getObject(), e);
        if (e.getObjNum()!=0)
            entriesByRef.put(e.getObjNum()+(e.getGen()<<24), e);
    }
    
    /**
     * Find an entry corresponding to the given PDFObject. Care must be taken to
     * synchronize on this XRefTable if it is necessary to act on the return value
     * to ensure it has not been hijacked
     */
    XRefEntry findEntry(PDFObject obj) {
        XRefTable xt = this;
        // Searches from this table back through previous ones; the newest match wins.
        XRefEntry x = (XRefEntry)xt.entriesByObject.get(obj);
        while (x==null && xt.prev!=null) {
            xt = xt.prev;
            x = (XRefEntry)xt.entriesByObject.get(obj);
        }
        return x;
    }
    
    XRefEntry findEntryByNum(int objNum, int gen) {
        XRefTable xt = this;
        XRefEntry x = (XRefEntry)xt.entriesByRef.get(objNum+(gen<<24));
        while (x==null && xt.prev!=null) {
            xt = xt.prev;
            x = (XRefEntry)xt.entriesByRef.get(objNum+(gen<<24));
        }
        return x;
    }
    
    final class XRefEntry implements Comparable {
        private final int objNum;
        private final int gen;

        private int offset;                // offset from start of file in bytes
        private int objectStreamNum;
        private int index;
        private int length;
        private boolean modified;
        private boolean parsed;            // reached while marking objects for writing
        private PDFObject object;
        
        XRefEntry(int objNum, int gen) {
            this.objNum = objNum;
            this.gen = gen;
        }
        
        boolean isModified() {
            return modified;
        }
        
        void setModified(boolean b) {
            modified = b;
        }

        boolean isParsed() {
            return parsed;
        }

        void setParsed(boolean b) {
            parsed = b;
        }

        int getObjectStreamNum() {
            return objectStreamNum;
        }
        
        int getIndex() {
            return index;
        }
        
        void setObjectStreamNum(int num) {
            objectStreamNum = num;
        }
        
        void setIndex(int index) {
            this.index = index;
        }

        int getObjNum() {
            return objNum;
        }
        int getGen() {
            return gen;
        }
        int getOffset() {
            return offset;
        }
        void setOffset(int v) {
            offset = v;
        }
        void setLength(int v) {
            length = v;
        }
        int getLength() {
            return length;
        }
        PDFObject getObject() {
            return object;
        }
        void setObject(PDFObject obj) {
            // Keeps entriesByObject keyed by the current object by removing the old key.
            synchronized(entriesByObject) {
                if (object!=null)
                    entriesByObject.remove(object);
                entriesByObject.put(obj, this);
            }
            object = obj;
            obj.makeReferenceable();
        }

        public int compareTo(Object o) {
            if (o instanceof XRefEntry) {
                XRefEntry e = (XRefEntry)o;
                // Entries are ordered by object number only; the generation is ignored.
                return (objNum-e.objNum);
            } else {
                throw new ClassCastException(o.getClass().toString());
            }
        }
        
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("XE@"+Integer.toHexString(System.identityHashCode(this))+"("+objNum+"/"+gen+"=");
            if (object==null)
                b.append("null");
            else {
                String fqn = object.getClass().toString();
                b.append(fqn.substring(fqn.lastIndexOf(".")+1));
                b.append("@"+Integer.toHexString(System.identityHashCode(object)));
            }
            b.append(")");
            return b.toString();
        }

        boolean isCompressible() {
            PDFObject o = object;
            if (o instanceof PDFWrapperObject)
                o = ((PDFWrapperObject) o).getValue();
            // Only generation-0 objects that aren't streams qualify. A NoCompress extra on a
            // dictionary keeps it out of object streams, and wrapper objects are judged by their
            // value.
            return gen == 0
                    && !(o instanceof PDFStream)
                    && !(o instanceof PDFDictionary && ((PDFDictionary) o).hasExtra("NoCompress"));
        }
    }
    
    /*
     *  Class for building the XRefStream
     */
    static class XRefStreamEntries {
        // Each entry is 7 bytes, indexed by object number:
        // 0: type
        // 1-4: offset or index
        // 5-6: generation number
        
        private List entries = new ArrayList();          // of byte[]
        private PDFArray index = new PDFArray(2);    // pairs of first object number and count
        
        void addEntry(int objNum, int type, int offsetOrIndex, int gen) {
            // Pads with nulls so objNum works as the list index; null slots are gaps.
            while (objNum>=entries.size())
                entries.add(null);
            byte[] data = new byte[7];
            data[0] = (byte)(type&0xff);
            data[1] = (byte)((offsetOrIndex >> 24) & 0xff);
            data[2] = (byte)((offsetOrIndex >> 16) & 0xff);
            data[3] = (byte)((offsetOrIndex >> 8) & 0xff);
            data[4] = (byte)((offsetOrIndex >> 0) & 0xff);
            data[5] = (byte)((gen >> 8) & 0xff);
            data[6] = (byte)((gen >> 0) & 0xff);
            entries.set(objNum, data);
        }

        PDFArray getIndex() {
            return index;
        }

        int getCount() {
            return entries.size();
        }

        /**
         * This builds the same free chain as writeTable. Each gap becomes a type 0 row with gen 1
         * pointing at the next higher gap, and row 0 heads the chain with gen 65535.
         */
        void linkFreeEntries() {
            int lastfree=0;
            for (int i=entries.size()-1;i>0;i--) {
                if (entries.get(i)==null) {
                    addEntry(i, 0, lastfree, 1);
                    lastfree = i;
                }
            }
            addEntry(0, 0, lastfree, 65535);
        }
        
        void writeEntries(OutputStream out) throws IOException {
            byte[] previous = null;
            int objstart = 0;
            // The loop runs to entries.size() inclusive so the last run gets its count. For
            // example, rows 0-3 and 7-8 give Index [0 4 7 2]. Index is filled only here and each
            // call appends more pairs, so this must be called once, before getIndex is used.
            for (int i=0;i<=entries.size();i++) {
                byte[] data = i==entries.size() ? null : (byte[])entries.get(i);
                if (previous==null && data!=null) {
                    objstart = i;
                    index.add(new PDFNumber(i));
                } else if (data==null && previous!=null) {
                    index.add(new PDFNumber(i-objstart));
                }
                if (data!=null)
                    out.write(data);
                previous = data;
            }
        }
    }
}
