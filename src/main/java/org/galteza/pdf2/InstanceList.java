/*
 * Presents a PDFArray of instance dictionaries as a java.util.List whose edits go straight to that
 * array. Reads wrap raw dictionaries and store the wrapper back, and replacing or removing an
 * element reads it first, so the element handed back always has the wrapper type.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view over the instances PDFArray, so edits write straight through to it.
 */
class InstanceList extends AbstractList<AnnotationRichMedia.RichMediaInstance> {

    final PDFArray instances;
    final AnnotationRichMedia.RichMediaConfiguration configuration;

    InstanceList(final AnnotationRichMedia.RichMediaConfiguration configuration, final PDFArray instances) {
        this.configuration = configuration;
        this.instances = instances;
    }

    @Override
    public void add(final int index, final AnnotationRichMedia.RichMediaInstance instance) {
        // AbstractList routes add(element) here with index size(), so appending inserts too.
        instances.insert(index, instance);
    }

    @Override
    public AnnotationRichMedia.RichMediaInstance get(final int index) {
        // Plain dictionaries are wrapped on first access and written back, so later calls return
        // the same object.
        PDFDictionary dict = instances.getDictionary(index);
        // After the first wrap this check fails, so nothing is rewrapped.
        if (!(dict instanceof AnnotationRichMedia.RichMediaInstance)) {
            dict = new AnnotationRichMedia.RichMediaInstance(dict);
            instances.set(index, dict);
        }
        return (AnnotationRichMedia.RichMediaInstance)dict;
    }

    @Override
    public AnnotationRichMedia.RichMediaInstance set(final int index, final AnnotationRichMedia.RichMediaInstance instance) {
        get(index);
        // The preceding get wraps the old element, so casting the displaced value is valid.
        return (AnnotationRichMedia.RichMediaInstance)instances.set(index, instance);
    }

    @Override
    public AnnotationRichMedia.RichMediaInstance remove(final int index) {
        get(index);
        // The earlier get ensures the removed element is wrapped before the cast.
        return (AnnotationRichMedia.RichMediaInstance)instances.remove(index);
    }

    @Override
    public int size() {
        // Each array entry is one element.
        return instances.size();
    }

}
