/*
 * Feeds a chosen subset of a PDF's objects into one MessageDigest and returns the resulting hash.
 * computeDigest resets the shared state and then calls digestDocument. The walk goes from the
 * trailer-level entries through each page to its annotations, form fields and actions, and on to
 * embedded file specs. Every value is written by digestObject as a type-tag byte followed by a
 * big-endian length-and-content encoding. The identity-based visited set is shared by all the
 * digest methods, so an object reached a second time writes a fixed marker instead of being walked
 * again. mdpLevel decides whether field values and non-widget annotations are included.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.TreeSet;

import org.galteza.util.IdentitySet;
import org.galteza.util.MetaString;

/**
 * Crawls an entire document, looking for values to add to a running digest
 * to verify authorization of MDP signatures.
 */
class DocumentDigester {

    /**
     * Running hash; it is reset at the start of every computeDigest call, so one instance can be
     * reused for several documents.
     */
    private final MessageDigest digest;
    /**
     * Compares objects by identity, so two distinct objects with equal content are both digested,
     * but the same object is digested only once per computeDigest call.
     */
    private final IdentitySet visited;
    /**
     * Assigned by computeDigest and used by every reference resolution, so no digest method works
     * before that assignment.
     */
    private XRefTable xrefTable;
    private final int mdpLevel;

    /**
     * When the "MDP" property is set, each digested value is printed to stderr as a numbered,
     * indented trace.
     */
    private final boolean debug = PDF.hasProperty("MDP");
    /**
     * Nesting level, used only to indent trace lines; each digest method raises it on entry and
     * lowers it on exit.
     */
    private int depth;
    private int traceCount;
    
    /**
     * Only these stream-dictionary keys are hashed, in this fixed order; all other keys affect the
     * digest only through the key count.
     */
    private static final String[] streamKeys = { "DecodeParms","F","FDecodeParms","FFilter","Filter","Length" };
    /**
     * The array order is the order in which the entries of an additional-actions dictionary enter
     * the digest.
     */
    private static final String[] additionalActionKeys = {"E","X","D","U","Fo","Bl","O","C","K","F","V","C","WC","WS","DS","WP","DP" };

    /**
     * An unknown algorithm name is rethrown as IllegalArgumentException carrying that name;
     * mdplevel selects what digestField and digestPage leave out.
     */
    DocumentDigester(String digesttype, int mdplevel) {
        try {
            this.digest = MessageDigest.getInstance(digesttype);
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(digesttype);
        }
        this.visited = new IdentitySet();
        this.mdpLevel = mdplevel;
    }
    
    /**
     * Levels 2 and 3 make digestField skip each field's V entry, so changing a field value does
     * not alter the digest.
     */
    private boolean allowsFormFill() {
        return (mdpLevel == 2 || mdpLevel == 3);
    }
    
    /**
     * Only level 3 makes digestPage skip non-widget annotations.
     */
    private boolean allowsAnnotations() {
        return (mdpLevel == 3);
    }
    
    /**
     * All per-run state lives in fields, so concurrent calls on one instance would mix their
     * visited sets and digests.
     */
    byte[] computeDigest(PDF p, XRefTable xrefTable) {
        this.xrefTable = xrefTable; // Needed for resolving Reference objects
        visited.clear();
        digest.reset();
        traceCount = depth = 0;
        digestDocument(p);
        byte[] c = digest.digest();
        if (debug)
            System.err.println("MDP: SUM="+MetaString.hex(c));
        return c;
    }

    
    /**
     * Tags are 0 null, 1 or 2 number, 3 boolean, 4 name, 5 string, 6 dictionary, 7 array and 8
     * stream. Wrappers and indirect references add no bytes of their own; they are unwrapped and
     * the target is digested. Any other type throws IllegalArgumentException.
     */
    private void digestObject(PDFObject c) {
        if (c == null)
            return;
            
        // Placed after the null check so a null value leaves depth unchanged; an exception leaves
        // it raised until the next computeDigest resets it.
        depth++;
        if (c instanceof PDFWrapperObject) {
            digestObject(((PDFWrapperObject)c).getValue());
        } else if (c instanceof IndirectReference) {
            digestObject(((IndirectReference)c).resolveIn(xrefTable));
        } else if (c==PDFObject.NULL) {
            if (debug)
                printTrace(c);
            digest.update((byte)0);
        } else if (c instanceof PDFNumber) {
            if (debug)
                printTrace(c);
            float f = ((PDFNumber)c).getFloat();
            // Tag 1 marks an integral value and 2 a fractional one, and only the rounded value
            // follows. For example, 2.0 gives 1 then 00 00 00 02, while both 1.6 and 2.4 give 2
            // then 00 00 00 02.
            digest.update((byte)(((int)f)==f? 1 : 2));
            int k = Math.round(f);
            digest.update((byte)(k >> 24));
            digest.update((byte)(k >> 16));
            digest.update((byte)(k >> 8));
            digest.update((byte)k);
        } else if (c instanceof PDFBoolean) {
            if (debug)
                printTrace(c);
            digest.update((byte)3);
            digest.update((byte)(c==PDFBoolean.TRUE?1:0));
        } else if (c instanceof PDFName) {
            if (debug)
                printTrace(c);
            digest.update((byte)4);
            // The length prefix keeps adjacent values apart, so the names "AB" then "C" hash
            // differently from "A" then "BC".
            byte[] b = PDFObject.toBytes(((PDFName)c).getName());
            updateInt(b.length);
            digest.update(b);
        } else if (c instanceof PDFString) {
            if (debug)
                printTrace(c);
            digest.update((byte)5);
            byte[] b = ((PDFString)c).getDecodedBytes();
            updateInt(b.length);
            digest.update(b);
        } else if (c instanceof PDFDictionary) {
            digest.update((byte)6);
            // The tag is written before the cycle check, so an object seen again contributes 6
            // followed by four 0xFF bytes.
            if (visited.contains(c))
                updateCircularReference();
            else {
                visited.add(c);
                if (debug)
                    printTrace(c);
                // The size counts every key, including those skipped below because getRaw returns
                // null.
                updateInt(((PDFDictionary)c).size());
                // Sorting the keys makes the digest independent of the dictionary's internal key
                // order.
                Iterator i = new TreeSet(((PDFDictionary)c).keys()).iterator();
                while(i.hasNext()) {
                    String key = (String)i.next();
                    PDFObject v = ((PDFDictionary)c).getRaw(key);
                    if (v != null) {
                        updateInt(key.length());
                        digest.update(PDFObject.toBytes(key));
                        digestObject(v);
                    }
                }
            }
        } else if (c instanceof PDFArray) {
            digest.update((byte)7);
            if (visited.contains(c))
                updateCircularReference();
            else {
                if (debug)
                    printTrace(c);
                visited.add(c);
                int k = ((PDFArray)c).size();
                updateInt(k);
                for(int i=0; i<k; i++) {
                    // Raw elements are passed, so references are resolved inside digestObject; a
                    // null element adds nothing, although it is still included in the count
                    // written above.
                    digestObject(((PDFArray)c).getRaw(i));
                }
            }
        } else if (c instanceof PDFStream) {
            digest.update((byte)8);
            if (visited.contains(c))
                updateCircularReference();
            else {
                if (debug)
                    printTrace(c);
                visited.add(c);
                // The stream dictionary is not digested as a dictionary. Only its total size and
                // the streamKeys entries are hashed.
                PDFDictionary dict = ((PDFStream)c).getDict();
                updateInt(dict.size());
                for(int i=0;i<streamKeys.length;i++) {
                    if (dict.containsKey(streamKeys[i])) {
                        String key = streamKeys[i];
                        updateInt(key.length());
                        digest.update(PDFObject.toBytes(key));
                        digestObject(dict.getRaw(key));
                    }
                }
                // The Length value enters twice: once through the key loop above and once here as
                // a plain int ahead of the data.
                updateInt(dict.getNumber("Length").getInt()); // stream length
                try {
                    // The data is hashed after decoding, in chunks of up to 1024 bytes, and the
                    // finally block closes the stream even if hashing fails.
                    InputStream in = ((PDFStream)c).getDecodedStream();
                    try {
                        byte[] b = new byte[1024]; int r;
                        while ((r = in.read(b)) >= 0) {
                            digest.update(b, 0, r);
                        }
                    } finally {
                        in.close();
                    }
                } catch(IOException e) {
                    // wrapException's result is thrown from a method that declares no checked
                    // exceptions, so it must be unchecked.
                    throw PDFObject.wrapException(e);
                }
            }
        } else
            throw new IllegalArgumentException(c.getClass().toString());
        depth--;
    }
    
    /**
     * Writes the same four bytes as updateInt(-1), placed after the object's type tag.
     */
    private void updateCircularReference() {
        digest.update((byte)-1);
        digest.update((byte)-1);
        digest.update((byte)-1);
        digest.update((byte)-1);
    }
    
    /**
     * Writes big-endian, so 300 becomes 00 00 01 2C.
     */
    private void updateInt(int k) {
        digest.update((byte)(k>>24));
        digest.update((byte)(k>>16));
        digest.update((byte)(k>>8));
        digest.update((byte)k);
    }

    /**
     * Right-aligns the counter to four characters, then indents by depth; a count of 7 at depth 2
     * prints "MDP:    7" followed by two spaces and the object.
     */
    private void printTrace(PDFObject obj) {
        String r = Integer.toString(traceCount++);
        while (r.length() < 4)
            r = " " + r;
        System.err.print("MDP: "+r);
            
        for (int i=0; i<depth; i++)
            System.err.print(' ');
        System.err.println(obj);
    }
    
    /**
     * Follows one level of indirection and returns null when the key is absent.
     */
    private PDFObject resolveEntry(PDFDictionary dict, String key) {
        PDFObject value = dict.getRaw(key);
        if (value instanceof IndirectReference)
            value = ((IndirectReference)value).resolveIn(xrefTable);
        return value;
    }
    
    /**
     * A value of any other type throws ClassCastException, as it does in getDict.
     */
    private PDFArray getArray(PDFDictionary dict, String key) {
        return (PDFArray)resolveEntry(dict, key);
    }

    private PDFDictionary getDict(PDFDictionary dict, String key) {
        return (PDFDictionary)resolveEntry(dict, key);
    }
    
    /**
     * A NULL entry is turned into null so that callers can skip it.
     */
    private PDFDictionary getDictAt(PDFArray obj, int i) {
        PDFObject c = obj.getRaw(i);
        if (c instanceof IndirectReference)
            c = ((IndirectReference)c).resolveIn(xrefTable);
        return (c==PDFObject.NULL ? null : (PDFDictionary)c);
    }
    
    /**
     * Climbs Parent links until some dictionary holds the key. A page lacking MediaBox whose
     * parent node has one yields the parent's value, and the result is null if no ancestor has the
     * key.
     */
    private PDFObject findInheritedEntry(PDFDictionary dict, String key) {
        PDFObject value;
        while ((value = dict.getRaw(key))==null && dict.containsKey("Parent")) {
            value = dict.getRaw("Parent");
            if (value instanceof IndirectReference)
                value = ((IndirectReference)value).resolveIn(xrefTable);
            dict = (PDFDictionary)value;
        }
        if (value instanceof IndirectReference)
            value = ((IndirectReference)value).resolveIn(xrefTable);
        return value;
    }
    
    private void digestDocument(PDF p) {
        depth++;
        if (visited.contains(p)) 
            updateCircularReference();
        else {
            visited.add(p);
            // Root is marked visited without being digested, so any value that links back to the
            // catalog writes the circular marker instead of pulling in the whole catalog.
            visited.add(getDict(p, "Root"));
            digestAdditionalActions(getDict(p, "AA"));
            digestObject(p.getRaw("Legal"));
            digestObject(p.getRaw("Perms"));
            PDFObject t = p.getRaw("Info");
            // Info contributes only when it resolves to a dictionary, and then only these four
            // entries, in this order.
            if (t instanceof IndirectReference)
                t = ((IndirectReference)t).resolveIn(xrefTable);
            if (t instanceof PDFDictionary) {
                digestObject(((PDFDictionary)t).getRaw("Title"));
                digestObject(((PDFDictionary)t).getRaw("Author"));
                digestObject(((PDFDictionary)t).getRaw("Keywords"));
                digestObject(((PDFDictionary)t).getRaw("Subject"));
            }
            int number = p.getNumberOfPages();
            for (int i=0;i<number;i++) {
                digestPage(p.getPage(i));
            }
            NameTree nt = p.getNameTree("Pages", false);
            if (nt != null) {
                // Name-tree keys are sorted so that entries are visited in a fixed order.
                for (Iterator i = new TreeSet(nt.keySet()).iterator();i.hasNext(); ) {
                    digestUnsupported((PDFDictionary)nt.get(i.next()));
                }
            }
            nt = p.getNameTree("EmbeddedFiles", false);
            if (nt != null) {
                for (Iterator i = new TreeSet(nt.keySet()).iterator();i.hasNext(); ) {
                    digestFileSpec((PDFDictionary)nt.get(i.next()));
                }
            }
        }
        depth--;
    }

    /**
     * The actions dictionary gets no tag or size of its own; only the values under the listed keys
     * are hashed, and absent keys add nothing.
     */
    private void digestAdditionalActions(PDFDictionary actions) {
        if (actions == null)
            return;
        depth++;
        if (visited.contains(actions)) 
            updateCircularReference();
        else {
            visited.add(actions);
            for (int i=0;i<additionalActionKeys.length;i++) {
                digestObject(actions.getRaw(additionalActionKeys[i]));
            }
        }
        depth--;
    }
    
    /**
     * Only the file name and the embedded-file entries of a file specification are hashed.
     */
    private void digestFileSpec(PDFDictionary spec) {
        if (spec == null)
            return;
        depth++;
        if (visited.contains(spec)) 
            updateCircularReference();
        else {
            visited.add(spec);
            digestObject(spec.getRaw("F"));
            digestObject(spec.getRaw("EF"));
        }
        depth--;
    }
    
    /**
     * Any key not listed here does not affect the digest.
     */
    void digestAction(PDFDictionary action) {
        if (action == null)
            return;
        depth++;
        if (visited.contains(action)) 
            updateCircularReference();
        else {
            visited.add(action);
            digestObject(action.getRaw("S"));
            digestObject(action.getRaw("D"));
            digestObject(action.getRaw("F"));
            digestObject(action.getRaw("NewWindow"));
            digestObject(action.getRaw("O"));
            digestObject(action.getRaw("P"));
            digestObject(action.getRaw("B"));
            digestObject(action.getRaw("Base"));
            digestObject(action.getRaw("Sound"));
            digestObject(action.getRaw("Vol"));
            digestObject(action.getRaw("Annot"));
            digestObject(action.getRaw("T"));
            digestObject(action.getRaw("H"));
            digestObject(action.getRaw("N"));
            digestObject(action.getRaw("JS"));
            digestObject(action.getRaw("URI"));
        }
        depth--;
    }

    void digestAnnotation(PDFDictionary annot) {
        if (annot == null)
            return;
        depth++;
        if (visited.contains(annot)) 
            updateCircularReference();
        else {
            visited.add(annot);
            // Empty and missing Contents hash the same; a Contents value that is not a string
            // throws ClassCastException.
            PDFString s = (PDFString)resolveEntry(annot, "Contents");
            if (s!=null && s.getDecodedBytes().length > 0) // It's non-zero length
                digestObject(s);
            digestObject(annot.getRaw("T"));
            digestObject(annot.getRaw("F"));
            digestObject(annot.getRaw("A"));
            digestAdditionalActions(getDict(annot, "AA"));
            digestObject(annot.getRaw("Dest"));
            digestObject(annot.getRaw("QuadPoints"));
            digestObject(annot.getRaw("InkList"));
            digestObject(annot.getRaw("Name"));
            digestObject(annot.getRaw("FS"));
            digestObject(annot.getRaw("Sound"));
            // The appearance dictionary counts only for Stamp annotations, and the poster only for
            // Movie annotations.
            PDFName type = annot.getName("Subtype");
            if (type != null && type.equals("Stamp")) {
                digestObject(annot.getRaw("AP"));
            } else if (type != null && type.equals("Movie")) {
                digestObject(annot.getRaw("Poster"));
            }
        }
        depth--;
    }
    
    void digestPage(PDFDictionary page) {
        if (page == null)
            return;
        depth++;
        if (visited.contains(page)) 
            updateCircularReference();
        else {
            visited.add(page);
            // These three entries are looked up through the page tree, while Rotate is read only
            // from the page itself.
            digestObject(findInheritedEntry(page, "MediaBox"));
            digestObject(findInheritedEntry(page, "CropBox"));
            digestObject(findInheritedEntry(page, "Resources"));
            digestObject(page.getRaw("Contents"));
            digestObject(page.getRaw("Rotate"));
            digestAdditionalActions(getDict(page, "AA"));
            PDFArray annots = getArray(page, "Annots");
            for (int i = 0;annots!=null && i<annots.size();i++) {
                PDFDictionary f = getDictAt(annots, i);
                if (f == null)
                    continue;
                PDFName subtype = f.getName("Subtype");
                // A widget without its own T entry is merged with its field, so the field reached
                // through Parent is digested in its place.
                if (subtype!=null && subtype.equals("Widget")) {
                    if (f.getRaw("T")==null) {
                        digestField(getDict(f, "Parent"));
                    } else {
                        digestField(f);
                    }
                } else if (!allowsAnnotations()) {
                    digestAnnotation(f);
                }
            }
        }
        depth--;
    }
    
    void digestUnsupported(PDFDictionary page) {
        if (page == null)
            return;
        depth++;
        depth--;
        throw new UnsupportedOperationException();
    }
    
    void digestField(PDFDictionary field) {
        if (field == null)
            return;
        depth++;
        if (visited.contains(field)) 
            updateCircularReference();
        else {
            visited.add(field);
            PDFDictionary kid0 = field;
            // When the field has kids, its actions and flags are read from the first kid, which is
            // where a widget merged with its field keeps them.
            if (field.containsKey("Kids")) {
                PDFArray kids = getArray(field, "Kids");
                kid0 = getDictAt(kids, 0);
            }
            digestObject(field.getRaw("T"));
            digestObject(findInheritedEntry(field, "FT"));
            digestObject(findInheritedEntry(field, "DV"));
            if (!allowsFormFill()) 
                digestObject(field.getRaw("V"));
            digestAction((PDFDictionary)findInheritedEntry(kid0, "A"));
            digestAdditionalActions((PDFDictionary)findInheritedEntry(kid0, "AA"));
            PDFObject f = kid0.getRaw("F");
            if (f != null) {
                if (f instanceof IndirectReference)
                    f = ((IndirectReference)f).resolveIn(xrefTable);
                if (f instanceof PDFNumber)
                    f = new PDFNumber(((PDFNumber)f).getInt() & ~0xc0);
                digestObject(f);
            }
            PDFObject ft = findInheritedEntry(field, "FT");
            // Only signature fields add their Lock and SV entries.
            if (ft instanceof PDFName && ft.equals("Sig")) {
                digestObject(field.getRaw("Lock"));
                digestObject(field.getRaw("SV"));
            }
        }
        depth--;
    }
}
