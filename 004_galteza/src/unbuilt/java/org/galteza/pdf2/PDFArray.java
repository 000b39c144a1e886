/*
 * Holds an ordered list of PDF objects, plus an optional map of named side entries, and builds it
 * from transforms, rectangles, colors and number arrays or converts it back. Mutators attach added
 * items to this array's document and set the modified flag, which setModified and hasModifications
 * carry to unflagged children. The typed getters go through getResolved, which turns indirect
 * references into their targets, while write and describe work on the raw items. Digesting has two
 * steps: getUnDigestedIndexes lists child arrays or dictionaries with no "Digest" entry, and
 * updateDigest expects each such child to already carry one.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.TinyOrderedMap;

/**
 * Represents a PDF Array object.
 */
class PDFArray extends PDFObject {

    /**
     * Elements as stored, which may include indirect references; replaced by an unmodifiable list
     * once makeImmutable runs.
     */
    private List<PDFObject> items;
    /**
     * The owning document is held weakly, so getDocument returns null when none was set or the
     * document has been collected.
     */
    private WeakReference<PDF> document;
    /**
     * Named side entries, such as the "Digest" value read by the digest methods; kept null rather
     * than empty when there are none.
     */
    private Map<String,PDFObject> entries;
    /**
     * When set, write puts a space before every item, including the first.
     */
    private boolean multiline;
    /**
     * Set by markFlagged; flagged items are written through writeReference and are skipped when
     * modification state is set or checked.
     */
    private boolean flagged;
    private boolean modified;
    private boolean immutable;
 
    /**
     * Create an array with just one member
     */
    PDFArray(PDFObject val) {
	this(1);
	add(val);
    }

    /**
     * Create an array with no members
     */
    PDFArray(int size) {
        // New arrays start modified, so hasModifications reports true until setModified(false) is
        // called.
        items = new ArrayList(size);
	modified = true;
    }

    /**
     * Create a new array representing this <CODE>AffineTransform</CODE>.
     * The array consists of six <CODE>PDFNumber</CODE> objects.
     */
    PDFArray(AffineTransform t) {
	// The order matches AffineTransform's six-argument constructor (scaleX, shearY, shearX,
	// scaleY, translateX, translateY), which toAffineTransform uses to rebuild the same transform.
	this((float)t.getScaleX(), (float)t.getShearY(),
	     (float)t.getShearX(), (float)t.getScaleY(),
	     (float)t.getTranslateX(), (float)t.getTranslateY());
    }

    /**
     * Create a new array representing this <CODE>Rectangle2D</CODE>.
     * The array consists of four <CODE>PDFNumber</CODE> objects, representing
     * the four coordinates.
     */
    PDFArray(Rectangle2D r) {
	this(4);
	// Stores the min corner and then the max corner, so a rectangle at x=10, y=20 with width 30
	// and height 40 becomes [10 20 40 60].
	add(PDFNumber.of((float)r.getMinX()));
	add(PDFNumber.of((float)r.getMinY()));
	add(PDFNumber.of((float)r.getMaxX()));
	add(PDFNumber.of((float)r.getMaxY()));
    }

    /**
     * Create a new array representing this <CODE>Color</CODE>.
     * The array consists of three <CODE>PDFNumber</CODE> objects representing
     * the red, green and blue components. The components are in the range 0-1.
     */
    PDFArray(Color c) {
	this(3);
	// Scales 0-255 components into 0-1; for example 255 becomes 1.0 and 51 becomes 0.2.
	add(PDFNumber.of(c.getRed()/255f));
	add(PDFNumber.of(c.getGreen()/255f));
	add(PDFNumber.of(c.getBlue()/255f));
    }

    /**
     * Create a new array representing this four-item array
     */
    PDFArray(float a, float b, float c, float d) {
	this(4);
	add(PDFNumber.of(a));
	add(PDFNumber.of(b));
	add(PDFNumber.of(c));
	add(PDFNumber.of(d));
    }

    /**
     * Create a new array representing this six-item array
     */
    PDFArray(float a, float b, float c, float d, float e, float f) {
	this(6);
	add(PDFNumber.of(a));
	add(PDFNumber.of(b));
	add(PDFNumber.of(c));
	add(PDFNumber.of(d));
	add(PDFNumber.of(e));
	add(PDFNumber.of(f));
    }

    PDFArray(int[] a) {
	this(a.length);
	for (int i=0;i<a.length;i++)
	    add(PDFNumber.ofInt(a[i]));
    }

    PDFArray(float[] a) {
	this(a.length);
	for (int i=0;i<a.length;i++)
	    add(PDFNumber.of(a[i]));
    }

    void setEntry(String key, PDFObject obj) {
	if (entries==null)
	    entries = new TinyOrderedMap();
	// A null value removes the key, and the map is dropped once empty, so getEntry and shallowCopy
	// see null again.
	if (obj==null) {
	    entries.remove(key);
	    if (entries.isEmpty())
		entries = null;
	} else {
	    entries.put(key, obj);
	}
    }

    PDFObject getEntry(String key) {
	if (entries==null)
	    return null;
	return entries.get(key);
    }
    
    int size() {
	return items.size();
    }

    boolean isEmpty() {
	return items.isEmpty();
    }

    Iterator<PDFObject> iterator() {
	// The returned iterator gives resolved targets, unlike getRaw, which gives items as stored.
	return new ResolvingIterator(this, items.iterator());
    }

    void clear() {
	items.clear();
	// Clearing also drops every named entry, not just the elements.
	entries = null;
 	modified = true;
    }

    void add(PDFObject val) {
	if (val==null)
	    throw new NullPointerException("Val is null");
	items.add(val);
	PDF doc = getDocument();
	// An item is attached only when it belongs to another document or to none, so items already in
	// this document are not attached again.
	if (doc!=null && doc!=val.getDocument())
	    val.attachTo(doc);
 	modified = true;
    }

    void insert(int pos, PDFObject val) {
	if (val==null)
	    throw new NullPointerException("Val is null");
	// As with List.add, pos may equal size() to append; otherwise later items shift right.
	items.add(pos, val);
	PDF doc = getDocument();
	if (doc!=null && doc!=val.getDocument())
	    val.attachTo(doc);
 	modified = true;
    }

    PDFObject replace(int pos, PDFObject val) {
	if (val==null)
	    throw new NullPointerException("Val is null");
	PDF doc = getDocument();
	if (doc!=null && doc!=val.getDocument())
	    val.attachTo(doc);
 	modified = true;
	PDFObject obj = items.set(pos, val);
	// Returns the displaced item resolved, or null when it is a reference that cannot be resolved,
	// so the caller never gets the reference itself.
	if (obj instanceof PDFIndirectReference) {
	    PDFIndirectReference r = (PDFIndirectReference)obj;
	    return r.isResolvable() ? r.resolve() : null;
	} else {
	    return obj;
	}
    }

    PDFObject remove(int index) {
 	modified = true;
	PDFObject obj = items.remove(index);
	if (obj instanceof PDFIndirectReference) {
	    PDFIndirectReference r = (PDFIndirectReference)obj;
	    return r.isResolvable() ? r.resolve() : null;
	} else {
	    return obj;
	}
    }

    void addAll(PDFArray array) {
	// Adds resolved values, so references in the source array are added here as their target
	// objects.
	for (int i=0;i<array.size();i++)
	    add(array.getResolved(i));
    }

    int indexOf(PDFObject val) {
	PDFObject ref;
	for (int i=0,l=items.size();i<l;i++) {
	    if ((ref = items.get(i)) instanceof PDFIndirectReference)
		ref = ((PDFIndirectReference)ref).resolve();
	    // Matches by identity after resolving, whereas contains uses equals.
	    if (ref==val)
		return i;
	}
	return -1;
    }

    boolean contains(PDFObject val) {
	if (val==null)
	    return false;
	PDFObject ref;
	for (int i=0,l=items.size();i<l;i++) {
	    if ((ref = items.get(i)) instanceof PDFIndirectReference)
		ref = ((PDFIndirectReference)ref).resolve();
	    if (val.equals(ref))
		return true;
	}
	return false;
    }

    PDFObject deepCopy(IdentityHashMap<Object,Object> copied) {
	// Immutable arrays are shared rather than copied.
	if (isImmutable())
	    return this;
	PDFArray copy = (PDFArray)copied.get(this);
	if (copy==null) {
	    copy = (PDFArray)shallowCopy();
	    // The copy is registered before its children are copied, so a cycle back to this array
	    // finds the partial copy instead of recursing forever.
	    copied.put(this, copy);
	    // The copy is repointed only when this array's document has itself been copied in this
	    // pass; otherwise it keeps the document that shallowCopy left.
	    PDF doc = (PDF)copied.get(getDocument());
	    if (doc!=null)
		copy.document = new WeakReference(doc);
	    for (int i=0,l=copy.items.size();i<l;i++)
		copy.items.set(i, copy.items.get(i).deepCopy(copied));
	    if (copy.entries!=null) {
		for (Iterator it=copy.entries.entrySet().iterator();it.hasNext();) {
		    Map.Entry e = (Map.Entry)it.next();
		    e.setValue(((PDFObject)e.getValue()).deepCopy(copied));
		}
	    }
	}
	return copy;
    }

    PDFObject shallowCopy() {
	if (isImmutable())
	    return this;
	PDFArray copy = (PDFArray)clone();
	// The copy gets its own list and entry map, so adding to one array does not change the other,
	// while the items themselves stay shared.
	copy.items = new ArrayList(items);
	copy.modified = true;
	if (entries!=null && !entries.isEmpty())
	    copy.entries = new TinyOrderedMap(entries);
	return copy;
    }

    // These routines get the underlying objects without any kind of resolution
    final PDFObject getRaw(int pos) {
	return items.get(pos);
    }

    // This returns an object, turning references into objects
    final PDFObject getResolved(int pos) {
	PDFObject obj = items.get(pos);
	if (obj==null || !(obj instanceof PDFIndirectReference))
	    return obj;
	return ((PDFIndirectReference)obj).resolve();
    }

    // These routines return the object at index pos, having resolved any reference
    final PDFBoolean getBoolean(int pos) {
	// Throws ClassCastException when the resolved item has a different type; the getters below
	// behave the same way.
	return (PDFBoolean)getResolved(pos);
    }

    final PDFName getName(int pos) {
	return (PDFName)getResolved(pos);
    }

    final PDFArray getArray(int pos) {
	return (PDFArray)getResolved(pos);
    }

    final PDFNumber getNumber(int pos) {
	return (PDFNumber)getResolved(pos);
    }

    final PDFNull getNull(int pos) {
	return (PDFNull)getResolved(pos);
    }

    final PDFInteger getInteger(int pos) {
	return (PDFInteger)getResolved(pos);
    }

    final PDFString getString(int pos) {
	return (PDFString)getResolved(pos);
    }

    final PDFDate getDate(int pos) {
	return PDFDate.fromObject(getResolved(pos));
    }
    
    PDFAction getAction(int pos) {
	return PDFAction.create(getResolved(pos), getDocument());
    }
    
    PDFEditableName getEditableName(int pos) {
        PDFObject obj = getResolved(pos);
        // Only an exact PDFName is swapped in place for an editable wrapper; an item that is
        // already a PDFEditableName is returned as is, and any other type gives null.
        if (obj.getClass() == PDFName.class) {
            PDFObject name = new PDFEditableName((PDFName)obj);
            PDF doc = getDocument();
            replace(pos, name);
            // A flagged name is tracked by the document's object store, so the tracker is told of
            // the swap while holding the document's lock.
            if (obj.isFlagged()) {
                synchronized(doc) {
                    doc.getTracker().replace(obj, name);
                }
            }
            obj = name;
        }
        return obj instanceof PDFEditableName ? (PDFEditableName)obj : null;
    }

    void write(ObjectStore tracker, OutputStream out, EncryptionHandler handler, int id, int gen) throws IOException {
	out.write('[');
	PDFObject last=null;
	for (int i=0;i<items.size();i++) {
	    PDFObject item = getRaw(i);
	    // A true isInlineable result means the item needs a separating space after the previous
	    // one; the first item gets a space only in multiline mode.
	    if ((i>0 && item.isInlineable(last)) || multiline)
		out.write(' ');
	    // Flagged items are written with writeReference instead of inline.
	    if (item.isFlagged())
		writeReference(tracker, item, out);
	    else
		item.write(tracker, out, handler, id, gen);
	    last = item;
	}
	out.write(']');
    }

    void setMultiline() {
	multiline = true;
    }

    /**
     * An unflagged array starts with '[' and needs no leading space; a flagged one does, unless
     * the previous item was an unflagged string or array.
     */
    boolean isInlineable(PDFObject prev) {
	if (!isFlagged())
	    return false;
	if (prev instanceof PDFString || prev instanceof PDFArray)
	    return prev.isFlagged();
	return true;
    }

    void trimToSize2() {
	if (items instanceof ArrayList)
	    ((ArrayList)items).trimToSize();
    }

    public String toString() {
	return describe(new HashSet());
    }

    String describe(Collection<PDFObject> done) {
	StringBuilder out = new StringBuilder();
	if (isFlagged())
	    out.append(getFlagPrefix());
	// An array already visited prints only its flag prefix, which stops self-containing arrays
	// from recursing forever.
	if (done.contains(this))
	    return out.toString();
	done.add(this);
	out.append('[');
	for (int i=0;i<items.size();i++) {
	    PDFObject obj = items.get(i);
	    if (i>0)
		out.append(' ');
	    out.append(obj.describe(done));
	}
	out.append(']');
	return out.toString();
    }

    final boolean isArray() {
	return true;
    }

    PDF getDocument() {
	return document==null ? null : document.get();
    }

    final void setDocument(PDF doc) {
	if (getDocument()!=null) {
	    // Moving the array from one document to another marks it modified; setting the first
	    // document does not.
	    modified = true;
	}
	this.document = new WeakReference(doc);
    }

    void setRaw(int pos, PDFObject obj) {
	items.set(pos, obj);
    }

    void resolveReferences() {
	for (int i=0;i<items.size();i++) {
	    PDFObject item = items.get(i);
	    // References are replaced in place by their targets, which are not descended into, while
	    // inline items resolve their own references.
	    if (item instanceof PDFIndirectReference) {
		item = ((PDFIndirectReference)item).resolve();
		items.set(i, item);
	    } else {
		item.resolveReferences();
	    }
	}
    }

    final void markFlagged() {
	this.flagged = true;
    }

    final boolean isFlagged() {
	return flagged;
    }

    final void setModified(boolean modified) {
	// Does nothing when the flag is unchanged; otherwise the value goes to inline children but not
	// to references or flagged items, which keep their own state.
	if (modified!=this.modified) {
	    this.modified = modified;
	    for (int i=0;i<size();i++) {
		PDFObject obj = getRaw(i);
		if (obj instanceof PDFIndirectReference || obj.isFlagged())
		    continue;
		obj.setModified(modified);
	    }
	}
    }

    boolean hasModifications() {
	if (modified)
	    return true;
	for (int i=0;i<size();i++) {
	    // Each item is resolved, and flagged ones are skipped because their modifications are not
	    // counted here.
	    PDFObject obj = getResolved(i);
	    if (obj.isFlagged())
		continue; // skip flagged objects
	    if (obj.hasModifications())
		return true;
	}
	return false;
    }

    boolean isImmutable() {
	return immutable;
    }

    void makeImmutable() {
	if (isImmutable())
	    return;
	// Only arrays with no document may become immutable; the children are made immutable before
	// the list is locked.
	if (document!=null)
	    throw new IllegalStateException("setImmutable() called on PDF-related object");
	for (int i=0;i<items.size();i++)
	    items.get(i).makeImmutable();
	items = Collections.unmodifiableList(items);
	immutable = true;
    }

    final float[] toFloatArray(float[] array) {
	// Reuses the caller's array when it is large enough, and slots beyond size() are left
	// untouched.
	if (array==null || array.length<size())
	    array = new float[size()];
	for (int i=0;i<size();i++)
	    array[i] = getNumber(i).toFloat();
	return array;
    }

    final Color toColor() {
	// The length picks the color model: one value is gray, three are RGB, four are CMYK, each
	// clamped to 0-1, so [1.5 0.2 -1] gives RGB 1.0, 0.2, 0.0; any other length returns null.
	switch (size()) {
	case 1: {
	    float g = Math.max(0,Math.min(1,getNumber(0).toFloat()));
	    return ColorMath.grayToColor(g);
	} case 3: {
	    float r = Math.max(0,Math.min(1,getNumber(0).toFloat()));
	    float g = Math.max(0,Math.min(1,getNumber(1).toFloat()));
	    float b = Math.max(0,Math.min(1,getNumber(2).toFloat()));
	    return new Color(r,g,b);
	} case 4: {
	    float c = Math.max(0,Math.min(1,getNumber(0).toFloat()));
	    float m = Math.max(0,Math.min(1,getNumber(1).toFloat()));
	    float y = Math.max(0,Math.min(1,getNumber(2).toFloat()));
	    float k = Math.max(0,Math.min(1,getNumber(3).toFloat()));
	    return CMYKColorSpace.getColor(c,m,y,k);
	}
	}
	return null;
    }

    final AffineTransform toAffineTransform() {
	float a = (float)getNumber(0).toFloat();
	float b = (float)getNumber(1).toFloat();
	float c = (float)getNumber(2).toFloat();
	float d = (float)getNumber(3).toFloat();
	float e = (float)getNumber(4).toFloat();
	float f = (float)getNumber(5).toFloat();
	return new AffineTransform(a,b,c,d,e,f);
    }

    final Rectangle2D toRectangle() {
	float[] array = toFloatArray(null);
	// Corner order is normalized, so [40 60 10 20] gives x=10, y=20, width 30, height 40.
	return new Rectangle2D.Float(Math.min(array[0],array[2]), Math.min(array[1],array[3]), Math.abs(array[2]-array[0]),Math.abs(array[3]-array[1]));
    }

    /**
     * Swaps in place so that f[0]<=f[2] and f[1]<=f[3]; for example {5, 8, 1, 2} becomes {1, 2, 5,
     * 8}, and the same array is returned.
     */
    static float[] normalizeRect(float[] f) {
	if (f[0]>f[2]) { // normalize the RECT
	    float t = f[2];
	    f[2] = f[0];
	    f[0] = t;
	}
	if (f[1]>f[3]) {
	    float t = f[3];
	    f[3] = f[1];
	    f[1] = t;
	}
	return f;
    }

    String getTypeName() {
	return "array";
    }

    /**
     * Returns null rather than an empty set when every child array or dictionary, after
     * unwrapping, already has a "Digest" entry; other item types are never listed.
     */
    BitSet getUnDigestedIndexes() {
        BitSet set = null;
        for(int i = 0, in = size(); i < in; i++) {
            PDFObject objI = getResolved(i);
            PDFObject objJ = objI instanceof PDFWrapper ? ((PDFWrapper)objI).unwrap() : objI;
            if(objJ instanceof PDFArray) {
                PDFArray array = (PDFArray) objJ;
                PDFObject l;
                synchronized(array) {
                    l = array.getEntry("Digest");
                }
                if(l == null) {
                    if(set == null) set = new BitSet();
                    set.set(i);
                }
            } else if(objJ instanceof PDFDictionary) {
                PDFDictionary dict = (PDFDictionary) objJ;
                PDFObject l;
                synchronized(dict) {
                    l = dict.getEntry("Digest");
                }
                if(l == null) {
                    if(set == null) set = new BitSet();
                    set.set(i);
                }
            }
        }
        return set;
    }

    /**
     * Brackets each child's part with '[' and ']': nested arrays and dictionaries contribute their
     * stored "Digest" bytes instead of being walked, so every such child must already carry one,
     * as a null result from getUnDigestedIndexes confirms.
     */
    void updateDigest(MessageDigest digester) throws IOException {
	/* cheesy precis of the written array */
	digester.update((byte)'[');
	for(int i = 0, in = size(); i < in; i++) {
	    PDFObject objI = getResolved(i);
	    if(objI instanceof PDFWrapper) objI = ((PDFWrapper)objI).unwrap();
	    if(objI instanceof PDFArray) {
	        byte[] digestI;
                PDFObject l;
                l = ((PDFArray)objI).getEntry("Digest");
                digestI = ((PDFString)l).getBytes();
                digester.update(digestI);
	    } else if(objI instanceof PDFDictionary) {
	        byte[] digestI;
                PDFObject l;
                l = ((PDFDictionary)objI).getEntry("Digest");
                digestI = ((PDFString)l).getBytes();
                digester.update(digestI);
	    } else {
		objI.updateDigest(digester);
	    }
	}
	digester.update((byte)']');
    }
    
}
