/*
 * Stores the first widget of a form field inside the field's own dictionary. The constructor
 * copies any widget entries the field lacks into the field and empties the widget's own
 * dictionary. After that, every overridden dictionary method reads or writes the field. promote()
 * splits the widget-only entries out into a separate WidgetAnnotation, while release() just strips
 * them from the field. Either call leaves this object invalid, so any later dictionary call
 * through checkValid throws IllegalStateException.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * Internal representation of the first Widget Annotation in a Form Field.
 */

class FirstWidgetAnnotation extends WidgetAnnotation {

    /**
     * The field whose dictionary receives every read and write once assigned; it is still null
     * while the constructor runs.
     */
    private final FormElement element;
    /**
     * Set by promote() and release(); checkValid() rejects all dictionary access once it is true.
     */
    private boolean invalidated;

    /**
     * Create a Widget Annotation sharing the dictionary of the element. Entries
     * of this annotation that the element lacks are copied to the element first.
     * @param element the field for this Widget
     */
    FirstWidgetAnnotation(FormElement element) {
        super(false);
        if (element == null)
            throw new NullPointerException("Element is null");

        // element is still null here, so cursor() and clear() below act on this object's own
        // dictionary, not the field's. Only keys the field has no value for are copied, so the
        // field's values win: if both hold Rect, the field's Rect is kept.
        for (PDFDictionary.Cursor c = cursor(); c.next(); ) {
            String key = c.getKey();
            if (element.get(key) == null)
                element.put(key, c.getObject());
        }
        // Empties the widget's own dictionary so no stale copy remains once delegation to the
        // field begins.
        clear();
        this.element = element;
        setOwner(element.getOwner());
        // Runs after element is set, so any dictionary access it makes already goes to the field.
        initialize();
    }

    private void checkValid() {
        if (invalidated)
            throw new IllegalStateException("FirstWidgetAnnotation is no longer valid");
    }

    @Override
    public FormElement getField() {
        checkValid();
        return element;
    }

    @Override
    void setField(FormElement field) {
        // the field is fixed when this annotation is created
    }

    @Override
    public void setTextStyle(PDFStyle style) {
        super.setTextStyle(style);
        // After the inherited handling, the style is also applied to the field itself.
        element.applyTextStyle(style);
    }

    @Override
    PDFObject asObject() {
        throw new UnsupportedOperationException("How did you get here?");
    }

    @Override
    PDFObject put(String name, PDFObject obj) {
        checkValid();
        // The element == null branch in this and the following overrides is reachable only during
        // the constructor, before element is assigned.
        if(element == null)
            return super.put(name, obj);
        return element.put(name, obj);
    }

    @Override
    void putValue(String name, String value) {
        checkValid();
        if(element == null)
            super.putValue(name, value);
        else
            element.put(name, value);
    }

    @Override
    PDFObject remove(String name) {
        checkValid();
        if(element == null)
            return super.remove(name);
        return element.remove(name);
    }

    @Override
    PDFObject lookup(String name) {
        checkValid();
        if(element == null)
            return super.lookup(name);
        return element.lookup(name);
    }
    
    @Override
    PDFObject get(String name) {
        checkValid();
        if(element == null)
            return super.get(name);
        return element.get(name);
    }

    @Override
    int size() {
        checkValid();
        if(element == null)
            return super.size();
        return element.size();
    }

    @Override
    boolean containsKey(String name) {
        checkValid();
        if(element == null)
            return super.containsKey(name);
        return element.containsKey(name);
    }
    
    @Override
    PDFDictionary.Cursor cursor() {
        checkValid();
        if(element == null)
            return super.cursor();
        return element.cursor();
    }

    @Override
    void clear() {
        checkValid();
        if(element == null)
            super.clear();
        else
            element.clear();
    }

    /**
     * Moves the widget-only entries from the field into a new WidgetAnnotation, makes it the
     * field's only kid and invalidates this object.
     */
    WidgetAnnotation promote() {
        WidgetAnnotation annot = new WidgetAnnotation(this);
        annot.setField(getField());
        // Subtype is copied rather than moved; it is removed from the field further down together
        // with Type.
        annot.put("Subtype", get("Subtype"));
        // Each widget key present is moved: copied to the new annotation, then removed from the
        // field; absent keys are skipped.
        if (containsKey("P")) {
            annot.put("P", get("P"));
            remove("P");
        }
        if (containsKey("M")) {
            annot.put("M", get("M"));
            remove("M");
        }
        if (containsKey("Rect")) {
            annot.put("Rect", get("Rect"));
            remove("Rect");
        }
        if (containsKey("F")) {
            annot.put("F", get("F"));
            remove("F");
        }
        if (containsKey("Border")) {
            annot.put("Border", get("Border"));
            remove("Border");
        }
        if (containsKey("BS")) {
            annot.put("BS", get("BS"));
            remove("BS");
        }
        if (containsKey("AP")) {
            annot.put("AP", get("AP"));
            remove("AP");
        }
        if (containsKey("AS")) {
            annot.put("AS", get("AS"));
            remove("AS");
        }
        if (containsKey("C")) {
            annot.put("C", get("C"));
            remove("C");
        }
        if (containsKey("A")) {
            annot.put("A", get("A"));
            remove("A");
        }
        if (containsKey("H")) {
            annot.put("H", get("H"));
            remove("H");
        }
        if (containsKey("MK")) {
            annot.put("MK", get("MK"));
            remove("MK");
        }
        remove("Type");
        remove("Subtype");
        // Trigger keys K, F, V and C stay with the field, and every other AA entry is copied to
        // the new annotation. For example, AA with K and U keeps K on the field and gives U to the
        // annotation.
        if (containsKey("AA")) {
            PDFDictionary aa = getDictionary("AA");
            PDFDictionary aa2 = new PDFDictionary();
            for (PDFDictionary.Cursor c = aa.cursor(); c.next(); ) {
                String key = c.getKey();
                if (key.equals("K") || key.equals("F") || key.equals("V") || key.equals("C"))
                    continue;
                aa2.put(key, c.getObject());
                c.skip();
            }
            // The annotation gets an AA only when something was copied, and the field loses its AA
            // only when its own AA is empty afterwards.
            if (!aa2.isEmpty())
                annot.put("AA", aa2);
            if (aa.isEmpty())
                remove("AA");
        }
        // Swaps the new annotation into the page's annotation list by identity, so the page no
        // longer holds this object; only the first match is replaced.
        if (annot.getPage() != null) {
            List annots = annot.getPage().getAnnotations();
            for(int i=0;i<annots.size();i++) {
                if(annots.get(i)==this) {
                    annots.set(i, annot);
                    break;
                }
            }
        }
        // Kids must resolve to an array here; it is cut down to exactly the new annotation.
        PDFArray kids = (PDFArray)element.resolve("Kids");
        kids.clear();
        kids.add(annot);
        element.put("Kids", kids);
        // Set last, because every call above passes through checkValid().
        invalidated = true;
        return annot;
    }

    /**
     * Removes from the field the same widget keys promote() moves, plus Type, without creating any
     * replacement. In AA it removes K, F, V and C, the entries promote() leaves with the field,
     * and drops AA if nothing remains.
     */
    void release() {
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
            getDictionary("AA").remove("K");
            getDictionary("AA").remove("F");
            getDictionary("AA").remove("V");
            getDictionary("AA").remove("C");
            if (getDictionary("AA").size() == 0)
                remove("AA");
        }
        invalidated = true;
    }
}
