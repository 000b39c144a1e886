package org.galteza.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A cache which stores values using SoftReferences, so such cached objects are
 * automatically freed if they're not in use and the VM realises it's running
 * low on memory.
 * <p>
 * This class also provides an additional constructor to provide an additional
 * layer of strong references for the last n objects fetched from the map to
 * prevent collection before an object is used for the first time.
 */
public class SoftValueMap extends AbstractMap {
    private final int maxSize;
    private final Map map;
    /**
     * Most recent first. Holds up to maxSize values returned by get so they stay reachable, and a
     * value fetched twice takes two slots. Null when minsize is 0, which is guarded by maxSize >
     * 0.
     */
    private final LinkedList strongRefs;
    private final ReferenceQueue queue;

    /**
     * Create a new SoftValueMap with a default minimum number of strong references (20)
     */
    public SoftValueMap() {
        this(20);
    }

    /**
     * Create a new SoftValueMap with the specified minimum number of strong references.
     */
    public SoftValueMap(int minsize) {
        maxSize = minsize;
        map = new HashMap();
        strongRefs = minsize == 0 ? null : new LinkedList();
        queue = new ReferenceQueue();
    }

    /**
     * Return the instance associated with the key, or null if not found.
     * The return value may not be found if it's been collected.
     */
    public Object get(Object key) {
        Object obj = null;
        SoftReference ref = (SoftReference)map.get(key);
        if (ref != null) {
            obj = ref.get();
            if (obj == null) {
                // The value was collected, so the stale entry is dropped here without waiting for
                // the queue.
                map.remove(key);
            } else if (maxSize > 0) {
                strongRefs.addFirst(obj);
                if (strongRefs.size() > maxSize)
                    strongRefs.removeLast();
            }
        }
        return obj;
    }

    /*
     * Remove any expunged references
     */
    private void expungeStaleEntries() {
        KeyedSoftReference ref;
        // The queue yields each cleared reference, whose key locates the map entry to drop.
        while ((ref = (KeyedSoftReference)queue.poll()) != null)
            if (map.get(ref.key) == ref)
                map.remove(ref.key);
    }

    public Object put(Object key, Object value) {
        expungeStaleEntries();
        SoftReference old = (SoftReference)map.put(key, new KeyedSoftReference(value, key, queue));
        return old == null ? null : old.get();
    }

    public Object remove(Object key) {
        expungeStaleEntries();
        SoftReference old = (SoftReference)map.remove(key);
        return old == null ? null : old.get();
    }

    public void clear() {
        if (strongRefs != null)
            strongRefs.clear();
        expungeStaleEntries();
        map.clear();
    }

    public int size() {
        // Expunges first so the count excludes values already collected and queued.
        expungeStaleEntries();
        return map.size();
    }

    public Set entrySet() {
        // Iteration isn't supported, so AbstractMap methods built on entrySet, such as containsKey
        // and containsValue, throw too.
        throw(new UnsupportedOperationException());
    }

    /**
     * Carries the key so a cleared reference taken from the queue can find its map entry.
     */
    private static class KeyedSoftReference extends SoftReference {
        private final Object key;
        private KeyedSoftReference(Object value, Object key, ReferenceQueue queue) {
            super(value, queue);
            this.key = key;
        }
    }
}
