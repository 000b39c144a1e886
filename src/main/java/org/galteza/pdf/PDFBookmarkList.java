package org.galteza.pdf;

import java.util.AbstractList;
import java.util.List;

/**
 * The list of the bookmarks below a bookmark: a view of the org.galteza.pdf2 list, whose
 * elements are wrapped on the way out and unwrapped on the way in.
 */
class PDFBookmarkList extends AbstractList {

    private final List list;

    PDFBookmarkList(List list) {
        this.list = list;
    }

    public Object get(int index) {
        return PDFWrapper.wrap(list.get(index));
    }

    public int size() {
        return list.size();
    }

    public Object set(int index, Object bookmark) {
        return PDFWrapper.wrap(list.set(index, ((PDFBookmark)bookmark).getLibraryObject()));
    }

    public void add(int index, Object bookmark) {
        list.add(index, ((PDFBookmark)bookmark).getLibraryObject());
    }

    public Object remove(int index) {
        return PDFWrapper.wrap(list.remove(index));
    }
}
