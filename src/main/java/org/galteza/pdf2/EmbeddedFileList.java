/*
 * Presents a PDF array of alternating name strings and file dictionaries as a list of
 * EmbeddedFile, with list index i stored at array slots 2i and 2i+1; every change writes straight
 * to that array.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

class EmbeddedFileList extends AbstractList<EmbeddedFile> {

    final PDFArray names;
    final AnnotationRichMedia media;

    EmbeddedFileList(final AnnotationRichMedia media, final PDFArray names) {
        this.media = media;
        this.names = names;
    }

    @Override
    public void add(final int index, final EmbeddedFile file) {
        final String name = file.getName();
        // For index 3 the name goes into slot 6 and the file into slot 7.
        int pos = 2 * index;
        names.insert(pos++, new PDFString(name,TextEncoding.UCS));
        names.insert(pos, file);
    }

    @Override
    public EmbeddedFile get(final int index) {
        final int pos = 2 * index;
        PDFDictionary dict = names.getDictionary(pos+1);
        // A plain dictionary is wrapped once and stored back, so later calls return the same
        // object.
        if (!(dict instanceof EmbeddedFile)) {
            dict = new EmbeddedFile(dict);
            names.set(pos+1, dict);
        }
        return (EmbeddedFile)dict;
    }

    @Override
    public EmbeddedFile set(final int index, final EmbeddedFile file) {
        final String name = file.getName();
        int pos = 2 * index;
        // An index past the end appends instead, returning null.
        if (pos >= names.size()) {
            add(index, file);
            return null;
        }
        names.set(pos++, new PDFString(name,TextEncoding.UCS));
        PDFObject obj = names.set(pos, file);
        obj = (obj instanceof EmbeddedFile) ? obj : new EmbeddedFile((PDFDictionary)obj);
        return (EmbeddedFile)obj;
    }

    @Override
    public EmbeddedFile remove(final int index) {
        final int pos = 2 * index;
        // Removing the same slot twice drops the name, then the file that shifted into its place.
        names.remove(pos);
        PDFObject obj = names.remove(pos);
        obj = (obj instanceof EmbeddedFile) ? obj : new EmbeddedFile((PDFDictionary)obj);
        return (EmbeddedFile)obj;
    }

    @Override
    public int size() {
        // Seven entries give three files.
        return names.size() / 2;
    }

}
