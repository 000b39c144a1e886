package org.galteza.pdf2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The LRU cache used to store common numbers. (see {@link PDFNumber#cache})
 */
final class NumberCache extends LinkedHashMap<Number,PDFNumber> {
    NumberCache(int initialCapacity,
            float loadFactor,
            boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
    /**
     * Called after each put; past 500 entries the least recently accessed one is evicted.
     */
    protected boolean removeEldestEntry(Map.Entry<Number, PDFNumber> eldest) {
        return this.size() > 500;
    }
}
