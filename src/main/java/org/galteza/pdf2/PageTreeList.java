/*
 * Presents the pages under a PDF Pages tree as an indexed list. Each Pages node holds a Kids array
 * of PDFPage leaves and nested Pages nodes plus a Count of the leaves beneath it. locatePage uses
 * those counts to walk from the root to the node and Kids index for a list position. The
 * constructor first repairs Count and Parent across the tree; add and remove then keep them exact
 * by adjusting Count on every ancestor, and remove drops any non-root node left empty. A page
 * already in this document is taken out of its old place before being inserted again.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view of a PDF page tree. Adding, setting or removing pages
 * keeps the "Count" and "Parent" entries of the Pages nodes up to date.
 */
class PageTreeList extends AbstractList {
    /**
     * Root Pages node; its Count is the list size.
     */
    private final PDFDictionary root;

    PageTreeList(PDFDictionary root) {
        this.root = root;
        rebuildCounts(null, root);
    }

    PDFDictionary getRoot() {
        return root;
    }

    // Recalculate page counts, and remove any invalid objects.
    private int rebuildCounts(PDFDictionary parent, PDFDictionary kid) {
        // Depth-first: each node's Count becomes the number of PDFPage leaves under it, and that
        // total is returned to the caller.
        int count = 0;
        PDFArray kids = kid.getArray("Kids");
        // Rotate is removed from every Pages node visited.
        kid.remove("Rotate");
        for(int i=0;i<kids.size();i++) {
            if (!(kids.get(i) instanceof PDFPage)) {
                PDFDictionary subkid = kids.getDictionary(i);
                if (subkid.containsKey("Type") && subkid.getName("Type").equals("Pages")) {
                    count += rebuildCounts(kid, subkid);
                }
                else {
                    PDF.reportWarning("PD7","Removing invalid page object "+subkid);
                    // i-- keeps the loop on the kid that moved into the removed slot.
                    kids.remove(i--);
                }
            }
            else {
                count++;
            }
        }
        // Parent is rewritten only when it differs from the node that holds this kid; the root is
        // left alone.
        if (parent!=null && parent!=kid.getDictionary("Parent")) {
            kid.put("Parent", parent);
        }
        // Count is replaced only when missing or wrong.
        if (!kid.containsKey("Count") || count != kid.getNumber("Count").getInt()) {
            kid.put("Count", new PDFNumber(count));
        }
        return count;
    }

    public int size() {
        return root.getNumber("Count").getInt();
    }

    public Object get(int i) {
        if (i>=0 && i < size()) {
            PDFDictionary[] parent = new PDFDictionary[1];
            // locatePage turns the list index into an index within parent[0]'s Kids.
            i = locatePage(i, parent);
            return parent[0].getArray("Kids").get(i);
        }
        else {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
        }
    }

    public Object set(int i, Object obj) {
        if (i < 0 || i >= size()) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
        }
        checkPage(obj);
        PDF kidpdf = ((PDFPage)obj).getDocument();
        // A page of this document is first removed from its current place, which can shrink the
        // list by one, so the last index is rejected up front since it may no longer exist.
        if (kidpdf == root.getDocument()) {
            if (i + 1 == size()) {
                throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
            }
            remove(obj);
        }
            
        PDFDictionary[] parent = new PDFDictionary[1];
        i = locatePage(i, parent);
        PDFObject oldobj = parent[0].getArray("Kids").set(i, (PDFObject)obj);
        // The replaced entry may be an indirect reference; it is resolved so the caller gets the
        // page itself.
        if (oldobj instanceof IndirectReference) {
            oldobj = ((IndirectReference)oldobj).resolve();
        }
        attachPage((PDFPage)obj, parent[0], kidpdf);
        releasePage((PDFPage)oldobj);
        return oldobj;
    }

    public void add(int i, Object obj) {
        if (i < 0 || i > size()) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
        }
        checkPage(obj);
        PDF kidpdf = ((PDFPage)obj).getDocument();
        if (kidpdf == root.getDocument()) {
            // After the removal an index past the new end falls back to append. Example: size 5,
            // add(5, page at index 2) removes it, size becomes 4, and the page goes in at index 4.
            if (remove(obj) && i > size()) {
                i = size();
            }
        }

        PDFDictionary[] parents = new PDFDictionary[1];
        int index = locatePage(i, parents);
        parents[0].getArray("Kids").insert(index, (PDFObject)obj);
        attachPage((PDFPage)obj, parents[0], kidpdf);
        // Count rises by one on the node that received the page and on each ancestor up to the
        // root, whose Parent is null.
        do {
            parents[0].put("Count", new PDFNumber(parents[0].getNumber("Count").getInt() + 1));
            parents[0] = parents[0].getDictionary("Parent");
        } while(parents[0] != null);
    }

    public Object remove(int i) {
        try {
        if (i < 0 || i >= size()) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
        }
        PDFDictionary[] parents = new PDFDictionary[1];
        int index = locatePage(i, parents);
        Object obj = parents[0].getArray("Kids").remove(index);
        if (obj instanceof IndirectReference) {
            obj = ((IndirectReference)obj).resolve();
        }
        PDFPage page = (PDFPage)obj;
        do {
            int pages = parents[0].getNumber("Count").getInt() - 1;
            parents[0].put("Count", new PDFNumber(pages));
            // A non-root node whose Count reaches 0 is unlinked from its parent's Kids by
            // identity; the walk then moves to that parent, whose Count drops on the next pass.
            if (pages == 0 && parents[0].getDictionary("Parent")!=null) {
                PDFDictionary child = parents[0];
                parents[0] = parents[0].getDictionary("Parent");
                PDFArray kids = parents[0].getArray("Kids");
                for(int j=0;j<kids.size();j++) {
                    if (kids.get(j) == child) {
                        kids.remove(j);
                        child = null;
                        break;
                    }
                }
                if (child!=null) {
                    throw new IllegalStateException("Can't find kid!");
                }
            }
            else {
                parents[0] = parents[0].getDictionary("Parent");
            }
        } while(parents[0] != null);
        releasePage(page);
        return page;
        } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void checkPage(Object obj) {
        if (obj == null) {
            throw new NullPointerException("Cannot add null to page List");
        }
        else if (!(obj instanceof PDFPage)) {
            throw new ClassCastException("Can only add PDFPage objects to page list");
        }
        else if (((PDFPage)obj).getName("Type").equals("Template")) {
            throw new ClassCastException("Cannot add Templates to a page list - clone it first");
        }
    }

    private void attachPage(PDFPage obj, PDFDictionary newparent, PDF srcdoc) {
        PDF destdoc = root.getDocument();
        // A page whose getPDF is null hands its output profile features to this document, and its
        // Resources get the document's shared Fonts dictionary, created on first need and kept as
        // an info value.
        if (obj.getPDF() == null) {
            destdoc.getBasicOutputProfile().setFeaturesFrom(obj.getOutputProfile());
            if (!obj.getOrCreateDictionary("Resources").hasExtra("Fonts")) {
                PDFDictionary fonts = (PDFDictionary)destdoc.getInfoValue("Fonts");
                if (fonts==null) {
                    fonts = new PDFDictionary();
                    destdoc.setInfoValue("Fonts", fonts);
                }
                obj.getOrCreateDictionary("Resources").putExtra("Fonts", fonts);
            }
        }
        // Parent always points at the node that now lists the page.
        obj.put("Parent", newparent);
    }

    private void releasePage(PDFPage obj) {
    }

    // Finds the Pages node holding the page at pos, stores it in parent[0]
    // and returns the index of that page in the node's Kids
    private int locatePage(int pos, PDFDictionary[] parent) {

        // Example: root Kids [page, node with Count 3, page], Count 5, pos 2: the first page takes
        // pos to 1 and the node's Count 3 exceeds 1, so the walk enters it with pos 1; pos 5 runs
        // off the end and returns 3, the append slot.
        PDFDictionary obj = root;
        do {
            parent[0] = obj;
            PDFArray kids = obj.getArray("Kids");
            int kidonly = kids.size();
            // When Kids length equals Count, kid number pos is taken directly, and a Pages node
            // there is entered at position 0.
            if (kidonly == obj.getNumber("Count").getInt()) {
                if (pos != kidonly) {
                    PDFDictionary kid = kids.getDictionary(pos);
                    if (kid instanceof PDFPage) {
                        return pos;
                    }
                    else {
                        obj = kid;
                        pos = 0;
                    }
                }
				else {
					return kidonly; // to support add-at-end
				}
            }
            else {
                int i = 0;
                for(;i<kidonly;i++) {
                    PDFDictionary kid = kids.getDictionary(i);
                    if (kid instanceof PDFPage) {
                        if (pos-- ==0) 
                            return i;
                    }
                    else {
                        // A nested node is entered only if the position falls inside its Count;
                        // otherwise its pages are skipped.
                        int subcount = kid.getNumber("Count").getInt();
                        if (subcount > pos) {
                            obj = kid;
                            break;
                        }
                        else {
                            pos -= subcount;
                        }
                    }
                }
                if (i == kidonly) {
                    return kidonly; // To support add-at-end
                }
            }
        } while(pos >= 0);
        throw new IllegalStateException();
    }

}
