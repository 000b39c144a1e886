/*
 * Presents a PDFArray of configuration dictionaries as a java.util.List whose reads and writes go
 * straight to that array. Reads wrap raw dictionaries and store the wrapper back, and replacing or
 * removing an element reads it first, so the element handed back already has the wrapper type.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view over the configurations PDFArray, so edits write straight through to it.
 */
class ConfigurationList extends AbstractList<AnnotationRichMedia.RichMediaConfiguration> {

    final PDFArray configurations;
    final AnnotationRichMedia media;

    ConfigurationList(final AnnotationRichMedia media, final PDFArray configurations) {
        this.media = media;
        this.configurations = configurations;
    }

    @Override
    public void add(final int index, final AnnotationRichMedia.RichMediaConfiguration configuration) {
        // AbstractList routes add(element) here with index size(), so appending also inserts into
        // the array.
        configurations.insert(index, configuration);
    }

    @Override
    public AnnotationRichMedia.RichMediaConfiguration get(final int index) {
        // Plain dictionaries are wrapped on first access and written back.
        PDFDictionary dict = configurations.getDictionary(index);
        // Once a slot holds a wrapper, this check fails, so later reads return that same object.
        if (!(dict instanceof AnnotationRichMedia.RichMediaConfiguration)) {
            dict = new AnnotationRichMedia.RichMediaConfiguration(dict);
            configurations.set(index, dict);
        }
        return (AnnotationRichMedia.RichMediaConfiguration)dict;
    }

    @Override
    public AnnotationRichMedia.RichMediaConfiguration set(final int index, final AnnotationRichMedia.RichMediaConfiguration configuration) {
        get(index);
        // The get just above wraps the old element first, so this cast of the displaced value
        // holds.
        return (AnnotationRichMedia.RichMediaConfiguration)configurations.set(index, configuration);
    }

    @Override
    public AnnotationRichMedia.RichMediaConfiguration remove(final int index) {
        get(index);
        // The earlier get guarantees the removed element is already wrapped, so the cast succeeds.
        return (AnnotationRichMedia.RichMediaConfiguration)configurations.remove(index);
    }

    @Override
    public int size() {
        // Each array entry is one list element.
        return configurations.size();
    }

}
