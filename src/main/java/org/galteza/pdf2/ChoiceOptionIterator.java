package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates over the items of a choice field's option array as {@link ChoiceOptionEntry}s.
 * The end is tested against the live size of the array.
 */
class ChoiceOptionIterator implements Iterator<Map.Entry<String,String>> {
    final OptionEntrySet entries;
    private int index;

    ChoiceOptionIterator(final OptionEntrySet entries) {
        this.entries = entries;
    }

    public boolean hasNext() {
        return index < entries.field.option.size();
    }

    public Map.Entry<String,String> next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return new ChoiceOptionEntry(this, index++);
    }

    public void remove() {
        entries.field.option.remove(--index);
        entries.field.choice.optionsChanged();
    }
}
