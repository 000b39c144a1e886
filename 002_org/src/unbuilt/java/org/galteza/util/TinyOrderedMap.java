package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Ordered map implementation optimized for size. Entries are kept in insertion order
 * in a plain array and looked up linearly, and {@code null} keys and values are allowed.
 * It shouldn't be used where performance is important, but with small maps it's worth
 * using to avoid the memory overhead of a plain {@code HashMap}.
 * @see java.util.HashMap
 */
public final class TinyOrderedMap<K,V> extends AbstractMap<K,V> implements Cloneable {
  private Entry<K,V>[] entries;
  private short size = 0, modCount=0;
  private Set<Map.Entry<K,V>> entrySetCache = null;

  /**
   * Create an empty TinyOrderedMap
   */
  public TinyOrderedMap() {
    // Eight slots by default, so the first eight puts need no array growth.
    this(8);
  }

  /**
   * The copy gets its own array and new Entry objects. Calling setValue on an entry of one map
   * therefore never changes the other map.
   */
  @SuppressWarnings("unchecked")
  public Object clone() {
    TinyOrderedMap cloned;
    try {
      cloned = (TinyOrderedMap)super.clone();
    } catch(CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
    // super.clone() shares the entries array reference, so a fresh array of the same capacity is
    // built and refilled through putAll.
    cloned.entries = new Entry[this.entries.length];
    cloned.size = cloned.modCount = 0;
    // The cached set is bound to the original map's instance, so the copy must build its own on
    // first use.
    cloned.entrySetCache = null;
    cloned.putAll(this);
    return cloned;
  }

  /**
   * Create a TinyOrderedMap containing the same mappings as the given map
   * @param copy a Map to copy the contents of
   */
  public TinyOrderedMap(Map<? extends K,? extends V> copy) {
    if (copy == null || copy.isEmpty()) {
      this.entries = new Entry[8];
    } else {
      // The array is sized exactly to the source, so putAll fills it without growing.
      this.entries = new Entry[copy.size()];
      putAll(copy);
    }
  }

  /**
   * Create an empty TinyOrderedMap, with the given size for the underlying array
   */
  public TinyOrderedMap(int capacity) {
    entries = new Entry[capacity];
  }

  public boolean containsKey(Object key) {
    // Null keys are matched with ==. Other keys are matched with key.equals(stored), so equals
    // runs on the argument.
    if (key == null) {
      for (int ii=0;ii<size;ii++) {
        if (entries[ii].key == null) {
          return true;
        }
      }
    } else {
      for (int ii=0;ii<size;ii++) {
        if (key.equals(entries[ii].key)) {
          return true;
        }
      }
    }
    return false;
  }

  public V get(Object key) {
    if (key == null) {
      for (int ii=0;ii<size;ii++) {
        if (entries[ii].key == null) {
          return entries[ii].value;
        }
      }
    } else {
      for (int ii=0;ii<size;ii++) {
        if (key.equals(entries[ii].key)) {
          return entries[ii].value;
        }
      }
    }
    return null;
  }

  public int size() {
    return size;
  }

  /**
   * Replacing the value of an existing key leaves modCount unchanged. Live iterators stay valid
   * because the order and size are the same.
   */
  public V put(K key, V value) {
    if (key == null) {
      for (int ii=0;ii<size;ii++) {
        if (this.entries[ii].key == null) {
          Object tmp = this.entries[ii].value;
          this.entries[ii].value = value;
          return (V)tmp;
        }
      }
    } else {
      for (int ii=0;ii<size;ii++) {
        if (key.equals(this.entries[ii].key)) {
          Object tmp = this.entries[ii].value;
          this.entries[ii].value = value;
          return (V)tmp;
        }
      }
    }
    if (size == entries.length) {
      // Capacity grows by half, with a minimum of 4. For example, 8 becomes 12, 4 becomes 6, and 0
      // to 3 become 4.
      int ns = size+(size>>1);
      if (ns<4) {
        ns = 4;
      }
      Entry<K,V>[] tmp = new Entry[ns];
      System.arraycopy(entries,0,tmp,0,size);
      this.entries = tmp;
    }
    modCount++;
    entries[size++] = new Entry<>(key,value);
    return null;
  }

  /**
   * Print out the contents of this map as a String, in the form "{[k=v] [k2=v2]}"
   * @return the contents of this map as a String
  */
  public String toString() {
    if (size==0) {
      return "{}";
    }
    StringBuilder out = new StringBuilder();
    for (int ii=0;ii<size;ii++) {
      out.append(" "+entries[ii]);
    }
    // Every entry is appended with a leading space, and the first space is replaced by '{'. This
    // gives "{[a=1] [b=2]}".
    out.setCharAt(0,'{');
    out.append("}");
    return out.toString();
  }

  /**
   * Remove the the specified key if it exists. If there's a mapping for the key,
   * the remove() operation has additional overhead associated with it, as all
   * the values above it in the map will have to have be shifted down by one.
   * This operation is therefore best avoided except on small maps.
   */
  public V remove(Object key) {
    if (key == null) {
      for (int ii=0;ii<size;ii++) {
        if (entries[ii].key == null) {
          modCount++;
          Object o = entries[ii].value;
          // Later entries shift down one slot to keep insertion order, and the freed last slot is
          // nulled. For example, removing index 1 of 5 copies 3 entries and clears slot 4.
          --size;
          if (ii != size) {
            System.arraycopy(entries, ii + 1, entries, ii, size - ii);
          }
          entries[size] = null;
          return (V)o;
        }
      }
    } else {
      for (int ii=0;ii<size;ii++) {
        if (key.equals(entries[ii].key)) {
          modCount++;
          Object o = entries[ii].value;
          --size;
          if (ii != size) {
            System.arraycopy(entries, ii + 1, entries, ii, size - ii);
          }
          entries[size] = null;
          return (V)o;
        }
      }
    }
    return null;
  }

  /**
   * Return a Set containing all the entries in this Map. This Set is cached, so repeated
   * return values of entrySet() will always be the same, helping avoid any unnecessary
   * object creation overhead.
  */
  public Set<Map.Entry<K,V>> entrySet() {
    if (entrySetCache == null) {
      entrySetCache = new AbstractSet<Map.Entry<K,V>>() {
        public int size() {
          return size;
        }
        public Iterator<Map.Entry<K,V>> iterator() {
          return new EntryIterator();
        }
        // Identity comparison means only Entry objects from this map match. An equal entry from
        // another map does not.
        public boolean contains(Object o) {
          for (int ii=0;ii<size;ii++) {
            if (entries[ii]==o) // identity comparison
              return true;
          }
          return false;
        }
        public boolean remove(Object o) {
          for (int ii=0;ii<size;ii++) {
            if (entries[ii]==o) {
              modCount++;
              --size;
              if (ii != size) {
                System.arraycopy(entries, ii + 1, entries, ii, size - ii);
              }
              entries[size] = null;
              return true;
            }
          }
          return false;
        }
        public void clear() {
          modCount++;
          for (int ii=0;ii<size;ii++) {
            entries[ii] = null;
          }
          size = 0;
        }
      };
    }
    return entrySetCache;
  }

  /**
   * The key is fixed. setValue writes through to the map. hashCode and equals follow the Map.Entry
   * rules for null keys and values.
   */
  private static final class Entry<K,V> implements Map.Entry<K,V> {
    private final K key;
    private V value;
    Entry(K key,V value) {
      this.key = key;
      this.value = value;
    }
    public K getKey() {
      return key;
    }
    public V getValue() {
      return value;
    }
    public V setValue(V value) {
      Object tmp = this.value;
      this.value = value;
      return (V)tmp;
    }
    public int hashCode() {
      return (key==null ? 0 : key.hashCode()) ^ (value==null ? 0 : value.hashCode());
    }
    public String toString() {
      return "["+key+"="+value+"]";
    }
    public boolean equals(Object o) {
      if (o==this)
        return true;
      if (o==null || !(o instanceof Map.Entry))
        return false;
      Map.Entry e = (Map.Entry)o;
      return (key==null ? e.getKey()==null : key.equals(e.getKey())) && (value==null ? e.getValue()==null : value.equals(e.getValue()));
    }
  }

  private class EntryIterator implements Iterator<Map.Entry<K,V>> {
    /**
     * This holds the map's modCount when the iterator was created. A structural change made
     * through the map makes next() throw.
     */
    private short modCount;
    private short index;
    EntryIterator() {
      this.modCount = TinyOrderedMap.this.modCount;
      this.index = 0;
    }
    public boolean hasNext() {
      // This compares against the live size, so removals made through remove() here shorten the
      // iteration.
      return index != size;
    }
    public Map.Entry<K,V> next() {
      if (this.modCount != TinyOrderedMap.this.modCount) {
        throw new ConcurrentModificationException();
      }
      return entries[index++];
    }
    /**
     * This removes the entry last returned by next() (index-1). It leaves modCount unchanged, so
     * this iterator's own check still passes.
     */
    public void remove() {
      size--;
      index--;
      if (size != index) {
        System.arraycopy(entries, index + 1, entries, index, size - index);
      }
      entries[size] = null;
    }
  }
}
