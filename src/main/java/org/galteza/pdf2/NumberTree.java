/*
 * Presents a PDF number tree dictionary as a Map from Integer keys to PDF values, reading and
 * editing its Nums, Kids and Limits entries in place. The first call to entrySet, put or get runs
 * repair on the root, which rewrites malformed input (non-numeric keys, unsorted Nums,
 * non-dictionary or empty kids, overlapping kid ranges, wrong Limits) and caches each node's Nums,
 * Limits and child trees. Lookups and inserts then descend through the cached kids by their Limits
 * ranges and binary-search a leaf's Nums, updating Limits along the way. modCount is both the
 * initialised flag and the iterators' concurrent-modification check, and values pass through an
 * Accessor.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * A Map view of a PDF number tree, keyed on Integer.
 */
class NumberTree<E extends PDFObject> extends AbstractMap<Integer,E> {

    /**
     * The backing dictionary; every structural change is written into it, so the caches below must
     * be kept in step with its Nums, Kids and Limits entries.
     */
    private final TypedDictionary dict;
    /**
     * Converts between the raw array slot and the map's value type; child trees created by repair
     * share this same accessor.
     */
    private final Accessor<E> accessor;
    /**
     * One shared view instance, so every entrySet call returns the same live set over this node.
     */
    private final EntrySet entrySetView;
    /**
     * Evaluated once per class load; when set, the tree is fully checked with verify after
     * initialisation and after removals that leave limits null.
     */
    private static final boolean debugEnabled = PDF.logger.isDebug("NumberTree");

    // Cached Limits, Nums and Kids, set by repair()
    private PDFArray limits, nums;
    /**
     * Child trees in the same order as the Kids array; non-null only for an interior node, and
     * then nums is not used.
     */
    private List<NumberTree<E>> kids;

    // If modCount = 0 the tree has not been initialised
    private int modCount = 0;

    /**
     * Private so trees are only made through forDictionary or by repair for children; nothing is
     * read from dict until the first access.
     */
    private NumberTree(TypedDictionary dict, Accessor<E> accessor) {
        this.dict = dict;
        this.accessor = accessor;
        this.entrySetView = new EntrySet();
    }

    /**
     * Return the index of the key/value pair for the key, or the bitwise
     * complement of its insertion point if not found
     */
    private static int binarySearch(PDFArray nums, int key) {
        int low = 0;
        // Nums alternates key and value, so the last pair index is (size-2)/2; for an empty array
        // this is -1 and the loop is skipped, giving -1, insertion at pair 0.
        int high = (nums.size()-2)/2;
        while (low <= high) {
            int mid = (low + high) >>>1;
            // mid is a pair index, so its key sits at array index mid*2. Example: Nums
            // [1,a,5,b,9,c] and key 6 end with low=2, returning -3, whose complement 2 is pair 2,
            // array index 4.
            int midVal = nums.getNumber(mid << 1).intValue() - key;
            if (midVal < 0) {
                low = mid + 1;
            } else if (midVal > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // The result is a pair index, not an array index; callers shift it left by one to reach
        // the key slot.
        return - (low + 1);
    }

    /** Initialise the caches */
    private boolean repair(boolean isroot) {
        // Set before any other work so that the putAll used to merge overlapping kids, and any
        // nested access, does not start repair again.
        modCount = 1; // mark as initialised
        String reason = null;
        PDFArray nums = dict.getArray("Nums");
        PDFArray kidarray = dict.getArray("Kids");
        PDFArray limits = dict.getArray("Limits");
        if (nums != null) {
            // A node with Nums is treated as a leaf, so any Kids beside it are dropped.
            dict.remove("Kids"); // Ignore Kids
            // Remove invalid keys
            PDFNumber last = null;
            for (int i=0;i<nums.size();i+=2) {
                PDFObject so = nums.get(i);
                if (!(so instanceof PDFNumber)) {
                    if (reason==null) reason="Removing invalid key "+so+" from Nums "+nums;
                    // Removing at i twice drops the key and then the value that shifted into its
                    // slot; i is stepped back so the loop re-reads the same position.
                    nums.remove(i); nums.remove(i); // Remove twice, left shifting key and value
                    i-=2;
                } else {
                    PDFNumber num = (PDFNumber)so;
                    // A key equal to or below its predecessor means the list is not strictly
                    // ascending; the whole array is rebuilt once from a TreeMap and the scan
                    // stops, so pairs whose keys compare equal collapse into one.
                    if (last!=null && Float.compare(last.floatValue(), num.floatValue())>=0) {
                        // Unordered list of element, re-sort
                        if (reason==null) reason="Sorting Nums due to ("+last+", "+num+")";
                        TreeMap<PDFNumber,PDFObject> sort = new TreeMap<PDFNumber,PDFObject>();
                        for (int j=0;j<nums.size();j+=2) {
                            so = nums.get(j);
                            if (so instanceof PDFNumber) {
                                sort.put((PDFNumber)so, nums.get(j+1));
                            }
                        }
                        nums.clear();
                        for (Map.Entry<PDFNumber,PDFObject> e : sort.entrySet()) {
                            nums.add(e.getKey());
                            nums.add(e.getValue());
                        }
                        break;
                    }
                    last = num;
                }
            }
            // Limits are taken from the first and last keys, which are only valid after the sort
            // above.
            if (nums.size()>0) {
                final PDFNumber min = nums.getNumber(0);
                final PDFNumber max = nums.getNumber(nums.size()-2);
                // The PDF number tree root carries no Limits, while every other node must hold
                // exactly [min, max].
                if (isroot) {
                    if (limits!=null) {
                        // The root must not have Limits
                        if (reason==null) reason="Removing Root Limits";
                        dict.remove("Limits");
                        limits=null;
                    }
                } else {
                    if (limits==null || limits.size() != 2) {
                        if (reason==null) reason="Creating Name Limits";
                        limits = new PDFArray(2);
                        dict.put("Limits", limits);
                        limits.add(min);
                        limits.add(max);
                    } else {
                        if (!min.equals(limits.get(0))) {
                            if (reason==null) reason="Setting Name Limit 1";
                            limits.set(0, min);
                        }
                        if (!max.equals(limits.get(1))) {
                            if (reason==null) reason="Setting Name Limit 2";
                            limits.set(1, max);
                        }
                    }
                }
                this.nums = nums;
                this.limits = limits;
                if (reason!=null) PDF.logger.warning("NT1", "Repairing Numbertree: "+reason);
                return true;
            } else {
                // Empty Nums, fix Limits
                if (isroot && limits!=null) {
                    if (reason==null) reason="Removing Root Limits";
                    dict.remove("Limits");
                }
                if (reason!=null) PDF.logger.warning("NT1", "Repairing Numbertree: "+reason);
                // An empty leaf reports false, leaving this.nums null, so a parent drops it and a
                // later put on a root starts a fresh Nums array.
                return false;
            }
        } else if (kidarray!=null) {
            // Check kids are dicts, not empty, and are in the right order.
            List<NumberTree<E>> realkids = new ArrayList<NumberTree<E>>();
            PDFNumber last = null;
            // Each entry is checked in order; removals step i back so the next entry, shifted into
            // slot i, is not skipped.
            for (int i=0;i<kidarray.size();i++) {
                PDFObject so = kidarray.get(i);
                if (!(so instanceof TypedDictionary)) {
                    if (reason==null) reason="Removing "+so+" from Kids@"+i;
                    kidarray.remove(i--);
                } else {
                    NumberTree<E> child = new NumberTree<E>((TypedDictionary)so, accessor);
                    // The child is repaired as a non-root, so it gets Limits of its own; a false
                    // result means it holds no entries.
                    if (!child.repair(false)) {
                        if (reason==null) reason="Removing empty Kid @"+i;
                        kidarray.remove(i--);
                    } else {
                        if (last!=null) {
                            PDFNumber cmin = child.limits.getNumber(0);
                            // A kid whose minimum is at or below the previous kid's maximum
                            // overlaps it, so its entries are put into the previous kid, its Kids
                            // slot is removed, and the previous kid is re-added with its widened
                            // range.
                            if (Float.compare(cmin.floatValue(), last.floatValue())<=0) {
                                if (reason==null) reason="Sorting Kids due to ("+cmin+", "+last+")";
                                // Overlapping kids: merge this kid into the previous one
                                NumberTree<E> previous = realkids.remove(realkids.size()-1);
                                previous.putAll(child);
                                child = previous;
                                kidarray.remove(i--);
                            }
                        }
                        realkids.add(child);
                        // The upper limit of the kid just kept becomes the bound the next kid's
                        // minimum must exceed.
                        last = child.limits.getNumber(1);
                    }
                }
            }
            // When every kid was rejected, Kids is left in the dictionary (possibly emptied) and
            // kids stays null, so the node behaves as empty.
            if (realkids.isEmpty()) {
                // No usable kids, clean up like we would for an empty Nums
                if (isroot && limits!=null) {
                    if (reason==null) reason="Removing Root Limits";
                    dict.remove("Limits");
                }
                if (reason!=null) PDF.logger.warning("NT1", "Repairing Numbertree: "+reason);
                return false;
            } else {
                if (isroot) {
                    if (limits!=null) {
                        if (reason==null) reason="Removing Root Limits";
                        dict.remove("Limits");
                    }
                    limits=null;
                } else {
                    // The interior node's range spans from its first kid's minimum to its last
                    // kid's maximum, relying on the kids being ascending after the merge step.
                    PDFNumber min = realkids.get(0).limits.getNumber(0);
                    PDFNumber max = realkids.get(realkids.size()-1).limits.getNumber(1);
                    if (limits==null || limits.size() != 2) {
                        if (reason==null) reason="Creating Kid Limits";
                        limits = new PDFArray(2);
                        dict.put("Limits", limits);
                        limits.add(min);
                        limits.add(max);
                    } else {
                        if (!min.equals(limits.get(0))) {
                            if (reason==null) reason="Setting Kid Limit 1";
                            limits.set(0, min);
                        }
                        if (!max.equals(limits.get(1))) {
                            if (reason==null) reason="Setting Kid Limit 2 (on "+kidarray+" to "+max+" from "+limits.get(1)+")";
                            limits.set(1, max);
                        }
                    }
                }
                kids = realkids;
                this.limits = limits;
                if (reason!=null) PDF.logger.warning("NT1", "Repairing Numbertree: "+reason);
            }
            // Reached only with at least one usable kid, so the parent keeps this node.
            return true;
        } else {
            // Leave limits where they are
            return false;
        }
    }

    /**
     * Debug consistency check run when debugEnabled is set; it throws Error on the first mismatch
     * between the dictionary, the caches and the iteration order, and recurses into each kid as a
     * non-root.
     */
    void verify(boolean isroot) {
        if (isroot) PDF.logger.debug("NumberTree", "Verifying NumberTree");
        PDFArray nums = dict.getArray("Nums");
        PDFArray kidarray = dict.getArray("Kids");
        PDFArray limits = dict.getArray("Limits");
        if (nums!=null && kidarray!=null) {
            throw new Error("Both kids and nums in "+dict);
        }
        // A non-empty Kids array must have exactly one cached child tree per entry, which repair
        // and the iterators' removals keep in step.
        if (kidarray!=null && kidarray.size()!=0 && (kids==null || kidarray.size()!=kids.size())) {
            throw new Error("Internal Kids doesn't match "+dict);
        }
        if (kidarray!=null && kidarray.size()==0 && kids!=null && kids.size()!=0) {
            throw new Error("Internal Kids doesn't match "+dict);
        }
        if (isroot && limits!=null) {
            throw new Error("Limits on root "+dict);
        }
        if (!isroot && limits==null) {
            throw new Error("No Limits on !root "+dict);
        }
        if (!isroot && limits.size()!=2 && ((nums!=null && !nums.isEmpty()) || (kidarray!=null && !kidarray.isEmpty()))) {
            throw new Error("!2 limits for "+dict);
        }
        if (limits!=null && limits.size()==2 && nums!=null && (!limits.get(0).equals(nums.get(0)) || !limits.get(1).equals(nums.get(nums.size()-2)))) {
            throw new Error("Limits don't match nums in "+dict);
        }
        if (limits!=null && limits.size()==2 && kidarray!=null && (!limits.get(0).equals(kidarray.getDictionary(0).getArray("Limits").get(0)) || !limits.get(1).equals(kidarray.getDictionary(kidarray.size()-1).getArray("Limits").get(1)))) {
            throw new Error("Limits don't match kids limits in "+dict);
        }
        if (kidarray!=null) {
            for (int i=0;i<kidarray.size();i++) {
                kids.get(i).verify(false);
            }
        }
        int count=0;
        int ex=-1;
        // Iteration must return keys in ascending order, and get must return the identical object
        // the iterator returns for each key.
        for (Map.Entry<Integer,E> x : entrySet()) {
            count++;
            if (ex>=0 && ex>x.getKey()) {
                throw new Error("Out of order for "+this);
            }
            if (get(x.getKey())!=x.getValue()) {
                throw new Error("Get doesn't match iterator for "+this+": e="+x+" get="+get(x.getKey())+" "+dict);
            }
            ex=x.getKey();
        }
        if (count!=size()) {
            throw new Error("Size mismatch for "+this);
        }
    }

    @Override
    public Set<Map.Entry<Integer,E>> entrySet() {
        // Lazy initialisation: modCount of 0 means repair has not yet run on this root.
        if (modCount==0) {
            repair(true);
            if (debugEnabled) verify(true);
        }
        return entrySetView;
    }

    @Override
    public E put(Integer key, E value) {
        if (modCount==0) {
            repair(true);
            if (debugEnabled) verify(true);
        }
        // For an interior node the key is routed to one kid, whose own put then updates its
        // Limits; this node widens its own Limits only when the key falls outside the first or
        // last kid.
        if (kids!=null) {
            int last = kids.size()-1;
            for (int i=0;i<=last;i++) {
                NumberTree<E> kid = kids.get(i);
                boolean updated=false;
                // A key below the first kid's minimum goes into the first kid, extending this
                // node's lower limit; for the root, which has no Limits, updateLimit does nothing.
                int kidLowerCompare = kid.limits.getNumber(0).intValue()-key;
                if (kidLowerCompare ==0 || (kidLowerCompare >0 && i==0)) {
                    updated=true;
                    if (i==0) updateLimit(0, PDFNumber.valueOf(key));
                }
                int kidUpperCompare = kid.limits.getNumber(1).intValue()-key;
                // A key above a kid's maximum goes into that kid when it is the last kid or the
                // next kid starts above the key. Example: kids [1..5] and [10..20], key 7 goes
                // into the first kid, whose maximum becomes 7.
                if (kidUpperCompare ==0 || (kidUpperCompare<0 && (i==last || kids.get(i+1).limits.getNumber(0).intValue()>key))) {
                    updated=true;
                    if (i==last) updateLimit(1, PDFNumber.valueOf(key));
                }
                if (kidLowerCompare <0 && kidUpperCompare >0) {
                    updated=true; // key lies inside this kid's range
                }
                // modCount is bumped before delegating, even when the kid only replaces an
                // existing value, so open iterators on this node will fail on their next step.
                if (updated) {
                    modCount++;
                    return kid.put(key, value);
                }
            }
            throw new Error(); // should have found it by now!
        } else if (nums==null) {
            // A node without Nums, such as an empty root, gets a fresh one-pair array; this node's
            // limits are not touched here.
            PDFNumber knum = PDFNumber.valueOf(key);
            nums = new PDFArray(4);
            nums.add(knum);
            // A placeholder fills the value slot so the accessor can set it by index like an
            // existing pair.
            nums.add(PDFObject.NULL);
            accessor.setValue(nums, 1, value);
            dict.put("Nums", nums);
            modCount++;
            return null;
        } else {
            int idx = binarySearch(nums, key);
            if (idx>=0) {
                // Replacing an existing value is not a structural change, so modCount stays the
                // same and open iterators remain valid.
                return accessor.setValue(nums, (idx<<1)+1, value);
            } else {
                // The complement of the search result gives the insertion pair, shifted to an
                // array index; the key and a placeholder value are then inserted there.
                idx = (-idx-1)<<1;
                PDFNumber knum = PDFNumber.valueOf(key);
                nums.insert(idx,knum);
                nums.insert(idx+1,PDFObject.NULL);
                accessor.setValue(nums, idx+1, value);
                // Inserting at the front or the end changes this node's minimum or maximum, so the
                // matching Limits entry is rewritten.
                if (idx==0) updateLimit(0, knum);
                if (idx==nums.size()-2) updateLimit(1, knum);
                modCount++;
                return null;
            }
        }
    }

    @Override
    public boolean containsKey(Object key) {
        // A key counts as present only when get finds a non-null value for it.
        return get(key)!=null;
    }

    @Override
    public E get(Object key) {
        if (modCount==0) {
            repair(true);
            if (debugEnabled) verify(true);
        }
        // Keys of any other type, including null, are never present.
        if (!(key instanceof Integer)) {
            return null;
        }
        int k = (Integer)key;
        NumberTree search = this;
        // Descends one level per pass by picking the kid whose [lower, upper] range contains the
        // key; the raw type lets the loop move between nodes.
        while (search.kids!=null) {
            int lastKid = search.kids.size()-1;
            for (int i=0;i<=lastKid;i++) {
                NumberTree kid = (NumberTree)search.kids.get(i);
                int kidLowerCompare = kid.limits.getNumber(0).intValue()-k;
                int kidUpperCompare = kid.limits.getNumber(1).intValue()-k;
                if (kidLowerCompare <=0 && kidUpperCompare >=0) {
                    search = kid;
                    // lastKid is set to -1 to flag that a kid was found; any other value after the
                    // loop means no kid covers the key and the lookup ends with null.
                    lastKid=-1;
                    break;
                }
            }
            if (lastKid>=0) {
                search=null;
            }
            if (search==null) {
                return null;
            }
        }
        if (search.nums!=null) {
            int idx = binarySearch(search.nums, k);
            return (idx>=0) ? accessor.getValue(search.nums, (idx<<1)+1) : null;
        } else {
            return null;
        }
    }

    private void updateLimit(int idx, PDFNumber n) {
        // The root keeps limits null, so updates through it are ignored.
        if (limits!=null) {
            // When isReferenceable() reports true, the array is replaced with a copy stored back into
            // this dictionary. The change then affects only this node's entry.
            if (limits.isReferenceable()) {
                // Copy the Limits array before changing it
                PDFArray nlimits = new PDFArray(2);
                nlimits.add(limits.get(0));
                nlimits.add(limits.get(1));
                limits=nlimits;
                dict.put("Limits", limits);
            }
            limits.set(idx,n);
        }
    }

    /**
     * Creates and returns an "untyped" NumberTree that can return
     * PDFObject's.
     */
    static NumberTree<PDFObject> forDictionary(TypedDictionary dict) {
        // The plain accessor returns array elements as they are and rejects null on write.
        return new NumberTree<PDFObject>(dict, plainAccessor);
    }

    /**
     * The set's size, iteration and clear all read the owning tree's cached fields, so changes to
     * the tree show through immediately.
     */
    private class EntrySet extends AbstractSet<Map.Entry<Integer,E>> {
        @Override
        public Iterator<Map.Entry<Integer,E>> iterator() {
            // The iterator type is fixed when it is created: it chains per-kid iterators for an
            // interior node and walks Nums directly for a leaf.
            if (kids!=null) {
                return new KidIterator();
            } else {
                return new EntryIterator();
            }
        }

        @Override
        public int size() {
            // An interior node's size is the sum of its kids' sizes, computed recursively on each
            // call.
            if (kids!=null) {
                int sz=0;
                for (int i=0;i<kids.size();i++) {
                    sz+=kids.get(i).size();
                }
                return sz;
            } else if (nums==null) {
                return 0;
            } else {
                return nums.size()/2;
            }
        }

        @Override
        public void clear() {
            // Drop the cached Kids and Limits, and empty Nums
            kids=null;
            // Clearing the cache leaves limits null, so the debug check below always runs when
            // enabled.
            limits=null;
            dict.remove("Kids");
            if (nums!=null) nums.clear();
            // Bumped so that open iterators fail with ConcurrentModificationException.
            modCount++;
            if (debugEnabled && limits==null) NumberTree.this.verify(true);
        }

        @Override
        public boolean isEmpty() {
            return size()==0;
        }
    }

    /**
     * A live view of one pair: index is the array index of the key, and reads and writes go
     * straight to the array, so a later insert or removal can change which pair it sees.
     */
    private static class Entry<E> implements Map.Entry<Integer,E> {
        private final PDFArray array;
        private final int index;
        private final Accessor<E> accessor;
        Entry(PDFArray nums, int index, Accessor<E> accessor) {
            this.array=nums;
            this.index=index;
            this.accessor=accessor;
        }
        public Integer getKey() {
            return array.getNumber(index).intValue();
        }
        public E getValue() {
            return accessor.getValue(array, index+1);
        }
        public E setValue(E v) {
            return accessor.setValue(array, index+1, v);
        }
        @Override
        public boolean equals(Object o) {
            // Two entries are equal only when they point at the same array object and the same
            // index, not when their keys and values match.
            if (o instanceof Entry) {
                Entry r = (Entry)o;
                return r.array==array && r.index==index;
            } else {
                return false;
            }
        }
        @Override
        public int hashCode() {
            return array.hashCode() ^ index;
        }
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("[");
            buf.append(getKey());
            buf.append("=");
            buf.append(getValue());
            buf.append("]");
            return buf.toString();
        }
    }

    private class EntryIterator implements Iterator<Map.Entry<Integer,E>> {
        /**
         * state 0 means next has not yet been called, 1 means an entry was returned, and 2 means
         * that entry was removed; index is the array index of the current key.
         */
        private int state;
        private int index;
        private int expectedModCount;
        public EntryIterator() {
            state = 0;
            expectedModCount = modCount;
            index=-2;
        }
        public Map.Entry<Integer,E> next() {
            // The first call starts at pair 0 without a modification check; later calls check
            // modCount and then advance one pair.
            if (state==0) {
                state=1;
                index=0;
            } else {
                if (modCount!=expectedModCount) {throw new ConcurrentModificationException();}
                index+=2;
                state=1;
            }
            // Past the last pair the index equals the array size, so there is no key to return.
            if (index==nums.size()) {throw new NoSuchElementException();}
            return new Entry<E>(nums,index,accessor);
        }
        public boolean hasNext() {
            // Starting at -2 makes the first check ask whether pair 0 exists; an absent Nums means
            // no entries.
            if (nums==null || index+2 >= nums.size()) {
                return false;
            } else {
                return true;
            }
        }
        /**
         * remove is allowed only once per next call, since state 2 is set below.
         */
        public void remove() {
            if (state==0||state==2) throw new IllegalStateException();
            if (modCount!=expectedModCount) throw new ConcurrentModificationException();
            // The same index is removed twice, dropping the key and then the value that shifted
            // into its place.
            nums.remove(index);
            nums.remove(index);
            // Both counts move together, so this iterator stays valid while any other open
            // iterator will fail.
            expectedModCount++;
            modCount++;
            // An emptied leaf loses its Nums and Limits, which a parent's KidIterator then detects
            // as an empty kid.
            if (nums.size()==0) {
                dict.remove("Nums");
                dict.remove("Limits");
                limits=nums=null;
            } else {
                // After removing the first pair the new minimum is at index 0; after removing the
                // last, index equals the new size and the new maximum is at index-2.
                if (index==0) updateLimit(0,nums.getNumber(index));
                if (index==nums.size()) updateLimit(1,nums.getNumber(index-2));
            }
            // Stepping back one pair makes the next call to next land on the pair that shifted
            // into the removed slot.
            index-=2;
            state=2;
            if (debugEnabled && limits==null) {
                verify(true);
            }
        }
    }

    /**
     * Walks the kids in order, moving to each kid's own entry iterator when the previous one is
     * exhausted; kid is the index of the kid currently being read.
     */
    private class KidIterator implements Iterator<Map.Entry<Integer,E>> {
        private Iterator<Map.Entry<Integer,E>> current;
        private int kid;
        private int expectedModCount;
        public Map.Entry<Integer,E> next() {
            if (current==null) {
                if (kids==null || kids.isEmpty()) {
                    throw new NoSuchElementException();
                }
                // The expected modCount is captured on the first next call, not at construction.
                current = kids.get(0).entrySet().iterator();
                expectedModCount = modCount;
            } else {
                if (expectedModCount!=modCount) {
                    throw new ConcurrentModificationException();
                }
                // When the current kid is exhausted, the next kid's iterator is started; running
                // past the last kid throws.
                if (!current.hasNext()) {
                    if (kids==null || ++kid >= kids.size()) {
                        throw new NoSuchElementException();
                    }
                    current = kids.get(kid).entrySet().iterator();
                }
            }
            return current.next();
        }
        public boolean hasNext() {
            // Before the first next it reports true; afterwards it is true while the current kid
            // or a later kid has entries left.
            return current==null || current.hasNext() || (kids!=null && kid<(kids.size()-1));
        }
        public void remove() {
            if (current==null) throw new IllegalStateException();
            // The first kid's minimum is kept before the removal so a change in it can be detected
            // afterwards by identity.
            PDFNumber p = kid==0 ? kids.get(0).limits.getNumber(0) : null;
            current.remove();
            modCount++;
            expectedModCount++;
            // A kid emptied by the removal is dropped from both the cached list and the Kids
            // array, keeping their indexes aligned.
            if (kids.get(kid).isEmpty()) {
                kids.remove(kid);
                PDFArray kidarray = dict.getArray("Kids");
                kidarray.remove(kid);
                if (kids.isEmpty()) {
                    // No kids left: replace Kids with an empty Nums
                    dict.put("Nums", new PDFArray(2));
                    // With no kids left the node becomes an empty leaf: an empty Nums replaces
                    // Kids and its Limits array is emptied.
                    dict.remove("Kids");
                    kids=null;
                    if (limits!=null) limits.clear();
                } else {
                    // Removing the first kid moves this node's minimum to the new first kid;
                    // removing the last (kid now equals the size) moves its maximum to the new
                    // last kid.
                    if (kid==0) {
                        updateLimit(0,kids.get(0).limits.getNumber(0));
                    }
                    if (kid==kids.size()) {
                        updateLimit(1,kids.get(kids.size()-1).limits.getNumber(1));
                    }
                }
                // Stepping back means the next call advances into the kid that shifted into the
                // removed slot, because the old iterator has no more entries.
                kid--;
            } else {
                // If the first kid's minimum changed because its smallest entry was removed, this
                // node's lower limit follows it.
                if (p!=null) {
                    PDFNumber min = kids.get(0).limits.getNumber(0);
                    if (p!=min) {
                        updateLimit(0, min);
                    }
                }
                // With no entries left anywhere, the removed entry was the largest, so the upper
                // limit is recomputed from the last kid.
                if (!hasNext()) {
                    updateLimit(1,kids.get(kids.size()-1).limits.getNumber(1));
                }
            }
            if (debugEnabled && limits==null) {
                verify(true);
            }
        }
    }

    /** Reads and writes the values stored in a Nums array */
    private interface Accessor<E> {
        /**
         * idx is the array index of the value slot, one past its key.
         */
        E getValue(PDFArray n, int idx);
        E setValue(PDFArray n, int idx, E newvalue);
    }

    /**
     * Shared by all untyped trees; getValue returns the stored element as it is.
     */
    private static final Accessor<PDFObject> plainAccessor = new Accessor<PDFObject>() {
        public PDFObject getValue(PDFArray n, int idx) {
            return n.get(idx);
        }
        public PDFObject setValue(PDFArray n, int idx, PDFObject newvalue) {
            // Rejecting null keeps containsKey, which tests get for non-null, consistent with put.
            if (newvalue==null) {
                throw new IllegalArgumentException("Value cannot be null");
            }
            return n.set(idx, newvalue);
        }
    };
}
