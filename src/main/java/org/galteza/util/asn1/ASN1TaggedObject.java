package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The tagged object in an ASN1 DataStructure.
 */

public class ASN1TaggedObject extends ASN1Object {

    private static final long serialVersionUID = 3506701569494978196L;

    private final ASN1Object value;
    private final int tag;
    private final boolean explicit;
    private final boolean constructed;

    /** 
     * Create a new ASN1TaggedObject
     * @param tag the tag
     * @param explicit true if the tag is explicit
     * @param value the value
     * @throws IllegalArgumentException if value is null
     */
    
    public ASN1TaggedObject(int tag, boolean explicit, ASN1Object value) {
        // Constructed when explicit, since the inner header is nested, or when an implicit tag
        // replaces the header of an already constructed value.
        this(tag, explicit, value, (value != null && value.isConstructed()) || explicit);
    }

    /**
     * Placeholder with no value, used when a looked-up tag is absent. contentLength and
     * writeContent dereference value, so this instance must not be written.
     */
    ASN1TaggedObject(int tag) {
        this.tag = tag;
        this.constructed = this.explicit = false;
        this.value = null;
    }

    private ASN1TaggedObject(int tag, boolean explicit, ASN1Object value, boolean constructed) {
        if (value == null)
            throw new IllegalArgumentException("Object is null");
        this.tag = tag;
        this.explicit = explicit;
        this.value = value;
        this.constructed = constructed;
    }

    /**
     * Context-specific class bit 0x80 ORed with the tag number. write() adds 0x20 when
     * constructed, so an explicit [0] encodes as 0xA0.
     */
    public int getType() {
        // context-specific class
        return 0x80 | this.tag;
    }

    /**
     * Return the tag
     */
    
    public int getTag() {
        return tag;
    }

    boolean isConstructed() {
        return constructed;
    }
    
    /**
     * Return true if this object is explicitly tagged
     */
    
    public boolean isExplicit() {
        return explicit;
    }

    /**
     * Explicit tagging keeps the inner identifier and length. Implicit tagging replaces them, so
     * only the inner content counts.
     */
    int contentLength() {
        if (explicit) {
            return value.totalLength();
        } else {
            return value.contentLength();
        }
    }

    void writeContent(OutputStream out) throws IOException {
        if (explicit) {
            value.write(out);
        } else {
            value.writeContent(out);
        }
    }

    static ASN1Object readTagged(ASN1InputStream in, int length, int tag) throws IOException {
        // The encoding alone cannot tell explicit from implicit. One inner object filling the
        // content is taken as explicit; several become an implicit SEQUENCE.
        boolean explicit = true;
        int beg = in.tell();
        ASN1Object value = length == 0 ? null : in.readObject();
        if (value == null && length <= 0) {
            // Nothing inside the tag, so the contents are an empty implicit SEQUENCE.
            explicit = false;
            value = new ASN1Sequence();
        } else if (length == -1) {
            // Indefinite length: a non-null second object means several members; null means a
            // single value.
            ASN1Object value2 = in.readObject();
            if (value2 != null) {
                explicit = false;
                ASN1Sequence seq = new ASN1Sequence();
                seq.add(value);
                while (value2 != null) {
                    seq.add(value2);
                    value2 = in.readObject();
                }
                value = seq;
            }
        } else if (in.tell() < beg+length) {
            explicit = false;
            ASN1Sequence seq = new ASN1Sequence();
            seq.add(value);
            while (in.tell() < beg+length) {
                ASN1Object o = in.readObject();
                if (o == null) {
                    break;
                } else {
                    seq.add(o);
                }
            }
            value = seq;
        }        
        // Parsed tagged objects are always marked constructed, whatever their content.
        return new ASN1TaggedObject(tag, explicit, value, true);
    }

    /**
     * Repair the tagged value, see {@link ASN1Object#repair}.
     * @return true if any of the subobjects were repaired
     */

    public boolean repair() {
        return value != null ? value.repair() : false;
    }

    /**
     * Return the value of this object as simply an ASN1Object. If
     * you were expecting an ASN1Set or an ASN1Sequence then you
     * probably want {@link #getImplicitSet} or {@link #getImplicitSequence} instead..
     * @return the object
     */
    
    public ASN1Object get() {
        return value;
    }
    
    /**
     * Assuming the tagged object's primitive data type was a Set, return it.
     * @return the ASN1Set, or null if there is no value
     * @throws ClassCastException if the object type cannot be converted to an ASN1Set
     */
    
    public ASN1Set getImplicitSet() {
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            // An explicit value becomes the single member of the returned set.
            return new ASN1Set(value);
        } else if (value instanceof ASN1Set) {
            return (ASN1Set)value;
        } else if (value instanceof ASN1Sequence) {
            return new ASN1Set(((ASN1Sequence)value).all());
        } else {
            throw new ClassCastException(value.getClass().toString());
        }
    }
    
    /**
     * Assuming the tagged object's primitive data type was a Sequence, return it.
     * An explicitly tagged value is returned wrapped in a single valued sequence.
     * @return the ASN1Sequence, or null if there is no value
     * @throws ClassCastException if the object type cannot be converted to an ASN1Sequence
     */
    
    public ASN1Sequence getImplicitSequence() {
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            return new ASN1Sequence(value);
        } else if (value instanceof ASN1Sequence) {
            return (ASN1Sequence)value;
        } else {
            throw new ClassCastException(value.getClass().toString());
        }
    }
    
    /**
     * Return a String representation
     */
    
    public String toString() {
        return "<" + this.tag + ">" + this.value;
    }

}
