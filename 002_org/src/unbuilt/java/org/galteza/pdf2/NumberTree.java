/*
 * Presents a PDF number tree (a dictionary holding either a sorted Nums array of key/value pairs
 * or a Kids array of child dictionaries) as a Map from Integer keys to values. The first map call
 * on a node runs repair, which cleans the dictionary in place and builds a parallel tree of
 * NumberTree nodes for its kids; modCount zero marks a node not yet repaired. Lookups and inserts
 * then descend through kids by their Limits to a leaf and binary-search its Nums array. Inserts
 * and iterator removals push changed bounds into the Limits arrays. Values pass only through a
 * ValueAccessor, and iterators compare modCount to detect outside changes.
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
 * NumberTree corresponds to a Number tree in a PDF file.
 * <p>This class is NOT synchronised, and should only be modified from one thread at a time
 */
@SuppressWarnings("unchecked")    
class NumberTree<E extends PDFObject> extends AbstractMap<Integer,E> {

  /**
   * The backing PDF dictionary; repair, put and the iterators edit its Nums, Kids and Limits
   * entries in place.
   */
  private final PDFDictionary2 dict;
  /**
   * The single live view returned by entrySet; its size and iterators read the current kids and
   * nums fields on each call.
   */
  private final NumberTree<E>.EntrySet entries;
  private final ValueAccessor<E> accessor;

  /**
   * This node's Limits array, left null on the root; updateLimit writes through it.
   */
  private PDFArray limits;
  /**
   * Leaf array with each key at an even index and its value at the next odd index; null until
   * repair finds a non-empty Nums or put creates one.
   */
  private PDFArray nums;
  /**
   * Child nodes built by repair, index-aligned with the dictionary's Kids array; null on a leaf.
   */
  private List<NumberTree<E>> kids;
  /**
   * Set by child so that isAncestor can detect a Kids entry pointing back up the chain.
   */
  private NumberTree<E> parent;

  /**
   * Zero means not yet repaired; repair sets it to 1, and structural changes increment it so that
   * iterators can detect edits made outside them.
   */
  private int modCount = 0;

  private static final boolean debug = PDF.logger.isDebug("NumberTree");
  
  private NumberTree(PDFDictionary2 dict, ValueAccessor<E> accessor) {
    this.dict = dict;
    this.accessor = accessor;
    this.entries = new EntrySet();
  }

  /**
   * Binary search for a key in a Nums array.
   * @return the index of the key/value pair, or -(insertion point + 1) if not found
   */
  private static int findIndex(PDFArray array, int key) {
    int first = 0;
    // last is a pair index: for [1,a,5,b,9,c] the size 6 gives last 2, and pair middle has its key
    // at array index middle<<1.
    int last = (array.size()-2) / 2;
    while (first<=last) {
      int middle = (first + last) >>> 1;
      int cmp = array.getNumber(middle<<1).intValue() - key;
      if (cmp < 0) {
        first = middle + 1;
      } else if (cmp > 0) {
        last = middle - 1;
      } else {
        return middle;
      }
    }
    // Example: key 6 in that array ends with first 2, giving -3, which put turns back into pair 2,
    // array index 4.
    return -(first + 1);
  }

  /**
   * Verify the nametree is a valid nametree, fixing it if it isn't, and updating the internal
   * nums/kids/limits variables
   * @return true if the tree has entries, false otherwise
   */

  private boolean repair(boolean top) {
    // Setting this first marks the node repaired, so later map calls skip repair and the putAll
    // merge below does not re-enter it.
    modCount = 1;
    PDFArray nums = dict.getArray("Nums");
    PDFArray kids = dict.getArray("Kids");
    PDFArray limits = dict.getArray("Limits");
    String s = null;
    // A node holding both Nums and Kids is treated as a leaf and loses Kids.
    if (nums!=null) {
      dict.remove("Kids");
      PdfNumber lastkey = null;
      for (int i=0;i<nums.size();i+=2) {
        PDFObject o = nums.getResolved(i);
        if (!(o instanceof PdfNumber)) {
          if (s==null) {
            s = "Removing invalid key "+o+" from Nums "+nums;
          }
          // Two removals at i drop the key and then the value that shifted into its place;
          // stepping i back by two re-examines the pair that moved down.
          nums.removeAt(i);
          nums.removeAt(i);
          i -= 2;
        } else if (lastkey!=null && lastkey.compareTo((PdfNumber)o)>=0) {
          if (s==null) s = "Sorting Nums due to ("+lastkey+", "+o+")";
          // The TreeMap orders by PdfNumber comparison; for a duplicate key the later pair's value
          // replaces the earlier one, and non-number keys are left out.
          TreeMap t = new TreeMap();
          for (i=0;i<nums.size();i += 2) {
            PDFObject o2 = nums.getResolved(i);
            if (o2 instanceof PdfNumber) { 
              t.put(o2, nums.getResolved(i+1));
            }
          }
          nums.clear();
          for (Map.Entry e : (Set<Map.Entry<Object,Object>>)t.entrySet()) {
            nums.add((PDFObject)e.getKey());
            nums.add((PDFObject)e.getValue());
          } 
          // The rebuilt array is sorted, so the scan stops here.
          break;
        } else {
          lastkey = (PdfNumber)o;
        }
      }   
      // min is the first key and max is the key of the last pair, at index size-2.
      if (nums.size()>0) {
        PdfNumber min = nums.getNumber(0);
        PdfNumber max = nums.getNumber(nums.size()-2);
        // The root carries no Limits; other nodes get Limits matched to their keys, created anew
        // if missing or not two entries long.
        if (top) {
          if (limits!=null) {
            if (s==null) s = "Removing Root Limits";
            dict.remove("Limits");
            limits = null;
          }
        } else if (limits!=null && limits.size()==2) {
          if (!min.equals(limits.getResolved(0))) {
            if (s==null) s = "Setting Name Limit 1";
            limits.replace(0, min);
          }
          if (!max.equals(limits.getResolved(1))) {
            if (s==null) s = "Setting Name Limit 2";
            limits.replace(1, max);
          }
        } else {
          if (s==null) s = ("Creating Name Limits");
          dict.put("Limits", limits = new PDFArray(2));
          limits.add(min);
          limits.add(max);
        }
        this.nums = nums;
        this.limits = limits;
        if (s!=null) {
          PDF.logger.warning("NT1", "Repairing Nametree: "+s);
        }
        return true;
      }
      // An empty Nums leaves this.nums null, so a later put builds a fresh array; returning false
      // lets a parent drop this node.
      if (top && limits!=null) {
        if (s==null) s = "Removing Root Limits";
        dict.remove("Limits");
      }
      if (s!=null) {
        PDF.logger.warning("NT1", "Repairing Nametree: "+s);
      }
      return false;
    }
    // A kid is kept only if it is a dictionary, is not one of this node's ancestors, and is
    // non-empty after its own repair; anything else is cut from Kids.
    if (kids!=null) {
      NumberTree tmp;
      List kidlist = new ArrayList();
      PdfNumber last = null;
      for (int i=0;i<kids.size();i++) {
        PDFObject kid = kids.getResolved(i);
        if (!(kid instanceof PDFDictionary2)) {
          if (s==null) {
            s = "Removing "+kid+" from Kids@"+i;
          }
          kids.removeAt(i--);
        } else if (isAncestor((PDFDictionary2)kid)) {
          if (s==null) s = "Removing recursive Kid @"+i;
          kids.removeAt(i--);
        } else if (!(tmp = child((PDFDictionary2)kid)).repair(false)) {
          if (s==null) s = "Removing empty Kid @"+i;
          kids.removeAt(i--);
        } else {
          // A kid whose lowest key is not above the previous kid's highest key overlaps it.
          if (last!=null) {
            PdfNumber min = (PdfNumber)tmp.limits.getNumber(0);
            if (min.compareTo(last)<=0) {
              if (s==null) s = "Sorting Kids due to ("+min+", "+last+")";
              // Merge this kid into the previous one
              NumberTree prev = (NumberTree)kidlist.remove(kidlist.size()-1);
              prev.putAll(tmp);
              tmp = prev;
              kids.removeAt(i--);
            }
          }
          kidlist.add(tmp);
          // last holds the highest key so far, used to test the next kid for overlap.
          last = (PdfNumber)tmp.limits.getNumber(1);
        }
      } 
      // With no usable kid, this.kids stays null and the node reports itself empty.
      if (kidlist.isEmpty()) {
        if (top && limits!=null) {
          if (s==null) s = "Removing Root Limits";
          dict.remove("Limits");
        }
        if (s!=null) {
          PDF.logger.warning("NT1", "Repairing Nametree: "+s);
        }
        return false;
      }
      if (top) {
        if (limits!=null) {
          if (s==null) s = "Removing Root Limits";
          dict.remove("Limits");
        }
        limits = null;
      } else {
        // A non-root node's bounds are the first kid's lower limit and the last kid's upper limit.
        PdfNumber min = (PdfNumber)((NumberTree)kidlist.get(0)).limits.getNumber(0);
        PdfNumber max = (PdfNumber)((NumberTree)kidlist.get(kidlist.size()-1)).limits.getNumber(1);
        if (limits != null && limits.size()==2) {
          if (!min.equals(limits.getResolved(0))) {
            if (s==null) s = "Setting Kid Limit 1";
            limits.replace(0, min);
          }
          if (!max.equals(limits.getResolved(1))) {
            if (s==null) s = ("Setting Kid Limit 2 (on "+kids+" to "+max+" from "+limits.getResolved(1)+")");
            limits.replace(1, max);
          }
        } else {
          if (s==null) s = "Creating Kid Limits";
          dict.put("Limits", limits = new PDFArray(2));
          limits.add(min);
          limits.add(max);    
        }
      }
      // The list ends index-aligned with the trimmed Kids array; KidsIterator.remove depends on
      // this when it removes both at one index.
      this.kids = kidlist;
      this.limits = limits;
      if (s!=null) {
        PDF.logger.warning("NT1", "Repairing Nametree: "+s);
      }
      return true;
    }
    // A dictionary with neither Nums nor Kids is empty.
    return false;
  }

  private NumberTree<E> child(PDFDictionary2 kid) {
    // The kid shares this tree's accessor and links back to this node for isAncestor.
    NumberTree<E> t = new NumberTree<E>(kid, accessor);
    t.parent = this;
    return t;
  }

  private boolean isAncestor(PDFDictionary2 kid) {
    // Compares dictionaries by identity up the parent chain, starting with this node itself.
    for (NumberTree<E> t = this; t != null; t = t.parent) {
      if (t.dict == kid) {
        return true;
      }
    }
    return false;
  }

  /**
   * A debug check that throws Error on the first inconsistency: Nums with Kids, internal kids out
   * of step with Kids, Limits on the root or missing elsewhere, Limits disagreeing with the keys
   * or the kid bounds, or entries out of order, unequal to get, or unequal in count to size.
   */
  void verify(boolean top) {
    if (top) { PDF.logger.debug("NumberTree", "Verifying NumberTree"); }
    PDFArray nums = dict.getArray("Nums");
    PDFArray kids = dict.getArray("Kids");
    PDFArray limits = dict.getArray("Limits");
    if (nums!=null && kids!=null) {
      throw new Error("Both kids and nums in "+dict);
    }
    if (kids!=null && kids.size() != 0 &&  (this.kids == null || kids.size() != this.kids.size())) {
      throw new Error("Internal Kids doesn't match "+dict);
    }
    if (kids!=null && kids.size() == 0 &&  (this.kids != null && this.kids.size() != 0)) {
      throw new Error("Internal Kids doesn't match "+dict);
    }
    if (top && limits!=null) {
      throw new Error("Limits on root "+dict);
    }
    if (!top && limits==null) {
      throw new Error("No Limits on !root "+dict);
    }
    if (!top && limits.size()!=2 && ((nums!=null && !nums.isEmpty()) || (kids!=null && !kids.isEmpty()))) {
      throw new Error("!2 limits for "+dict);
    }
    if (limits!=null && limits.size()==2 && nums!=null && (!limits.getResolved(0).equals(nums.getResolved(0))
                                                           || !limits.getResolved(1).equals(nums.getResolved(nums.size()-2)))) {
      throw new Error("Limits don't match nums in "+dict);
    }
    if (limits!=null && limits.size()==2 && kids!=null && (!limits.getResolved(0).equals(kids.getDictionary(0).getArray("Limits").getResolved(0))
                                                          || !limits.getResolved(1).equals(kids.getDictionary(kids.size()-1).getArray("Limits").getResolved(1)))) {
      throw new Error("Limits don't match kids limits in "+dict);
    }
    if (kids!=null) {
      for (int i=0;i<kids.size();i++) {
        ((NumberTree)this.kids.get(i)).verify(false);
      }
    }
    int count = 0;
    // Starting at -1 means ordering is checked only once a non-negative key has been seen.
    int lastnumber = -1;
    for (Map.Entry<Integer,E> entry: entrySet()) {
      count++;
      if (lastnumber>=0 && lastnumber > entry.getKey()) {
        throw new Error("Out of order for "+this);
      }
      // Compared by reference, so get must return the very object the iterator yields.
      if (get(entry.getKey())!=entry.getValue()) {
        throw new Error("Get doesn't match iterator for "+this+": e="+entry+" get="+get(entry.getKey())+" "+dict);
      }
      lastnumber = entry.getKey();
    }
    if (count!=size()) {
      throw new Error("Size mismatch for "+this);
    }
  }

  /**
   * Returns a modifiable, <tt>Set</tt> of entries, ordered by key.
   * @return a Set<Map.Entry<Integer,E>>, guaranteed ordered by key
   */

  public Set<Map.Entry<Integer,E>> entrySet() {
    // The first call on an unrepaired node repairs it as a root.
    if (modCount==0) {
      repair(true);
      if (debug) { verify(true); }
    }
    return entries;
  }

  public E put(Integer key, E value) {
    if (modCount==0) {
      repair(true);
      if (debug) { verify(true); }
    }
    // An interior node routes the key to one kid, scanning in order; with kids [10,20] and
    // [30,40], key 5 goes to the first kid and lowers this node's lower limit, 25 falls in the gap
    // and goes to the first kid, and 45 goes to the last kid and raises the upper limit.
    if (kids!=null) {
      NumberTree t;
      int last = kids.size()-1;
      for (int i=0;i<=last;i++) {
        t = (NumberTree)kids.get(i);
        boolean up = false;
        int lo = (t.limits.getNumber(0)).intValue();
        int hi = (t.limits.getNumber(1)).intValue();
        // A key at or below the first kid's lower limit is routed to that kid. Here updateLimit
        // acts on this node, and does nothing when this node has no Limits, as on the root.
        if (lo-key >= 0 && i==0) {
          up = true;
          updateLimit(0, PdfNumber.ofInt(key));
        }
        // The same rule applies for a key at or above the last kid's upper limit.
        if (hi-key <= 0 && i==last) {
          up = true;
          updateLimit(1, PdfNumber.ofInt(key));
        }
        // A key within a kid's limits, or in the gap before the next kid, goes to this kid.
        if ((lo-key <= 0 && hi-key >= 0) ||
            (hi-key < 0 && i<last && ((NumberTree)kids.get(i+1)).limits.getNumber(0).intValue()-key > 0)) {
          up = true;
        }
        if (up) {
          // The parent's count rises even when the kid only replaces a value, so iterators already
          // open on this node fail on their next step.
          modCount++;
          return (E)t.put(key, value);
        }
      }
      throw new Error();
    }
    // For an empty node, the new pair's value slot first holds NULL, which the accessor then
    // overwrites before the array is stored as Nums.
    if (nums==null) {
      PdfNumber num = PdfNumber.ofInt(key);
      nums = new PDFArray(4);
      nums.add(num);
      nums.add(PDFObject.NULL);
      accessor.setValue(nums, 1, value);
      dict.put("Nums", nums);
      modCount++;
      return null;      
    }
    // An existing key keeps its slot and only its value changes, with no modCount change; the
    // result is whatever the accessor's setValue returns.
    int insertAt = findIndex(nums, key);
    if (insertAt>=0) {
      return (E)accessor.setValue(nums, insertAt*2+1, value);
    }
    // Decodes the insertion point into an array index: -3 becomes pair 2, index 4.
    insertAt = (-insertAt - 1)*2;
    PdfNumber num = PdfNumber.ofInt(key);
    nums.insert(insertAt,num);
    nums.insert(insertAt+1,PDFObject.NULL);
    accessor.setValue(nums, insertAt+1,value);
    // A new smallest or largest key widens this node's Limits; a sole entry does both.
    if (insertAt==0) {
      updateLimit(0, num);
    }
    if (insertAt==nums.size()-2) {
      updateLimit(1, num);
    }
    modCount++;
    return null;
  }

  public boolean containsKey(Object obj) {
     // A key whose value reads as null counts as absent.
     return get(obj)!=null;
  }

  public E get(Object obj) {
    if (modCount==0) {
      repair(true);
      if (debug) { verify(true); }
    }
    // Non-Integer keys match nothing.
    if (!(obj instanceof Integer)) {
      return null;
    }
    int key = (Integer)obj;
    NumberTree tmp = this;

    // Descend into the kid whose limits contain the key
    outer: while (tmp.kids != null) {
      int last = tmp.kids.size()-1;
      for (int i=0;i<=last;i++) {
        NumberTree t = (NumberTree)tmp.kids.get(i);
        boolean up = false;
        if ((t.limits.getNumber(0)).intValue()-key <= 0 &&
            (t.limits.getNumber(1)).intValue()-key >= 0) {
          tmp = t;
          continue outer;
        }
      }
      // A key outside every kid's limits, including one in a gap between kids, is absent without
      // descending further.
      return null;
    }
    if (tmp!=null && tmp.nums!=null) {
      int insertAt = findIndex(tmp.nums, key);
      if (insertAt >= 0) {
        return (E)accessor.getValue(tmp.nums, insertAt*2+1);
      }
    }
    return null;
  }
  
  private void updateLimit(int index, PdfNumber num) {
    // Does nothing without Limits, as on the root, so callers need not check first.
    if (limits!=null) {
      // A direct Limits array is replaced by a fresh copy before being changed
      if (limits.isDirect()) {
        PDFArray copy = new PDFArray(2);
        copy.add(limits.getResolved(0));
        copy.add(limits.getResolved(1));
        this.limits = copy;
        this.dict.put("Limits", copy);
      }
      // limits now names the copy when one was made, so the change lands in the dictionary's
      // current Limits.
      limits.replace(index,num);
    }
  }

  /**
   * Reads and writes the value at an array index, so the map can be typed over E while storage
   * stays in PDFArrays.
   */
  private interface ValueAccessor<X> {
    public X getValue(PDFArray array, int index);
    public X setValue(PDFArray array, int index, X value);
  }

  /**
   * A live view of the pair whose key is at index and whose value is at index+1; it reads the
   * array on every call, so after a shift it shows whatever pair now sits there.
   */
  private static class LeafEntry<E> implements Map.Entry<Integer,E> {

    LeafEntry(PDFArray array, int index, ValueAccessor<E> accessor ) {
      this.array = array;
      this.index = index;
      this.accessor = accessor;
    }

    public Integer getKey() {
      return array.getNumber(index).intValue();
    }

    public E getValue() {
      return accessor.getValue(array, index+1);
    }

    public E setValue(E value) {
      return accessor.setValue(array, index+1, value);
    }

    public boolean equals(Object obj) {
      if (obj instanceof LeafEntry) {
        LeafEntry e = (LeafEntry)obj;
        // Entries are equal when they view the same slot of the same array, whatever its contents.
        return (e.array == array) && (e.index == index);
      }
      return false;
    }

    public int hashCode() {
      return  array.hashCode() ^ index;
    }
    
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("[");
      b.append(getKey());
      b.append("=");
      b.append(getValue());
      b.append("]");
      return b.toString();
    }
    
    private final PDFArray array;
    private final int index;
    private final ValueAccessor<E> accessor;

  };
  

  private class EntrySet extends AbstractSet<Map.Entry<Integer,E>> {
    
    public Iterator<Map.Entry<Integer, E>> iterator() {
      return kids!=null ? new KidsIterator() : new LeafIterator();
    }
    
    public int size() {
      // An interior node sums its kids' sizes recursively through their own entry sets; a leaf
      // holds half its array length in pairs.
      if (kids!=null) {
        int size = 0;
        for (int i=0;i<kids.size();i++) {
          size += kids.get(i).size();
        }
        return size;
      } else if (nums==null) {
        return 0;
      } else {
        return nums.size()/2;
      }
    }

    /**
     * Child nodes and Kids are dropped, and any Nums array is emptied in place but stays in the
     * dictionary.
     */
    public void clear() {
      kids = null;
      limits = null;
      dict.remove("Kids");
      if (nums!=null) {
        nums.clear();
      }
      ++modCount;
      if (debug && limits==null) { verify(true); }
    }
    
    public boolean isEmpty() {
      return size()==0;
    }
  }

  /**
   * Walks pairs by array position pos, which starts at -2 and steps by two; state records whether
   * an entry is current, so remove is allowed once per next.
   */
  private class LeafIterator  implements Iterator<Map.Entry<Integer, E>> {
    
    public Map.Entry<Integer, E> next() {
      // The first call skips the modification check and starts at pair 0.
      if (state==0) {
        state = 1;
        pos = 0;
      } else {
        if (modCount!=expected) {
          throw new ConcurrentModificationException();
        }
        pos += 2;
        state = 1;
      }
      if (pos==nums.size()) {
        throw new NoSuchElementException();
      }
      return new LeafEntry<E>(nums, pos, accessor);
    }
    
    public boolean hasNext() {
      // True while another pair follows pos: with four elements it holds at pos -2 and 0 and fails
      // at 2.
      if (nums==null ||
          pos+2 >= nums.size()) {
        return false;
      }
      return true;
    }
    
    public void remove() {
      if (state==0 || state==2) {
        throw new IllegalStateException();
      }
      if (modCount!=expected) {
        throw new ConcurrentModificationException ();
      }
      // The second removal at the same position takes the value that shifted into the key's place.
      nums.removeAt(pos);
      nums.removeAt(pos);
      // Raising expected along with modCount keeps this iterator valid while invalidating any
      // others.
      ++expected;
      ++modCount;
      int size = nums.size();
      // Removing the only remaining pair deletes both Nums and Limits from the dictionary.
      if (size==0) {
        dict.remove("Nums");
        dict.remove("Limits");
        limits = nums = null;
      } else {
        if (pos==0) {
          updateLimit(0,nums.getNumber(0));
        }
        // pos equals the new size only when the removed pair was the last, so the new last key
        // becomes the upper limit.
        if (pos==size) {
          updateLimit(1, nums.getNumber(size-2));
        }
      }
      // Stepping back makes the next call's advance land on the pair that shifted into the removed
      // slot.
      pos -= 2;
      state = 2;
      if (debug && limits==null) { verify(true); }
    }
    
    private int pos = -2;
    private int expected = modCount;
    private int state = 0; // 0=before start, 1=med, 2=removed entry

    

  } // LeafIterator

  /**
   * Chains each kid's own entry iterator in kid order; kidit is created on the first next, and
   * kidno is the index of the kid it serves.
   */
  private class KidsIterator  implements Iterator<Map.Entry<Integer, E>> {
    
    public Map.Entry<Integer, E> next() {
      if (kidit==null) {
        if (kids==null || kids.isEmpty()) {
          throw new NoSuchElementException();
        }
        kidit = ((NumberTree<E>)kids.get(0)).entrySet().iterator();
        // expected is captured here rather than at construction, so changes made before the first
        // next are not detected.
        expected = modCount;
      } else {
        if (expected!=modCount) {
          throw new ConcurrentModificationException();
        }
        if (!kidit.hasNext()) {
          // It advances one kid at a time; repair and remove leave no empty kids, so the next kid
          // has at least one entry.
          if (kids==null || ++kidno >= kids.size()) {
            throw new NoSuchElementException();
          }
          kidit = ((NumberTree<E>)kids.get(kidno)).entrySet().iterator();
        }
      }
      return kidit.next();
    }
    
    public boolean hasNext() {
      // Before the first next this reports true without looking at kids; next then throws if there
      // are none.
      if (kidit==null || kidit.hasNext()) {
        return true;
      } else if (kids==null || kidno >= kids.size()-1) {
        return false;
      }
      return true;
    }
    
    public void remove() {
      if (kidit==null) {
        throw new IllegalStateException();
      }
      // The first kid's lower bound is recorded before removal so that a change to it can be
      // passed up to this node.
      PdfNumber min = 
          kidno==0 ? (PdfNumber)((NumberTree)kids.get(0)).limits.getNumber(0) : null;
      kidit.remove();
      ++modCount;
      ++expected;
      // An emptied kid is removed from the internal list and from the Kids array at the same
      // index, keeping the two aligned.
      if (((NumberTree)kids.get(kidno)).isEmpty()) {
        kids.remove(kidno);
        dict.getArray("Kids").removeAt(kidno);
        // With no kids left, the node becomes an empty leaf: an empty Nums replaces Kids and the
        // Limits array is emptied in place.
        if (kids.isEmpty()) {
          dict.put("Nums", new PDFArray(2));
          dict.remove("Kids");
          kids = null;
          if (limits!=null) {
            limits.clear();
          }
        } else if (kidno==0) {
          updateLimit(0, ((NumberTree)kids.get(0)).limits.getNumber(0));
        } else if (kidno==kids.size()) {
          updateLimit(1, ((NumberTree)kids.get(kids.size()-1)).limits.getNumber(1));
        }
        // Stepping back makes the next advance pick up the kid that shifted into this slot.
        --kidno;
      } else {
        if (min!=null) {
          PdfNumber min2 = (PdfNumber)((NumberTree)kids.get(0)).limits.getNumber(0);
          // Compared by reference, so any replaced lower-bound object is passed up, even one of
          // equal value.
          if (min!=min2) {
            updateLimit(0, min2);
          }
        }
        // With nothing after this entry, the removed one was the overall last, so the upper bound
        // is refreshed from the last kid.
        if (!hasNext()) {
          updateLimit(1, (PdfNumber)((NumberTree)kids.get(kids.size()-1)).limits.getNumber(1));
        }
      }
      if (debug && limits==null) { verify(true); }
    }

    private Iterator<Map.Entry<Integer,E>> kidit;
    private int kidno;
    private int expected;
  } // KidsIterator

  static NumberTree<PDFObject> forDict(PDFDictionary2 dict) {
    // The constructor is private, so this is how code outside the class builds a tree; values are
    // raw PDF objects, and no repair runs until the first map call.
    return new NumberTree<PDFObject>(dict, rawAccessor);
  }

  /**
   * Reads go through getResolved; writes reject null and return whatever PDFArray.replace returns.
   */
  static private final ValueAccessor<PDFObject> rawAccessor = new ValueAccessor<PDFObject>() {


    public PDFObject getValue(PDFArray array, int pos) { 
      return array.getResolved(pos);
    }

    public PDFObject setValue(PDFArray array, int pos, PDFObject value) {
      if (value==null) {
        throw new IllegalArgumentException("Value cannot be null");
      }
      return array.replace(pos, value);
    }
  };

}
