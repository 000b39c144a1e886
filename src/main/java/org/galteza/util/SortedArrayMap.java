/*
 * Answers map lookups by binary search over a sorted key array and returns the value at the same
 * index of a parallel value array. The constructor keeps the arrays it is given without copying
 * them, and put and remove always throw, so the contents change only if the caller alters those
 * arrays. The entry-set view builds a fresh read-only Map.Entry for each step of its iterator, and
 * each entry reads its own slot of the two arrays by index.
 */
package org.galteza.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An immutable <code>Map</code> backed by two parallel arrays, whose
 * keys are supplied in sorted order and are comparable. Lookups use
 * <code>Arrays.binarySearch()</code>.
 *
 * @see java.util.Arrays#binarySearch(Object[],Object)
 */
public final class SortedArrayMap extends AbstractMap implements Cloneable, Serializable {
    
    private static final long serialVersionUID = 1700989129760780199L;   
    
    /**
     * Must be in ascending natural order and mutually comparable, because Arrays.binarySearch
     * relies on that order and compares the keys through Comparable.
     */
    final Object[] keys;
    final Object[] values;
    
    /**
     * Construct a new <code>SortedArrayMap</code> that contains the specified
     * entries. <code>keys</code> and <code>values</code> must be the same
     * length, and the keys must be in ascending order.
     */
    public SortedArrayMap(Object[] keys, Object[] values) {
        // Only the lengths are checked here; the sort order of the keys is not verified.
        if (keys.length != values.length)
            throw new IllegalArgumentException("Mismatch");
        this.keys = keys;
        this.values = values;
    }

    protected Object clone() {
         try {
            // Makes a shallow copy, so the clone shares the same key and value arrays.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
    
    public boolean containsKey(Object key) {
        // A null key is reported absent without searching. For a missing key binarySearch returns
        // a negative value built from the insertion point, for example -1 for a key smaller than
        // every key.
        return (key == null) ? false : Arrays.binarySearch(keys, key) >= 0; 
    }

    public Object get(Object key) {
        if (key == null)
            return null;
        int i = Arrays.binarySearch(keys, key);
        return (i >= 0) ? values[i] : null;
    }

    public int size() {
        return keys.length;
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }
    
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }
    
    public Set entrySet() {
        // A new view is built on each call, and it holds no state of its own apart from each
        // iterator's index.
        return new AbstractSet() {
            public int size() {
                return keys.length;
            }

            public Iterator iterator() {
                return new Iterator() {
                    private int index;
                    public boolean hasNext() {
                        return index < keys.length;
                    }
                    public Object next() {
                        if (index >= keys.length)
                            throw new NoSuchElementException();
                        // The index is captured in i, so the returned entry keeps reading the same
                        // slot after the iterator moves on.
                        final int i = index++;
                        return new Map.Entry() {
                            public int hashCode() {
                                // Follows the Map.Entry hash rule, key hash XOR value hash with 0
                                // for null, so these entries hash the same as equal entries from
                                // other maps.
                                return (keys[i]==null ? 0 : keys[i].hashCode()) ^
                                       (values[i]==null ? 0 : values[i].hashCode());
                            }
                            
                            public Object getKey() {
                                return keys[i];
                            }
                            
                            public Object getValue() {
                                return values[i];
                            }
                            
                            public Object setValue(Object newValue) {
                                throw new UnsupportedOperationException();
                            }

                            public boolean equals(Object o) {
                                if (o == this)
                                    return true;
                                else if (!(o instanceof Map.Entry))
                                    return false;
                                Map.Entry e = (Map.Entry)o;
                                // Values are compared only when the keys are equal, and null
                                // matches only null on either side.
                                return (!(keys[i] == null ? e.getKey() == null : keys[i].equals(e.getKey())))
                                    ? false : (values[i] == null ? e.getValue() == null : values[i].equals(e.getValue()));
                            }
                            
                            public String toString() {
                                return "[" + keys[i] + "=" + values[i] + "]";
                            }
                        };
                    }
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
