package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class modelling a collection of other ASN1 Objects operated on as a single element.
 */

public class ASN1Sequence extends ASN1Object {
   
    private static final long serialVersionUID = -5282465306193889387L;
    /**
     * May be the caller's own list when built with the List constructor, so changes made through
     * either side are seen by both.
     */
    protected final List<ASN1Object> values;
    
    /**
     * Create an empty ASN1Sequence
     */
    public ASN1Sequence() {
        this(new ArrayList());
    }
    
    /**
     * Create an ASN1Sequence containing one element
     * @param v1 the first element
     */
    public ASN1Sequence(ASN1Object v1) {
        values = new ArrayList(1);
        values.add(v1);
    }
    
    /**
     * Create an ASN1Sequence containing two elements
     * @param v1 the first element
     * @param v2 the second element
     */
    public ASN1Sequence(ASN1Object v1, ASN1Object v2) {
        values = new ArrayList(2);
        values.add(v1);
        values.add(v2);
    }
    
    /**
     * Create an ASN1Sequence containing a number of new elements
     * @param values the new elements
     */
    public ASN1Sequence(ASN1Object[] values) {
        this.values = new ArrayList(values.length);
        for (int i=0;i<values.length;i++) {
            this.values.add(values[i]);
        }
    }

    /**
     * Create an ASN1Sequence backed by a list of values. Elements can be added and
     * removed to the original list and they'll be reflected in the returned Sequence.
     * @param values the backing list
     */
    public ASN1Sequence(List values) {
        // The list is not copied. RecipientInfo relies on this to share the elements of the
        // sequence it wraps.
        this.values = values;
    }

    public int getType() {
        // 16 is the ASN.1 universal tag number for SEQUENCE.
        return 16;
    }
    
    boolean isConstructed() { 
        return true; 
    }
    
    /**
     * Each child's full encoding (tag, length and contents) is summed. For example, children of
     * total length 3 and 5 give 8.
     */
    int encodedLength() {
    	int total = 0;
        for (int i=0;i<values.size();i++) {
            total += get(i).totalLength();
        }
        return total;
    }
    
    void writeContents(OutputStream out) throws IOException {
        for (int i=0;i<values.size();i++) {
            ((ASN1Object)values.get(i)).write(out);
        }
    }

    /**
     * A length of -1 means indefinite length: elements are read until readObject returns null.
     * Otherwise reading stops once the bytes consumed reach length. For example, start 10 and
     * length 6 stop when tell() reaches 16.
     */
    static ASN1Object readElements(ASN1InputStream in, int length) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        int start = in.tell();
        while (length == -1 || in.tell() - start < length) {
            ASN1Object ao = in.readObject();
            if (ao != null) {
                seq.values.add(ao);
            } else {
                break;
            }
        }
        return seq;
    }

    /**
     * Return the number of elements in the Sequence
     */
    public int size() {
        return values.size();
    }

    /**
     * Return an element of the Sequence, specified by zero-based index.
     */
    public ASN1Object get(int index) {
        return (ASN1Object) values.get(index);
    }

    /**
     * Return an element of the Sequence if it is an ASN1Sequence, specified by zero-based index.
     */
    public ASN1Sequence getSequence(int index) {
        return ((ASN1Sequence)values.get(index));
    }

    /**
     * Return an element of the Sequence if it is an ASN1Set, specified by zero-based index.
     */
    public ASN1Set getSet(int index) {
        return ((ASN1Set) values.get(index));
    }

    /**
     * Return a contained ASN1TaggedObject with a particular tag. If there is no such object, 
     * return an ASN1TaggedObject with that tag and no value.
     * @param tag the tag to look for
     */        
    public ASN1TaggedObject getTaggedObject(int tag) {
        // The first match in list order wins if the tag repeats.
        for (int i=0; i<values.size(); i++) {
            ASN1Object e = (ASN1Object) values.get(i);
            if (e instanceof ASN1TaggedObject) {
                ASN1TaggedObject o = (ASN1TaggedObject)e;
                if (o.getTag() == tag) {
                    return o;
                }
            }
        }
        // This placeholder has a null value, so callers must expect get() to return null rather
        // than this method returning null.
        return new ASN1TaggedObject(true, tag, false, null, false);
    }
    
    /**
     * Add one or more elements to the Sequence
     * @param value the elements to add
     */
    public void addAll(ASN1Object[] value) {
        values.addAll(Arrays.asList(value));
    }
    
    /**
     * Add one or more elements to the Sequence
     * @param value the elements to add
     */
    public void addAll(List<ASN1Object> value) {
        values.addAll(value);
    }
    
    /**
     * Add a single element to the Sequence
     * @param value the element to add
     */
   public void add(ASN1Object value) {
        values.add(value);
    }
    
    /**
     * Add a single element to the Sequence, at a specific location
     * @param index the index to add the element at
     * @param value the element to add
     */
   public void add(int index, ASN1Object value) {
        values.add(index, value);
    }
    
    /**
     * Remove a single element in the Sequence
     * @param index the index to remove the element at
     */
   public ASN1Object remove(int index) {
        ASN1Object el = values.get(index);
        values.remove(index);
        return el;
    }
    
    /**
     * Return all the elements in the Sequence
     */
    public List<ASN1Object> all() {
        // The view is read-only but still reflects later changes made to this sequence.
        return Collections.unmodifiableList(values);
    }
    
    public String toString() {
    	return values.toString();
    } 
}
