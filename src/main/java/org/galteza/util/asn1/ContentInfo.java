package org.galteza.util.asn1;

/**
 * A CMS ContentInfo (and EncapsulatedContentInfo) structure.
 * <pre>
 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 * {@link #getContent} returns a {@link SignedData}, {@link EnvelopedData} or {@link TSTInfo} for
 * those content types, and the content object itself for any other.
 */
public class ContentInfo extends ASN1Sequence {

    private static final long serialVersionUID = -3381709725460934563L;

    /**
     * Return the given object as a ContentInfo, wrapping it if necessary. It must be a
     * ContentInfo or an ASN1Sequence.
     */
    public static ContentInfo getInstance(ASN1Object object) {
        if (object instanceof ContentInfo) {
            return (ContentInfo)object;
        }
        return new ContentInfo(object);
    }

    private ContentInfo(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
     * Create a new ContentInfo
     * @param contentType the type of the content, e.g. {@link ASN1Oid#DATA} or {@link ASN1Oid#SIGNEDDATA}
     * @param content the content, or null for none (as for a detached signature). Content of type
     * {@link ASN1Oid#ID_CT_TSTINFO} is given as the OCTET STRING holding the encoded TSTInfo.
     */
    public ContentInfo(ASN1Oid contentType, ASN1Object content) {
        add(contentType);
        if (content != null) {
            add(new ASN1TaggedObject(0, true, content));
        }
    }

    /**
     * Return the type of the content
     */
    public ASN1Oid getContentType() {
        return (ASN1Oid)get(0);
    }

    /**
     * Return the content, or null if there is none.
     */
    public ASN1Object getContent() {
        ASN1Object content = getTaggedObject(0).get();
        if (content == null) {
            return null;
        }
        ASN1Oid type = getContentType();
        if (type.equals(ASN1Oid.SIGNEDDATA)) {
            return SignedData.fromObject(content);
        } else if (type.equals(ASN1Oid.ENVELOPEDDATA)) {
            return EnvelopedData.fromObject(content);
        } else if (type.equals(ASN1Oid.ID_CT_TSTINFO)) {
            return TSTInfo.getInstance(((ASN1String)content).getEncodedObject());
        }
        return content;
    }
}
