package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The class for a Sequence of ASN1 Objects
 */

public class ASN1Sequence extends ASN1Object {

	private static final long serialVersionUID = -5282465306193889387L;

	/**
	 * List order is encoding order. Typed subclasses read their fields from it by index.
	 */
	protected final List<ASN1Object> values;
	
	/**
	 * Create an empty ASN1Sequence
	 */
	public ASN1Sequence() {
		this(new ArrayList());
	}
	
	/**
	 * Create a single valued ASN1Sequence
	 * @param o the value
	 */

	public ASN1Sequence(ASN1Object o) {
		values = new ArrayList(1);
		values.add(o);
	}

	/**
	 * Create a two values ASN1Sequence
	 * @param o1 the first value
	 * @param o2 the second value
	 */
	
	public ASN1Sequence(ASN1Object o1, ASN1Object o2) {
		values = new ArrayList(2);
		values.add(o1);
		values.add(o2);
	}
	
	/**
	 * Create a multi valued ASN1Sequence
	 * @param objs the array of values
	 */
	public ASN1Sequence(ASN1Object[] objs) {
		values = new ArrayList(objs.length);
		for (int i=0;i<objs.length;i++) {
			values.add(objs[i]);
		}
	}

	/**
     * Create a multi valued ASN1Sequence and have its values backed by the given list
     * @param objs the list of values
     */

    public ASN1Sequence(List objs) {
        // The list is used as-is, not copied. Changes made through either reference are seen by
        // both, and an unmodifiable list makes add and remove throw.
        this.values = objs;
    }

	public int getType() {
		return TYPE_SEQUENCE;
	}

	boolean isConstructed() {
		return true;
	}

	/**
	 * Sums each child's full encoding, header included, because that is what writeContent emits
	 * for each child.
	 */
	int contentLength() {
		int len = 0;
		for (int i=0;i<values.size();i++) {
			len += get(i).totalLength();
		}
		return len;
	}

	void writeContent(OutputStream out) throws IOException {
		for (int i=0;i<values.size();i++) {
			values.get(i).write(out);
		}
	}

	/**
	 * With a length of -1, reads until readObject returns null. Otherwise stops once the bytes
	 * consumed since entry reach length.
	 */
	static ASN1Object readElements(ASN1InputStream in, int length) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		int beg = in.tell();
		while (true) {
			if (length != -1 && in.tell()-beg >= length) {
				return seq;
			}
			ASN1Object o = in.readObject();
			if (o == null) {
				return seq;
			} else {
				seq.values.add(o);
			}

		}
	}

	/**
	 * Repair each of the subobjects, see {@link ASN1Object#repair}.
	 * @return true if any of the subobjects were repaired
	 */
	
	public boolean repair() {
		boolean repaired = false;
		for (int i=0;i<values.size();i++) {
			// Uses |= rather than || so every child is repaired, even after an earlier one reports
			// a repair.
			repaired |= get(i).repair();
		}
		return repaired;
	}

	/**
	 * Return the number of values in the Sequence
	 * @return the number of values in the Sequence
	 */
	
	public int size() {
		return values.size();
	}

	/**
	 * Return a value from the Sequence.<br>
	 * Use {@link #getSequence}, {@link #getSet} or {@link #getTaggedObject} to<br>
	 * return a specific resultset.
	 * @param index the index (zero based) of the element in the Sequence
	 * @return the value
	 */

	public ASN1Object get(int index) {
		return values.get(index);
	}

	/**
	 * Return a specific subsequence value.
	 * @param index the index (zero based) of the element in the Sequence
	 * @return the value
	 */

	public ASN1Sequence getSequence(int index) {
		ASN1Object o = get(index);
		return (ASN1Sequence)o;
	}

	/**
	 * Return a specific subset value.
	 * @param index the index (zero based) of the element in the Sequence
	 * @return the value
	 */

	public ASN1Set getSet(int index) {
		ASN1Object o = get(index);
		return (ASN1Set)o;
	}

	/**
	 * Return the first occurrence with the specified tag. If no
	 * occurrence is found, return a new ASN1TaggedObject with<br>
	 * a null value.
	 * @param tagno the tag to return
	 * @return the ASN1TaggedObject the matches the specified tag
	 */

	public ASN1TaggedObject getTaggedObject(int tagno) {
		return getTaggedObject(tagno,0);
	}

	/**
     * Return the first occurrence starting at offset with the specified tag. If no
     * occurrence is found, return a new ASN1TaggedObject with<br>
     * a null value.
     * @param tagno the tag to return
	 * @param offset the zero-based offset index of where to start looking for the tag
     * @return the ASN1TaggedObject the matches the specified tag
     */

	public ASN1TaggedObject getTaggedObject(int tagno, int offset) {
		// Searches only direct children from offset onward. Tagged objects nested deeper are not
		// found.
		for (int i=offset;i<values.size();i++) {
			ASN1Object o = values.get(i);
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject to = (ASN1TaggedObject)o;
				if (to.getTag() == tagno) {
					return to;
				}
			}
		}
		// Returns a placeholder whose get() is null, so callers test the value instead of a null
		// return. The placeholder is not added to this sequence.
		return new ASN1TaggedObject(tagno);
	}

	/**
	 * Add extra members to the Sequence.
	 * @param obj an array of ASN1Objects to append to the Sequence.
	 */

	public void addAll(ASN1Object[] obj) {
		values.addAll(Arrays.asList(obj));
	}

	/**
	 * Add extra members to the Sequence.
	 * @param obj a List of ASN1Objects to append to the Sequence.
	 */

	public void addAll(List<ASN1Object> obj) {
		values.addAll(obj);
	}

	/**
	 * Add an element to the sequence
	 * @param obj the object to append
	 */
	
	public void add(ASN1Object obj) {
		values.add(obj);
	}

	/**
	 * Add an element to the sequence
	 * @param index the index to add the object at
	 * @param obj the object to append
	 */
	
	public void add(int index, ASN1Object obj) {
		values.add(index, obj);
	}

	/**
	 * Remove an element from the sequence
	 * @param index the index of the object
	 */
	
	public ASN1Object remove(int index) {
		ASN1Object orig = values.get(index);
		values.remove(index);
		return orig;
	}

	/**
     * Return this object as a List of ASN1Objects. This<br>
     * list is read only.
	 */
    
	public List<ASN1Object> all() {
	    // A read-only view, not a copy: later changes to this sequence show through it.
	    return Collections.unmodifiableList(values);
	}

	/**
	 * Return a String representation
	 */
	
	public String toString() {
		return values.toString();
	}

	/**
	 * Return an ASN1Sequence beginning with the given OID. If the OID
	 * refers to a known algorithm and object is null, it will be created with
	 * a NULL value as the second element. If object is not null, it entirely
	 * replaces the NULL
	 * @param oid the oid of the algorithm
	 * @param object optional second element of the sequence
	 * @return a suitable ASN1Sequence
	 */
	
	static ASN1Sequence withAlgorithm(ASN1Oid oid, ASN1Object object) {
		// A known algorithm with no object gets an explicit NULL parameter. An unknown one gets a
		// one-element sequence.
		if (object == null && ASN1Oid.isKnownAlgorithm(oid)) {
			return new ASN1Sequence(oid, ASN1Object.NULL);
		} else if (object == null) {
			return new ASN1Sequence(oid);
		} else {
			return new ASN1Sequence(oid, object);
		}
	}

}
