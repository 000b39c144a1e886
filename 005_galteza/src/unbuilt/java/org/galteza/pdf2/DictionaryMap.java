/*
 * Exposes a PdfDictionary as a Map from names to typed PdfObject values, resolving PDFReference
 * values whenever an entry is read or replaced. Subclasses watch changes by overriding the four
 * empty hooks. put calls preRemove, preAdd, stores the value, then calls postRemove and postAdd.
 * Removal through the iterator calls preRemove, removes from the dictionary, then calls
 * postRemove. The entry set is created once and reads the dictionary live, so its size and
 * contents follow later changes.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map view of a PdfDictionary, with hooks that are called before and after
 * entries are added or removed. References are resolved when values are read.
 */
abstract class DictionaryMap<V extends PdfObject> extends AbstractMap<String,V>
{
    final PdfDictionary dictionary;
    final PdfObject parent;

    DictionaryMap(PdfObject parent, PdfDictionary dictionary) {
        this.parent = parent;
        this.dictionary = dictionary;
    }

    public V put(String name, V value) {
        Map.Entry<String,V> found = null;
        // The existing entry is found by scanning the entry set so that the removal hooks receive
        // a resolving entry; the containsKey check skips that scan for new names.
        if (dictionary.containsKey(name))
            for (Map.Entry<String,V> e : entrySet())
                if (e.getKey().equals(name)) {
                    found = e;
                    preRemove(found);
                    break;
                }
        // preAdd runs after preRemove but before the dictionary changes, so a hook that throws
        // leaves the dictionary as it was.
        preAdd(name, value);
        dictionary.put(name, (PdfObject)value);
        if (found != null) {
            postRemove(found);
        }
        postAdd(name, value);
        return found == null ? null : found.getValue();
    }

    protected void preAdd(String name, V page) {
    }

    protected void postAdd(String name, V page) {
    }

    protected void preRemove(Map.Entry<String,V> removed) {
    }

    protected void postRemove(Map.Entry<String,V> removed) {
    }

    private Set<Map.Entry<String,V>> entrySetCache;
    /**
     * Synchronized so that concurrent first calls create only one cached view.
     */
    public synchronized Set<Map.Entry<String,V>> entrySet() {
        if (entrySetCache == null) {
            entrySetCache = new AbstractSet<Map.Entry<String,V>>() {
                public int size() {
                    return dictionary.size();
                }
                public Iterator<Map.Entry<String,V>> iterator() {
                    final Iterator<Map.Entry<String,PdfObject>> source = dictionary.entryIterator();
                    return new Iterator<Map.Entry<String,V>>() {
                        private Map.Entry<String,V> current;
                        public boolean hasNext() {
                            return source.hasNext();
                        }
                        public Map.Entry<String,V> next() {
                            final Map.Entry<String,PdfObject> delegate = source.next();
                            current = new Map.Entry<String,V>() {
                                public String getKey() { return delegate.getKey(); }
                                public V setValue(V newValue) { 
                                    // Returns the previous value, resolved the same way as
                                    // getValue when it was a reference.
                                    Object obj = delegate.setValue((PdfObject)newValue);
                                    if (obj instanceof PDFReference) obj = ((PDFReference)obj).resolve();
                                    @SuppressWarnings({"unchecked"}) V res = (V)obj;
                                    return res;
                                }
                                public V getValue() { 
                                    Object obj = delegate.getValue();
                                    if (obj instanceof PDFReference) obj = ((PDFReference)obj).resolve();
                                    @SuppressWarnings({"unchecked"}) V res = (V)obj;
                                    return res;
                                }
                            };
                            return current;
                        }
                        public void remove() {
                            // Uses the entry last returned by next, and surrounds the underlying
                            // removal with the hooks in the same order as put does.
                            preRemove(current);
                            source.remove();
                            postRemove(current);
                            current = null;
                        }
                    };
                }
            };
        }
        return entrySetCache;
    }

}
