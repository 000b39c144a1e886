package org.galteza.pdf2;

import java.util.AbstractList;

/**
* This class handles Configuration content for the RichMedia configuration
*/
class Cconfigurations extends AbstractList {
    final PDFArray configs;
    Cconfigurations(PDFArray configs) {
        this.configs = configs;
    }
    public void add(int pos, Object obj) {
        if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration))
            throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
        // pos is ignored, so new configurations are always appended at the end.
        configs.add((PDFObject)obj);
    }
    public Object get(int pos) {
        PDFDictionary obj = (PDFDictionary)configs.get(pos);
        // Plain dictionaries are wrapped on first access and stored back in place of the original.
        if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration)) {
            obj = new AnnotationRichMedia.RichMediaConfiguration(obj);
            configs.set(pos, obj);
        }
        return obj;
    }
    public Object set(int pos, Object obj) {
        if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration))
            throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
        // The return value is whatever the underlying array's set returns.
        return configs.set(pos, (PDFObject)obj);
    }
    public Object remove(int pos) {
        return configs.remove(pos);
    }
    public int size() {
        return configs.size();
    }
}
