package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.galteza.util.IdentityMap;
import org.galteza.util.IteratorWrapper;

/**
 * A list of PDF objects. Items may be IndirectReferences, which are resolved when read through
 * get() but kept as they are by getRaw().
 */
class PDFArray extends PDFObject {
	private List items;
	private WeakReference documentRef; // PDF
	private boolean modified;
	private boolean referenceable;
	private boolean immutable;
	
	/**
	 * New arrays start out modified.
	 */
	PDFArray(int size) {
		this.items = new ArrayList(size);
		this.modified = true;
	}

	PDFArray(PDFObject val) {
		this(1);
        add(val);
	}

	/**
	 * Channels are scaled from 0..255 to 0..1, so red 255 becomes 1.0 and 128 becomes about 0.502.
	 */
	PDFArray(Color c) {
		this(3);
		add(new PDFNumber(c.getRed()/255f));
		add(new PDFNumber(c.getGreen()/255f));
		add(new PDFNumber(c.getBlue()/255f));
	}

	PDFArray(float c, float m, float y, float k) {
		this(4);
		add(new PDFNumber(c));
		add(new PDFNumber(m));
		add(new PDFNumber(y));
		add(new PDFNumber(k));
	}

	PDFArray(float a, float b, float c, float d, float e, float f) {
		this(6);
		add(new PDFNumber(a));
		add(new PDFNumber(b));
		add(new PDFNumber(c));
		add(new PDFNumber(d));
		add(new PDFNumber(e));
		add(new PDFNumber(f));
	}

	PDFArray(int[] vals) {
		this(vals.length);
		for (int i=0;i<vals.length;i++) {
			add(new PDFNumber(vals[i]));
		}
	}

	PDFArray(float[] vals) {
		this(vals.length);
		for (int i=0;i<vals.length;i++) {
			add(new PDFNumber(vals[i]));
		}
	}

	int size() {
		return items.size();
	}

	boolean isEmpty() {
		return items.isEmpty();
	}

	/* package */ Iterator childIterator() {
		// This iterator resolves references as it goes and cannot remove items.
		return new IteratorWrapper(items.iterator()) {
			public Object next() {
				Object o = super.next();
				if (o instanceof IndirectReference) {
					o = ((IndirectReference)o).resolve();
				}
				return o;
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
			protected boolean skip(Object next) {
				return false;
			}
		};
	}

	/* package */ void clear() {
		this.items.clear();
		this.modified = true;
	}

	/* package */ void add(PDFObject val) {
		// A null item is rejected up front, so an item is never null when added here.
		if (val == null) {
			throw new NullPointerException("Val is null");
		}
		items.add(val); 
		// A child held by an array in a document is moved into that document.
		if (getDocument()!=null && getDocument()!=val.getDocument()) {
			val.setDocument(getDocument()); 
		}
		this.modified = true;
	} 
	
	/* package */ void insert(int idx, PDFObject val) {
		if (val == null) {
			throw new NullPointerException("Val is null");
		}
		items.add(idx, val); 
		if (getDocument()!=null && getDocument()!=val.getDocument()) {
			val.setDocument(getDocument()); 
		}
		this.modified = true;
	} 

	/* package */ PDFObject set(int idx, PDFObject val) {
		if (val == null) {
			throw new NullPointerException("Val is null");
		}
		if (getDocument()!=null && getDocument()!=val.getDocument()) {
			val.setDocument(getDocument());
		}
		this.modified = true;
		return (PDFObject)items.set(idx, val);
	}

	/* package */ PDFObject remove(int idx) {
		this.modified = true;
		return (PDFObject)items.remove(idx);
	}
	
	boolean contains(PDFObject val) {
		// References are resolved before comparing, so a target matches whether it is held
		// directly or by reference.
		for (int i=0,s=items.size();i<s;i++) {
			PDFObject child = (PDFObject)items.get(i);
			if (child instanceof IndirectReference) {
				child = ((IndirectReference)child).resolve();
			}
			if (child.equals(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create a copy of this array whose items are deep copies of the
	 * originals. The mapping holds copies already made, so each object
	 * is copied only once, and maps the original document to the
	 * document of the copy.
	 */
	PDFObject deepCopy(IdentityMap mapping) {
		// Immutable arrays are shared between copies, not duplicated.
		if (isImmutable()) {
			return this;
		}
		PDFArray result = (PDFArray)mapping.get(this);
		if (result==null) {
			// The copy is registered in the mapping before its children are copied. Otherwise a
			// child that leads back to this array would recurse without end; with it, that child
			// gets the copy that is still being filled.
			result = (PDFArray)shallowCopy();
			mapping.put(this, result);
			// The copy only joins a document if the mapping has one for the original's document;
			// otherwise it keeps the document the clone inherited.
			PDF doc = (PDF)mapping.get(getDocument());
			if (doc!=null) {
				result.documentRef = new WeakReference(doc);
			}
			for (int i=0;i<result.items.size();i++) {
				result.items.set(i, ((PDFObject)result.items.get(i)).deepCopy(mapping));
			}
		}
		return result;
	}

	/**
	 * Return a copy of this array with its own item list, sharing the same items.
	 */
	PDFObject shallowCopy() {
		if (isImmutable()) {
			return this;
		}
		PDFArray result = (PDFArray)clone();
		// The copy gets its own list, so adding or removing items changes only one array. The
		// items themselves are still shared.
		result.items = new ArrayList(items);
		result.modified = true;
		return result;
	}

	/**
	 * Get raw (unresolved) contents
	 */
	/* package */ final PDFObject getRaw(int idx) {
		return (PDFObject)items.get(idx);
	}
	
	/**
	 * Get resolved contents
	 */
	/* package */ final PDFObject get(int idx) {
		PDFObject out = (PDFObject)items.get(idx);
		if (out!=null && out instanceof IndirectReference) {
			out = ((IndirectReference)out).resolve();
			if (out == null) {
				// A reference that resolves to nothing is logged and removed, so every later item
				// moves down one index and the size shrinks by one.
				PDF.reportWarning("AR1", "No such object "+items.get(idx)+" - deleting reference (array)");
				items.remove(idx);
			}
		}
		return out;
	}
	
	/**
	 * Get dictionary, resolving if necessary
	 */
	/* package */ final PDFDictionary getDictionary(int idx) {
		return(PDFDictionary)get(idx);
	}

	/**
	 * Get name, resolving if necessary
	 */
	/* package */ final PDFName getName(int idx) {
		return(PDFName)get(idx);
	}

	/**
	 * Get array, resolving if necessary
	 */
	/* package */ final PDFArray getArray(int idx) {
		return(PDFArray)get(idx);
	}

	/**
	 * Get number, resolving if necessary
	 */
	/* package */ final PDFNumber getNumber(int idx) {
		return(PDFNumber)get(idx);
	}

	/**
	 * Get stream, resolving if necessary
	 */
	/* package */ final PDFStream getStream(int idx) {
		return(PDFStream)get(idx);
	}

	/**
	 * Get boolean, resolving if necessary
	 */
	/* package */ final PDFBoolean getBoolean(int idx) {
		return(PDFBoolean)get(idx);
	}

	/**
	 * Get string, resolving if necessary
	 */
	/* package */ final PDFString getString(int idx) {
		return(PDFString)get(idx);
	}

	/* package */ final PDFAction getAction(int idx) {
		return PDFAction.fromObject(get(idx), getDocument());
	}

	/**
	 * Utility method, returns completely resolved float values
	 */
	/* package */ final float[] toFloats(float[] out) {
		// The caller's array is reused if it is long enough, and slots past size() are left as
		// they were. Every item must resolve to a PDFNumber.
		if (out==null || out.length < size()) {
			out = new float[size()];
		}
		for (int i=0;i<size();i++) {
			out[i] = getNumber(i).getFloat();
		}
		return out;
	}

	/**
	 * Transform the two points (m1[0],m1[1]) and (m1[2],m1[3]) by the matrix m2.
	 */
	/* package */ final Color toColor() {
		Color col = null;
		// Each component is clamped to 0 to 1. Length 1 is gray, 3 is RGB and 4 is CMYK; any other
		// length returns null.
		switch (size()) {
			case 1:
				float gc = Math.max(0, Math.min(1, getNumber(0).getFloat()));
				col = CalibratedRGB.grayColor(gc);
				break;
			case 3:
				float rc = Math.max(0, Math.min(1, getNumber(0).getFloat()));
				float gc2 = Math.max(0, Math.min(1, getNumber(1).getFloat()));
				float bc = Math.max(0, Math.min(1, getNumber(2).getFloat()));
				col = new Color(rc, gc2, bc);
				break;
			case 4:
				float cc = Math.max(0, Math.min(1, getNumber(0).getFloat()));
				float mc = Math.max(0, Math.min(1, getNumber(1).getFloat()));
				float yc = Math.max(0, Math.min(1, getNumber(2).getFloat()));
				float kc = Math.max(0, Math.min(1, getNumber(3).getFloat()));
				col = CMYKColorSpace.getColor(cc, mc, yc, kc);
				break;
		}
		return col;
	}

	final static float[] concatenate(PDFArray m1, PDFArray m2) {
		float[] m = new float[4];
		m[0] = (m1.getNumber(0).getFloat() * m2.getNumber(0).getFloat() + m1.getNumber(1).getFloat() * m2.getNumber(2).getFloat() + m2.getNumber(4).getFloat());
		m[1] = (m1.getNumber(0).getFloat() * m2.getNumber(1).getFloat() + m1.getNumber(1).getFloat() * m2.getNumber(3).getFloat() + m2.getNumber(5).getFloat());
		m[2] = (m1.getNumber(2).getFloat() * m2.getNumber(0).getFloat() + m1.getNumber(3).getFloat() * m2.getNumber(2).getFloat() + m2.getNumber(4).getFloat());
		m[3] = (m1.getNumber(2).getFloat() * m2.getNumber(1).getFloat() + m1.getNumber(3).getFloat() * m2.getNumber(3).getFloat() + m2.getNumber(5).getFloat());
		return m;
	}

	void writeObject(XRefTable xref, OutputStream out, EncryptionHandler encrypt, int objnum, int gennum) throws IOException {
		out.write((int)'[');
		for (int i=0; i<items.size(); i++) {
			PDFObject o = (PDFObject)items.get(i);
			if (o instanceof IndirectReference) {
				o = ((IndirectReference)o).resolve();
			}
			// Dictionaries for which isEmpty() is true are written as the shared EMPTY_DICTIONARY
			// dictionary.
			if (o instanceof PDFDictionary && ((PDFDictionary)o).isEmpty()) {
				o = EMPTY_DICTIONARY;
			}
			if (o.isReferenceable()) {
				// A space is written before a referenceable item unless it is the first item.
				if (i > 0) {
					out.write((int)' ');
				}
				xref.writeXrefEntry(o, out);
			}
			else {
				o.writeObject(xref, out, encrypt, objnum, gennum);
			}
		}
		out.write((int)']');
	}
	
	private static final PDFDictionary EMPTY_DICTIONARY = new PDFDictionary();

	void trimToSize() {
		// After setImmutable() the list is an unmodifiable wrapper rather than an ArrayList, so
		// nothing is trimmed.
		if (items instanceof ArrayList) {
			((ArrayList)items).trimToSize();
		}
	}

    public String toString() {
		String out ="";
		if (isReferenceable()) {
			XRefTable.XRefEntry r = null;
			try {
				r = getDocument().getXref().findEntry(this);
				out = super.toString()+"("+r.getObjNum()+"/"+r.getGen()+")";
			}
			catch (Exception e) {
				out = super.toString();
			}
		}
        out += (isImmutable() ? "$[" : "[");
        for (int i=0;i<this.items.size();i++) {
			PDFObject t = get(i);
			if (t == null) { i--; continue; }
            if (t.isReferenceable()) {
				if (t instanceof IndirectReference) {
					out += "<REF:"+((IndirectReference)t).getObjectNumber()+"/"+((IndirectReference)t).getGeneration()+"> ";
				}
				else {
					XRefTable.XRefEntry r = getDocument()!=null ? getDocument().getXref().findEntry(t) : null;
					if (r!=null) {
						out += "<"+r.getObjNum()+"/"+r.getGen()+"("+Integer.toHexString(System.identityHashCode(t))+")> ";
					}
					else {
						out += "<REF:"+Integer.toHexString(System.identityHashCode(t))+"> ";
					}
				}
            }
            else {
                out += t+" ";
            }
        }
		// Removes the space left after the last item, if there is one.
		if (out.charAt(out.length()-1)==' ')
			out = out.substring(0, out.length()-1);
        out += "]";
        return out;
    }

	/**
	 * Make this array and all of its items immutable. Not allowed
	 * once the array belongs to a PDF.
	 */
	/* package */ void setImmutable() {
		if (!isImmutable()) {
			// This throws whenever a document reference was ever set, even if that document has
			// since been garbage collected.
			if (documentRef!=null) {
				throw new IllegalStateException("setImmutable() called on PDF-related object");
			}
			// Items are made immutable first, then the list is wrapped, so later add, insert, set
			// or remove calls throw UnsupportedOperationException.
			for (int i=0;i<items.size();i++) {
				((PDFObject)items.get(i)).setImmutable();
			}
			items = Collections.unmodifiableList(items);
			immutable = true;
		}
	}

    /* package */ final boolean isContainer() { return true; }

	/* package */ PDF getDocument() {
		return documentRef==null ? null : (PDF)documentRef.get();
	}
	
	/* package */ void setDocument(PDF doc) {
		// Immutable arrays never change document.
		if (!isImmutable()) {
			PDF olddoc = getDocument();
			if (olddoc != doc) {
				boolean moved = olddoc!=null; // Did this array already belong to a document?
				if (moved) {
					this.modified = true;
				}
				this.documentRef = new WeakReference(doc);
				for (int i=0;i<items.size();i++) {
					PDFObject o = (PDFObject)items.get(i);
					if (moved && o instanceof IndirectReference) { // Replace references into the old document by their targets
						o = ((IndirectReference)o).resolve();
						items.set(i, o);
					}
					o.setDocument(doc);
				}
			}
		}
	}
	
	/* package */ void resolveReferences() {
		for (int i=0;i<items.size();i++) {
			PDFObject o = (PDFObject)items.get(i);
			if (o instanceof IndirectReference) {
				o = ((IndirectReference)o).resolve();
				items.set(i, o);
			}
			else {
				o.resolveReferences();
			}
		}
	}

	/* package */ final void makeReferenceable() { 
		this.referenceable = true;
	}

	final boolean isReferenceable() {
		return this.referenceable;
	}

	/**
	 * Returns straight away if the flag already matches. Otherwise the flag is passed to inline
	 * items only; references and referenceable items are skipped.
	 */
	final void setModified(boolean val) {
		if (val != this.modified) {
			this.modified = val;
			for (int i=0,s=this.size();i<s;i++) {
				PDFObject o = this.getRaw(i);
				if (!(o instanceof IndirectReference) && !o.isReferenceable()) {
					o.setModified(val);
				}
			}
		}
	}
	
	boolean isModified() {
		// True if this array is flagged as modified, or if any item that is not referenceable
		// reports true.
		if (modified) {
			return true;
		}
		for (int i=0,s=this.size();i<s;i++) {
			PDFObject o = this.get(i);
			if (!o.isReferenceable() && o.isModified()) {
				return true;
			}
		}
		return false;
	}

	boolean isImmutable() {
		return immutable;
	}
}
