/*
 * Presents a PDF name tree dictionary as a java.util.Map from decoded keys to typed values, with a
 * ValueAccessor deciding how each value slot is read and written. The first entrySet, put or get
 * call runs repair, which walks the dictionary, drops bad keys and kids, sorts or merges
 * out-of-order entries, rebuilds Limits and builds one NameTree per kid; a modCount of zero marks
 * that this has not happened yet. Lookups and inserts descend through kids by their Limits down to
 * a leaf, then binary-search its flat key/value Names array. Iteration goes through EntrySet,
 * whose entries read the array live, and iterator removal keeps Limits and the Kids array in step.
 * Static factories pair the tree with accessors for plain objects, embedded files, actions, named
 * actions and pages.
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
 * Each node is either a leaf holding a Names array or an interior node holding kids, and only
 * non-root nodes carry Limits giving their lowest and highest key.
 */
class NameTree<E extends PDFObject> extends AbstractMap<String,E> {

  private final TypedDictionary dictionary;
  private final ValueAccessor<E> accessor;
  private final EntrySet entries;
  /**
   * Read once per class load; when set, every lazy repair and each iterator removal is followed by
   * a full verify that throws Error on any inconsistency.
   */
  private static final boolean debug = PDF.LOG.isDebug("NameTree");
    
  /**
   * Two-element array of the lowest and highest key below this node; stays null at the root.
   */
  private PDFArray limits;
  /**
   * Flat array of pairs: the key string at each even index, its value at the following odd index,
   * kept sorted by key.
   */
  private PDFArray names;
  /**
   * Child trees, in the same order as the dictionary's Kids array; null for a leaf.
   */
  private List<NameTree<E>> kids;
  /**
   * Run once on the first insert that goes through put, then cleared so it never fires again.
   */
  private Runnable onChange;
  /**
   * Zero means repair has not yet run; repair sets it to 1, and later structural changes increment
   * it so iterators can detect them.
   */
  private int modCount = 0;
  
  private NameTree(TypedDictionary dictionary, ValueAccessor<E> accessor) {
    this(dictionary, accessor, null);
  }

  private NameTree(TypedDictionary dictionary, ValueAccessor<E> accessor, Runnable onChange) {
    this.dictionary = dictionary;
    this.accessor = accessor;
    this.onChange = onChange;
    this.entries = new EntrySet();
  }
  
  /**
   * Returns true only when the node ends up with at least one entry, which lets a parent drop
   * empty kids. Problems are fixed in place in the PDF arrays and only the first one found is
   * logged.
   */
  private boolean repair(boolean root) {
    modCount = 1;
    String repair = null;
    PDFArray kids, names, limits;
    names = dictionary.getArray("Names");
    kids = dictionary.getArray("Kids");
    limits = dictionary.getArray("Limits");
    if (names!=null) {
      // Names takes precedence: a node that has both loses its Kids.
      dictionary.remove("Kids");
      PdfString last = null;
      for (int i=0;i<names.size();i+=2) {
        PDFObject key = names.get(i);
        if (!(key instanceof PdfString)) {
          if (repair==null) repair="Removing invalid key " + key + " from Names " + names;
          // Both removals use index i because the value shifts into the key's slot; stepping i
          // back by 2 rechecks the pair that moves up.
          names.remove(i);
          names.remove(i);
          i-=2;
          continue;
        }
        if (last!=null && last.compareTo((PdfString)key)>=0) {
          if (repair==null) repair = "Sorting Names due to (" + last + ", " + key + ")";
          // A TreeMap rebuilds the whole array in key order; duplicate keys collapse and the later
          // pair wins. The loop stops at the first disorder, so keys after it were never checked,
          // hence the instanceof test.
          TreeMap<PdfString,PDFObject> tree = new TreeMap<PdfString,PDFObject>();
          for (int j=0;j<names.size();j+=2) {
            PDFObject value = names.get(j);
            if (value instanceof PdfString)
              tree.put((PdfString)value, names.get(j+1));
          }
          names.clear();
          for (Map.Entry<PdfString,PDFObject> e : tree.entrySet()) {
            names.add(e.getKey());
            names.add(e.getValue());
          }
          break;
        }
        last=(PdfString)key;
      }
      if (names.size()>0) {
        // After sorting, the first and last keys are the node's bounds; Limits gets new PdfString
        // copies instead of the key objects themselves.
        PdfString[] lims = {(PdfString)names.getString(0), (PdfString)names.getString(names.size()-2) };
        if (root) { // don't need limits if we are the root
          if (limits!=null) {
            if (repair==null) repair="Removing Root Limits";
            dictionary.remove("Limits");
            limits=null;
          }
        } else if (limits!=null && limits.size()==2) { // Fix limits if we are not the root
          if (!lims[0].equals(limits.get(0))) {
            if (repair==null) repair="Setting Name Limit 1";
            limits.set(0, new PdfString(lims[0].getData()));
          }
          if (!lims[1].equals(limits.get(1))) {
            if (repair==null) repair="Setting Name Limit 2";
            limits.set(1, new PdfString(lims[1].getData()));
          }
        } else {
          if (repair==null) repair="Creating Name Limits";
          limits = new PDFArray(2);
          dictionary.put("Limits", limits);
          limits.add(new PdfString(lims[0].getData()));
          limits.add(new PdfString(lims[1].getData()));
        }
        this.names=names;
        this.limits=limits;
        if (repair!=null)
          PDF.LOG.warning("NT1", "Repairing Nametree: " + repair, dictionary.getPDF());
        return true;
      } else {
        if (root && limits!=null) {
          if (repair==null) repair="Removing Root Limits";
          dictionary.remove("Limits");
        }
        if (repair!=null)
          PDF.LOG.warning("NT1", "Repairing Nametree: " + repair, dictionary.getPDF());
        return false;
      }
    } else if (kids!=null) {
      List<NameTree<E>> nt = new ArrayList<NameTree<E>>();
      PdfString last1 = null;
      for (int i=0;i<kids.size();i++) {
        PDFObject x = kids.get(i);
        if (!(x instanceof TypedDictionary)) {
          if (repair==null) repair = "Removing " + x + " from Kids@" + i;
          kids.remove(i--);
          continue;
        }
        NameTree<E> nt1 = new NameTree<E>((TypedDictionary)x, accessor);
        if (!nt1.repair(false)) {
          if (repair==null) repair = "Removing empty Kid @"+i;
          kids.remove(i--);
        } else {
          if (last1!=null) {
            PdfString first1 = (PdfString)nt1.limits.getString(0);
            // A kid whose first key does not come after the previous kid's last key overlaps it.
            // For example, with [a..m] followed by [k..z], the second kid's entries are merged
            // into the first and its dictionary is removed from Kids.
            if (first1.compareTo(last1)<=0) {
              if (repair==null) repair = "Sorting Kids due to (" + first1 + ", " + last1 + ")";
              // merge this kid into the previous one and drop it from the array
              NameTree<E> first2 = nt.remove(nt.size()-1);
              first2.putAll(nt1);
              nt1 = first2;
              kids.remove(i--);
            }
          }
          nt.add(nt1);
          last1 = (PdfString)nt1.limits.getString(1);
        }
      }
      if (nt.isEmpty()) {
        if (root && limits!=null) {
          if (repair==null) repair="Removing Root Limits";
          dictionary.remove("Limits");
        }
        if (repair!=null)
          PDF.LOG.warning("NT1", "Repairing Nametree: " + repair, dictionary.getPDF());
        return false;
      } else {
        if (root) {
          if (limits!=null) {
            if (repair==null) repair="Removing Root Limits";
            dictionary.remove("Limits");
          }
          limits=null;
        } else {
          // An interior node's bounds run from the first kid's low limit to the last kid's high
          // limit.
          PdfString[] lims = {
            ((NameTree<E>)nt.get(0)).limits.getString(0),
            ((NameTree<E>)nt.get(nt.size()-1)).limits.getString(1)
          };
          if (limits!=null && limits.size()==2) {
            if (!lims[0].equals(limits.get(0))) {
              if (repair==null) repair="Setting Kid Limit 1";
              limits.set(0, new PdfString(lims[0].getData()));
            }
            if (!lims[1].equals(limits.get(1))) {
              if (repair==null) repair="Setting Kid Limit 2 (on "+kids+" to "+lims[1]+" from "+limits.get(1)+")";
              limits.set(1, new PdfString(lims[1].getData()));
            }
          } else {
            if (repair==null) repair="Creating Kid Limits";
            limits = new PDFArray(2);
            dictionary.put("Limits", limits);
            limits.add(new PdfString(lims[0].getData()));
            limits.add(new PdfString(lims[1].getData()));
          }
        }
        this.kids=nt;
        this.limits=limits;
        if (repair!=null)
          PDF.LOG.warning("NT1", "Repairing Nametree: " + repair, dictionary.getPDF());
        return true;
      }
    } else {
      // Neither Names nor Kids: the node is empty, and names and kids stay null.
      return false;
    }
  }
    
  /**
   * Throws Error on any mismatch between the dictionary, the in-memory kids and the iteration
   * results, then recurses into each kid.
   */
  void verify(boolean root) {
    if (root)
      PDF.LOG.debug("NameTree", "Verifying NameTree");
    PDFArray names = dictionary.getArray("Names");
    PDFArray kids = dictionary.getArray("Kids");
    PDFArray limits = dictionary.getArray("Limits");
    if (names!=null && kids!=null)
      throw new Error("Both kids and names in " + dictionary);
    else if (kids!=null && kids.size()!=0 && (this.kids==null || kids.size()!=this.kids.size()))
      throw new Error("Internal Kids doesn't match " + dictionary);
    else if (kids!=null && kids.size()==0 && this.kids!=null && this.kids.size()!=0)
      throw new Error("Internal Kids doesn't match " + dictionary);
    else if (root && limits!=null)
      throw new Error("Limits on root " + dictionary);
    else if (!root && limits==null)
      throw new Error("No Limits on !root " + dictionary);
    else if (!root && limits.size()!=2 && ((names!=null && !names.isEmpty()) || (kids!=null && !kids.isEmpty())))
      throw new Error("!2 limits for " + dictionary);
    else if (limits!=null && limits.size()==2 && names!=null && (!limits.get(0).equals(names.get(0)) || !limits.get(1).equals(names.get(names.size()-2))))
      throw new Error("Limits don't match names in " + dictionary);
    else if (limits!=null && limits.size()==2 && kids!=null && (!limits.get(0).equals(kids.getDictionary(0).getArray("Limits").get(0)) || !limits.get(1).equals(kids.getDictionary(kids.size()-1).getArray("Limits").get(1))))
      throw new Error("Limits don't match kids limits in " + dictionary);
    // Uses the dictionary's Kids size, which the earlier checks have tied to this.kids.
    if (kids!=null) {
      for (int i=0;i<kids.size();i++)
        this.kids.get(i).verify(false);
    }
    int n = 0;
    String lastString = null;
    for (Iterator<Map.Entry<String,E>> i=entrySet().iterator();i.hasNext();) {
      n++;
      Map.Entry<String,E> e = i.next();
      // Order is checked with String.compareTo on decoded keys, while the tree itself compares
      // them by UCS encoding.
      if (lastString!=null && lastString.compareTo(e.getKey())>=0)
        throw new Error("Out of order for " + this);
      if (get(e.getKey())!=e.getValue())
        throw new Error("Get doesn't match iterator for " + this + ": e=" + e + " get=" + get(e.getKey()) + " " + dictionary);
      lastString = e.getKey();
    }
    if (n!=size())
      throw new Error("Size mismatch for " + this);
  }
  
  /**
   * Lazily repairs on first use, so size, iteration and clear always see a repaired tree.
   */
  public Set<Map.Entry<String,E>> entrySet() {
    if (modCount==0) {
      repair(true);
      if (debug)
        verify(true);
    }
    return entries;
  }

  /**
   * Returns the previous value when a leaf key is replaced and null on insert. Through kids, every
   * call counts as a modification and fires onChange, even one that only replaces a value.
   */
  public E put(String key, E value) {
    if (modCount==0) {
      repair(true);
      if (debug)
        verify(true);
    }
    if (kids!=null) {
      int n = this.kids.size()-1;
      // The method descends into the kid whose limits hold the key, or the kid before the gap the
      // key falls in. Keys before the first kid or after the last kid go to that kid.
      for (int i=0; i<=n; i++) {
        NameTree<E> kid = this.kids.get(i);
        // Example with kids [b..f] and [h..m]: key a is below kid 0's low limit, so this node's
        // low limit becomes a and the key goes to kid 0.
        int c1 = kid.limits.getString(0).compareTo(TextEncoding.UCS, key);
        boolean doit = false;
        if (c1==0 || (c1 > 0 && i==0)) {
          doit=true;
          if (i==0) updateLimits(0, new PdfString(key, TextEncoding.UCS));
        }
        c1 = kid.limits.getString(1).compareTo(TextEncoding.UCS, key);
        // Example: key g is above f but below the next kid's h, so it fills the gap at the end of
        // kid 0, whose leaf insert then raises its own high limit to g.
        if (c1 >= 0 || (i<n && this.kids.get(i+1).limits.getString(0).compareTo(TextEncoding.UCS, key) > 0)) {
          doit=true;
        } else if (i==n) {
          doit=true;
          updateLimits(1, new PdfString(key, TextEncoding.UCS));
        }
        if (doit) {
          modCount++;
          if (onChange!=null) { onChange.run(); onChange=null; }
          return kid.put(key, value);
        }
      }
      // The last kid always takes the key, so this is reached only when the kids list is empty.
      throw new Error();
    } else if (names==null) {
      // First entry of an empty tree; Names is stored in the dictionary only after setValue
      // succeeds, so a rejected value leaves the dictionary unchanged.
      PdfString first = new PdfString(key, TextEncoding.UCS);
      names = new PDFArray(4);
      names.add(first); 
      // A NULL placeholder fills the slot so the accessor performs the actual write and applies
      // its own checks.
      names.add(PDFObject.NULL);
      accessor.setValue(names, 1, value);
      dictionary.put("Names", names);
      modCount++;
      if (onChange!=null) { onChange.run(); onChange=null; }
    } else {
      int l = findIndex(names, key);
      if (l>=0) {
        return accessor.setValue(names, l*2+1, value);
      } else {
        // Turns the encoded insertion point into an array index. For example, -3 means pair 2, so
        // the key is inserted at array index 4.
        l = (-l-1)*2;
        PdfString first = new PdfString(key, TextEncoding.UCS);
        names.insert(l, first); 
        names.insert(l+1, PDFObject.NULL);
        accessor.setValue(names, l+1, value);
        // A key inserted first or last widens this leaf's Limits; at the root updateLimits does
        // nothing.
        if (l==0) updateLimits(0, first); 
        if (l==names.size()-2) updateLimits(1, first); 
        modCount++;
        if (onChange!=null) { onChange.run(); onChange=null; }
      }
    }
    return null;
  }
  
  /**
   * A key whose value the accessor reads as null counts as absent; for example, the file accessor
   * returns null for a value that is not an EmbeddedFile.
   */
  public boolean containsKey(Object value) {
    return get(value)!=null;
  }
  
  /**
   * Keys that are not Strings give null. The search descends to the kid whose limits enclose the
   * key, so a key that falls in a gap between kids gives null without any search.
   */
  public E get(Object value) {
    if (modCount==0) {
      repair(true);
      if (debug)
        verify(true);
    }
    if (!(value instanceof String))
      return null;
    String key = (String)value;
    NameTree<E> t = this;
    while (t.kids!=null) {
      int n = t.kids.size()-1;
      boolean found = false;
      for (int i=0; i<=n; i++) {
        NameTree<E> kid = (NameTree<E>)t.kids.get(i);
        boolean doit = false;
        if (kid.limits.getString(0).compareTo(TextEncoding.UCS,key)<=0 && kid.limits.getString(1).compareTo(TextEncoding.UCS,key)>=0) 
          doit=true;
        if (doit) {
          t = kid;
          found = true;
          break;
        }
      }
      if (!found)
        return null;
    }
    if (t.names!=null) {
      int l = findIndex(t.names, key);
      if (l>=0) 
        return accessor.getValue(t.names, l*2+1);
      else 
        return null;
    }
    return null;
  }

  // Binary search over the keys; returns the pair index, or -(insertion point + 1) if absent
  private static int findIndex(PDFArray names, String key) {
    int lo = 0;
    // hi is the last pair index; an empty array gives -1, so the loop is skipped and the result is
    // -1, meaning insert at pair 0.
    int hi = (names.size()-2)/2;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      // mid<<1 maps a pair index to its key's array index. Example: keys a,c,e and key d give mid
      // 1 (c<d, lo=2), then mid 2 (e>d, hi=1), returning -3.
      int midVal = names.getString(mid<<1).compareTo(TextEncoding.UCS, key);
      if (midVal < 0)
        lo = mid + 1;
      else if (midVal > 0)
        hi = mid - 1;
      else
        return mid;
    }
    return -(lo + 1);
  }

  /**
   * Does nothing when this node has no Limits, as at the root. When isShared reports true, a fresh
   * two-element copy replaces the array in the dictionary before the write.
   */
  private void updateLimits(int i, PdfString s) {
    if (limits!=null) {
      if (limits.isShared()) {
        PDFArray a = new PDFArray(2);
        a.add(limits.get(0));
        a.add(limits.get(1));
        dictionary.put("Limits", limits = a);
      }
      limits.set(i, s);
    }
  }
  
  /**
   * Reads or writes the value slot at an odd array index; setValue returns the value it replaced.
   */
  private interface ValueAccessor<X> {
    X getValue(PDFArray array, int index);
    X setValue(PDFArray array, int index, X value);
  }
  
  /**
   * Points at a key's array index and reads the array live, so inserts or removals that shift
   * pairs change what an existing entry reports. Two entries are equal only if they share the same
   * array object and index.
   */
  private static class LeafEntry<E> implements Map.Entry<String,E> {
    private final PDFArray array;
    private final int index;
    private final ValueAccessor<E> accessor;
    
    LeafEntry(PDFArray array, int index, ValueAccessor<E> accessor) {
      this.array = array;
      this.index = index;
      this.accessor = accessor;
    }
    public String getKey() {
      return ((PdfString)array.getString(index)).decode(TextEncoding.UCS);
    }
    public E getValue() {
      return accessor.getValue(array, index+1);
    }
    public E setValue(E value) {
      return accessor.setValue(array, index+1, value);
    }
    public boolean equals(Object o) {
      if (o instanceof LeafEntry) {
        LeafEntry entry = (LeafEntry)o;
        return entry.array==array && entry.index==index;
      } else {
        return false;
      }
    }
    public int hashCode() {
      return array.hashCode() ^ index;
    }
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
  private class EntrySet extends AbstractSet<Map.Entry<String,E>> {
    public Iterator<Map.Entry<String,E>> iterator() {
      return (kids!=null) ? new KidsIterator() : new LeafIterator();
    }
    /**
     * Interior nodes sum their kids' sizes recursively; a leaf counts pairs.
     */
    public int size() {
      if (kids!=null) {
        int size = 0;
        for (int i=0;i<kids.size();i++)
          size += kids.get(i).size();
        return size;
      } else {
        return names==null ? 0 : names.size()/2;
      }
    }
    /**
     * Drops the kids and clears Names in place, so the array object stays shared with the
     * dictionary.
     */
    public void clear() {
      kids=null;
      limits=null;
      dictionary.remove("Kids");
      if (names!=null)
        names.clear();
      modCount++;
      if (debug && limits==null)
        verify(true);
    }
    public boolean isEmpty() {
      return size()==0;
    }
  }
  
  private class LeafIterator implements Iterator<Map.Entry<String,E>> {
    /**
     * state is 0 before the first next, 1 after a next, and 2 after a remove, which blocks a
     * second remove.
     */
    private int state=0, expectedModCount = modCount;
    /**
     * Starting at -2 lets hasNext use the same index+2 test before the first next as after it.
     */
    private int index=-2;
    public Map.Entry<String,E> next() {
      if (state==0) {
        index=0;
        state=1;
      } else {
        if (modCount!=expectedModCount)
          throw new ConcurrentModificationException();
        index += 2;
        state = 1;
      }
      if (index == names.size())
        throw new NoSuchElementException();
      return new LeafEntry<E>(names, index, accessor);
    }
    public boolean hasNext() {
      if (names==null || index+2>=names.size())
        return false;
      return true;
    }
    public void remove() {
      if (state==0 || state==2)
        throw new IllegalStateException();
      if (modCount!=expectedModCount)
        throw new ConcurrentModificationException();
      // Removing twice at the same index deletes the key and then its value, which has shifted
      // into the key's place.
      names.remove(index);
      names.remove(index);
      expectedModCount++;
      modCount++;
      int n=names.size();
      if (names.size()==0) {
        dictionary.remove("Names");
        dictionary.remove("Limits");
        limits=names=null;
      } else {
        if (index==0) updateLimits(0, (PdfString)names.getString(0));
        // n is the size after removal, so index==n means the last pair went. Example: size 6,
        // removal at index 4 gives n=4, and the new high limit is the key at index 2.
        if (index==n) updateLimits(1, (PdfString)names.getString(n-2));
      }
      // Stepping back means the next call to next lands on the pair that shifted into the removed
      // slot.
      index-=2;
      state = 2;
      if (debug && limits==null)
        verify(true);
    }
  }

  /**
   * Chains the kids' own iterators in order, starting lazily at kid 0; before the first next,
   * hasNext answers true without looking at the kids.
   */
  private class KidsIterator implements Iterator<Map.Entry<String,E>> {
    private Iterator<Map.Entry<String,E>> kidIterator;
    private int kidIndex, expectedModCount;
    public Map.Entry<String,E> next() {
      if (kidIterator==null) {
        if (kids==null || kids.isEmpty())
          throw new NoSuchElementException();
        kidIterator = kids.get(0).entrySet().iterator();
        expectedModCount=modCount;
      } else {
        if (expectedModCount!=modCount)
          throw new ConcurrentModificationException();
        if (!kidIterator.hasNext()) {
          if (kids==null || ++kidIndex>=kids.size())
            throw new NoSuchElementException();
          kidIterator = kids.get(kidIndex).entrySet().iterator();
        }
      }
      return kidIterator.next();
    }
    public boolean hasNext() {
      if (kidIterator!=null) {
        if (kidIterator.hasNext())
          return true;
        if (kids==null)
          return false;
        if (kidIndex>=kids.size()-1)
          return false;
        return true;
      } else {
        return true;
      }
    }
    public void remove() {
      if (kidIterator==null) 
        throw new IllegalStateException();
      // Keeps the first kid's low limit before removal so a change can be detected afterwards.
      PdfString oldFirstLimit = (kidIndex==0) ? kids.get(0).limits.getString(0) : null;
      kidIterator.remove();
      modCount++;
      expectedModCount++;
      if (kids.get(kidIndex).isEmpty()) {
        // An emptied kid is removed from both the in-memory list and the dictionary's Kids array
        // so the two stay aligned by index.
        kids.remove(kidIndex);
        dictionary.getArray("Kids").remove(kidIndex);
        if (kids.isEmpty()) {
          // With no kids left, the node becomes a leaf with an empty Names array, while this.names
          // stays null until the next put creates one.
          dictionary.put("Names", new PDFArray(2));
          dictionary.remove("Kids");
          kids=null;
          if (limits!=null)
            limits.clear();
        } else if (kidIndex==0) {
          updateLimits(0, kids.get(0).limits.getString(0));
        } else if (kidIndex==kids.size()) { 
          updateLimits(1, kids.get(kids.size()-1).limits.getString(1));
        }
        // Stepping back lets next's ++kidIndex reach the kid that shifted into this position,
        // because the emptied kid's iterator reports no more entries.
        kidIndex--;
      } else {
        if (oldFirstLimit!=null) {
          PdfString firstLimit = kids.get(0).limits.getString(0);
          // Identity comparison is enough: a leaf's new low limit is a different key object from
          // the one it replaced.
          if (oldFirstLimit!=firstLimit)
            updateLimits(0, firstLimit);
        }
        // No further entries means the removed entry may have been the tree's last, so the high
        // limit is refreshed from the last kid.
        if (!hasNext())
          updateLimits(1, kids.get(kids.size()-1).limits.getString(1));
      }
      if (debug && limits==null)
        verify(true);
    }
  }
    
// ========================================================================
// STATIC METHODS TO CREATE DIFFERENT TYPES THAT ARE BASED ON NAMETREE
  
  private static final ValueAccessor<PDFObject> objectAccessor = new ValueAccessor<PDFObject>() {
    public PDFObject getValue(PDFArray array, int index) {
      return array.get(index);
    }
    public PDFObject setValue(PDFArray array, int index, PDFObject value) {
      // Null values are rejected here; absent keys are represented by the Map returning null.
      if (value==null) throw new IllegalArgumentException("Value cannot be null");
      return array.set(index, value);
    }
  };
  static NameTree<PDFObject> createObjectTree(TypedDictionary dictionary) {
    return new NameTree<PDFObject>(dictionary, objectAccessor);
  }
  
  private static final ValueAccessor<EmbeddedFile> fileAccessor = new ValueAccessor<EmbeddedFile>() {
    public EmbeddedFile getValue(PDFArray array, int index) {
      PDFObject v = array.get(index);
      // Any stored value that is not an EmbeddedFile is overwritten with NULL in the array during
      // the read, so reads can modify the tree.
      if (!(v instanceof EmbeddedFile)) {
        array.set(index, PDFObject.NULL);
        v=null;
      }
      return (EmbeddedFile)v;
    }
    public EmbeddedFile setValue(PDFArray array, int index, EmbeddedFile value) {
      EmbeddedFile old;
      if (value==null) 
        throw new IllegalArgumentException("File cannot be null");
      // Reads through getValue so the returned old value follows the same rules as a normal read.
      old = getValue(array, index);
      array.set(index, value);
      return old;
    }
  };

  /**
   * The Runnable is passed as onChange, so it runs once when the first entry is inserted through
   * put.
   */
  static NameTree<EmbeddedFile> createFileTree(TypedDictionary dictionary, Runnable r) {
    return new NameTree<EmbeddedFile>(dictionary, fileAccessor, r);
  }

  private static final ValueAccessor<PDFAction> actionAccessor = new ValueAccessor<PDFAction>() {
    public PDFAction getValue(PDFArray array, int index) {
      return array.getAction(index);
    }
    public PDFAction setValue(PDFArray array, int index, PDFAction value) {
      if (value==null) 
        throw new IllegalArgumentException("Action cannot be null");
      PDFAction old = array.getAction(index);
      array.set(index, value);
      return old;
    }
  };
  static NameTree<PDFAction> createActionTree(TypedDictionary dictionary) {
    return new NameTree<PDFAction>(dictionary, actionAccessor);
  }

  private static final ValueAccessor<PDFAction> namedActionAccessor = new ValueAccessor<PDFAction>() {
    public PDFAction getValue(PDFArray array, int index) {
      return array.getAction(index);
    }
    public PDFAction setValue(PDFArray array, int index, PDFAction value) {
      if (value==null) 
        throw new IllegalArgumentException("Action cannot be null");
      // Only actions with a D entry are accepted.
      if (!value.hasEntry("D")) 
        throw new IllegalArgumentException("Named actions must be a \"GoTo\" actions");
      PDFAction old = array.getAction(index);
      array.set(index, value);
      PDF pdf = array.getPDF();
      if (pdf!=null) {
        // The key sits just before the value slot; listeners get the key-specific event with the
        // old action and the Names array as the new value.
        String key = (String)((PdfString)array.getString(index-1)).decode(TextEncoding.UCS);
        pdf.changeSupport.firePropertyChange("namedaction."+key, old, array);
      }
      return old;
    }
  };
  static NameTree<PDFAction> createNamedActionTree(TypedDictionary dictionary) {
    return new NameTree<PDFAction>(dictionary, namedActionAccessor);
  }

  private static final ValueAccessor<PDFPage> pageAccessor = new ValueAccessor<PDFPage>() {
    public PDFPage getValue(PDFArray array, int index) {
      // The cast means reading a value that is not a PDFPage throws ClassCastException instead of
      // returning null.
      return (PDFPage)array.get(index);
    }
    public PDFPage setValue(PDFArray array, int index, PDFPage value) {
      if (value==null) throw new IllegalArgumentException("Value cannot be null");
      return (PDFPage)array.set(index, value);
    }
  };
  static NameTree<PDFPage> createPageTree(TypedDictionary dictionary) {
    return new NameTree<PDFPage>(dictionary, pageAccessor);
  }
  
}
