package org.galteza.util.asn1;

import java.util.List;

/**
 * The signed or unsigned attributes of a {@link SignerInfo}.
 * <pre>
 * Attributes ::= SET OF Attribute
 * Attribute  ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }
 * </pre>
 */
public class AttributeSet extends ASN1Set {

    private static final long serialVersionUID = -2193876640238012474L;

    static AttributeSet wrap(ASN1Set set) {
        if (set instanceof AttributeSet) {
            return (AttributeSet)set;
        }
        return new AttributeSet(set.getValues());
    }

    private AttributeSet(List<ASN1Object> values) {
        super(values);
    }

    /**
     * Create an empty AttributeSet
     */
    public AttributeSet() {
    }

    /**
     * Add an attribute with a single value
     * @param type the attribute type, e.g. {@link ASN1Oid#PKCS_9_AT_MESSAGEDIGEST}
     * @param value the value
     */
    public void add(ASN1Oid type, ASN1Object value) {
        getValues().add(new ASN1Sequence(type, new ASN1Set(value)));
    }

    /**
     * Return the first value of the attribute of the given type, or null if there is none
     */
    public ASN1Object get(ASN1Oid type) {
        for (int i=0;i<size();i++) {
            ASN1Sequence attr = (ASN1Sequence)get(i);
            if (attr.get(0).equals(type)) {
                return attr.getSet(1).get(0);
            }
        }
        return null;
    }
}
