package org.galteza.util.asn1;

/**
 * <p>
 * A CMS enveloped-data structure.
 * </p>
 *
 * <pre>
EnvelopedData ::= SEQUENCE {
  version CMSVersion,
  originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
  recipientInfos RecipientInfos,
  encryptedContentInfo EncryptedContentInfo,
  unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
CMSVersion ::= INTEGER
RecipientInfos ::= set of RecipientInfo
 * </pre>
 *
 * @see #EnvelopedData(ASN1Oid,ASN1Oid,ASN1Object,byte[],RecipientInfo[])
 * @see RecipientInfo
 */

public class EnvelopedData extends ASN1Sequence {

    private static final long serialVersionUID = 769164076699254292L;


    static EnvelopedData fromObject(ASN1Object object) {
        if (object instanceof EnvelopedData)
            return (EnvelopedData)object;
        return new EnvelopedData(object);
    }

    private EnvelopedData(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
     * Construct an EnvelopedData object.
     *
     * @param contentType the type of content
     * @param encryptionAlgorithm the algorithm ID for encryption
     * @param encryptionAlgorithmParams the algorithm parameters, or {@code null} to store an ASN.1 NULL
     * @param encryptedContent the encrypted content
     * @param recipientInfos the RecipientInfo information.
     */

    public EnvelopedData(ASN1Oid contentType, ASN1Oid encryptionAlgorithm, ASN1Object encryptionAlgorithmParams, byte[] encryptedContent, RecipientInfo[] recipientInfos) {
        add(new ASN1Integer(0L));
        add(new ASN1Set(recipientInfos));
        add(new ASN1Sequence(new ASN1Object[] { contentType, new ASN1Sequence( encryptionAlgorithm, encryptionAlgorithmParams == null ? NULL : encryptionAlgorithmParams ), new ASN1TaggedObject(0,false,new ASN1String(encryptedContent)) }));
    }


    /**
     * Retrieve the version of this envelope.
     */

    public int getVersion() {
        return ((ASN1Integer)get(0)).intValue();
    }

    /**
     * Retrieve a RecipientInfo object from this EnvelopedData.
     */

    public RecipientInfo getRecipientInfo(int i) {
        return RecipientInfo.wrap(getSet(1).get(i));
    }

    /**
     * Retrieve the number of recipients this envelope contains.
     */

    public int getNumRecipients() {
        return getSet(1).size();
    }

    /**
     * Return the content type of the encrypted data.
     */

    public ASN1Oid getContentType() {
        return (ASN1Oid)getSequence(2).get(0);
    }

    /**
     * Return the algorithm used to encrypt the data.
     */

    public ASN1Oid getEncryptionAlgorithm() {
        return (ASN1Oid)getSequence(2).getSequence(1).get(0);
    }

    /**
     * Return the optional parameters of the encryption algo.
     */

    public byte[] getEncryptionAlgorithmParams() {
        ASN1Object object = getSequence(2).getSequence(1).get(1);
        if (object == NULL)
            return null;
        if (object instanceof ASN1String)
            return ((ASN1String)object).getBytes();
        return object.getEncoded();
    }

    /**
     * Return the (encrypted) bytes of the data
     */

    public byte[] getEncryptedContent() {
        ASN1String content=(ASN1String)getSequence(2).getTaggedObject(0).get();
        return (content==null) ? null : content.getBytes();
    }

    public String toString() {
        try {
            return
                "{envelopedData:"+
                " version=" + getVersion() +
                " type=" + getContentType() +
                " algo=" + getEncryptionAlgorithm() +
                " content+" + getEncryptedContent().length +
                " recipients=" + getNumRecipients() + "=" + getRecipientInfo(0) +
                "}";
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

}
