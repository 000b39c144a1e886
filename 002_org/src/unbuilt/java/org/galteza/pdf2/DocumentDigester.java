/*
 * Computes a message digest over selected parts of a PDF document, one digest per computeDigest
 * call. computeDigest resets the shared digest, visited set and counters, then hashDocument walks
 * the trailer, Info, pages, annotations, form fields and embedded files. Each of these feeds
 * chosen entries into hashObject, which writes a type tag and a length-prefixed encoding for every
 * value and resolves indirect references through the stored resolver. The visited set turns
 * repeated or cyclic structures into a fixed marker, and the version number decides whether field
 * values and plain annotations are included.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.ByteBuffer;

/**
   Class that calculates a message digest for a PDF Document
   that is used as the MDP document modification digest.
   It does not modify the PDF it is processing.

   <p>Note that depending on the content of the document, this method
   may throw an UnsupportedOperationException, as this class does not
   know how to include some structures in the document hash.
 */

class DocumentDigester {

    /**
     * Accumulates bytes across the whole walk and is only read out once, at the end of
     * computeDigest.
     */
    private final MessageDigest digest;
    /**
     * Containers and structures already hashed in the current run; a second encounter writes the
     * cycle marker instead of recursing.
     */
    private final Set<PDFObject> visited;
    /**
     * Set on each computeDigest call and used by every indirect-reference resolution, so it must
     * be assigned before any hashing starts.
     */
    private ObjectCache resolver;
    /**
     * Selects which parts are hashed: 3 drops plain annotations, and 2 or 3 drop form field
     * values.
     */
    private final int version;
    /* Debug variables */
    private final boolean debugEnabled = PDF.isDebugEnabled("MDP");
    /**
     * Used only to number and indent debug lines; an exception leaves depth unbalanced until the
     * next computeDigest resets it.
     */
    private int depth, objectCount;

    /**
       Create a DocumentDigester for the specified digest algorithm.
    */
    DocumentDigester(String algorithm, int version) {
        // An unknown algorithm surfaces as IllegalArgumentException carrying the algorithm name,
        // with the original exception as its cause.
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
        visited = new HashSet<PDFObject>();
        this.version = version;
    }

    private boolean isVersion2Or3() {
        return (version == 2 || version == 3);
    }
    private boolean isVersion3() {
        return version == 3;
    }

    /**
     * Process a whole PDF Document and calculate its message digest.
     * The ObjectCache supplied is used to resolve any references
     * inside the PDF document.
     *
     * @param pdf the PDF Document to digest
     * @param resolver the object cache used to resolve references
     */
    byte[] computeDigest(PDF pdf, ObjectCache resolver) {
        // Digest, visited set and counters are shared instance state, so overlapping calls on one
        // instance would mix their results; resetting them here lets one instance be reused for
        // sequential documents.
        this.resolver = resolver;
        visited.clear();
        digest.reset();
        objectCount = depth = 0;
        hashDocument(pdf);
        byte[] sum = digest.digest();
        if (debugEnabled)
            PDF.logger.debug("MDP","SUM="+ByteBuffer.debug(sum));
        return sum;
    }

    /**
       Hash an arbitrary PDF object.
    */
    private void hashObject(PDFObject p) {
        if (p != null) {
            depth++;
            // Wrappers and indirect references contribute no bytes of their own, so a value hashes
            // the same whether it is inline or referenced.
            if (p instanceof PdfWrapperObject) {
                hashObject(((PdfWrapperObject)p).unwrap());
            } else if (p instanceof PdfIndirectRef) {
                hashObject(((PdfIndirectRef)p).resolveIn(resolver));
            } else if (p == PDFObject.NULL) {
                if (debugEnabled) debugObject(p);
                digest.update((byte)0);
            } else if (p instanceof PdfNumber) {
                if (debugEnabled) debugObject(p);
                // Numbers get tag 1 when integral and tag 2 otherwise, followed by the rounded
                // value as four big-endian bytes. For example, 2.5 gives tag 2 and Math.round
                // gives 3, so the bytes are 02 00 00 00 03; 3.0 gives 01 00 00 00 03.
                float f = ((PdfNumber)p).floatValue();
                digest.update((byte)(((int)f == f) ? 1 : 2));
                int ip = Math.round(f);
                digest.update((byte)(ip >> 24));
                digest.update((byte)(ip >> 16));
                digest.update((byte)(ip >> 8));
                digest.update((byte)ip);
            } else if (p instanceof PDFBoolean) {
                if (debugEnabled) debugObject(p);
                digest.update((byte)3);
                digest.update((byte)(p == PDFBoolean.TRUE ? 1 : 0));
            } else if (p instanceof PDFName) {
                if (debugEnabled) debugObject(p);
                digest.update((byte)4);
                // Names and strings are length-prefixed, so adjacent values cannot run together
                // into the same byte sequence.
                byte[] a = PDFObject.toBytes(((PDFName)p).getValue());
                hashInt(a.length);
                digest.update(a);
            } else if (p instanceof PDFString) {
                if (debugEnabled) debugObject(p);
                digest.update((byte)5);
                byte[] a = ((PDFString)p).getBytes();
                hashInt(a.length);
                digest.update(a);
            } else if (p instanceof PDFDictionary2) {
                digest.update((byte)6);
                // The tag is written before the visited check, so a repeated dictionary hashes as
                // 06 FF FF FF FF.
                if (visited.contains(p))
                    hashCycleMarker();
                else {
                    visited.add(p);
                    if (debugEnabled) debugObject(p);
                    // The count written is the full key set size, but keys whose value is null add
                    // nothing further.
                    hashInt(((PDFDictionary2)p).size());
                    // Keys are copied into a TreeSet so they are hashed in sorted order,
                    // independent of the map's iteration order.
                    for (String key : new TreeSet<String>(((PDFDictionary2)p).keySet())) {
                        PDFObject val = ((PDFDictionary2)p).get(key);
                        if (val != null) {
                            hashInt(key.length());
                            digest.update(PDFObject.toBytes(key));
                            hashObject(val);
                        }
                    }
                }
            } else if (p instanceof PDFArray) {
                digest.update((byte)7);
                if (visited.contains(p))
                    hashCycleMarker();
                else {
                    if (debugEnabled) debugObject(p);
                    visited.add(p);
                    PDFArray a = (PDFArray)p;
                    int n = a.length();
                    hashInt(n);
                    for (int i=0;i<n;i++)
                        hashObject(a.getItem(i));
                }
            } else if (p instanceof PDFStream) {
                digest.update((byte)8);
                if (visited.contains(p))
                    hashCycleMarker();
                else {
                    if (debugEnabled) debugObject(p);
                    visited.add(p);
                    PDFStream s = (PDFStream)p;
                    // Only the filter-related keys are hashed, in the fixed order of
                    // STREAM_FILTER_KEYS. Length is in that list, so it appears both as an entry
                    // and again as a bare int. The data then comes from openStream in 1024-byte
                    // chunks.
                    hashInt(s.entryCount());
                    for (int i=0;i<STREAM_FILTER_KEYS.length;i++) {
                        if (s.hasEntry(STREAM_FILTER_KEYS[i])) {
                            String key = STREAM_FILTER_KEYS[i];
                            hashInt(key.length());
                            digest.update(PDFObject.toBytes(key));
                            hashObject(s.getEntry(key));
                        }
                    }
                    hashInt(s.getNumber("Length").intValue());
                    try {
                        InputStream in = s.openStream();
                        try {
                            byte[] buf = new byte[1024];
                            int l;
                            while ((l = in.read(buf)) >= 0) {
                                digest.update(buf,0,l);
                            }
                        } finally {
                            in.close();
                        }
                    } catch (IOException IOE) {
                        // IOException is rethrown through PDFObject.wrap rather than declared by
                        // this method.
                        throw PDFObject.wrap(IOE);
                    }
                }
            } else {
                throw new IllegalArgumentException(p.getClass().toString());
            }
            depth--;
        }
    }

    /**
     * Four 0xFF bytes follow the container's type tag, marking a reference back to something
     * already hashed.
     */
    private void hashCycleMarker() {
        digest.update((byte)0xff);
        digest.update((byte)0xff);
        digest.update((byte)0xff);
        digest.update((byte)0xff);
    }

    /**
     * Writes the value as four big-endian bytes; for example, 300 becomes 00 00 01 2C.
     */
    private void hashInt(int len) {
        digest.update((byte)(len >> 24));
        digest.update((byte)(len >> 16));
        digest.update((byte)(len >> 8));
        digest.update((byte)(len >> 0));
    }

    private void debugObject(PDFObject obj) {
        // The counter is left-padded to width 4, so object 7 at depth 2 logs as "MDP:    7"
        // followed by two spaces and the object.
        String objs = Integer.toString(objectCount++);
        while (objs.length() < 4)
            objs = " " + objs;
        objs = "MDP: "+objs;
        for (int i=0;i<depth;i++)
            objs += " ";
        objs += obj;
        PDF.logger.debug("MDP",objs);
    }

    private PDFObject resolveEntry(PDFDictionary2 dict, String key) {
        PDFObject obj = dict.get(key);
        if (obj instanceof PdfIndirectRef)
            obj = ((PdfIndirectRef)obj).resolveIn(resolver);
        return obj;
    }

    private PDFArray getDictionary(PDFDictionary2 dict, String key) {
        // Despite its name, this returns the entry cast to PDFArray after resolving one level of
        // indirection.
        return (PDFArray)resolveEntry( dict, key) ;
    }

    private PDFDictionary2 getSubDictionary(PDFDictionary2 dict, String key) {
        return (PDFDictionary2) resolveEntry(dict, key) ;
    }

    private PDFDictionary2 getDictionaryAt(PDFArray array, int i) {
        PDFObject obj = array.getItem(i) ;
        if (obj instanceof PdfIndirectRef)
            obj = ((PdfIndirectRef) obj).resolveIn(resolver) ;
        // An explicit null element maps to Java null, which callers treat as nothing to hash.
        if (obj == PDFObject.NULL)
            return null ;
        else
            return (PDFDictionary2) obj ;
    }

    private PDFObject findInheritedEntry(PDFDictionary2 dict, String key) {
        PDFObject obj;
        // Walks up the Parent chain until a dictionary holds the key or has no Parent. For
        // example, a page without MediaBox whose parent Pages node has one returns that box; the
        // result is null if no ancestor has it.
        while ((obj = dict.get(key)) == null && dict.containsKey("Parent")) {
            obj = dict.get("Parent");
            if (obj instanceof PdfIndirectRef)
                obj = ((PdfIndirectRef)obj).resolveIn(resolver);
            dict = (PDFDictionary2)obj;
        }
        if (obj instanceof PdfIndirectRef)
            obj = ((PdfIndirectRef)obj).resolveIn(resolver);
        return obj;
    }

    /**
       Hash a PDF Document
    */
    private void hashDocument(PDF doc) {
        // Order fixes the digest: additional actions, Legal, Perms, four Info fields, pages in
        // index order, then named pages and embedded files sorted by name.
        depth++;
        if (visited.contains(doc))
            hashCycleMarker();
        else {
            visited.add(doc);
            // the catalog is marked as visited so it is never hashed itself
            visited.add(getSubDictionary(doc, "Root"));
            // The AA entry is passed through hashEncryptDict, which hashes the trigger keys listed
            // in ENCRYPT_KEYS.
            hashEncryptDict(getSubDictionary(doc, "AA"));

            hashObject(doc.get("Legal"));
            hashObject(doc.get("Perms"));

            PDFObject _tmp = doc.get("Info");
            if (_tmp instanceof PdfIndirectRef)
                _tmp = ((PdfIndirectRef)_tmp).resolveIn(resolver);

            // A missing or non-dictionary Info entry contributes nothing.
            if (_tmp instanceof PDFDictionary2)  {
                PDFDictionary2 info = (PDFDictionary2)_tmp;
                hashObject(info.get("Title"));
                hashObject(info.get("Author"));
                hashObject(info.get("Keywords"));
                hashObject(info.get("Subject"));
            }

            for (int i=0;i<doc.getNumberOfPages();i++)
                hashPage(doc.getPage(i));

            // Any non-null named page makes hashUnsupported throw UnsupportedOperationException,
            // which aborts the whole digest.
            Map<String,PDFPage> ff = doc.getNamedPages(false) ;
            if (ff != null) {
                for (String n : new TreeSet<String>(ff.keySet()))
                    hashUnsupported(ff.get(n));
            }
            Map<String,EmbeddedFile> ef = doc.getEmbeddedFiles(false) ;
            if (ef != null) {
                for (String n : new TreeSet<String>(ef.keySet()))
                    hashEmbeddedFileSpec(ef.get(n));
            }
        }
        depth--;
    }

    /**
       Hash an additional-actions dictionary, one entry per trigger key
    */
    private void hashEncryptDict(PDFDictionary2 legal) {
        if (legal == null) return;
        depth++;
        if (visited.contains(legal))
            hashCycleMarker();
        else {
            visited.add(legal);
            // Keys are hashed in array order; an absent key adds no bytes because hashObject
            // ignores null.
            for (int i=0;i<ENCRYPT_KEYS.length;i++)
                hashObject(legal.get(ENCRYPT_KEYS[i])) ;
        }
        depth--;
    }

    private void hashEmbeddedFileSpec(PDFDictionary2 f) {
        if (f == null) return;
        depth++;
        if (visited.contains(f))
            hashCycleMarker();
        else {
            visited.add(f);
            // Only the file name entry and the embedded stream dictionary are hashed.
            hashObject(f.get("F"));
            hashObject(f.get("EF"));
        }
        depth--;
    }

    /**
       Hash a PDF Action
    */
    void hashActionDict(PDFDictionary2 action) {
        if (action == null) return;
        depth++;
        if (visited.contains(action))
            hashCycleMarker();
        else {
            visited.add(action);
            // Every key is looked up whatever the action type; absent keys add no bytes.
            hashObject(action.get("S"));
            hashObject(action.get("D"));
            hashObject(action.get("F"));
            hashObject(action.get("NewWindow"));
            hashObject(action.get("O"));
            hashObject(action.get("P"));
            hashObject(action.get("B"));
            hashObject(action.get("Base"));
            hashObject(action.get("Sound"));
            hashObject(action.get("Vol"));
            hashObject(action.get("Annot"));
            hashObject(action.get("T"));
            hashObject(action.get("H"));
            hashObject(action.get("N"));
            hashObject(action.get("JS"));
            hashObject(action.get("URI"));
        }
        depth--;
    }

    /**
       Hash a PDF Annotation. Digest includes the Contents field if it
       is not empty; the appearance is only included for Stamp annotations
       and the poster only for Movie annotations.
    */
    void hashAnnotation(PDFDictionary2 annot) {
        if (annot == null) return;
        depth++;
        if (visited.contains(annot))
            hashCycleMarker();
        else {
            visited.add(annot);
            // The Contents value is cast to PDFString after resolution, and an empty string is
            // skipped entirely.
            PDFString s = (PDFString)resolveEntry(annot, "Contents");
            if (s != null && s.getBytes().length > 0)
                hashObject(s);
            hashObject(annot.get("T"));
            hashObject(annot.get("F"));
            hashObject(annot.get("A"));
            hashEncryptDict(getSubDictionary(annot, "AA"));
            hashObject(annot.get("Dest"));
            hashObject(annot.get("QuadPoints"));
            hashObject(annot.get("InkList"));
	    hashObject(annot.get("Name"));
            hashObject(annot.get("FS"));
            hashObject(annot.get("Sound"));
            // The Subtype is checked last, so AP or Poster bytes always follow the common entries.
            PDFName n = annot.getName("Subtype");
            if (n != null) {
                if (n.nameEquals("Stamp"))
                    hashObject(annot.get("AP"));
                else if (n.nameEquals("Movie"))
                    hashObject(annot.get("Poster"));
            }
        }
        depth--;
    }

    /**
       Hash a PDF Page and the annotations and form fields on it
    */
    void hashPage(PDFDictionary2 page) {
        if (page == null) return;
        depth++;
        if (visited.contains(page))
            hashCycleMarker();
        else {
            visited.add(page);

            // Box and resource entries are resolved through the Parent chain, so inherited values
            // count the same as values set directly on the page.
            hashObject(findInheritedEntry(page, "MediaBox"));
            hashObject(findInheritedEntry(page, "CropBox"));
            hashObject(findInheritedEntry(page, "Resources")) ;
            hashObject(page.get("Contents"));

            hashObject(page.get("Rotate"));
            hashEncryptDict(getSubDictionary(page, "AA"));

            PDFArray annots = null;
            try {
                // Any failure reading Annots, such as a wrong type, leaves annots null, so no
                // annotations of that page are hashed.
                annots = getDictionary(page, "Annots");
            } catch (Exception e) {}    // an unreadable Annots entry is skipped
            for (int i=0;annots!=null && i<annots.length();i++) {
                PDFDictionary2 annot = getDictionaryAt(annots, i);
                if (annot != null) {
                    PDFName n = annot.getName("Subtype");
                    // A widget with T is itself the field; otherwise its Parent is hashed as the
                    // field. The visited set keeps a shared parent from being hashed twice in
                    // full.
                    if (n != null && n.nameEquals("Widget")) {
                        if (annot.get("T") != null)
                            hashFormField(annot);
                        else
                            hashFormField(getSubDictionary(annot, "Parent"));
                    } else if (!isVersion3()) {
                        hashAnnotation(annot);
                    }
                }
            }
        }
        depth--;
    }


    /**
       Hashing of named pages is not supported
    */
    void hashUnsupported(PDFDictionary2 doc) {
        // Returning on null means only documents with named pages fail; the balanced depth changes
        // have no effect.
        if (doc == null) return;
        depth++;
        depth--;
        throw new UnsupportedOperationException();
    }

    /**
       Hash a form field on the page. The field value is only
       included when the version is not 2 or 3.
    */
    void hashFormField(PDFDictionary2 field) {
        if (field == null) return;
        depth++;
        if (visited.contains(field))
            hashCycleMarker();
        else {
            visited.add(field);

            // When Kids exists, the first kid supplies the action, additional-action and flags
            // entries below; FT, DV, Q and T still come from the field itself.
            PDFDictionary2 parent = field;
            if (field.containsKey("Kids"))
                parent = getDictionaryAt(getDictionary(field, "Kids"),0);

            hashObject(field.get("T"));
            hashObject(findInheritedEntry(field, "FT"));
            hashObject(findInheritedEntry(field, "DV"));
            if (!isVersion2Or3())
                hashObject(field.get("V"));
            hashActionDict((PDFDictionary2)findInheritedEntry(parent, "A"));
            hashEncryptDict((PDFDictionary2)findInheritedEntry(parent, "AA"));
            PDFObject o = parent.get("F");
            if (o == null)
                ;
            else {
                if (o instanceof PdfIndirectRef)
                    o = ((PdfIndirectRef)o).resolveIn(resolver);
                // the ReadOnly and Locked annotation flags are left out
                if (o instanceof PdfNumber)
                    o = PdfNumber.ofInt(((PdfNumber)o).intValue() & ~0xc0);
                hashObject(o);
            }
            PDFName n = field.getName("FT");
            // Signature fields additionally hash their Lock and SV dictionaries.
            if (n != null && n.nameEquals("Sig")) {
                hashObject(field.get("Lock"));
                hashObject(field.get("SV"));
            }
            hashObject(findInheritedEntry(field, "Q"));
        }
        depth--;
    }

    /**
     * Fixed order in which stream dictionary keys are hashed when present.
     */
    private static final String[] STREAM_FILTER_KEYS = new String[] { "DecodeParms", "F", "FDecodeParms", "FFilter", "Filter", "Length" };
    /**
     * Fixed order of trigger keys read from additional-actions dictionaries; C occurs twice, so
     * its value is hashed twice.
     */
    private static final String[] ENCRYPT_KEYS = new String[] { "E", "X", "D", "U", "Fo", "Bl", "O", "C", "K", "F", "V", "C", "WC", "WS", "DS", "WP", "DP" };

}
