package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entry set of an {@link OptionValueMap}: one entry per item of the option array,
 * read from the array each time, so it always shows the array as it stands.
 */
class OptionEntrySet extends AbstractSet<Map.Entry<String,String>> {
    final OptionValueMap field;

    OptionEntrySet(final OptionValueMap field) {
        this.field = field;
    }

    @Override
    public Iterator<Map.Entry<String,String>> iterator() {
        return new ChoiceOptionIterator(this);
    }

    @Override
    public int size() {
        return field.option.size();
    }
}
