/*
 * Presents a choice field's option array as a String-to-String map, reading entries through
 * OptionEntrySet. put updates every entry whose key matches, or else appends a new entry: a plain
 * string when the value is null or equals the key, otherwise a two-element array holding the value
 * and then the key. After either path, put calls the field's optionsChanged. A null key throws
 * NullPointerException.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

class OptionValueMap extends AbstractMap<String, String> {
    final TextEncoding encoding;
    final PDFArray option;
    final FormChoice choice;

    OptionValueMap(final FormChoice choice, final PDFArray option) {
        this.choice = choice;
        this.option = option;
        this.encoding = choice.getEncoding();
    }

    @Override
    public String put(final String key, String value) {
        boolean found = false;
        String prev = null;
        if (key == null) throw new NullPointerException("key==null");
        if (key.equals(value)) value = null;    // A value equal to the key needs no separate entry
        for (final Map.Entry<String, String> e : entrySet()) {
            if (e.getKey().equals(key)) {
                // If several entries share the key, all of them get the value, and prev ends up
                // holding the old value of the last one.
                prev = e.setValue(value);
                found = true;
            }
        }
        if (!found) {
            if (value == null) {
                option.add(new PDFString(key, encoding));
            } else {
                final PDFArray pair = new PDFArray(2);
                pair.add(new PDFString(value, encoding));
                pair.add(new PDFString(key, encoding));
                option.add(pair);
            }
        }
        choice.optionsChanged();
        return prev;
    }

    @Override
    public Set<Map.Entry<String,String>> entrySet() {
        return new OptionEntrySet(this);
    }

}
