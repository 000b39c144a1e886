package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class modelling an ASN Object tagged in some special way (or in other words, anything which isn't
 * a standard ASN1 object). 
 */
public class ASN1TaggedObject extends ASN1Object {

    private static final long serialVersionUID = 3506701569494978196L;
    private final ASN1Object value;
    private final int tag;
    private final boolean explicit;
    private final boolean constructed;
    
    /**
     * Create a tagged object with the specified tag and contents.
     * @param type the tag type
     * @param explicit whether the object is explicitly tagged
     * @param value the contents of the tagged object
     */
    public ASN1TaggedObject(int type, boolean explicit, ASN1Object value) {
        // The constructed flag is taken from the wrapped value.
        this(type, explicit, value, value.isConstructed());
    }
    
    /*
     * Create a tagged object and tag it as being constructed or not. 
     */
    public ASN1TaggedObject(int type, boolean explicit, ASN1Object value, boolean constructed) {
        this.tag = type;
        this.explicit = explicit;
        this.value = value;
        // All fields are final, so a failed check leaves no usable object.
        if (value == null) {
            throw new IllegalArgumentException("Object is null");
        }
        this.constructed = constructed;
    }

    // Unlike the public constructor, this one allows a null value
    ASN1TaggedObject(boolean noValue, int tag, boolean explicit, ASN1Object value, boolean constructed) {
        this.tag = tag;
        this.explicit = explicit;
        this.value = value;	
        this.constructed = constructed;
    }

    public int getType() {
        // This sets the context-specific class bit. For example, tag 0 gives 0x80 and tag 3 gives
        // 0x83. The constructed bit is not included.
        return 0x80 | tag;
    }
    
    /**
     * Return the tag for this object.
     */
    public int getTag() {
        return tag;
    }

    boolean isConstructed() { 
        return constructed;
    }
    
    /**
     * Is this tagged object explicitly tagged - ie. does it contain an object with one
     * or more tags already, and has this "wrapper" tag just been added to that. Or is
     * the tag implicit, ie. it is added to the first tag on the object.
     */
    public boolean isExplicit() { 
        return explicit; 
    }
    
    int encodedLength() {
        // An explicit tag keeps the inner tag and length, so the full length is used. An implicit
        // tag replaces the inner tag, so only the inner contents count. This must stay in step
        // with writeContents.
        return explicit ? value.totalLength() : value.encodedLength();
    }
    
    void writeContents(OutputStream out) throws IOException {
        if (explicit) {
            value.write(out);
        } else {
            value.writeContents(out);
        }
    }
    
    /**
     * Read the contents of a tagged object. If more than one object is found they are
     * collected into an ASN1Sequence and the tag is treated as implicit, otherwise
     * as explicit.
     */
    static ASN1Object parseTagged(ASN1InputStream in, int length, int tag) throws IOException {
    	// One inner object is treated as explicit and several as an implicit sequence. An implicit
    	// tag around a single element is therefore read as explicit.
    	boolean implicit = false;
        int start = in.tell();
        ASN1Object o = length == 0 ? null : in.readObject();
        if (o == null && (length == 0 || length == -1)) {
            // Nothing inside the tag, so the contents are an empty implicit sequence.
            implicit = true;
            o = new ASN1Sequence();
        } else if (length == -1) {
            // With indefinite length, objects are read until readObject returns null.
            ASN1Object o2 = in.readObject();
            if (o2 != null) {
            	implicit = true;
                ASN1Sequence seq = (ASN1Sequence) new ASN1Sequence();
                seq.add(o);
                while (o2 != null) {
                    seq.add(o2);
                    o2 = in.readObject();
                }
                o = seq;
            }
        } else if (in.tell() < start + length) {
        	implicit = true;
            ASN1Sequence seq = new ASN1Sequence();
            seq.add(o);
            while (in.tell() < start + length) {	
                o = in.readObject();
                seq.add(o);	
            }
            o = seq;
        }
        // The result is always marked constructed.
        return new ASN1TaggedObject(tag, !implicit, o, true);
    }
    
    /**
     * Return the object actually wrapped by this Tag.
     */
    public ASN1Object get() {
        return value;
    }

    /**
     * Return the contents of this tagged object as an ASN1Set. An explicitly tagged
     * object is wrapped in a new set; otherwise an ASN1Set is returned as is and an
     * ASN1Sequence is converted.
     * @throws ClassCastException if the contents can't be represented by an ASN1Set
     */
    public ASN1Set getImplicitSet() {
        // The value is null only for the placeholder returned by ASN1Sequence.getTaggedObject.
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            return new ASN1Set(value);
        } else if (value instanceof ASN1Set) {
            return (ASN1Set) value;
        } else if (value instanceof ASN1Sequence) {
            // The new set is backed by an unmodifiable view, so it cannot be modified.
            return new ASN1Set(((ASN1Sequence) value).all());
        }
        throw new ClassCastException(value.getClass().toString());
    }
    
    /**
     * See the comments for {@link #getImplicitSet()}. Same goes here.
     */
    public ASN1Sequence getImplicitSequence() {
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            return new ASN1Sequence(value);
        } else if (value instanceof ASN1Sequence) {
            return (ASN1Sequence) value;
        }
        // Unlike getImplicitSet, an implicit ASN1Set is not converted and throws here.
        throw new ClassCastException(value.getClass().toString());
    }

    public String toString() {
        return "<" + tag + ">" + value;
    }
}
