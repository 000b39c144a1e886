/*
 * Every change passes through hooks. put calls preRemove on an entry already under the key, then
 * preAdd, writes the store, then postRemove and postAdd, while removal through the entry iterator
 * runs preRemove and postRemove around the delete. AbstractMap builds remove, get and the rest on
 * entrySet, so those calls also go through this view, its hooks and its reference resolution.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map view over a PDFDictionary whose subclasses can react before and after entries are added or
 * removed. Indirect references are resolved when values are read.
 */
abstract class HookedMap<V extends PDFObject> extends AbstractMap<String,V> {
    final PDFDictionary store;
    final PDFObject owner;
    private Set<Entry<String,V>> entries;
    HookedMap(PDFObject owner, PDFDictionary store) {
        this.owner = owner;
        this.store = store;
    }
    @Override public V put(String key, V value) {
        // Set to each entry scanned; the scan stops at the entry whose key matches, so preRemove
        // sees it before the store changes.
        Entry<String,V> oldvalue = null;
        if (store.containsKey(key)) {
            for (Entry<String,V> e : entrySet()) {
                oldvalue = e;
                if (e.getKey().equals(key)) {
                    preRemove(oldvalue);
                    break;
                }
            }
        }
                        
        preAdd(key, value);
        store.put(key, value);
        // The post hooks run after the store write, so they see the new value already in place.
        if (oldvalue!=null)
            postRemove(oldvalue);
        postAdd(key, value);
        return oldvalue==null ? null : oldvalue.getValue();
    }
    
    /**
     * The hooks do nothing by default; subclasses override the ones they need.
     */
    protected void preAdd(String key, V value) {}
    protected void postAdd(String key, V value) {}
    protected void preRemove(Entry<String,V> entry) { }
    protected void postRemove(Entry<String,V> entry) {}
    
    /**
     * Built once under the lock and reused; it is a live view, so size and iteration read the
     * current store each time.
     */
    @Override public synchronized Set<Entry<String,V>> entrySet() {
        if (entries==null) {
            entries = new AbstractSet<Entry<String,V>>() {
                @Override public int size() { 
                    return store.size(); 
                }
                @Override @SuppressWarnings("unchecked") public Iterator<Entry<String,V>> iterator() {
                    final Iterator delegate = store.cursor().iterator();
                    return new Iterator<Entry<String,V>>() {
                        private Entry<String,V> current;
                        public boolean hasNext() {
                            return delegate.hasNext();
                        }
                        public Entry<String,V> next() {
                            final Entry original = (Entry)delegate.next();
                            current = new Entry<String,V>() { 
                                public String getKey() { 
                                    return (String)original.getKey();
                                }
                                public V setValue(V value) {
                                    // Writes straight to the store entry and calls no hook; the
                                    // old value is resolved as getValue resolves.
                                    Object oldvalue = original.setValue(value);
                                    if (oldvalue instanceof IndirectReference)
                                        oldvalue = ((IndirectReference)oldvalue).resolve();
                                    return (V)oldvalue;
                                }
                                public V getValue() {
                                    Object value = original.getValue();
                                    // Resolved on every read, so the store keeps the reference and
                                    // no resolved value is kept here.
                                    if (value instanceof IndirectReference)
                                        value = ((IndirectReference)value).resolve();
                                    return (V)value;
                                }
                            };
                            return current;
                        }
                        public void remove() {
                            // current is the entry last returned by next; it is cleared after
                            // removal.
                            preRemove(current);
                            delegate.remove();
                            postRemove(current);
                            current = null;
                        }
                    };
                }
            };
        }
        return entries;
    }
    
}
