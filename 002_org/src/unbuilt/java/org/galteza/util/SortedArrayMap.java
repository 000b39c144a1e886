package org.galteza.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A <code>Map</code> that's immutable, and where the keys and values are fixed
 * at construction time, and stored in arrays for quick access.
 * <p>
 * As an implementation note, if the caller provides arrays for the constructor,
 * they must no longer be modified - we use them directly to save memory
 */
public final class SortedArrayMap<K,V> extends AbstractMap<K,V> implements Cloneable, Serializable {

    private static final long serialVersionUID = 1700989129760780199L;

    private final K[] keys;
    private final V[] values;

    /**
     * Construct a new SortedArrayMap based on the provided input.
     * The <code>input</code> array must be sorted (and there must be no duplicates).
     * If they are not sorted, then future behaviour is undefined.
     * <p>
     * Note the arrays provided are directly used by SortedArrayMap, and should no
     * longer be modified by the caller.
     */
    public SortedArrayMap(K[] keys, V[] values) { 
        // Keys are searched with Arrays.binarySearch, so they must be mutually Comparable and in
        // ascending natural order; only the lengths are checked here.
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Mismatch");
        }
        this.keys = keys;
        this.values = values;
    }

    /**
     * Construct a new SortedArrayMap based on the provided input.
     * This constructor will create new arrays for the keys and values
     * in the construct, so the input <code>Map</code> can be safely discarded.
     */
    @SuppressWarnings("unchecked")
    public SortedArrayMap(Map<K,V> map) {
        keys = (K[])new ArrayList<K>(map.keySet()).toArray();
        // Sorting by natural order makes the keys searchable; it throws if a key is null or not
        // Comparable. Values are fetched after sorting so that values[i] pairs with keys[i].
        Arrays.sort(keys);
        // This is an Object[] at runtime; it is only read through V-typed accessors and never
        // handed out as V[].
        values = (V[])new Object[keys.length];
        for (int i=0;i<values.length;i++) {
            values[i] = map.get(keys[i]);
        }
    }

    public Object clone() {
        try {
            // The copy shares the key and value arrays, which is fine because neither is written
            // after construction.
            return (SortedArrayMap<K,V>)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public boolean containsKey(Object key) {
        // A null key is rejected before the search, since comparing it against the keys would
        // throw.
        if (key == null) {
            return false;
        }
        return Arrays.binarySearch(keys, key) >= 0;
    }
    public V get(Object key) {
        if (key == null) {
            return null;
        }
        int pos = Arrays.binarySearch(keys, key);
        return (pos >= 0 ? values[pos] : null);
    } 
    public int size() {
        return keys.length;
    }

    public V put(K key, V value) {
        throw new UnsupportedOperationException();
    }
    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }
    
    public Set<Map.Entry<K,V>> entrySet() {
        return new AbstractSet<Map.Entry<K,V>>() {
            public int size() {
                return keys.length;
            }
            public Iterator<Map.Entry<K,V>> iterator() {
                return new Iterator<Map.Entry<K,V>>() {
                    private int index = 0;
                    public boolean hasNext() {
                        return index != keys.length;
                    }
                    public Map.Entry<K,V> next() {
                        final int i = index++;
                        return new Map.Entry<K,V>() {
                            public K getKey() {
                                return keys[i];
                            }
                            public V getValue() {
                                return values[i];
                            }
                            public V setValue(V newValue) {
                                throw new UnsupportedOperationException();
                            }
                            public boolean equals(Object o) {
                                if (!(o instanceof Map.Entry)) {
                                    return false;
                                }
                                Map.Entry<?,?> e = (Map.Entry<?,?>)o;
                                return Objects.equals(keys[i], e.getKey()) && Objects.equals(values[i], e.getValue());
                            }
                            public int hashCode() {
                                return Objects.hashCode(keys[i]) ^ Objects.hashCode(values[i]);
                            }
                        };
                    }
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            @SuppressWarnings("unchecked")
            public boolean contains(Object o) {
                if (o instanceof Map.Entry) {
                    Map.Entry<K,V> me = (Map.Entry<K,V>)o;
                    int pos = Arrays.binarySearch(keys, me.getKey());
                    // Values are matched by equals().
                    return (pos >= 0 ? Objects.equals(values[pos], me.getValue()) : false);
                }
                return false;
            }
            public boolean remove(Object o) {
                throw new UnsupportedOperationException();
            }
            public void clear() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
