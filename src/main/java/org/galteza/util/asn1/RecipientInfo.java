package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Class modelling an ASN1Sequence containing information about a recipient in a CMS block,
 * which includes the key that unlocks the EnvelopedData.<p>
 */

public class RecipientInfo extends ASN1Sequence {
    
    private static final long serialVersionUID = -4062647776928025826L;

    /**
     * An existing instance is returned as is. Anything else must be an ASN1Sequence, or a
     * ClassCastException results.
     */
    static RecipientInfo wrap(ASN1Object value) {
        if (value instanceof RecipientInfo) {
            return (RecipientInfo) value;
        } else {
            return new RecipientInfo(value);
        }
    }
    
    private RecipientInfo(ASN1Object value) {
        // This shares the sequence's list, so changes through either object are seen by both.
        super(((ASN1Sequence)value).values);
    }

    /**
     * Create a new RecipientInfo.
     * @param issuer the issuer of the target recipient's certificate
     * @param serialNumber The serial number of the target recipient's certificate 
     * @param keyAlgorithm the encryption algorithm used to encrypt the encrypted key
     * @param encryptedKey the encrypted key that's <i>not</i> used to encrypt the contents, but 
     * is used to encrypt the key used to encrypt the contents.
     */
    public RecipientInfo(X500Principal issuer, BigInteger serialNumber, ASN1Oid keyAlgorithm, byte[] encryptedKey) {
        super();
        // The getters depend on this order: version, issuer and serial, algorithm sequence, then
        // encrypted key.
        add(new ASN1Integer(0));
        ASN1Sequence issuerAndSerial = new ASN1Sequence();
        try {
            // The issuer's encoding is parsed back into an object so that it is embedded as
            // structure, not as raw bytes.
            ASN1InputStream in = new ASN1InputStream(issuer.getEncoded());
            issuerAndSerial.add(in.readObject());
            in.close();
            issuerAndSerial.add(new ASN1Integer(serialNumber));
        } catch (IOException e) {
            // The constructor declares no checked exceptions, so parse failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        add(issuerAndSerial);
        // The algorithm identifier is written with NULL parameters.
        add(new ASN1Sequence(keyAlgorithm, NULL));
        add(new ASN1String(encryptedKey));
    }

    /**
     * Return the version of this RecipientInfo, which should be zero
     */
    public int getVersion() {
        return ((ASN1Integer) get(0)).intValue();
    }

    /**
     * Return a Principal representing the issuer of the recipient's certificate
     * referred to by this RecipientInfo.
     */
    public X500Principal getIssuer() {
        ASN1Sequence seq = (ASN1Sequence) get(1);
        return new X500Principal(seq.get(0).getEncoded());
    }

    /**
     * Return the serial number of the recipient's certificate referred to by this RecipientInfo.
     */
    public BigInteger getSerialNumber() {
        return ((ASN1Integer) ((ASN1Sequence)get(1)).get(1)).get();
    }

    /**
     * Return the Oid representing the algorithm used to encrypt the key used to encrypt
     * the contents of the EnvelopedData.
     */
    public ASN1Oid getKeyEncryptionAlgorithm() {
        ASN1Sequence seq = (ASN1Sequence) get(2);
        return (ASN1Oid) seq.get(0);
    }

    /**
     * Return the encrypted key that was used to encrypt the content of the EnvelopedData.
     */
    public byte[] getEncryptedKey() {
        return ((ASN1String) get(3)).getBytes();
    }

    public String toString() {
        // Only the key length is printed, not the key bytes.
        return "{recipientInfo: version=" + getVersion() + " is={" + getIssuer() + "} sn=" + getSerialNumber() + " da=" + getKeyEncryptionAlgorithm() + " dig=" + getEncryptedKey().length + "}";
    }
}
