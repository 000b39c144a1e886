/*
 * Holds a PDF dictionary as an ordered map from name strings to PDFObject values, plus a separate
 * map of extras that travel with it but are never written. Changes set a modified flag, and put
 * and setDocument push the owning document down into child values. Reads through get resolve
 * IndirectReference values on demand. writeObject serializes the entries between << and >>,
 * sending referenceable values through XRefTable instead of writing them inline. shallowCopy and
 * deepCopy build copies, deepCopy sharing an IdentityMap across one copy, and setImmutable freezes
 * the whole tree.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IteratorWrapper;
import org.galteza.util.OrderedMap;
import org.galteza.util.TinyOrderedMap;

/**
 * <P>A PDF Dictionary (Associative Array) object.</P>
 */
class PDFDictionary extends PDFObject {

    /**
     * modified records unsaved changes until setModified clears it. referenceable makes a parent
     * write this dictionary through the xref rather than inline. immutable is set only by
     * setImmutable.
     */
    private boolean modified, referenceable, immutable;
    /**
     * Weak reference to the owning PDF, so a dictionary does not keep its document reachable. It
     * stays null until setDocument or deepCopy assigns one.
     */
    private WeakReference pdfRef;
    /**
     * Begins as a TinyOrderedMap and is swapped for an OrderedMap once it passes 75 entries.
     * setImmutable wraps it unmodifiable, and it becomes null after the moving constructor hands
     * it to another dictionary.
     */
    private Map entries;
    /**
     * Created lazily by putExtra or merge; null means there are no extras.
     */
    private Map extras;

    /**
     * Takes over the source's map instead of copying it, then nulls the source's map, so describe
     * reports the source as DESTROYED afterwards. Extras and the immutable flag are not carried
     * over, and a Type entry is added only when none exists.
     */
    PDFDictionary(PDFDictionary dict, String type) {
        this.entries = dict.entries;
        this.modified = dict.modified;
        this.pdfRef = dict.pdfRef;
        if (dict.isReferenceable())
            makeReferenceable();
        dict.entries = null;
        if (type!=null && !containsKey("Type"))
            put("Type", new PDFName(type));
    }

    PDFDictionary() {
        entries = new TinyOrderedMap();
        modified = true;
    }

    PDFDictionary(String type) {
        this();
        put("Type", new PDFName(type));
    }

    // Internal call only to merge two dictionaries
    void merge(PDFDictionary dict) {
        // Entries from dict overwrite same-named keys here, while dict keeps its own map. If dict
        // has a document, this dictionary adopts it, which also pushes it into every accepted
        // child, merged ones included.
        if (!modified) {
            modified = true;
            onChanged();
        }
        for (Iterator i=dict.entries.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            Object v = e.getValue();
            entries.put(e.getKey(), v);
        }
        if (dict.getDocument()!=null)
            setDocument(dict.getDocument());
        if (dict.extras!=null) {
            if (extras==null)
                extras = new TinyOrderedMap();
            extras.putAll(dict.extras);
        }
    }

    // Stores values kept with the dictionary but not included in its output
    PDFObject putExtra(String key, PDFObject value) {
        // Extras bypass the modified flag and document propagation. The previous value, or null,
        // is returned.
        if (extras==null)
            extras = new TinyOrderedMap();
        return (PDFObject)extras.put(key, value);
    }

    PDFObject getExtra(String key) {
        return (PDFObject)(extras==null ? null : extras.get(key));
    }

    PDFObject removeExtra(String key) {
        return (PDFObject)(extras==null ? null : extras.remove(key));
    }

    boolean hasExtra(String key) {
        return extras==null ? false : extras.containsKey(key);
    }

    PDFObject put(String key, PDFObject val) {
        // An empty key is rejected with the same exception as a null one.
        if (key==null || key.length()==0)
            throw new NullPointerException("Key for " + val + " is null");
        if (val==null) {
            throw new NullPointerException("Value for " + key + " is null");
        }
        PDFObject ret;
        PDFObject v = val;
        // Storing the NULL object deletes the key instead, and the removed value, if any, is
        // returned.
        if (val==NULL) {
            ret = (PDFObject)entries.remove(key);
        } else {
            // A value from another document, or from none, is moved into this one before it is
            // stored, so children follow the parent's document whenever the parent has one.
            if (getDocument()!=null && val.getDocument()!=getDocument()) {
                val.setDocument(getDocument());
            }
            ret = (PDFObject)entries.put(key, val);
        }
        // Only an identity change counts: putting the same instance again is not a change. Putting
        // NULL on a missing key gives ret null and v NULL, so it still marks the dictionary
        // modified.
        if (!modified && v != ret) {
            modified = true;
            onChanged();
        }
        // The entry that pushes the size to 76 moves the map into an OrderedMap sized 109. This
        // happens once, because the new map is no longer a TinyOrderedMap.
        if (entries.size()>75 && entries instanceof TinyOrderedMap) {
            Map newentries = new OrderedMap(109);
            newentries.putAll(entries);
            entries = newentries;
        }
        return ret;
    }

    void renameKey(String key, String newkey) {
        // Rebuild the map so the renamed key keeps its position.
        Map newentries;
        // Every entry is copied into a fresh map of the same kind, with a matching key stored
        // under newkey. An unknown key changes no contents but still replaces the map. Any other
        // map type, such as the unmodifiable map left by setImmutable, raises ClassCastException.
        if (entries instanceof TinyOrderedMap) {
            newentries = new TinyOrderedMap();
        } else if (entries instanceof OrderedMap) {
            newentries = new OrderedMap();
        } else {
            throw new ClassCastException(entries.getClass().toString());
        }
        Iterator k = entries.entrySet().iterator();
        while (k.hasNext()) {
            Map.Entry e = (Map.Entry)k.next();
            String rkey = (String)e.getKey();
            if (key.equals(rkey)) {
                rkey = newkey;
                modified = true;
                onChanged();
            }
            newentries.put(rkey, e.getValue());
        }
        entries = newentries;
    }

    PDFObject remove(String key) {
        // A null key returns null without touching the map. The dictionary is marked modified only
        // when something was actually removed.
        if (key==null)
            return null;
        PDFObject ret = (PDFObject)entries.remove(key);
        if (!modified && ret != null) {
            modified = true;
            onChanged();
        }
        return ret;
    }

    int size() {
        return entries.size();
    }

    final boolean isContainer() {
        return true;
    }

    boolean isEmpty() {
        return size()==0;
    }

    void clear() {
        // Extras are always cleared, but only a non-empty entry map counts as a change.
        if (!modified && entries.size() > 0) {
            modified = true;
            onChanged();
        }
        entries.clear();
        if (extras!=null) {
            extras.clear();
        }
    }

    boolean containsKey(String key) {
        if (key==null)
          return false;
        return entries.containsKey(key);
    }

    boolean has(String key) {
        return containsKey(key);
    }

    Set keys() {
        return entries.keySet();
    }

    EntryCursor cursor() {
        return new EntryCursor();
    }

    /**
     * Iterates over the values of the entries accepted by acceptEntry,
     * with indirect references resolved. The iterator does not support remove.
     */
    Iterator childIterator() {
        return new IteratorWrapper(entries.entrySet().iterator()) {
            public Object next() {
                Object value = ((Map.Entry)super.next()).getValue();
                if (value instanceof IndirectReference) {
                    value = ((IndirectReference)value).resolve();
                }
                return value;
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
            // skip receives the raw Map.Entry before next unwraps it, so the filter can look at
            // the key. With the default acceptEntry, Parent is never yielded as a child.
            protected boolean skip(Object o) {
                return !acceptEntry((Map.Entry)o);
            }
        };
    }

    /**
     * Overridable filter shared by childIterator, isModified and setDocument; by default every key
     * except Parent counts as a child.
     */
    boolean acceptEntry(Map.Entry entry) {
        return !entry.getKey().equals("Parent");
    }

    /**
     * Returns the raw object pointed to by the key, without resolving
     * indirect references.
     * @param key the key
     * @return the raw object referenced by the key, or null if there is no such object
     * or the key is null.
     */
    PDFObject getRaw(String key) {
        if (key==null)
            return null;
        return (PDFObject)entries.get(key);
    }

    PDFObject get(String key) {
        // A reference that resolves to the NULL object is treated as absent. Its entry is dropped,
        // which may mark the dictionary modified, and null is returned.
        PDFObject o = getRaw(key);
        if (o instanceof IndirectReference) {
            PDFObject po = ((IndirectReference)o).resolve();
            if (po == NULL) {
                remove(key);
                o = null;
            } else {
                o = po;
            }
        }
        return o;
    }

    PDFName getName(String key) {
        // The typed getters cast the resolved value. A key holding another type throws
        // ClassCastException, and a missing key gives null.
        return (PDFName)get(key);
    }

    PDFDictionary getDictionary(String key) {
        return (PDFDictionary)get(key);
    }

    PDFNumber getNumber(String key) {
        return (PDFNumber)get(key);
    }

    PDFArray getArray(String key) {
        return (PDFArray)get(key);
    }

    PDFString getString(String key) {
        return (PDFString)get(key);
    }

    PDFStream getStream(String key) {
        return (PDFStream)get(key);
    }

    PDFBoolean getBoolean(String key) {
        return (PDFBoolean)get(key);
    }

    PDFDictionary getOrCreateDictionary(String key) {
        // A new empty dictionary is stored only when the key is missing or resolves to NULL. A key
        // holding another type fails in the cast inside getDictionary.
        PDFDictionary dict = getDictionary(key);
        if (dict == null) {
            dict = new PDFDictionary();
            put(key, dict);
        }
        return dict;
    }

    PDFArray getOrCreateArray(String key, int len) {
        PDFArray array = getArray(key);
        if (array==null) {
            array = new PDFArray(len);
            put(key, array);
        }
        return array;
    }

    PDFAction getAction(String key) {
        return PDFAction.fromObject(get(key), getDocument());
    }

    void writeObject(XRefTable xref, OutputStream out, EncryptionHandler enc, int objnum, int gennum) throws IOException {
        out.write('<');
        out.write('<');
        // Entries are written in map order, and references are resolved first so the checks below
        // test the target object.
        for (Iterator i=entries.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            PDFObject value = (PDFObject)e.getValue();
            if (value instanceof IndirectReference) {
                value = ((IndirectReference)value).resolve();
            }
            // Empty sub-dictionaries are left out of the output, key included, except under MK,
            // which is written even when empty.
            if (value instanceof PDFDictionary) {
                if (((PDFDictionary)value).isEmpty() && !key.equals("MK"))
                    continue;
            }
            // A wrapper whose value is NULL is omitted along with its key.
            if (value instanceof PDFWrapperObject) {
                if (((PDFWrapperObject)value).getValue()==NULL) {
                    continue;
                }
            }
            out.write('/');
            PDFName.writeEscaped(key, out);
            // Referenceable values are written through writeXrefEntry rather than inline. Inline
            // values recurse with the same encryption handler and object and generation numbers.
            if (value.isReferenceable()) {
                out.write(' ');
                try {
                    // Any key other than Parent lets the exception escape, which aborts writing
                    // this dictionary.
                    xref.writeXrefEntry(value, out);
                } catch (IllegalStateException e2) {
                    // A Parent that can't be referenced from this document is written as null
                    if (key.equals("Parent")) {
                        NULL.writeObject(xref, out, enc, objnum, gennum);
                        if (this instanceof PDFPage) {
                            XRefTable.XRefEntry xre = getDocument().getXref().findEntry(this);
                            PDF.reportWarning("MP4", "Orphaned Page: " + xre.getObjNum() + "/" + xre.getGen());
                        } else {
                            PDF.reportWarning("MP4", "Orphaned Object: " + this);
                        }
                    } else {
                        throw e2;
                    }
                }
            } else {
                value.writeObject(xref, out, enc, objnum, gennum);
            }
        }
        out.write('>');
        out.write('>');
    }

    public String toString() {
        return describe();
    }

    // Diagnostic output
    private String describe() {
        // Builds a one-line debug form: the base text, plus the object and generation numbers when
        // this dictionary is referenceable and found in its document's xref. Then comes $ when
        // immutable, then extras as _key=value and entries as key=value. Referenceable values
        // appear as a type name with numbers instead of recursively, so loops through indirect
        // objects are not followed.
        if (entries==null) {
            return super.toString() + ":DESTROYED";
        }
        String s = "";
        if (isReferenceable()) {
            XRefTable.XRefEntry xre = null;
            // Any failure in the lookup, such as having no document or no xref entry, falls back
            // to the plain base text.
            try {
                xre = getDocument().getXref().findEntry(this);
                s = super.toString() + "(" + xre.getObjNum() + "/" + xre.getGen() + ")";
            } catch (Exception e) {
                s = super.toString();
            }
        } else {
            s = super.toString();
        }
        if (isImmutable()) {
            s += "$";
        }
        s += "{";
        if (extras!=null) {
            for (Iterator k=extras.entrySet().iterator(); k.hasNext(); ) {
                Map.Entry e = (Map.Entry)k.next();
                String key = "_" + e.getKey();
                PDFObject value = (PDFObject)e.getValue();
                if (value.isReferenceable()) {
                    if (value instanceof IndirectReference) {
                        s += key + "=<REF:" + ((IndirectReference)value).getObjectNumber() + "/" + ((IndirectReference)value).getGeneration() + "> ";                        
                    } else {
                        XRefTable.XRefEntry xre = null;
                        if (getDocument()!=null) {
                            xre = getDocument().getXref().findEntry(value);
                        }
                        s += key + "=" + value.typeName();
                        if (xre!=null) {
                            s += "(" + xre.getObjNum() + "/" + xre.getGen() + ")";
                        }
                        s += " ";
                    }
                } else {
                    s += key + "=" + value + " ";
                }
            }
        }
        for (Iterator j=entries.entrySet().iterator(); j.hasNext(); ) {
            Map.Entry e = (Map.Entry)j.next();
            String key = (String)e.getKey();
            PDFObject value = (PDFObject)e.getValue();
            if (value.isReferenceable()) {
                if (value instanceof IndirectReference) {
                    s += key + "=<REF:" + ((IndirectReference)value).getObjectNumber() + "/" + ((IndirectReference)value).getGeneration() + "> ";                        
                } else {
                    XRefTable.XRefEntry xre = null;
                    if (getDocument()!=null) {
                        xre = getDocument().getXref().findEntry(value);
                    }
                    s += key + "=" + value.typeName();
                    if (xre!=null) {
                        s += "(" + xre.getObjNum() + "/" + xre.getGen() + ")";
                    }
                    s += " ";
                }
            } else {
                s += key + "=" + value + " ";
            }
        }
        // Drops the trailing space left by the last item. An empty dictionary keeps its brace,
        // giving a string ending in {}.
        s = (s.charAt(s.length()-1) == '{' ? s : s.substring(0,s.length()-1)) + "}";
        return s;
    }

    PDFObject deepCopy(IdentityMap map) {
        // An immutable dictionary is shared rather than copied. map records original-to-copy pairs
        // for one deep copy, and the copy is registered before its children are walked, so shared
        // children are copied once and cycles end at the registered copy. If map also holds a new
        // PDF for this dictionary's document, the copy is attached to it.
        if (isImmutable())
            return this;
        PDFDictionary copy = (PDFDictionary)map.get(this);
        if (copy==null) {
            copy = (PDFDictionary)shallowCopy();
            map.put(this, copy);
            PDF pdf = (PDF)map.get(getDocument());
            if (pdf!=null) {
                copy.pdfRef = new WeakReference(pdf);
            }
            for (Iterator i=copy.entries.entrySet().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                // Values are replaced in the copy's own map, which shallowCopy built separately
                // from the original's.
                e.setValue(((PDFObject)e.getValue()).deepCopy(map));
            }
            if (copy.extras!=null) {
                for (Iterator i=copy.extras.entrySet().iterator();i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    if (e.getValue() instanceof PDFObject) {
                        e.setValue(((PDFObject)e.getValue()).deepCopy(map));
                    }
                }
            }
        }
        return copy;
    }

    PDFObject shallowCopy() {
        if (isImmutable())
            return this;
        // clone copies the fields, including the map references, so both maps are rebuilt below to
        // keep the copy from sharing them with this dictionary. The child values themselves stay
        // shared. An immutable dictionary is returned unchanged.
        PDFDictionary copy = (PDFDictionary)clone();
        if (!copy.modified) {
            copy.modified = true;
            onChanged();
        }
        if (size() > 75) {
            copy.entries = new TinyOrderedMap(entries);
        } else {
            copy.entries = new OrderedMap(entries);
        }
        if (extras!=null) {
            copy.extras = new TinyOrderedMap(extras);
        }
        return copy;
    }

    synchronized void setMetadataBytes(byte[] xml) {
        // An existing Metadata stream is reused, and its Filter is removed before raw bytes are
        // written into it. Type and Subtype are set every time, and an IOException is rethrown
        // wrapped by wrapException.
        if (xml==null)
            remove("Metadata");
        else {
            PDFStream stream = getStream("Metadata");
            if (stream==null) {
                stream = new PDFStream();
                put("Metadata", stream);
            } else {
                stream.getDict().remove("Filter");
            }
            stream.getDict().put("Type", new PDFName("Metadata"));
            stream.getDict().put("Subtype",  new PDFName("XML"));
            try {
                PDFStreamWriter out = new PDFStreamWriter(stream);
                out.getRawOutputStream().write(xml);
                out.finish();
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }
    
    void setMetaData(String xml) {
        byte[] bytes;
        if (xml==null) {
            bytes = null;
        } else {
            // Removes an existing <?xml ... ?> declaration and any whitespace after it, because
            // the packet below supplies its own header. For example, <?xml version="1.0"?>
            // followed by a newline and <x:xmpmeta leaves just <x:xmpmeta. Without a closing ?>
            // the text is kept as it is.
            if (xml.startsWith("<?xml ")) { // Strip the xml header tag
                check: {
                    for (int i=6;i<xml.length()-1;i++) {
                        if (xml.charAt(i)=='?' && xml.charAt(i+1)=='>') {
                            i += 2;
                            while (i<xml.length() && Character.isWhitespace(xml.charAt(i)))
                                i++;
                            xml = xml.substring(i);
                            break check;
                        }
                    }
                }
            }
            // Put it in a UTF-8 packet
            xml = "<?xpacket begin='\ufeff' id='W5M0MpCehiHzreSzNTczkc9d'?>\n" +
                    xml + "\n<?xpacket end='r'?>";
            try {
                bytes = xml.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = null; // Won't happen
            }
        }
        setMetadataBytes(bytes);
    }
    
    Reader getMetaData() throws IOException {
        // Guess the encoding from the xpacket header and return the packet body
        PDFStream stream = getStream("Metadata");
        if (stream != null) {
            InputStream instr = stream.getDecodedStream();
            BackedInputStream binstr;
            if (instr instanceof BackedInputStream) {
                binstr = (BackedInputStream)instr;
            } else {
                binstr = BackedInputStream.getInstance(instr, false);
            }
            String encoding = null;
            // The mark lets the header probes run and then rewind. begin= is searched for within a
            // 100-byte limit, and the byte-order markers within a 10-byte limit each, tried in the
            // order UTF-8, UTF-16BE, UTF-16LE.
            binstr.mark(120);
            if (!binstr.search(PDFObject.toBytes("begin="),100)) {
                PDF.reportWarning("MP2", "Unknown metadata encoding (no 'begin' attribute). Using ISO-8859-1");
                encoding = "ISO-8859-1";
            } else if (binstr.search(new byte[] {-17, -69, -65} , 10)) {
                encoding = "UTF-8";
            } else if (binstr.search(new byte[] {-2, -1} , 10)) {
                encoding = "UTF-16BE";
            } else if (binstr.search(new byte[] {-1, -2}, 10)) {
                encoding = "UTF-16LE";        
            } else {
                encoding = "ISO-8859-1";
            }
            // After rewinding, the body is located by the packet id and the end instruction, taken
            // between the two tell positions. A fresh XML declaration is prepended so that the
            // reader yields a complete document.
            binstr.reset();
            // Read the main body of xml data
            if (binstr.search(PDFObject.toBytes("W5M0MpCehiHzreSzNTczkc9d"))) {
                binstr.search(new byte[] {'>'});
                int start = binstr.tell() + 1;
                if (binstr.search(PDFObject.toBytes("<?xpacket end="))) {
                    int end = binstr.tell();
                    BackedInputStream subst = binstr.createSubStream(start, end - start);
                    byte[] prepend = PDFObject.toBytes("<?xml version=\"1.0\"?>\n");
                    return new InputStreamReader(new SequenceInputStream(
                        new ByteArrayInputStream(prepend), subst), encoding);
                }
            }
            // When the packet markers are not found, the whole decoded stream is returned from the
            // mark with the guessed encoding.
            binstr.reset();
            PDF.reportWarning("MP3", "Can't parse XMP metadata as <?xpacket?> - returning raw data");
            return new InputStreamReader(binstr, encoding);
        }
        // A dictionary without a Metadata stream gives null rather than an empty reader.
        return null;
    }


    void setImmutable() {
        // Refused once a document reference is set. Otherwise every value is frozen first and the
        // map is then wrapped unmodifiable, so later put, remove or clear calls fail in the map.
        // Repeated calls do nothing.
        if (!isImmutable()) {
            if (pdfRef!=null)
                throw new IllegalStateException("setImmutable() called on PDF-related object");
            for (Iterator i=entries.entrySet().iterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                PDFObject value = (PDFObject)entry.getValue();
                value.setImmutable();
            }
            entries = Collections.unmodifiableMap(entries);
            immutable = true;
        }
    }
    
    boolean isImmutable() {
        return immutable;
    }

    final void setModified(boolean value) {
        // Only inline children receive the flag, because references and referenceable children
        // track their own state. When the flag already holds value, the children are not visited.
        if (value != modified) {
            modified = value;
            Iterator i = entries.values().iterator();
            while (i.hasNext()) {
                PDFObject child = (PDFObject)i.next();
                if ((child instanceof IndirectReference) || child.isReferenceable())
                    continue;
                child.setModified(value);
            }
        }
    }
    
    final void makeReferenceable() {
        referenceable = true;
    }

    final boolean isReferenceable() {
        return referenceable;
    }

    final PDF getDocument() {
        return pdfRef == null ? null : (PDF)pdfRef.get();
    }

    boolean isModified() {
        // Also true when any inline child accepted by childIterator reports a change;
        // referenceable children are not counted.
        if (modified) {
            return true;
        }
        for (Iterator i=childIterator(); i.hasNext(); ) {
            PDFObject child = (PDFObject)i.next();
            if (!child.isReferenceable() && child.isModified())
                return true;
        }
        return false;
    }

    final void setDocument(PDF doc) {
        // Immutable dictionaries keep no document. Moving from one document to another marks the
        // change and swaps references for their resolved objects, while a first attachment leaves
        // references as they are. The weak reference is set before recursing, so a child that
        // leads back here sees oldDoc == doc and stops. Entries rejected by acceptEntry, Parent by
        // default, keep their own document.
        if (isImmutable())
            return;
        PDF oldDoc = getDocument();
        if (oldDoc != doc) {
            boolean wasAttached = oldDoc != null;
            if (wasAttached) {
                modified = true;
                onChanged();
            }
            pdfRef = new WeakReference(doc);
            
            for (Iterator i=entries.entrySet().iterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                if (wasAttached) {
                    if (entry.getValue() instanceof IndirectReference)
                        entry.setValue(((IndirectReference)entry.getValue()).resolve());
                }
                if (acceptEntry(entry)) {
                    PDFObject value = (PDFObject)entry.getValue();
                    value.setDocument(doc);
                }
            }
        }
    }

    final void resolveReferences() {
        // Each direct reference is replaced by its target without descending into it.
        // Non-reference values resolve their own references.
        for (Iterator i=entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            PDFObject value = (PDFObject)entry.getValue();
            if (value instanceof IndirectReference) {
                entry.setValue(((IndirectReference)value).resolve());
            } else {
                value.resolveReferences();
            }
        }
    }

    public boolean equals(Object o) {
        // Identity equality: two dictionaries with identical contents are not equal.
        return o == this;
    }

    private final void onChanged() {
    }

    /**
     * Cursor over the live entry map. next must return true before the getters are used, and after
     * it returns false the getters fail on a null entry. setObject and remove change this
     * dictionary's map directly and mark it modified, and subclasses can override skip to hide
     * entries.
     */
    class EntryCursor {
        private Iterator i;
        private Map.Entry e;
        EntryCursor() {
            i = entries.entrySet().iterator();
        }
        Iterator iterator() {
            return i;
        }
        protected boolean skip(Map.Entry entry) {
            return false;
        }
        public boolean next() {
            do {
                e = i.hasNext() ? (Map.Entry)i.next() : null;
            } while (e!=null && skip(e));
            return e!=null;
        }
        public String getKey() {
            return (String)e.getKey();
        }
        public PDFObject getObjectOrRef() {
            return (PDFObject)e.getValue();
        }
        public PDFObject getObject() {
            PDFObject o = getObjectOrRef();
            if (o instanceof IndirectReference) {
                o = ((IndirectReference)o).resolve();
            }
            return o;
        }
        void setObject(PDFObject value) {
            // Unlike put, NULL cannot delete through the cursor and is rejected. The document is
            // moved into value the same way put does it.
            if (value==null || value==NULL)
                throw new IllegalArgumentException("Cannot use NULL here");
            if (getDocument()!=null && value.getDocument()!=getDocument()) {
                value.setDocument(getDocument());
            }
            e.setValue(value);
            if (!modified) {
                onChanged();
                modified = true;
            }
        }
        PDFName getName() {
            return (PDFName)getObject();
        }
        PDFDictionary getDictionary() {
            return (PDFDictionary)getObject();
        }
        PDFNumber getNumber() {
            return (PDFNumber)getObject();
        }
        PDFArray getArray() {
            return (PDFArray)getObject();
        }
        PDFStream getStream() {
            return (PDFStream)getObject();
        }
        void remove() {
            if (!modified) {
                onChanged();
                modified = true;
            }
            // Removes the entry last returned by next through the iterator itself, so the cursor
            // can continue afterwards.
            i.remove();
        }
    }

}
