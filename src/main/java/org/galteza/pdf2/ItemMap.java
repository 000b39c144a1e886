/*
 * Presents a typed dictionary as a Map from names to PDF objects of type V, reading and writing
 * through the store without copying it. put and iterator removal call the pre- and post-
 * add/remove hooks around each change, so subclasses can react to edits. Entries produced by
 * iteration resolve indirect references on read, so values arrive as the referenced objects.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*===========================================================================
  Abstract base class for maps whose entries are stored in a dictionary
  ===========================================================================*/

abstract class ItemMap<V extends PDFObject> extends AbstractMap<String,V> {

    /**
     * Backing dictionary; the map's size and entries always read its current contents.
     */
    final TypedDictionary store;
    final PDFObject owner;
    /**
     * The entry-set view is built on the first call and reused after that.
     */
    private Set<Entry<String,V>> entrySetCache;

    ItemMap(PDFObject owner, TypedDictionary store) {
        this.owner = owner;
        this.store = store;
    }


   /**
    * Put the specified element into the map.
    * If an value already exists with that <code>name</code> then
    * it will be replaced by the new <code>value</code>.
    * @return the object that was previously associated with this name.
    */
    public V put(String name, V value) {
        Entry<String,V> oldentry = null;
        // The entries are scanned for the old entry only when the key already exists, so a new key
        // triggers no remove hooks.
        if (store.containsKey(name)) {
            for (Entry<String,V> entry : entrySet()) {
                oldentry = entry;
                if (entry.getKey().equals(name)) {
                    preRemove(oldentry);
                    break;
                }
            }
        }
        // When key F1 is replaced, the order is preRemove(old F1), preAdd(F1,new), the store
        // write, postRemove(old F1) and then postAdd(F1,new).
        preAdd(name, value);
        store.put(name, value);
        if (oldentry != null)
            postRemove(oldentry);
        postAdd(name, value);
        return oldentry == null ? null : oldentry.getValue();
    }

    /**
     * The hooks do nothing by default; subclasses override only the ones they need.
     */
    protected void preAdd(String name, V value) {}

    protected void postAdd(String name, V value) {}

    protected void preRemove(Entry<String, V> entry) {}

    protected void postRemove(Entry<String, V> entry) {}

    /**
     * Returns the set of entrys.
     */
    public synchronized Set<Map.Entry<String, V>> entrySet() {
        if (entrySetCache==null) {
            entrySetCache = new AbstractSet<Map.Entry<String,V>>() {
                public int size() {
                    return store.size();
                }
                public Iterator<Map.Entry<String,V>> iterator() {
                    // Iteration follows the store's cursor, and each step wraps one raw store
                    // entry.
                    final Iterator<Map.Entry<String,PDFObject>> i = store.cursor().iterator();
                    return new Iterator<Map.Entry<String,V>>() {
                        private Map.Entry<String,V> current;
                        public boolean hasNext() {
                            return i.hasNext();
                        }
                        public Map.Entry<String,V> next() {
                            final Map.Entry<String,PDFObject> original = i.next();
                            // Wraps each store entry so values come back typed as V. Reference
                            // values are resolved, so callers never see a IndirectReference.
                            current = new Map.Entry<String,V>() {
                                public String getKey() {
                                    return original.getKey();
                                }
                                // Values held as references are resolved before being returned
                                @SuppressWarnings("unchecked")
                                public V setValue(V value) {
                                    // Writes the raw value into the store and returns the previous
                                    // value, resolved first if it was a reference.
                                    PDFObject o = original.setValue(value);
                                    if (o instanceof IndirectReference) {
                                        o = ((IndirectReference)o).resolve();
                                    }
                                    return (V)o;
                                }
                                @SuppressWarnings("unchecked")
                                public V getValue() {
                                    PDFObject o = original.getValue();
                                    if (o instanceof IndirectReference) {
                                        o = ((IndirectReference)o).resolve();
                                    }
                                    return (V)o;
                                }
                            };
                            return current;
                        }
                        public void remove() {
                            // Removal runs the remove hooks around the cursor's own remove, then
                            // clears current.
                            preRemove(current);
                            i.remove();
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
