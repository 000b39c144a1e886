package org.galteza.pdf2;

import java.util.AbstractList;

/**
* This class handles assets for the RichMedia configuration
*/
class Cassets extends AbstractList {
    /**
     * Name/file pairs are stored flat: entry n has its name at 2n and its file at 2n+1.
     */
    final PDFArray names;
    Cassets(PDFArray names) {
        this.names = names;
    }
    public void add(int pos, Object obj) {
        if (!(obj instanceof EmbeddedFile))
            throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
        EmbeddedFile file = (EmbeddedFile)obj;
        String filename = file.getName();
        pos *= 2;
        // The name goes in first and the file directly after it, keeping the pair layout.
        names.insert(pos++, new PDFString(filename, TextEncoding.UCS));
        names.insert(pos, file);
    }
    public Object get(int pos) {
        pos = pos * 2;
        PDFDictionary obj = names.getDictionary(pos+1);
        // Plain dictionaries are wrapped on first access and written back, so later calls return
        // the same EmbeddedFile.
        if (!(obj instanceof EmbeddedFile)) {
            obj = new EmbeddedFile(obj);
            names.set(pos+1, obj);
        }
        return obj;
    }
    public Object set(int pos, Object obj) {
        if (!(obj instanceof EmbeddedFile))
            throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
        EmbeddedFile file = (EmbeddedFile)obj;
        String filename = file.getName();
        int index = pos * 2;
        // Setting at or past the end appends via add and returns null instead of throwing.
        if (index >= names.size()) {
            add(pos, obj);
            return null;
        }
        names.set(index++, new PDFString(filename, TextEncoding.UCS));
        PDFObject old = names.get(index);
        names.set(index, file);
        return old;
    }
    public Object remove(int pos) {
        pos = pos * 2;
        // Both removals use the same index: the first removes the name, and the second removes and
        // returns the file.
        names.remove(pos);
        return names.remove(pos);

    }
    public int size() {
        // An odd trailing entry is not counted.
        return names.size() / 2;
    }
}
