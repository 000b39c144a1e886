/*
 * Holds an ordered list of PDF objects plus an optional map of named side entries, and converts
 * between that list and Java rectangles, colors, transforms and float arrays. Mutators attach each
 * new item to the array's owning PDF and mark the array dirty, and setDirty and hasDirtyItems pass
 * that state on to children. Items may be PdfIndirectRef placeholders: get returns them raw, while
 * getResolved and the typed getters resolve them on read. Output writes items between brackets,
 * emitting a reference for direct children. updateDigest relies on each child array or dictionary
 * already carrying a "Digest" entry, and getDigestIndices reports the ones still lacking it.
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
 * A PDF Array.
 */
class PDFArray extends PDFObject
{
    /**
     * Backing list; setImmutable2 swaps it for an unmodifiable view, after which add, insert,
     * replace, set and clear throw UnsupportedOperationException.
     */
    private List<PDFObject> items;
    /**
     * inline forces a space before every item in write, including the first; dirty is set by every
     * mutator; direct makes a parent write this array as a reference instead of its contents.
     */
    private boolean inline, immutable, dirty, direct;
    /**
     * Held weakly, so getPDF returns null both when no PDF was ever set and once the PDF has been
     * collected.
     */
    private WeakReference<PDF> pdfRef;
    /**
     * Either null or non-empty, because setEntry drops the map when its last key is removed and
     * clear discards it.
     */
    private Map<String,PDFObject> entries;

    PDFArray(PDFObject val) {
	this(1);
	add(val);
    }

    PDFArray(int sz) {
	items = new ArrayList<PDFObject>(sz);
	// New arrays start dirty, so freshly built content is reported by hasDirtyItems.
	dirty = true;
    }

    /**
     * Element order matches the AffineTransform constructor's m00, m10, m01, m11, m02, m12, so
     * toAffineTransform rebuilds the same transform apart from float rounding.
     */
    PDFArray(AffineTransform t) {
	this((float)t.getScaleX(), (float)t.getShearY(), (float)t.getShearX(), (float)t.getScaleY(), (float)t.getTranslateX(), (float)t.getTranslateY());
    }

    PDFArray(Rectangle2D m) {
	// Stored as corners, not origin and size: a rectangle at (10,20) of size 30x40 becomes [10 20
	// 40 60].
	this(4);
	add(PdfNumber.ofFloat((float)m.getMinX()));
	add(PdfNumber.ofFloat((float)m.getMinY()));
	add(PdfNumber.ofFloat((float)m.getMaxX()));
	add(PdfNumber.ofFloat((float)m.getMaxY()));
    }

    PDFArray(Color color) {
	this(3);
	// Channels are scaled from 0..255 to 0..1, so 255 gives 1.0 and 128 about 0.502; alpha is
	// dropped.
	add(PdfNumber.ofFloat((float)color.getRed()/255));
	add(PdfNumber.ofFloat((float)color.getGreen()/255));
	add(PdfNumber.ofFloat((float)color.getBlue()/255));
    }

    PDFArray(float a, float b, float c, float d) {
	this(4);
	add(PdfNumber.ofFloat(a));
	add(PdfNumber.ofFloat(b));
	add(PdfNumber.ofFloat(c));
	add(PdfNumber.ofFloat(d));
    }

    PDFArray(float a, float b, float c, float d, float e, float f) {
	this(6);
	add(PdfNumber.ofFloat(a));
	add(PdfNumber.ofFloat(b));
	add(PdfNumber.ofFloat(c));
	add(PdfNumber.ofFloat(d));
	add(PdfNumber.ofFloat(e));
	add(PdfNumber.ofFloat(f));
    }

    PDFArray(int[] nums) {
	this(nums.length);
        for (int i=0;i<nums.length;i++) {
	    add(PdfNumber.ofInt(nums[i]));
	}
    }

    PDFArray(float[] nums) {
	this(nums.length);
        for (int i=0;i<nums.length;i++) {
	    add(PdfNumber.ofFloat(nums[i]));
	}
    }

    /**
     *  Set an entry on this array, or remove it if val is null
     */
    void setEntry(String key, PDFObject val) {
	if (entries == null) {
	    entries = new TinyOrderedMap<String, PDFObject>();
	}

	if (val == null) {
	    entries.remove(key);
	    if (entries.isEmpty()) {
                entries = null;
	    }
	} else {
	    entries.put(key, val);
	}
    }

    /**
     *  Get an entry from this array
     */
    PDFObject getEntry(String key) {
        // Returns null both when no entries exist and when the key is absent.
        return (entries == null) ? null : (PDFObject)entries.get(key);
    }

    int size() {
	return items.size();
    }

    boolean isEmpty() {
	return items.isEmpty();
    }

    @Override
    Iterator<PDFObject> iterator() {
        return new PDFArrayIterator(this, items.iterator());
    }

    void clear() {
	items.clear();
	// Side entries are discarded along with the items.
	entries = null;
	dirty = true;
    }


    void add(PDFObject val) {
	if (val == null) throw new NullPointerException("Val is null");
        items.add(val);
	// Only an array owned by a PDF reassigns the new item; items added to an unowned array keep
	// their own PDF.
	PDF mypdf = getPDF();
	if (mypdf!=null && mypdf!=val.getPDF()) {
	    val.assignPDF(mypdf);
	}
	dirty = true;
    }

    void insert(int ix, PDFObject val) {
	if (val == null) throw new NullPointerException("Val is null");
        items.add(ix, val);
	PDF mypdf = getPDF();
	if (mypdf!=null && mypdf!=val.getPDF()) {
	    val.assignPDF(mypdf);
	}
	dirty = true;
    }

    PDFObject replace(int ix, PDFObject val) {
	if (val == null) throw new NullPointerException("Val is null");
	PDF mypdf = getPDF();
	if (mypdf!=null && mypdf!=val.getPDF()) {
	    val.assignPDF(mypdf);
	}
	dirty = true;
	PDFObject old = items.set(ix, val);
	// For a reference slot the old value is returned only if already loaded, otherwise null, so a
	// null result does not mean the slot was empty.
	return old instanceof PdfIndirectRef ? (((PdfIndirectRef)old).isLoaded() ? ((PdfIndirectRef)old).resolve() : null) : old;
    }

    PDFObject removeAt(int ix) {
	dirty = true;
	PDFObject old = items.remove(ix);
	return old instanceof PdfIndirectRef ? (((PdfIndirectRef)old).isLoaded() ? ((PdfIndirectRef)old).resolve() : null) : old;
    }

    int indexOf(PDFObject val) {
	// Compares by identity after resolving references, so an equal but distinct object gives -1,
	// unlike contains, which uses equals.
	for (int i=0, len=items.size(); i<len; i++) {
	    PDFObject obj = items.get(i);
	    if (obj instanceof PdfIndirectRef) obj = ((PdfIndirectRef)obj).resolve();
	    if (obj == val) {
		return i;
	    }
	}
	return -1;
    }

    boolean contains(PDFObject val) {
	if (val == null) return false;
	for (int i=0, len=items.size(); i<len; i++) {
	    PDFObject obj = items.get(i);
	    if (obj instanceof PdfIndirectRef) obj = ((PdfIndirectRef)obj).resolve();
	    if (val.equals(obj)) {
		return true;
	    }
	}
	return false;
    }

    @Override
    PDFObject copyWithMap(IdentityHashMap<Object,Object> map) {
	// Immutable arrays are shared rather than copied.
	if (isImmutable()) return this;
	PDFArray nobj = (PDFArray)map.get(this);
	if (nobj == null) {
	    nobj = (PDFArray)copyShallow();
	    // The copy is registered before its children are copied, so a cycle leading back to this
	    // array picks up the same copy instead of recursing forever.
	    map.put(this, nobj);
	    // The map also carries PDF-to-PDF replacements; when one is present the copy is pointed at
	    // the new owner.
	    PDF pdf = (PDF)map.get(getPDF());
	    if (pdf != null) {
		nobj.pdfRef = new WeakReference<PDF>(pdf);
	    }
	    for (int i=0, len=nobj.items.size(); i<len; i++) {
		nobj.items.set(i, nobj.items.get(i).copyWithMap(map));
	    }
	    if (nobj.entries != null) {
		Iterator<Map.Entry<String,PDFObject>> i = nobj.entries.entrySet().iterator();
		while (i.hasNext()) {
		    Map.Entry<String,PDFObject> e = i.next();
		    e.setValue(((PDFObject)e.getValue()).copyWithMap(map));
		}
	    }
	}
	return nobj;
    }

    @Override
    PDFObject copyShallow() {
	if (isImmutable()) return this;
	PDFArray nobj = (PDFArray)clone();
	// The list is new, so edits to the copy leave the original alone, but its elements are the
	// same objects until copyWithMap replaces them.
	nobj.items = new ArrayList<PDFObject>(items);
	nobj.dirty = true;
	if (entries != null && !entries.isEmpty()) {
	    nobj.entries = new TinyOrderedMap<String, PDFObject>(entries);
	}
	return nobj;
    }

    /**
     * May return a PdfIndirectRef; use getResolved for the target.
     */
    final PDFObject get(int idx) { return items.get(idx); }

    final PDFObject getResolved(int idx) {
	PDFObject val = items.get(idx);
	if (val!=null && val instanceof PdfIndirectRef) {
	    val=((PdfIndirectRef)val).resolve();
	}
	return val;
    }

    /**
     *  Get as a PDFName. This will throw a ClassCastException if
     *  the result is not a PDFName
     */
    final PDFName getName(int idx) {
	return (PDFName)getResolved(idx);
    }

    /**
     *  Get as a PDFDictionary2. This will throw a ClassCastException if
     *  the result is not a PDFDictionary2
     */
    final PDFDictionary2 getDictionary(int idx) {
	return (PDFDictionary2)getResolved(idx);
    }

    /**
     *  Get as a PDFArray. This will throw a ClassCastException if
     *  the result is not a PDFArray
     */
    final PDFArray getArray(int idx) {
	return (PDFArray)getResolved(idx);
    }

    final PdfNumber getNumber(int idx) {
	return (PdfNumber)getResolved(idx);
    }

    final PDFInteger getInteger(int idx) {
	return (PDFInteger)getResolved(idx);
    }

    final PDFBoolean getBoolean(int idx) {
	return (PDFBoolean)getResolved(idx);
    }

    final PDFString getString(int idx) {
	return (PDFString)getResolved(idx);
    }

    final ColorSpace2 getDestination(int idx) {
	return ColorSpace2.fromObject(getResolved(idx), getPDF());
    }

    PDFAction getAction(int idx) {
	PDFObject obj = getResolved(idx);
	return PDFAction.fromObject(obj, getPDF());
    }

    /**
     *  Return the object at this index as an OutputIntent, converting a plain
     *  PDFDictionary2 in place if necessary. Returns null for any other type.
     */
    OutputIntent getStreamObject(int i) {
	PDFObject obj = getResolved(i);
	// Exact class test, so subclasses of PDFDictionary2 are not converted and yield null unless
	// they are OutputIntents.
	if (obj.getClass() == PDFDictionary2.class) {
	    OutputIntent outp = new OutputIntent((PDFDictionary2)obj);
            PDF pdf = getPDF();
	    replace(i, outp);
            // A direct dictionary is also swapped in the PDF's object registry, under the PDF's
            // lock, so lookups there return the new object.
            if (obj.isDirect()) {
                synchronized(pdf) {
                    pdf.getObjectRegistry().replace(obj, outp);
		}
	    }
	    obj = outp;
	}
	return obj instanceof OutputIntent ? (OutputIntent)obj : null;
    }

    @Override
    void write(ObjectCache cache, OutputStream out, EncryptionHandler handler, int dictdepth, int arraydepth) throws IOException {
	out.write('[');
        PDFObject lastobj = null;
	for (int i=0; i<items.size(); i++) {
            PDFObject obj = get(i);
            // The space is decided by the next item's isValidChild applied to the previous one;
            // with the PDFBoolean rule a boolean after a number gets a space, but after a
            // non-direct string it gets none, giving (a)true.
            if ((i>0 && obj.isValidChild(lastobj)) || inline) {
	        out.write(' ');
            }
            if (obj.isDirect()) {
                writeReference(cache, obj, out);
            } else {
                // Depth arguments are passed through unchanged.
                obj.write(cache, out, handler, dictdepth, arraydepth);
            }
            lastobj = obj;
        }
        out.write(']');
    }

    void setInline() {
	inline = true;
    }

    @Override
    boolean isValidChild(PDFObject val) {
	if (isDirect()) {
	    // A direct array is written as a reference and needs a separator unless the previous item
	    // is a non-direct dictionary, string or array; a non-direct array starts with '[' and
	    // never needs one.
	    return (val instanceof PDFDictionary2 || val instanceof PDFString || val instanceof PDFArray) ? val.isDirect() : true;
	}
	return false;
    }

    void trimToSize2() {
	// After setImmutable2 the list is an unmodifiable wrapper, so this does nothing.
	if (items instanceof ArrayList) ((ArrayList)items).trimToSize();
    }

    @Override
    public String toString() {
	return toStringWith(new HashSet());
    }

    @Override
    String toStringWith(Collection<PDFObject> parents) {
	StringBuilder out = new StringBuilder();
	if (isDirect()) out.append(getReferenceString());
	// parents is never pruned, so any array already printed anywhere in the walk shows only its
	// reference string, or nothing if not direct; this also stops cycles.
	if (parents.contains(this)) return out.toString();
	parents.add(this);
	out.append('[');
	for (int i=0; i<items.size(); i++) {
	    PDFObject obj = items.get(i);
	    if (i>0) out.append(' ');
	    out.append(obj.toStringWith(parents));
	}
	out.append(']');
	return out.toString();
    }

    @Override
    void setImmutable2() {
	if (isImmutable()) return;
	// Any array that has ever had a PDF set is refused, even if that PDF has since been collected;
	// children are frozen before the list is wrapped.
	if (pdfRef != null) throw new IllegalStateException("setImmutable() called on PDF-related object");
	for (int i=0; i<items.size(); i++) {
	    items.get(i).setImmutable2();
	}
	items = Collections.unmodifiableList(items);
	immutable = true;
    }

    @Override
    final boolean isContainer() {
	return true;
    }

    @Override
    PDF getPDF() {
	return pdfRef == null ? null : (PDF)pdfRef.get();
    }

    @Override
    final void setPDF(PDF pdf) {
	// Marks dirty whenever a live PDF was already set, even if the new PDF is the same one.
	boolean differentpdf = getPDF() != null;
	if (differentpdf) dirty = true;
	pdfRef = new WeakReference<PDF>(pdf);
    }

    void set(int ix, PDFObject obj) {
	// Unlike replace, does not assign the PDF or mark the array dirty.
	items.set(ix, obj);
    }

    @Override
    void resolveReferences() {
	for (int i=0; i<items.size(); i++) {
	    PDFObject obj = items.get(i);
	    if (obj instanceof PdfIndirectRef) {
		// Resolved targets are stored in place but not recursed into during this pass; only
		// non-reference children are walked.
		obj = ((PdfIndirectRef)obj).resolve();
		items.set(i, obj);
	    } else {
		obj.resolveReferences();
	    }
	}
    }

    @Override
    final void setDirect() {
	direct = true;
    }

    @Override
    final boolean isDirect() {
	return direct;
    }

    @Override
    final void setDirty(boolean dirty) {
	// Acts only on a change of state, then propagates only to children that are neither references
	// nor direct.
	if (dirty != this.dirty) {
	    this.dirty = dirty;
	    for (int i=0;i<size();i++) {
		PDFObject obj = get(i);
		if (!(obj instanceof PdfIndirectRef) && !obj.isDirect()) {
		    obj.setDirty(dirty);
		}
	    }
	}
    }

    @Override
    boolean hasDirtyItems() {
	if (dirty) return true;
	for (int i=0;i<size();i++) {
	    // References are resolved here, so a referenced non-direct object's dirtiness counts,
	    // although setDirty never reaches it.
	    PDFObject obj = getResolved(i);
	    if (!obj.isDirect() && obj.hasDirtyItems()) return true;
	}
	return false;
    }

    @Override
    boolean isImmutable() { return immutable; }

    final float[] toFloatArray(float[] result) {
        // A large enough array is reused and slots past size() are left untouched; a non-number
        // item throws ClassCastException.
        if (result==null || result.length < size()) {
	    result = new float[size()];
        }
        for (int i=0; i<size(); i++) {
            result[i] = getNumber(i).floatValue();
        }
	return result;
    }

    final Color toColor() {
        Color col = null;
        // Each component is clamped to 0..1, so 1.5 becomes 1; sizes other than 1 (gray), 3 (RGB)
        // or 4 (CMYK) return null.
        switch (size()) {
            case 1:
		float gc = Math.max(0, Math.min(1, getNumber(0).floatValue()));
                col = CalibratedRGB.grayColor(gc);
                break;
            case 3:
		float rc = Math.max(0, Math.min(1, getNumber(0).floatValue()));
		float gc2 = Math.max(0, Math.min(1, getNumber(1).floatValue()));
		float bc = Math.max(0, Math.min(1, getNumber(2).floatValue()));
                col = new Color(rc, gc2, bc);
                break;
	    case 4:
		float cc = Math.max(0, Math.min(1, getNumber(0).floatValue()));
		float mc = Math.max(0, Math.min(1, getNumber(1).floatValue()));
		float yc = Math.max(0, Math.min(1, getNumber(2).floatValue()));
		float kc = Math.max(0, Math.min(1, getNumber(3).floatValue()));
                col = CMYKColorSpace.getColor(cc, mc, yc, kc);
                break;
        }
        return col;
    }

    final AffineTransform toAffineTransform() {
	// an affine transform is generally stored in PDF as an 6 element array 
        return new AffineTransform(getNumber(0).floatValue(), getNumber(1).floatValue(), getNumber(2).floatValue(), getNumber(3).floatValue(), getNumber(4).floatValue(), getNumber(5).floatValue()); 
    }

    /* A general method to create a rectangle from an array which is generally stored in PDF as x,y,x2,y2 */
    final Rectangle2D toRectangle() {
        float[] coords = toFloatArray(null);
	// Corner order does not matter: [40 60 10 20] gives x=10, y=20, width 30, height 40.
	return new Rectangle2D.Float(Math.min(coords[0],coords[2]), Math.min(coords[1],coords[3]), Math.abs(coords[2]-coords[0]), Math.abs(coords[3]-coords[1]));
    }

    static float[] normalizeRect(float[] nums) {
        // Works in place on the given array and returns it: [40 20 10 60] becomes [10 20 40 60].
        if (nums[0] > nums[2]) { float t = nums[2]; nums[2] = nums[0]; nums[0] = t; }
        if (nums[1] > nums[3]) { float t = nums[3]; nums[3] = nums[1]; nums[1] = t; }
        return nums;
    }

    @Override
    String typeName() {
	return "array";
    }

    BitSet getDigestIndices() {
	// Stays null when no child lacks a digest; bit i marks an item, or a stream's target, that is
	// an array or dictionary without a "Digest" entry.
	BitSet digestObjs = null;
	for (int i=0;i<size();i++) {
	    PDFObject obj = getResolved(i);
	    if (obj instanceof PDFStream) obj = ((PDFStream)obj).getTarget();
	    if (obj instanceof PDFArray) {
		PDFObject d;
		PDFArray ar = (PDFArray)obj;
		synchronized(ar) {
		    d = ar.getEntry("Digest");
		}
		if (d == null) {
		    if (digestObjs == null) digestObjs = new BitSet();
		    digestObjs.set(i);
		}
	    } else if (obj instanceof PDFDictionary) {
		PDFObject d;
		PDFDictionary dict = (PDFDictionary)obj;
		synchronized (dict) {
		    d = dict.getEntry("Digest");
		}
		if (d == null) {
		    if (digestObjs == null) digestObjs = new BitSet();
		    digestObjs.set(i);
		}
	    }
	}
	return digestObjs;
    }

    @Override
    void updateDigest(MessageDigest md) throws IOException {	
	int sz=size();
	// Child arrays and dictionaries contribute their stored "Digest" bytes instead of their
	// contents, so those entries must already be set; other items digest themselves, and the
	// brackets frame the sequence.
	md.update((byte)'[');
	for (int i=0;i<sz;i++) {
	    PDFObject obj = getResolved(i);
	    if (obj instanceof PDFStream) obj = ((PDFStream)obj).getTarget();
	    if (obj instanceof PDFArray) {
		md.update(((PDFString)((PDFArray)obj).getEntry("Digest")).getBytes());
	    } else if (obj instanceof PDFDictionary) {
		md.update(((PDFString)((PDFDictionary)obj).getEntry("Digest")).getBytes());
	    } else {
		obj.updateDigest(md);
	    }
	}
	md.update((byte)']');
    }
}
