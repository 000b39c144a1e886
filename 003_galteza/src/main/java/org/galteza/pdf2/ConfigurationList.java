package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view over the configurations PDFArray, so edits write straight through to it.
 */
class ConfigurationList extends AbstractList<AnnotationRichMedia.Configuration> {

    final PDFArray configurations;
    final AnnotationRichMedia media;

    ConfigurationList(final AnnotationRichMedia media, final PDFArray configurations) {
        this.media = media;
        this.configurations = configurations;
    }

    @Override
    public void add(final int index, final AnnotationRichMedia.Configuration configuration) {
        configurations.add(configuration);
    }

    @Override
    public AnnotationRichMedia.Configuration get(final int index) {
        // Plain dictionaries are wrapped on first access and written back.
        TypedDictionary dict = configurations.getDictionary(index);
        if (!(dict instanceof AnnotationRichMedia.Configuration)) {
            dict = new AnnotationRichMedia.Configuration(dict);
            configurations.set(index, dict);
        }
        return (AnnotationRichMedia.Configuration)dict;
    }

    @Override
    public AnnotationRichMedia.Configuration set(final int index, final AnnotationRichMedia.Configuration configuration) {
        get(index);
        return (AnnotationRichMedia.Configuration)configurations.set(index, configuration);
    }

    @Override
    public AnnotationRichMedia.Configuration remove(final int index) {
        get(index);
        return (AnnotationRichMedia.Configuration)configurations.remove(index);
    }

    @Override
    public int size() {
        return configurations.size();
    }

}
