package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view over the instances PDFArray, so edits write straight through to it.
 */
class InstanceList extends AbstractList<AnnotationRichMedia.Instance> {

    final PDFArray instances;
    final AnnotationRichMedia.Configuration configuration;

    InstanceList(final AnnotationRichMedia.Configuration configuration, final PDFArray instances) {
        this.configuration = configuration;
        this.instances = instances;
    }

    @Override
    public void add(final int index, final AnnotationRichMedia.Instance instance) {
        instances.add(instance);
    }

    @Override
    public AnnotationRichMedia.Instance get(final int index) {
        // Plain dictionaries are wrapped on first access and written back, so later calls return
        // the same object.
        TypedDictionary dict = instances.getDictionary(index);
        if (!(dict instanceof AnnotationRichMedia.Instance)) {
            dict = new AnnotationRichMedia.Instance(dict);
            instances.set(index, dict);
        }
        return (AnnotationRichMedia.Instance)dict;
    }

    @Override
    public AnnotationRichMedia.Instance set(final int index, final AnnotationRichMedia.Instance instance) {
        get(index);
        return (AnnotationRichMedia.Instance)instances.set(index, instance);
    }

    @Override
    public AnnotationRichMedia.Instance remove(final int index) {
        get(index);
        return (AnnotationRichMedia.Instance)instances.remove(index);
    }

    @Override
    public int size() {
        return instances.size();
    }

}
