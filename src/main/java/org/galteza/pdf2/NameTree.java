/*
 * Presents a PDF name tree dictionary as a sorted String-keyed Map whose values are read and
 * written through an accessor chosen by one of the static factories. Leaf nodes hold a flat Names
 * array of alternating key string and value. Interior nodes hold Kids, each wrapped as a child
 * NameTree whose Limits array records its lowest and highest key, and the root carries no Limits.
 * The first call to get, put or entrySet runs repair over the whole tree, which drops bad entries,
 * sorts or merges out-of-order data, rebuilds Limits and fills the cached names, kids and limits
 * fields. Lookups and inserts descend by comparing keys against kids' Limits, and the iterators
 * edit the arrays in place, pushing Limits changes up to the parent and using modCount to detect
 * changes made outside them.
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
 * A PDF Nametree, presented as a sorted Map of String keys to values.
 */
class NameTree<E extends PDFObject> extends AbstractMap<String,E> {

    /**
     * The underlying PDF dictionary; structural changes are written into it as well as into the
     * cached fields below.
     */
    private final PDFDictionary dict;
    private final ValueAccessor<E> accessor;
    private final EntrySet entries;
    private PDFArray limits;  // The Limits array, null for the root
    /**
     * Cached Names array of alternating key and value, taken from or put into dict so edits go
     * straight into the document; null for interior nodes and for a tree with no Names.
     */
    private PDFArray names;
    /**
     * Wrappers for the Kids dictionaries in the same order as the Kids array; null for a leaf.
     * Removals go to both lists at the same index, so the two stay aligned.
     */
    private List<NameTree<E>> kids;
    /**
     * Zero means repair has not yet run, which get, put and entrySet test to repair lazily.
     * Structural changes increment it so iterators can detect edits made behind them.
     */
    private int modCount=0;
    /**
     * Read once when the class loads; when true, verify runs after the lazy repair and after some
     * removals.
     */
    private static final boolean debugEnabled = PDF.logger.isDebug("NameTree");

    /**
     * Only stores the arguments; the dictionary is not examined until repair runs on first access.
     */
    private NameTree(final PDFDictionary dict, final ValueAccessor<E> accessor) {
        this.dict = dict;
        this.accessor = accessor;
        this.entries = new EntrySet();
    }
    
    // Binary search of the keys; returns -(insertion point+1) if not found
    private static int findKeyIndex(PDFArray as, String p) {
        // Searches pair indices, not array indices: with six elements right is (6-2)/2 = 2, the
        // last pair. An empty array gives right = -1 and the result -1, insertion at pair 0. Keys
        // are decoded with UCS and compared as Java Strings.
        int left = 0, right = (as.size()-2)/2;
        while (left<=right) {
            int mid = (left + right) >>> 1;
            int n = as.getString(mid*2).decode(TextEncoding.UCS).compareTo(p);
            if (n<0)
                left = mid + 1;
            else if (n>0)
                right = mid - 1;
            else
                return mid;
        }
        // Example: searching for "c" among "a", "b", "d" ends with left = 2 and returns -3, from
        // which callers recover pair 2.
        return -(left+1);
    }
    
    // Fix anything broken with the tree
    private boolean repair(boolean root) {
        // The merge step below calls putAll on kids whose own repair has already set this, so put
        // and entrySet there do not repair again.
        modCount = 1; // Set to avoid being re-called
        // Only the first problem found is recorded, so each node logs at most one warning per
        // repair.
        String log = null;
        // Treat /Names as priority. If colliding with Kids, silently drop Kids.
        final PDFArray as = dict.getArray("Names");
        final PDFArray kars = dict.getArray("Kids");
        PDFArray lim = dict.getArray("Limits");
        if (as != null) {
            // A node cannot be both leaf and interior, so Kids is deleted whenever Names exists,
            // even if Names turns out empty.
            dict.remove("Kids");
            PDFString last = null;
            // Steps over keys at even indices. A non-string key is removed with its value by
            // removing index i twice, since the value shifts into i; i then steps back so the next
            // pair is not skipped.
            search: for (int i=0;i<as.size();i+=2) {
                PDFObject o = as.get(i);
                if (!(o instanceof PDFString)) {
                    if (log==null) log = "Removing invalid key "+o+" from Names "+as;
                    as.remove(i);
                    as.remove(i);
                    i-=2;
                } else {
                    PDFString s = (PDFString)o;
                    // At the first key not strictly greater than the one before, the whole array
                    // is rebuilt in sorted order and the scan stops. The TreeMap keeps one value
                    // per key, the later one in array order, so duplicates collapse; non-string
                    // keys still ahead of the scan are left out.
                    if (last!=null && last.compareTo(s) >=0) {
                        if (log==null) log = "Sorting Names due to ("+last+", "+s+")";
                        final TreeMap<PDFString,PDFObject> m = new TreeMap<PDFString,PDFObject>();
                        for (int j=0;j<as.size();j+=2) {
                            PDFObject k = as.get(j);
                            if (k instanceof PDFString)
                                m.put((PDFString)k,as.get(j+1));
                        }
                        as.clear();
                        for (Map.Entry<PDFString,PDFObject> e : m.entrySet()) {
                            as.add(e.getKey());
                            as.add(e.getValue());
                        }
                        break search;
                    }
                    last = s;
                }
            }

            // Now finally repair the Limits
            if (as.size()>0) {
                final PDFString min = as.getString(0);
                final PDFString max = as.getString(as.size()-2);
                // The root must not carry Limits while a non-root leaf must; existing entries are
                // replaced only where they differ, using new strings built from the keys' decoded
                // bytes rather than the key objects themselves.
                if (root) {
                    if (lim != null) {
                        if (log==null) log="Removing Root Limits";
                        dict.remove("Limits");
                        lim = null;
                    }
                } else {
                    if (lim!=null && lim.size()==2) {
                        if (!min.equals(lim.get(0))) {
                            if (log==null) log="Setting Name Limit 1"; 
                            lim.set(0, new PDFString(min.getDecodedBytes()));
                        }
                        if (!max.equals(lim.get(1))) {
                            if (log==null) log="Setting Name Limit 2";
                            lim.set(1, new PDFString(max.getDecodedBytes()));
                        }
                    } else {
                        if (log==null) log="Creating Name Limits";
                        lim = new PDFArray(2);
                        dict.put("Limits", lim);
                        lim.add(new PDFString(min.getDecodedBytes()));
                        lim.add(new PDFString(max.getDecodedBytes()));
                    }
                }
                names = as;
                limits = lim;
                if (log!=null) {
                    PDF.logger.warning("NT1", "Repairing Nametree: "+log);                    
                }
                // True tells the parent this kid holds entries and should be kept.
                return true;
            } else {
                if (root && lim != null) {
                    if (log==null) log="Removing Root Limits";
                    dict.remove("Limits");
                }
                if (log!=null) {
                    PDF.logger.warning("NT1", "Repairing Nametree: "+log);                    
                }
                // An empty Names array reports false, so a parent drops this kid; the root ignores
                // the result and keeps the empty array.
                return false;
            }
        } else if (kars != null) {
            // Kids are collected in order into newkids while the Kids array is edited in step, so
            // at the end both hold the same kids at the same indices.
            final List<NameTree<E>> newkids = new ArrayList<NameTree<E>>();
            PDFString last = null;
            for (int i=0;i<kars.size();i++) {
                PDFObject o = kars.get(i);
                if (!(o instanceof PDFDictionary)) {
                    if (log==null) log="Removing "+o+" from Kids@"+i;
                    // i is decremented so the element that shifts into slot i is examined next.
                    kars.remove(i--);
                } else {
                    NameTree<E> kid = new NameTree<E>((PDFDictionary)o, accessor);
                    // Each kid is repaired recursively as a non-root, which sets its limits; a kid
                    // that turns out empty is removed from Kids.
                    if (kid.repair(false)) {
                        if (last!=null) {
                            final PDFString min = kid.limits.getString(0);
                            // A kid whose lowest key is not above the previous kid's highest key
                            // overlaps it or is out of order. Its entries are copied into the
                            // previous kid with putAll, that kid is added back in its place and
                            // this slot is removed from Kids, so last becomes the merged kid's
                            // upper limit. Only adjacent kids are compared.
                            if (min.compareTo(last) <=0) {
                                if (log==null) log="Sorting Kids due to ("+min+", "+last+")";
                                final NameTree<E> n = newkids.remove(newkids.size()-1);
                                n.putAll(kid);
                                kid = n;
                                kars.remove(i--);
                            }
                        }
                        newkids.add(kid);
                        last = kid.limits.getString(1);
                    } else {
                        if (log==null) log="Removing empty Kid @"+i;
                        kars.remove(i--);
                    }
                }
            }

            // Regenerate Limits.
            if (newkids.isEmpty()) {
                if (root && lim != null) {
                    if (log==null) log="Removing Root Limits";
                    dict.remove("Limits");
                }
                if (log!=null) PDF.logger.warning("NT1", "Repairing Nametree: "+log);                    
                return false;
            } else if (root) {
                if (lim != null) {
                    if (log==null) log="Removing Root Limits";
                    dict.remove("Limits");
                }
                lim = null;
            } else {
                // A non-root interior node spans from its first kid's lower limit to its last
                // kid's upper limit, both already fixed by the recursive repairs.
                final PDFString min = newkids.get(0).limits.getString(0);
                final PDFString max = newkids.get(newkids.size()-1).limits.getString(1);
                if (lim!=null && lim.size()==2) {
                    if (!min.equals(lim.get(0))) {
                        if (log==null) log="Setting Kid Limit 1"; 
                        lim.set(0, new PDFString(min.getDecodedBytes()));
                    }
                    if (!max.equals(lim.get(1))) {
                        if (log==null) log="Setting Kid Limit 2 (on "+kars+" to "+max+" from "+lim.get(1)+")";
                        lim.set(1, new PDFString(max.getDecodedBytes()));
                    }
                } else {
                    if (log==null) log="Creating Kid Limits";
                    lim = new PDFArray(2);
                    dict.put("Limits", lim);
                    lim.add(new PDFString(min.getDecodedBytes()));
                    lim.add(new PDFString(max.getDecodedBytes()));
                }
            }

            kids = newkids;
            limits = lim;
            if (log!=null) {
                PDF.logger.warning("NT1", "Repairing Nametree: "+log);                    
            }
            return true;
        } else {
            // A dictionary with neither Names nor Kids is empty; names, kids and limits stay null
            // and put later creates a Names array for it.
            return false;
        }
    }

    

    // Test the integrity of the data structures
    void verify(boolean root) {
        // Any mismatch between the dictionary and the cached fields throws Error instead of being
        // repaired.
        if (root)
            PDF.logger.debug("NameTree", "Verifying NameTree");
        PDFArray names = dict.getArray("Names");
        PDFArray kids = dict.getArray("Kids");
        PDFArray lim = dict.getArray("Limits");
        if (names!=null && kids!=null) {
            throw new Error("Both kids and names in "+dict);
        }
        // The cached kids list must match the Kids array in length; an empty Kids array is
        // accepted only with no cached kids.
        if (kids!=null && kids.size()!=0 && (this.kids==null || kids.size()!=this.kids.size())) {
            throw new Error("Internal Kids doesn't match "+dict);
        }
        if (kids!=null && kids.size()==0 && this.kids!=null && this.kids.size()!=0) {
            throw new Error("Internal Kids doesn't match "+dict);
        }
        if (root && lim != null) {
            throw new Error("Limits on root "+dict);
        }
        if (!root && lim==null) {
            throw new Error("No Limits on !root "+dict);
        }
        if (!root && lim.size()!=2 && ((names!=null && !names.isEmpty()) || (kids!=null && !kids.isEmpty()))) {
            throw new Error("!2 limits for "+dict);
        }
        // Limits are compared with equals against the first and last keys, or against the first
        // and last kids' Limits, which is what repair and updateLimit maintain.
        if (lim!=null && lim.size()==2 && names!=null) {
            if (!lim.get(0).equals(names.get(0)) || !lim.get(1).equals(names.get(names.size()-2))) {
                throw new Error("Limits don't match names in "+dict);
            }
        }
        if (lim!=null && lim.size()==2 && kids!=null) {
            if (!lim.get(0).equals(kids.getDictionary(0).getArray("Limits").get(0)) || !lim.get(1).equals(kids.getDictionary(kids.size()-1).getArray("Limits").get(1))) {
                throw new Error("Limits don't match kids limits in "+dict);
            }
        }
        if (kids!=null) {
            for (int i=0;i<kids.size();i++) this.kids.get(i).verify(false);
        }
        int n =0;
        String last = null;
        // Iteration must give strictly ascending keys, get must return the very object the
        // iterator gives, and the count must equal size().
        for (Map.Entry<String,E> e : entrySet()) {
            n++;
            if (last!=null && last.compareTo(e.getKey())>=0) {
                throw new Error("Out of order for "+this);
            }
            if (get(e.getKey())!=e.getValue()) {
                throw new Error("Get doesn't match iterator for "+this+": e="+e+" get="+get(e.getKey())+" "+dict);
            }
            last = e.getKey();
        }
        if (n!=size()) {
            throw new Error("Size mismatch for "+this);
        }
    }

    @Override
    public Set<Map.Entry<String,E>> entrySet() {
        // Repair leaves modCount at one or more, so this runs once per tree on the first call that
        // needs the cached fields.
        if (modCount==0) {
            repair(true);
            if (debugEnabled)
                verify(true);
        }
        // The same EntrySet is returned each time; it reads the node's current fields on every
        // call, so it follows later changes, including a switch between leaf and interior.
        return entries;
    }
    
    @Override
    public E put(String p, E o) {
        if (modCount==0) {
            repair(true);
            if (debugEnabled)
                verify(true);
        }
        if (kids!=null) {
            int max = kids.size()-1;
            for (int n=0;n<=max;n++) {
                NameTree<E> t = kids.get(n);
                boolean match = false;
                // Kids are matched by their limits. A key within a kid's limits, or below them and
                // above the previous kid's, goes to that kid.
                // A key below the first kid's lower limit goes to the first kid, and one above the
                // last kid's upper limit goes to the last. The end cases widen this node's Limits;
                // the root has none to change.
                int i = t.limits.getString(0).decode(TextEncoding.UCS).compareTo(p);
                if (i>=0) {
                    match = true;
                    if (i>0 && n==0) updateLimit(0, new PDFString(p, TextEncoding.UCS));
                }
                i = t.limits.getString(1).decode(TextEncoding.UCS).compareTo(p);
                // Example with kids [a..c] and [f..h]: "d" fails both tests on the first kid and
                // matches the second at its lower limit; "k" reaches the last kid, which always
                // matches, and this node's upper limit becomes "k" before the kid's own insert
                // widens the kid's.
                if (i>=0 || n==max) {
                    match = true;
                    if (i<0) updateLimit(1, new PDFString(p, TextEncoding.UCS));
                }
                if (match) {
                    // Counted as a structural change here even when the kid only replaces an
                    // existing value.
                    modCount++;
                    return t.put(p,o);
                }
            }
            throw new Error();
        } else if (names==null) {
            // With no Names array the node is empty: a one-pair array is built with a NULL
            // placeholder, then the accessor stores the value so its checks apply, and the array
            // is attached to the dictionary without Limits.
            PDFString key = new PDFString(p, TextEncoding.UCS);
            names = new PDFArray(4);
            names.add(key);
            names.add(PDFObject.NULL);
            accessor.setValue(names, 1, o);
            dict.put("Names", names);
            modCount++;
            return null;
        } else {
            int ix = findKeyIndex(names, p);
            if (ix>=0) {
                // Replacing an existing key returns what the accessor reports and leaves modCount
                // alone, since the structure is unchanged.
                return accessor.setValue(names, (ix*2)+1, o);
            } else {
                // Converts the encoded insertion point to an array index: -3 means pair 2, so the
                // key goes at index 4 and its value at 5.
                ix = (-ix-1)*2;
                PDFString key = new PDFString(p, TextEncoding.UCS);
                names.insert(ix, key);
                names.insert(ix+1, PDFObject.NULL);
                accessor.setValue(names, ix+1, o);
                // Inserting at the front or back moves this leaf's bounds; after insertion
                // names.size()-2 is the index of the last key. On the root updateLimit has no
                // effect.
                if (ix==0) updateLimit(0, key);
                if (ix==names.size()-2) updateLimit(1, key);
                modCount++;
                return null;
            }
        }
    }

    @Override
    public boolean containsKey(Object k) {
        // A key whose stored value the accessor reads as null, such as a non-EmbeddedFile under
        // fileAccessor, counts as absent.
        return get(k)!=null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(Object key) {
        if (modCount==0) {
            repair(true);
            if (debugEnabled)
                verify(true);
        }
        if (!(key instanceof String))
            return null;
        final String target = (String)key;
        // Descends level by level into the kid whose Limits include the key. Setting max to -1
        // both ends the inner loop and marks a match; if it stays non-negative no kid covers the
        // key and the result is null without visiting a leaf.
        NameTree<E> t = this;
        while (t.kids!=null) {
            int max = t.kids.size()-1;
            for (int n=0;n<=max;n++) {
                @SuppressWarnings("unchecked")
                final NameTree<E> s = t.kids.get(n);
                boolean match = false;
                if (s.limits.getString(0).decode(TextEncoding.UCS).compareTo(target)<=0 && s.limits.getString(1).decode(TextEncoding.UCS).compareTo(target)>=0) {
                    t = s;
                    max = -1;
                }
            }
            if (max>=0) t = null;
            if (t==null) return null;
        }
        if (t.names!=null) {
            int i = findKeyIndex(t.names, (String)key);
            return i>=0 ? accessor.getValue(t.names, (i*2)+1) : null;
        }
        return null;
    }
    
    /**
     * Has no effect on the root, whose limits is null. When the Limits array reports
     * isReferenceable, a new two-element array with the same entries is put in the dictionary and
     * changed instead, leaving the original array object as it was.
     */
    private void updateLimit(int ix, PDFString str) {
        if (limits!=null) {
            if (limits.isReferenceable()) {
                PDFArray copy = new PDFArray(2);
                copy.add(limits.get(0));
                copy.add(limits.get(1));
                limits = copy;
                dict.put("Limits", copy);
            }
            limits.set(ix, str);
        }
    }
    
    private class EntrySet extends AbstractSet<Map.Entry<String,E>> {

        public Iterator<Map.Entry<String,E>> iterator() {
            // The iterator type is chosen from the node's state at the moment iterator() is
            // called.
            if (kids!=null) {
                return new KidIterator();
            } else {
                return new LeafIterator();
            }
        }

        public int size() {
            if (kids!=null) {
                // An interior node's size is the sum over its kids, each computed recursively; a
                // leaf counts pairs, so six elements give 3.
                int c = 0;
                for (int i=0;i<kids.size();i++) {
                    c += kids.get(i).size();
                }
                return c;
            } else {
                return names==null ? 0 : (names.size()/2);
            }
        }
        
        @Override
        public void clear() {
            // Turns the node into an empty leaf: Kids is removed from the dictionary and the Names
            // array, if any, is emptied in place.
            NameTree.this.kids = null;
            NameTree.this.limits = null;
            dict.remove("Kids");
            if (names!=null) names.clear();
            modCount++;
            if (debugEnabled && limits==null)
                verify(true);
        }
        
        @Override
        public boolean isEmpty() {
            return size()==0;
        }
    }
    
    /**
     * Chains the entry iterators of the kids in order, delegating next and remove to the current
     * kid's iterator.
     */
    private class KidIterator implements Iterator<Map.Entry<String,E>> {

        private Iterator<Map.Entry<String,E>> leafiter;
        /**
         * Index in kids of the kid that leafiter walks.
         */
        private int kidx;
        /**
         * modCount captured on the first next; later calls fail with
         * ConcurrentModificationException if the tree changed outside this iterator.
         */
        private int modx;

        public Map.Entry<String,E> next() {
            // The first call starts at kid 0; advancing moves one kid at a time, which relies on
            // repair and remove keeping every kid non-empty.
            if (leafiter==null) {
                if (kids==null || kids.isEmpty())
                    throw new NoSuchElementException();
                leafiter = kids.get(0).entrySet().iterator();
                kidx=0;
                modx = modCount;
            } else {
                if (modx!=modCount)
                    throw new ConcurrentModificationException();
                if (!leafiter.hasNext()) {
                    if (kids==null || ++kidx>=kids.size())
                        throw new NoSuchElementException();
                    leafiter = kids.get(kidx).entrySet().iterator();
                }
            }
            return leafiter.next();
        }

        public boolean hasNext() {
            // Reports true before the first next; afterwards true while the current kid has
            // entries left or a later kid exists.
            if (leafiter==null || leafiter.hasNext()) {
                return true;
            } else if (kids==null || kidx>=kids.size()-1) {
                return false;
            } else {
                return true;
            }
        }

        public void remove() {
            if (leafiter==null)
                throw new IllegalStateException();
            // The first kid's lower limit object is kept so that a change made by the kid's own
            // updateLimit can be detected by identity afterwards.
            PDFString oldfirst = (kidx==0) ? kids.get(0).limits.getString(0) : null;
            leafiter.remove();
            // Both counters rise together so this iterator stays valid while other iterators over
            // this node fail.
            modCount++;
            modx++;
            // A kid emptied by the removal leaves the cached list and the Kids array at the same
            // index. With no kids left the node becomes an empty leaf; otherwise this node's bound
            // is refreshed if the first or last kid went away. kidx steps back so the next call
            // advances to the kid that moved into the slot.
            if (kids.get(kidx).isEmpty()) {
                kids.remove(kidx);
                dict.getArray("Kids").remove(kidx);
                if (kids.isEmpty()) {
                    dict.put("Names", new PDFArray(2));
                    dict.remove("Kids");
                    kids = null;
                    // The Limits array is emptied in place rather than removed from the
                    // dictionary.
                    if (limits!=null) limits.clear();
                } else if (kidx==0) {
                    updateLimit(0, kids.get(0).limits.getString(0));
                } else if (kidx==kids.size()) {
                    updateLimit(1, kids.get(kids.size()-1).limits.getString(1));
                }
                kidx--;
            } else {
                // When the kid kept entries, a new lower-limit object shows its lowest key
                // changed, and an exhausted iteration means the last entry of the last kid went;
                // either change is copied to this node.
                if (oldfirst!=null) {
                    PDFString first = kids.get(0).limits.getString(0);
                    if (oldfirst != first)
                        updateLimit(0, first);
                }
                if (!hasNext())
                    updateLimit(1, kids.get(kids.size()-1).limits.getString(1));
            }
            if (debugEnabled && limits==null)
                verify(true);
        }
    }
    
    
    private class LeafIterator implements Iterator<Map.Entry<String,E>> {

        private int state;   // Current position in iterator; 0 = start, 1 = after next, 2 = after remove
        /**
         * modCount at creation; checked on every next after the first and on remove.
         */
        private int modx;
        /**
         * Array index of the key last returned; starting at -2 makes hasNext, which tests ix+2,
         * check index 0 before the first next.
         */
        private int ix;

        private LeafIterator() {
            this.state = 0;
            this.ix = -2;
            this.modx = modCount;
        }

        public Map.Entry<String,E> next() {
            if (state==0) {
                state=1;
                ix=0;
            } else {
                if (modx != modCount) throw new ConcurrentModificationException();
                ix+=2;
                state=1;
            }
            // Past the last pair ix equals the array size: with four elements a third next reaches
            // ix 4 and throws.
            if (ix==names.size())
                throw new NoSuchElementException();
            // The entry reads and writes slot ix of names directly instead of holding copies of
            // the key and value.
            return new NodeEntry<E>(names, ix, accessor);
        }
        public boolean hasNext() {
            if (names==null || ix+2>=names.size()) {
                return false;
            } else {
                return true;
            }
        }
        public void remove() {
            if (state==0 || state==2)
                throw new IllegalStateException();
            if (modx != modCount) throw new ConcurrentModificationException();
            // Removing index ix twice deletes the key and then the value that shifted into its
            // place.
            names.remove(ix);
            names.remove(ix);
            modx++;
            modCount++;
            final int size = names.size();
            // An emptied leaf drops Names and Limits from the dictionary and nulls both fields, so
            // isEmpty is true and a parent KidIterator removes this kid.
            if (size==0) {
                dict.remove("Names");
                dict.remove("Limits");
                names=limits=null;
            } else {
                if (ix==0) updateLimit(0, names.getString(0));
                // size is the new length, so ix==size means the last pair went: with six elements
                // and ix 4, size becomes 4 and the new upper bound is the key at 2.
                if (ix==size) updateLimit(1, names.getString(size-2));
            }
            // Stepping back makes the next call land on the pair that shifted into slot ix; state
            // 2 forbids a second remove before that.
            ix-=2;
            state=2;
            if (debugEnabled && limits==null)
                verify(true);
        }

    }
    
    /**
     * Reads and writes the value half of a pair at array index i, letting one tree class hold
     * different value types; setValue's result is what put returns.
     */
    private interface ValueAccessor<X> {
        public X getValue(PDFArray array, int i);
        public X setValue(PDFArray array, int i, X value);
    }
        
    /**
     * Tied to an array and key index rather than holding its own key and value; equality is by
     * array identity and index, so equal keys and values in different arrays give unequal entries.
     */
    private static class NodeEntry<E> implements Map.Entry<String,E> {

        private final PDFArray array;
        private final int index;
        private final ValueAccessor<E> accessor;
        
        NodeEntry(PDFArray array, int index, final ValueAccessor<E> accessor) {
            this.array = array;
            this.index = index;
            this.accessor = accessor;
        }

        public String getKey() {
            return array.getString(index).decode(TextEncoding.UCS);
        }

        public E getValue() {
            return accessor.getValue(array, index+1);
        }

        public E setValue(E value) {
            return accessor.setValue(array, index+1, value);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof NodeEntry) {
                final NodeEntry e = (NodeEntry)o;
                return e.array==array && e.index==index; 
            }
            return false;
        }

        @Override
        public int hashCode() {
            return array.hashCode() ^ index;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(getKey());
            sb.append("=");
            sb.append(getValue());
            sb.append("]");
            return sb.toString();
        }
    }
    
    private static final ValueAccessor<PDFObject> rawAccessor = new ValueAccessor<PDFObject>() {
        // Stores any PDFObject; null is rejected.
        public PDFObject getValue(final PDFArray array, final int i) {
            return array.get(i);
        }
        public PDFObject setValue(final PDFArray array, final int i, final PDFObject v) {
            if (v==null)
                throw new IllegalArgumentException("Value cannot be null");
            else
                return array.set(i, v);
        }
    };    

    private static final ValueAccessor<PDFPage> pageAccessor = new ValueAccessor<PDFPage>() {
        @SuppressWarnings("unchecked")
        public PDFPage getValue(final PDFArray array, final int i) {
            // The cast throws ClassCastException if the slot holds anything other than a PDFPage.
            return (PDFPage)array.get(i);
        }
        public PDFPage setValue(final PDFArray array, final int i, final PDFPage v) {
            if (v==null)
                throw new IllegalArgumentException("Value cannot be null");
            else
                return (PDFPage)array.set(i, v);
        }
    };    

    private static final ValueAccessor<EmbeddedFile> fileAccessor = new ValueAccessor<EmbeddedFile>() {
        public EmbeddedFile getValue(final PDFArray array, final int i) {
            // Reading a slot that does not hold an EmbeddedFile overwrites it with PDFObject.NULL
            // and returns null, so a get can change the document.
            PDFObject o = array.get(i);
            if (!(o instanceof EmbeddedFile)) {
                array.set(i, PDFObject.NULL);
                o = null;
            }
            return (EmbeddedFile)o;
        }
        public EmbeddedFile setValue(final PDFArray array, final int i, final EmbeddedFile v) {
            if (v==null)
                throw new IllegalArgumentException("File cannot be null");
            // The old value is read through getValue, so an invalid one is cleared and reported as
            // null.
            final EmbeddedFile f = getValue(array, i);
            array.set(i, v);
            return f;
        }
    };
    
    private static final ValueAccessor<PDFAction> actionAccessor = new ValueAccessor<PDFAction>() {
        public PDFAction getValue(final PDFArray array, final int i) {
            return array.getAction(i);
        }
        public PDFAction setValue(final PDFArray array, final int i, final PDFAction v) {
            if (v==null)
                throw new IllegalArgumentException("Action cannot be null");
            final PDFAction f = getValue(array, i);
            array.set(i, v);
            return f;
        }
    };

    private static final ValueAccessor<PDFAction> namedActionAccessor = new ValueAccessor<PDFAction>() {
        public PDFAction getValue(final PDFArray array, final int i) {
            return array.getAction(i);
        }
        public PDFAction setValue(final PDFArray array, final int i, final PDFAction v) {
            if (v==null)
                throw new IllegalArgumentException("Action cannot be null");
            // Only the presence of a D entry is checked, not the action's type.
            if (!v.containsKey("D"))
                throw new IllegalArgumentException("Named actions must be a \"GoTo\" actions");
            final PDFAction f = getValue(array, i);
            array.set(i, v);
            // After storing, listeners on the owning document get a change named "namedaction."
            // plus the decoded key from index i-1, with the old action as old value and the Names
            // array as new value; an array with no document fires nothing.
            final PDF pdf = array.getDocument();
            if (pdf!=null)
                pdf.propertyChangeSupport.firePropertyChange("namedaction."+array.getString(i-1).decode(TextEncoding.UCS), f, array);
            return f;
        }
    };
    
    /**
     * Each factory pairs a dictionary with one accessor; nothing is read until the first access.
     */
    static NameTree<PDFObject> forRawValues(PDFDictionary dict) {
        return new NameTree<PDFObject>(dict, rawAccessor);
    }

    static NameTree<PDFAction> forActions(PDFDictionary dict) {
        return new NameTree<PDFAction>(dict, actionAccessor);
    }

    static NameTree<PDFAction> forNamedActions(PDFDictionary dict) {
        return new NameTree<PDFAction>(dict, namedActionAccessor);
    }

    static NameTree<EmbeddedFile> forEmbeddedFiles(PDFDictionary dict) {
        return new NameTree<EmbeddedFile>(dict, fileAccessor);
    }

    static NameTree<PDFPage> forPages(PDFDictionary dict) {
        return new NameTree<PDFPage>(dict, pageAccessor);
    }

}
