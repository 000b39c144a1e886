package org.galteza.pdf2;

import java.util.List;

/**
 * A widget annotation which delegates to its containing field.
 */
class FormFieldWidget extends WidgetAnnotation {

    private FormElement element;

    FormFieldWidget(FormElement element) {
        this.element = element;
        setField(element.getOwningField());
        // Runs after element is assigned, because dictionary access on this widget is delegated to
        // it.
        readStyles();
    }
    
    public FormElement getField() {
        return element;
    }
    
    void setField(FormElement element) {
        // The field is fixed by the constructor
    }
    
    /**
     * Not supported for this widget.
     */
    /* package */ PDFObject dereference() {
        throw new UnsupportedOperationException("How did you get here?");
    }

    /* package */ PDFObject put2(String key, PDFObject object) {
        // element is null once the widget is detached, and these reads then behave as if the
        // dictionary were empty.
        if (element==null)
            return null;
        return element.put2(key,object);
    }

    /* package */ void renameKey(String oldName,String newName) {
        element.renameKey(oldName,newName);
    }

    /* package */ PDFObject remove2(String key) {
        return element.remove2(key);
    }

    /* package */ PDFObject getRaw(String key) {
        return element.getRaw(key);
    }
    
    /* package */ PDFObject get2(String key) {
        if (element==null)
            return null;
        return element.get2(key);
    }

    /* package */ int size2() {
        return element==null ? 0 : element.size2();
    }

    /* package */ boolean containsKey2(String key) {
        if (element==null)
            return false;
        return element.containsKey2(key);
    }

    /* package */ PDFDictionary.EntryCursor cursor() {
        return element.cursor();
    }

    void clear() {
        element.clear();
    }
    
    /**
     * Moves the widget entries from the field into a new WidgetAnnotation,
     * puts that annotation in place of this one on its page and detaches
     * this widget from the field.
     */
    WidgetAnnotation toAnnotation() {
        WidgetAnnotation newannot = new WidgetAnnotation();
        // Taken before element is cleared at the end of this method.
        newannot.setField(getField());
        newannot.put2("Subtype", getEntry("Subtype"));
        // Each widget entry is copied to the new annotation and then removed from the field, so
        // the field keeps only its field-level entries.
        if (containsKey2("P")) { newannot.put2("P", get2("P")); remove2("P"); }
        if (containsKey2("M")) { newannot.put2("M", get2("M")); remove2("M"); }
        if (containsKey2("Rect")) { newannot.put2("Rect", get2("Rect")); remove2("Rect"); }
        if (containsKey2("F")) { newannot.put2("F", get2("F")); remove2("F"); }
        if (containsKey2("Border")) { newannot.put2("Border", get2("Border")); remove2("Border"); }
        if (containsKey2("BS"))  { newannot.put2("BS", get2("BS")); remove2("BS"); }
        if (containsKey2("AP")) { newannot.put2("AP", get2("AP")); remove2("AP"); }
        if (containsKey2("AS")) { newannot.put2("AS", get2("AS")); remove2("AS"); }
        if (containsKey2("C")) { newannot.put2("C", get2("C")); remove2("C"); }
        if (containsKey2("A")) { newannot.put2("A", get2("A")); remove2("A"); }
        if (containsKey2("H")) { newannot.put2("H", get2("H")); remove2("H"); }
        if (containsKey2("MK")) { newannot.put2("MK", get2("MK")); remove2("MK"); }
        remove2("Type");
        remove2("Subtype");
        if (containsKey2("AA")) {
            PDFDictionary oldaa = getDictionary("AA");
            PDFDictionary newaa = new PDFDictionary();
            PDFDictionary.EntryCursor e = oldaa.cursor();
            while (e.next()) {
                String key = e.getKey();
                // The K, F, V and C triggers stay with the field. All other actions move to the
                // new annotation and are removed through the cursor while iterating.
                if (!key.equals("K") && !key.equals("F") && !key.equals("V") && !key.equals("C")) {
                    newaa.put2(key, e.getObject());
                    e.remove4();
                }
            }
            // An empty action dictionary is never added, and the field's own one is dropped once
            // it is emptied.
            if (!newaa.isEmpty2()) {
                newannot.put2("AA", newaa);
            }
            if (oldaa.isEmpty2()) {
                remove2("AA");
            }
        }
        if (newannot.getPage() != null) {
            List annotations = newannot.getPage().getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                // Matched by identity, and only the first occurrence is replaced.
                if (annotations.get(i) == this) {
                    annotations.set(i, newannot);
                    break;
                }
            }
        }
        // Cleared last, since every read and removal above is delegated to element.
        element = null;
        return newannot;
    }

    /**
     * Removes the same widget entries and triggers as toAnnotation, but without keeping them in a
     * new annotation.
     */
    void cleanUp() {
        remove2("Type");
        remove2("Subtype");
        remove2("P");
        remove2("M");
        remove2("Rect");
        remove2("F");
        remove2("Border");
        remove2("BS");
        remove2("AP");
        remove2("AS");
        remove2("C");
        remove2("A");
        remove2("H");
        remove2("MK");
        if (containsKey2("AA")) {
            getDictionary("AA").remove2("K");
            getDictionary("AA").remove2("F");
            getDictionary("AA").remove2("V");
            getDictionary("AA").remove2("C");
            if (getDictionary("AA").size2()==0) {
                remove2("AA");
            }
        }
        element = null;
    }
    
}
