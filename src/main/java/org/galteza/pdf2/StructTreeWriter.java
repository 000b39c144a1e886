/*
 * Builds a PDF logical-structure tree for a page, a canvas or a whole document while writing the
 * matching marked-content operators into the canvas. Each beginTag pushes a new element under the
 * current top of the stack, takes a key from a counter shared by all instances, records that key
 * in the parent tree and writes BDC; endTag pops the element and writes EMC. merge grafts a
 * finished child writer's tree, parent tree and ID entries under the current open element and
 * marks the child as consumed. build then attaches the ID tree, the parent tree and the next key
 * to the root and returns it.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.Langolier;

final class StructTreeWriter {

    /**
     * Each element is made referenceable when it is created, so that parents, kids and the trees
     * can all point at the same dictionary.
     */
    private static class StructElement extends PDFDictionary {

        private StructElement(String type) {
            super(type);
            makeReferenceable();
        }

        // Create a StructElem with the given name.
        static StructElement createNamed(String name) {
            StructElement structElement = new StructElement("StructElem");
            if (name != null) {
                structElement.put("S", new PDFName(name));
            }
            return structElement;
        }

        static StructElement createRoot() {
            return new StructElement("StructTreeRoot");
        }

        // Return an OBJR wrapping the given PDFObject
        static StructElement createObjRef(PDFObject obj) {
            // The wrapped object is made referenceable first, so that the OBJR can point at it
            // rather than embed it.
            obj.makeReferenceable();

            StructElement obj2 = new StructElement("OBJR");
            obj2.put("Obj", obj);
            return obj2;
        }
    }

    /**
     * Used when the owner is a canvas or document rather than a page: Stm names the owner.
     * updatePageRef adds a Pg entry later, when the tree is merged into another writer.
     */
    private static class MarkedContentRef extends PDFDictionary {
        MarkedContentRef(int mcid, PDFObject object) {
            super("MCR");
            makeReferenceable();
            put("MCID", PDFNumber.valueOf(mcid));
            put("Stm", object);
        }
    }

    private final PDFObject owner; // PDFPage, PDFCanvas or PDF
    private final StructElement root;
    /**
     * Maps each allocated key to the page (page owners) or to its MarkedContentRef (other owners);
     * build writes it out as ParentTree.
     */
    private final Map<Integer, PDFObject> parentTree = new HashMap<Integer, PDFObject>();
    /**
     * The bottom entry is always root; endTag refuses to pop it, so stack.size() == 1 means no tag
     * is open.
     */
    private final List<StructElement> stack = new ArrayList<StructElement>();
    /**
     * Created lazily, on the first id attribute or on merging a child that has one.
     */
    private Map<String, PDFObject> idTree;

    /**
     * Shared by all instances so that keys from separate writers never clash once merged: if a
     * page writer takes 0 and 1 and a canvas writer then takes 2, all three stay distinct in the
     * merged parent tree.
     */
    private static volatile int nextKey = 0;
    private static volatile int instanceCount = 0;

    private boolean tagged;
    /**
     * Set once this writer has been merged into another, so that a second merge throws.
     */
    private boolean consumed;

    // Run when an instance is collected; resets the key counter once none are left.
    private static Runnable cleanup = new Runnable() {
        @Override
        public synchronized void run() {
            instanceCount--;
            if (instanceCount <= 0) {
                instanceCount = 0;
                nextKey = 0;
            }
        }
    };

    /**
     * Locks the cleanup object, which is the same monitor its synchronized run() uses, so
     * allocating a key cannot interleave with the counter reset.
     */
    private int allocateKey() {
        synchronized (cleanup) {
            return nextKey++;
        }
    }

    private PDFCanvas getCanvas() {
        if (owner instanceof PDFCanvas) {
            return (PDFCanvas) owner;
        } else {
            return ((PDFPage) owner).getCanvas();
        }
    }

    StructTreeWriter(PDFPage page) {
        // A page writer's root is a StructElem with S Page, a canvas writer's is a Div, and a
        // document writer's is the StructTreeRoot.
        stack.add(root = StructElement.createNamed("Page"));
        this.owner = page;
        synchronized (cleanup) {
            instanceCount += 1;
        }
        Langolier.cleanup(this, cleanup);

    }

    StructTreeWriter(PDFCanvas canvas) {
        stack.add(root = StructElement.createNamed("Div"));
        this.owner = canvas;
        synchronized (cleanup) {
            instanceCount += 1;
        }
        Langolier.cleanup(this, cleanup);
    }

    StructTreeWriter(PDF pdf) {
        stack.add(root = StructElement.createRoot());
        this.owner = pdf;
        synchronized (cleanup) {
            instanceCount += 1;
        }
        Langolier.cleanup(this, cleanup);
    }

    boolean isTagged() {
        return tagged;
    }

    PDFDictionary build() {
        if (idTree != null) {
            PDFDictionary d = new PDFDictionary();
            d.makeReferenceable();
            NameTree.forRawValues(d).putAll(idTree);
            root.put("IDTree", d);
        }
        TypedDictionary d = new TypedDictionary();
        d.makeReferenceable();
        NumberTree.forDictionary(d).putAll(parentTree);
        root.put("ParentTree", d);
        // This is the global counter value, not the number of keys this writer allocated.
        root.put("ParentTreeNextKey", PDFNumber.valueOf(nextKey));
        return root;
    }

    void setLanguage(String lang, Locale loc) {
    }

    void beginTag(String type, Map<String, Object> attributes) {

        // A null type is rejected before any state changes, so a failed call leaves the stack and
        // the counter untouched.
        if (type == null) {
            throw new NullPointerException("Tag is null");
        }

        tagged = true;

        StructElement elem = StructElement.createNamed(type);
        int key = allocateKey();

        PDFArray k = elem.getOrCreateArray("K", 1);

        // For page owners the kid is the bare key plus a Pg entry; for other owners it is an MCR
        // that refers to the owner's content.
        if (owner instanceof PDFPage) {
            k.add(PDFNumber.valueOf(key));
            elem.put("Pg", owner);
            parentTree.put(key, owner);
        } else {
            MarkedContentRef ref = new MarkedContentRef(key, owner);
            k.add(ref);
            parentTree.put(key, ref);
        }

        // The new element is attached under the current top of the stack and then becomes the top
        // itself, so later beginTag calls nest inside it until endTag.
        StructElement parent = stack.get(stack.size() - 1);
        stack.add(elem);
        PDFArray ka = parent.getOrCreateArray("K", 1);
        ka.add(elem);
        elem.put("P", parent);

        elem.put("S", new PDFName(type));

        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                String name = e.getKey();
                String value = null;
                // Entries with null values are skipped. Non-String values leave value null, and
                // only the lang (Locale) and annotation branches read the raw value.
                if (e.getValue() == null)
                    continue;
                if (e.getValue() instanceof String)
                    value = (String)e.getValue();
                // A repeated id replaces the earlier element in idTree, because HashMap.put keeps
                // the last value.
                if (name.equalsIgnoreCase("id")) {
                    elem.put("ID", new PDFString(value, TextEncoding.PDF_2));
                    if (idTree == null) {
                        idTree = new HashMap<String, PDFObject>();
                    }
                    idTree.put(value, elem);
                } else if ((name.equalsIgnoreCase("class") || name.equals("C")) && value != null) {
                    // A space-separated list becomes an array of names, so "note warn" gives
                    // [/note /warn]; a single class becomes one trimmed name.
                    if (value.indexOf(' ') >= 0) {
                        String[] c = value.split(" ");
                        PDFArray arr = new PDFArray(c.length);
                        for (int i = 0; i < c.length; i++)
                            arr.add(new PDFName(c[i]));
                        elem.put("C", arr);
                    } else {
                        elem.put("C", new PDFName(value.trim()));
                    }
                } else if (name.equalsIgnoreCase("lang")) {
                    // A String value takes priority; a Locale is turned into a tag, so
                    // Locale("en", "GB") gives "en-GB".
                    if (value != null)
                        elem.put("Lang", new PDFString(value, TextEncoding.UCS));
                    else if (e.getValue() instanceof Locale)
                        elem.put("Lang", new PDFString(toLanguageTag((Locale)e.getValue()), TextEncoding.UCS));
                } else if (name.equalsIgnoreCase("alt")) {
                    elem.put("Alt", new PDFString(value, TextEncoding.UCS));
                } else if (name.equalsIgnoreCase("text") || name.equals("ActualText")) {
                    elem.put("ActualText", new PDFString(value, TextEncoding.UCS));
                } else if (name.equalsIgnoreCase("title") || name.equals("T")) {
                    elem.put("T", new PDFString(value, TextEncoding.UCS));
                } else if (name.equalsIgnoreCase("abbr") || name.equals("E")) {
                    elem.put("E", new PDFString(value, TextEncoding.UCS));
                } else if (name.equalsIgnoreCase("annotation")) {
                    try {
                        // The annotation joins this element's K array after the key as an OBJR;
                        // the catch below skips any value that is not a PDFAnnotation.
                        k.add(StructElement.createObjRef((PDFAnnotation)e.getValue()));
                    } catch(ClassCastException ex) {
                        // value is not an annotation; ignored
                    }
                }
            }
        }

        // Writes the tag name followed by a property dictionary holding the key and the BDC
        // operator; endTag closes the sequence with EMC.
        PDFCanvas canvas = getCanvas();
        canvas.writeObject(new PDFName(type));
        canvas.writeString("<</MCID " + key +">> BDC\n");
    }

    void endTag() {
        if (stack.size() == 1) {
            throw new IllegalStateException("endTag not matched with beginTag");
        }
        stack.remove(stack.size() - 1);
        getCanvas().writeString("EMC\n");
    }

    @Override
    public String toString() {
        return "{SM: "+(owner instanceof PDFPage ? "page" : (owner instanceof PDFCanvas ? "canvas" : "pdf"))+"}";
    }

    void merge(StructTreeWriter sm) {
        if (sm != null && sm.tagged) {
            // A child can be merged only once, and only after all its tags are closed.
            if (sm.consumed) {
                throw new IllegalStateException("This " + (sm.owner instanceof PDFCanvas ? "PDFCanvas" : "PDFPage") + " contains structural tags and has already been used");
            } else if (sm.stack.size() != 1) {
                throw new IllegalStateException("This " + (sm.owner instanceof PDFCanvas ? "PDFCanvas" : "PDFPage") + " contains unclosed structural tags");
            }
            sm.consumed = true;
            PDFArray smk = sm.root.getArray("K");
            if (smk != null) {
                StructElement parent = stack.get(stack.size() - 1);
                PDFArray k = parent.getOrCreateArray("K", smk.size());
                // A document owner appends the child root as it is. For a page or canvas owner,
                // updatePageRef first sets Pg to this owner on every MCR in the child tree, which
                // ties a canvas's marked content to the page it is drawn on.
                if (owner instanceof PDF) {
                    k.add(sm.root);
                    sm.root.put("P", parent);
                } else {
                    updatePageRef(sm.root);
                    sm.root.put("P", parent);
                    k.add(sm.root);
                }
            }
            // Because the key counter is shared, the child's keys cannot overwrite entries already
            // in this parent tree.
            parentTree.putAll(sm.parentTree);
            if (sm.idTree != null) {
                if (idTree == null) {
                    idTree = new HashMap<String, PDFObject>();
                }
                idTree.putAll(sm.idTree);
            }
            tagged = true;
        }
    }

    private void updatePageRef(PDFObject obj) {
        // The recursion descends only through StructElement kids; key numbers and other objects in
        // K are left unchanged.
        if (obj instanceof MarkedContentRef) {
            ((PDFDictionary)obj).put("Pg", owner);
        } else if (obj instanceof StructElement) {
            PDFArray kids = ((PDFDictionary)obj).getArray("K");
            if (kids != null) {
                for (int i = 0; i < kids.size(); i++) {
                    updatePageRef(kids.get(i));
                }
            }
        }
    }
    
    /**
     * A Locale with an empty country gives the language alone, so Locale("fr") gives "fr".
     */
    static String toLanguageTag(Locale loc) {
        final String language = loc.getLanguage();
        final String country = loc.getCountry();
        if (language == null) {
            return null;
        } else if (country == null || country.length() == 0) {
            return language;
        } else {
            return language + '-' + country;
        }
    }

}
