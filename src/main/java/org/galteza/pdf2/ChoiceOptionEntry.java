/*
 * Map entry view of one element of a choice field's option array, read again at its index on every
 * call so that it reflects later changes. Each element is either a single string, which serves as
 * both key and value, or a pair whose index 1 holds the key and index 0 the value, all decoded
 * with the field's encoding.
 */
package org.galteza.pdf2;

import java.util.Map;

class ChoiceOptionEntry implements Map.Entry<String,String>
{
    ChoiceOptionEntry(ChoiceOptionIterator iterator, int index)
    {
        this.iterator = iterator;
        this.index = index;
    }
    
    private final ChoiceOptionIterator iterator;
    private final int index;

    public String getKey()
    {
        PDFObject value = iterator.entries.field.option.get(index);
        if (value instanceof PDFArray) {
            return ((PDFArray) value).getString(1).decode(iterator.entries.field.encoding);
        } else {
            return ((PDFString) value).decode(iterator.entries.field.encoding);
        }
    }

    public String getValue()
    {
        PDFObject value = iterator.entries.field.option.get(index);
        if (value instanceof PDFArray) {
            return ((PDFArray) value).getString(0).decode(iterator.entries.field.encoding);
        } else {
            return ((PDFString) value).decode(iterator.entries.field.encoding);
        }
    }

    /**
     * Returns the previous value, or null. A null argument turns a pair back into its key string,
     * and on a single string it changes nothing. A non-null argument replaces index 0 of a pair,
     * or wraps a single string as a pair: for example, "Red" with setValue("r") becomes
     * ["r","Red"].
     */
    public String setValue(String nval)
    {
        PDFObject value = iterator.entries.field.option.get(index);
        // The choice is told that its options changed before any edit, even when nothing ends up
        // changing.
        iterator.entries.field.choice.optionsChanged();
        if (nval==null) {
            // a null value leaves just the key in place of the pair
            if (value instanceof PDFArray) {
                PDFObject out = ((PDFArray)value).get(0);
                iterator.entries.field.option.set(index, ((PDFArray)value).get(1));
                return (out instanceof PDFString) ? ((PDFString)out).decode(iterator.entries.field.encoding) : null;
            } else {
                return null;
            }
        } else if (value instanceof PDFArray) {
            PDFObject out = ((PDFArray)value).get(0);
            ((PDFArray)value).set(0, new PDFString(nval, iterator.entries.field.encoding));
            return (out instanceof PDFString) ? ((PDFString)out).decode(iterator.entries.field.encoding) : null;
        } else {
            PDFArray pair = new PDFArray(2);
            pair.set(0, new PDFString(nval, iterator.entries.field.encoding));
            pair.set(1, value);
            iterator.entries.field.option.set(index, pair);
            return null;
        }
    }
}
