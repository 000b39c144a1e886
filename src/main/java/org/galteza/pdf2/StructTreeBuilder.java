/*
 * Builds a PDF logical structure tree from tags opened and closed on a canvas. beginTag creates a
 * StructElem that carries a marked-content reference with a fresh MCID, hangs it under the
 * innermost open element or the root, and writes a BDC operator to the canvas; endTag pops the
 * element and writes EMC, so calls must nest and balance. A builder is made for a page, a canvas
 * or the document root. mergeFrom and copyChildren graft another builder's elements into this one,
 * startPage stamps page references on every node, linkParentTree fills the root's parent number
 * tree, and buildStructTree completes the root dictionary.
 */
package org.galteza.pdf2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.galteza.util.IdentityMap;

/**
 * Helper class for putting the structure tree together
 * from the tags opened and closed on a canvas.
 */
final class StructTreeBuilder {
    /**
     * Root node of this builder's tree; elements opened with no enclosing tag become its kids.
     */
    private final StructElement root = new StructElement("StructTreeRoot",null);
    /**
     * Parent tree keyed by zero-based page index; only builders from forRoot have one, so
     * linkParentTree needs such a builder.
     */
    private final NumberTree parentTree;
    private final boolean canvasMode,pageMode;
    /**
     * Elements opened by beginTag and not yet closed, innermost on top.
     */
    private Stack tagStack;
    private PDFCanvas canvas;
    /**
     * mcid is this builder's own MCID counter; sharedMcid is static and so counts across all
     * builders in the JVM.
     */
    private int mcid;
    private static int sharedMcid;
    /**
     * used becomes true once a tag has been begun or children have been copied in; dirty is only
     * stored here and cleared by startPage.
     */
    private boolean dirty, used;

    static StructTreeBuilder forPage(PDFCanvas canvas) {
        return new StructTreeBuilder(canvas,"Page");
    }

    static StructTreeBuilder forCanvas(PDFCanvas canvas) {
        return new StructTreeBuilder(canvas,"Canvas");
    }

    static StructTreeBuilder forRoot() {
        return new StructTreeBuilder(null,"Root");
    }

    private StructTreeBuilder(PDFCanvas canvas, String type) {
        this.canvas = canvas;
        tagStack = new Stack();
        if ("Page".equals(type)) {
            parentTree = null;
            canvasMode = false;
            pageMode = true;
        } else if ("Canvas".equals(type)) {
            parentTree = null;
            canvasMode = true;
            pageMode = false;
        } else if ("Root".equals(type)) {
            parentTree = new NumberTree();
            canvasMode = pageMode = false;
        } else {
            throw new IllegalArgumentException(type);
        }
    }

    boolean supportsMarking() {
        return true;
    }

    /**
     * Verify the structure tree is consistent, fix it where
     * possible and return the StructTree.
     */
    PDFDictionary buildStructTree(PDF pdf) {
        // Elements with an ID entry are indexed in a name tree, which is added as IDTree only when
        // at least one ID exists.
        NameTree nt = new NameTree();
        root.registerIds(nt);
        if (!nt.isEmpty())
            root.put("IDTree", nt);
        PDFDictionary roote = pdf.getDictionary("Root");
        // finish fills default S and T entries, removes empty K arrays and points each element's P
        // at its parent.
        root.finish(roote);
        root.put("ParentTree",parentTree);
        // Parent-tree keys run from 0 to page count minus 1, so the next free key equals the page
        // count.
        root.put("ParentTreeNextKey", PDFNumber.valueOf(pdf.getNumberOfPages()));
        return root;
    }

    /**
     * For example, a canvas builder with sharedMcid at 5 returns 5 and leaves it at 6; a page
     * builder whose own counter is 0 then returns 0 and moves sharedMcid to 7.
     */
    private int nextMcid() {
        // Canvas builders number from the shared counter; the others keep
        // their own count but still advance the shared one
        if (canvasMode) {
            return sharedMcid++;
        }
        sharedMcid++;
        return mcid++;
    }

    final boolean getDirty() {
        return dirty;
    }

    final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    final boolean getUsed() {
        return used;
    }

    /**
     * Appends to the ActualText of the innermost open element; does nothing when no tag is open or
     * the text is empty.
     */
    void appendText(String text, Locale locale) {
        if (tagStack.size() > 0 && text.length() > 0) {
            // Newlines become spaces, so ActualText stays a single line.
            text = text.replace('\n',' ');
            StructElement se = (StructElement)tagStack.peek();
            PDFString ps = se.getPDFString("ActualText");
            if (ps != null) {
                String old = ps.decode(TextEncoding.UCS);
                text = old + text;
            }
            ps = new PDFString(text, TextEncoding.UCS);
            se.put("ActualText", ps);
            if (locale != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(locale.getLanguage().toUpperCase());
                if (locale.getCountry().length() > 0) {
                    sb.append("-");
                    sb.append(locale.getCountry().toUpperCase());
                }
                // Only two-letter languages with or without a two-letter country are kept: en_US
                // gives "EN-US" (5 characters) and en gives "EN", while a three-letter language
                // gives 3 or 6 characters and no Lang is set.
                if (sb.length() == 2 || sb.length() == 5) {
                    se.put("Lang", new PDFString(sb.toString(), TextEncoding.UCS));
                }
            }
        }
    }

    /**
     * Each element gets a new MCID from nextMcid, and its marked-content reference is both
     * remembered as its stream and added as its first kid.
     */
    void beginTag(final String tag, Map attributes) {
        if (canvas == null)
            throw new IllegalStateException("No Canvas");
        used = true;
        StructElement se = new StructElement("StructElem",tag);
        PDFDictionary mcr = newMarkedContentRef(nextMcid());
        se.setStream(mcr);
        se.addKid(mcr);
        se.setAttributes(attributes);

        // The parent is chosen before the push, so the element nests under the tag that was open
        // before it.
        StructElement parent = tagStack.isEmpty() ? root : (StructElement)tagStack.peek();
        tagStack.push(se);
        parent.addKid(se);
        if (se.getAttributes() != null) {
            PDFArray arr = new PDFArray(1);
            Iterator it = se.getAttributes().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry me = (Map.Entry)it.next();
                String key = (String)me.getKey();
                String value = (String)me.getValue();
                // Of the attributes, only S and T become names and ID becomes a string; other keys
                // stay in the copied map but are not written into the element.
                if (key.equals("S") || key.equals("T")) {
                    se.put(key, new PDFName(value));
                } else if (key.equals("ID")) {
                    se.put(key, new PDFString(value, TextEncoding.PDF_2));
                }
            }
            if (arr.size() > 0) {
                se.put("A",arr);
            }
        }
        // The canvas receives "/Type <</MCID n>> BDC", where the type is the S attribute if given,
        // else the tag name.
        int mcid = getMcid(se.getStream());
        canvas.writeObject((PDFObject)new PDFName(se.getStructType()));
        canvas.writeString("<</MCID "+mcid+">> BDC\n");
        // For canvas and root builders, Stm on the marked-content reference points at the canvas
        // whose stream holds the content.
        if (!pageMode) {
            se.getStream().put("Stm", canvas);
        }
    }

    void endTag() {
        if (canvas == null)
            throw new IllegalStateException("No Canvas");
        // Closing a tag with none open throws instead of writing an unmatched EMC.
        if (tagStack.isEmpty())
            throw new IllegalStateException("endTag not matched with beginTag");
        StructElement se = (StructElement)tagStack.pop();
        canvas.writeString("EMC\n");
    }

    /**
     * The source builder must have every tag closed before it is merged.
     */
    void mergeFrom(StructTreeBuilder stb) {
        if (stb.tagStack.size() > 0)
            throw new IllegalStateException("beginTag not matched with endTag");
        copyChildren(stb);
    }

    /**
     * Does nothing unless the source builder was used. Otherwise each top-level element of the
     * source is copied under this builder's innermost open element or, with none open, under the
     * root, and this builder is marked used.
     */
    void copyChildren(StructTreeBuilder stb) {
        if (stb.getUsed()) {
            StructElement target = null;
            if (tagStack.size() > 0) {
                target = (StructElement)tagStack.peek();
            } else if (stb.getUsed()) {
                target = root;
            }
            if (target != null) {
                PDFArray arr = stb.root.getKids();
                // One IdentityMap is passed to every copy made in this merge.
                IdentityMap identitymap = new IdentityMap();
                for (int i=0;i<arr.size();i++) {
                    target.addKid((StructElement)((StructElement)arr.get(i)).copy(identitymap));
                }
            }
            used = true;
        }
    }

    /**
     * Start a new page: clear the dirty flag and set the
     * page reference on all nodes of the tree.
     */
    void startPage(PDFPage page) {
        dirty = false;
        root.setPage(page);
    }

    /**
     * Walks the whole tree, adding each element that has a page to that page's entry in the parent
     * tree.
     */
    void linkParentTree() {
        root.assignParents(parentTree);
    }

    /**
     * A node of the structure tree: either the StructTreeRoot or a StructElem.
     */
    private static class StructElement extends PDFDictionary {
        private String tagName;
        private Map attributes;
        private PDFDictionary stream;

        StructElement(String type, String tag) {
            super(type);
            markIndirect();
            tagName = tag;
        }

        PDFDictionary getStream() {
            return stream;
        }

        void setStream(PDFDictionary mcr) {
            stream = mcr;
        }

        void addKid(PDFDictionary child) {
            getKids().add(child);
        }

        void setAttributes(Map attr) {
            attributes = attr == null ? null : new HashMap(attr);
        }

        Map getAttributes() {
            return attributes;
        }

        /**
         * Creates and stores an empty K array on first use, so callers never get null.
         */
        final PDFArray getKids() {
            PDFArray arr = getArray("K");
            if (arr == null) {
                arr = new PDFArray(1);
                put("K",arr);
            }
            return arr;
        }

        /**
         * The copy keeps every entry except K, which is rebuilt: marked-content references are
         * dereferenced and shared with the source, while other kids are deep-copied through imap.
         */
        @Override
        PDFObject copy(IdentityMap imap) {
            StructElement se = new StructElement("StructElem", tagName);
            se.putAll(this);
            se.remove("K");
            PDFArray src = getKids();
            PDFArray dst = se.getKids();
            for (int i=0;i<src.size();i++) {
                PDFDictionary oe = src.getDictionary(i);
                PDFDictionary nodec;
                if (isMarkedContentRef(oe)) {
                    nodec = (PDFDictionary)oe.dereference();
                } else {
                    nodec = (PDFDictionary)oe.deepCopy(imap);
                }
                dst.add(nodec);
            }
            return se;
        }

        /**
         * The structure type is the S entry if present, then the tag name, then "P".
         */
        final String getStructType() {
            return containsKey("S") ? getName("S").getName() : (tagName != null ? tagName : "P");
        }

        /**
         * Page numbers are one-based and keys zero-based: an element on page 3 is added to the
         * array at key 2. The first element for a page creates that array and sets StructParents
         * on the page; the contains check keeps an element from being listed twice.
         */
        final void assignParents(NumberTree parentTree) {
            PDFPage page = (PDFPage)get("Pg");
            if (page != null) {
                int num = page.getPageNumber() - 1;
                PDFArray arr = parentTree.getArray(num);
                if (arr == null) {
                    arr = new PDFArray(8);
                    arr.markIndirect();
                    parentTree.setValue(num, arr);
                    page.put("StructParents", PDFNumber.valueOf(num));
                }
                if (!arr.contains(this)) {
                    arr.add(this);
                }
            }
            PDFArray kids = getKids();
            for (int i=0;i<kids.size();i++) {
                PDFObject ob = kids.get(i);
                if (ob instanceof StructElement) {
                    ((StructElement)ob).assignParents(parentTree);
                }
            }
        }

        /**
         * IDs are decoded as UCS text to key the name tree; the search goes through all
         * StructElement descendants.
         */
        final void registerIds(NameTree tree) {
            PDFString id = getPDFString("ID");
            if (id != null) {
                tree.put(id.decode(TextEncoding.UCS), this);
            }
            PDFArray arr = getKids();
            for (int i=0;i<arr.size();i++) {
                PDFDictionary d = arr.getDictionary(i);
                if (d instanceof StructElement) {
                    ((StructElement)d).registerIds(tree);
                }
            }
        }

        /**
         * Runs depth first; the defaults apply only to StructElem nodes, so the root itself gets
         * no S or T.
         */
        final void finish(PDFDictionary roote) {
            PDFArray kids = getKids();
            if (kids.size() == 0)
                remove("K"); // Delete empty array
            // S falls back to the tag name and then to "P", matching getStructType.
            if (getName("Type").equals("StructElem")) {
                if (tagName != null && !containsKey("T")) {
                    b("T", new PDFString(tagName, TextEncoding.UCS));
                }
                if (!containsKey("S")) {
                    if (tagName != null) {
                        put("S", new PDFName(tagName));
                    } else {
                        put("S",new PDFName("P"));
                    }
                }
            }
            for (int i=0;i<kids.size();i++) {
                PDFDictionary kid = kids.getDictionary(i);
                if (kid instanceof StructElement) {
                    ((StructElement)kid).finish(roote);
                    kid.put("P",this); // Canonicalize parent reference
                }
            }
        }

        /**
         * Ensure all nodes have the correct page reference.
         *
         * @param page the page
         */
        void setPage(PDFPage page) {
            PDFArray arr = getKids();
            for (int i=0;i<arr.size();i++) {
                PDFDictionary kid = arr.getDictionary(i);
                kid.put("Pg",page);
                if (kid instanceof StructElement) {
                    ((StructElement)kid).setPage(page);
                }
            }
        }
    }

    static void setMcid(PDFDictionary d, int mcid) {
        d.put("MCID", PDFNumber.valueOf(mcid));
    }

    /**
     * Reads the MCID number of a marked-content reference dictionary.
     */
    static int getMcid(PDFDictionary d) {
        return d.getNumber("MCID").intValue();
    }

    static PDFDictionary newMarkedContentRef(int mcid) {
        PDFDictionary mcr = new PDFDictionary("MCR");
        StructTreeBuilder.setMcid(mcr, mcid);
        return mcr;
    }

    /**
     * A dictionary counts as a marked-content reference when its Type name is "MCR", as set by
     * newMarkedContentRef.
     */
    static boolean isMarkedContentRef(PDFDictionary mcr) {
        return mcr.getName("Type").equals("MCR");
    }
}
