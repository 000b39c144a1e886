/*
 * Represents a widget merged with its form field, forwarding every dictionary operation to the
 * field so both share one dictionary. The constructor fixes the field; toAnnotation and cleanUp
 * later separate the widget entries from it and set the field to null. After that, the
 * null-guarded methods (put, get, size, containsKey) return null, 0 or false instead of touching a
 * field.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * A widget annotation which delegates to its containing field.
 */
class FormFieldWidget extends WidgetAnnotation {

    /**
     * Backs all dictionary access; becomes null once toAnnotation or cleanUp has run.
     */
    private FormElement element;

    FormFieldWidget(FormElement element) {
        this.element = element;
        setField(element);
        readStyles();
    }
    
    public FormElement getField() {
        return element;
    }
    
    /**
     * Left empty so later calls cannot replace the field; only the constructor assigns element.
     */
    void setField(FormElement element) {
        // The field is fixed by the constructor
    }
    
    /**
     * Not supported for this widget.
     */
    /* package */ PDFObject shallowCopy() {
        throw new UnsupportedOperationException("How did you get here?");
    }

    /* package */ PDFObject put(String key, PDFObject object) {
        // Guards the detached state, when element is null.
        if (element==null)
            return null;
        return element.put(key,object);
    }

    /* package */ void renameKey(String oldName,String newName) {
        element.renameKey(oldName,newName);
    }

    /* package */ PDFObject remove(String key) {
        return element.remove(key);
    }

    /* package */ PDFObject getRaw(String key) {
        return element.getRaw(key);
    }
    
    /* package */ PDFObject get(String key) {
        if (element==null)
            return null;
        return element.get(key);
    }

    /* package */ int size() {
        return element==null ? 0 : element.size();
    }

    /* package */ boolean containsKey(String key) {
        if (element==null)
            return false;
        return element.containsKey(key);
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
        // The new annotation is linked to the same field, so the field ends up as its parent.
        WidgetAnnotation newannot = new WidgetAnnotation();
        newannot.setField(getField());
        // Subtype is copied but removed only at the end, together with Type.
        newannot.put("Subtype", get("Subtype"));
        // Each widget key present is moved: copied to the new annotation, then removed from the
        // field, so the field keeps only field-level entries.
        if (containsKey("P")) { newannot.put("P", get("P")); remove("P"); }
        if (containsKey("M")) { newannot.put("M", get("M")); remove("M"); }
        if (containsKey("Rect")) { newannot.put("Rect", get("Rect")); remove("Rect"); }
        if (containsKey("F")) { newannot.put("F", get("F")); remove("F"); }
        if (containsKey("Border")) { newannot.put("Border", get("Border")); remove("Border"); }
        if (containsKey("BS"))  { newannot.put("BS", get("BS")); remove("BS"); }
        if (containsKey("AP")) { newannot.put("AP", get("AP")); remove("AP"); }
        if (containsKey("AS")) { newannot.put("AS", get("AS")); remove("AS"); }
        if (containsKey("C")) { newannot.put("C", get("C")); remove("C"); }
        if (containsKey("A")) { newannot.put("A", get("A")); remove("A"); }
        if (containsKey("H")) { newannot.put("H", get("H")); remove("H"); }
        if (containsKey("MK")) { newannot.put("MK", get("MK")); remove("MK"); }
        remove("Type");
        remove("Subtype");
        if (containsKey("AA")) {
            PDFDictionary oldaa = getDictionary("AA");
            PDFDictionary newaa = new PDFDictionary();
            PDFDictionary.EntryCursor e = oldaa.cursor();
            while (e.next()) {
                String key = e.getKey();
                // K, F, V and C are field triggers and stay with the field; the rest move. For
                // example, AA {K, E} leaves {K} on the field and gives {E} to the new annotation.
                if (!key.equals("K") && !key.equals("F") && !key.equals("V") && !key.equals("C")) {
                    newaa.put(key, e.getObject());
                    // Removing through the cursor keeps the iteration valid while entries are
                    // deleted.
                    e.remove();
                }
            }
            // An empty AA is not added to the new annotation.
            if (!newaa.isEmpty()) {
                newannot.put("AA", newaa);
            }
            // Drops AA from the field once all of its entries have moved.
            if (oldaa.isEmpty()) {
                remove("AA");
            }
        }
        if (newannot.getPage() != null) {
            List annotations = newannot.getPage().getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                // Matches by identity, and only the first occurrence is replaced.
                if (annotations.get(i) == this) {
                    annotations.set(i, newannot);
                    break;
                }
            }
        }
        element = null;
        return newannot;
    }

    /**
     * Removes the same widget keys as toAnnotation but discards their values instead of moving
     * them.
     */
    void cleanUp() {
        remove("Type");
        remove("Subtype");
        remove("P");
        remove("M");
        remove("Rect");
        remove("F");
        remove("Border");
        remove("BS");
        remove("AP");
        remove("AS");
        remove("C");
        remove("A");
        remove("H");
        remove("MK");
        if (containsKey("AA")) {
            PDFDictionary.EntryCursor e = getDictionary("AA").cursor();
            while (e.next()) {
                String key = e.getKey();
                if (!key.equals("K") && !key.equals("F") && !key.equals("V") && !key.equals("C")) {
                    e.remove();
                }
            }
            if (getDictionary("AA").size()==0) {
                remove("AA");
            }
        }
        element = null;
    }
    
}
