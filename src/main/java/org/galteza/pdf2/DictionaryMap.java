/*
 * Presents a PDFDictionary as a java.util.Map whose changes pass through four hook methods. put
 * and the entry iterator's remove are the paths that change the store, and each calls a pre-hook
 * before touching the store and a post-hook after it. size and iteration read the store and its
 * cursor directly.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Expose a PDFDictionary as a Map. Subclasses can override the protected
 * preAdd / preRemove / postAdd / postRemove methods to act on changes.
 */
abstract class DictionaryMap extends AbstractMap {
    final PDFObject owner;
    final PDFDictionary store;
    private final EntrySet s; // entrySet

    DictionaryMap(PDFObject owner, PDFDictionary store) {
        this.owner = owner;
        this.store = store;
        s = new EntrySet(this);
    }

    /**
     * When the key already exists, the matching entry is found by scanning entrySet, so preRemove
     * sees the old entry before the store changes. Hooks run in the order preRemove, preAdd,
     * store.put, postRemove, postAdd. The returned value is read from that entry after the put.
     */
    public Object put(Object k, Object v) {
        Entry prev = null;
        if (store.containsKey((String)k)) {
            for (Iterator i=entrySet().iterator();i.hasNext();) {
                prev = (Entry)i.next();
                if (prev.getKey().equals(k)) {
                    preRemove(prev);
                    break;
                }
            }
        }
            
        preAdd((String)k, (PDFObject)v);
        store.put((String)k, (PDFObject)v);
        if (prev!=null)
            postRemove(prev);
        postAdd((String)k, (PDFObject)v);
        return (prev==null)? null : prev.getValue();
    }

    protected void preAdd(String k, PDFObject v) {}
    protected void postAdd(String k, PDFObject v) {}
    protected void preRemove(Entry e) {}
    protected void postRemove(Entry e) {}

    public Set entrySet() { return s; }

    private static class EntrySet extends AbstractSet {
        private final DictionaryMap map;
        private EntrySet(DictionaryMap map) {
            this.map = map;
        }
        public int size() {
            return map.store.size();
        }
        public Iterator iterator() {
            return new EntryIterator(map.store.cursor().iterator());
        }
        private class EntryIterator implements Iterator {
            private final Iterator i;
            private Entry last;

            EntryIterator(Iterator i) {
                this.i = i;
            }
            public boolean hasNext() {
                return i.hasNext();
            }
            public Object next() {
                return last = (Entry)i.next();
            }
            /**
             * The hooks bracket the underlying removal. last is cleared afterwards, so remove acts
             * on the entry returned by the latest next.
             */
            public void remove() {
                map.preRemove(last);
                i.remove();
                map.postRemove(last);
                last = null;
            }
        }
    }
}
