package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * A RecipientInfo ASN.1 structure.<br>
 * A RecipientInfo tagged [1] is parsed as a {@link KeyAgreeRecipientInfo}; other tagged
 * choices are not supported.
 * <p>
 <decl><tt>
 RecipientInfo ::= CHOICE {<br>
 &nbsp&nbsp&nbsp&nbsp ktri KeyTransRecipientInfo,<br>
 &nbsp&nbsp&nbsp&nbsp kari [1] KeyAgreeRecipientInfo,<br>
 &nbsp&nbsp&nbsp&nbsp kekri [2] KEKRecipientInfo,<br>
 &nbsp&nbsp&nbsp&nbsp pwri [3] PasswordRecipientinfo,<br>
 &nbsp&nbsp&nbsp&nbsp ori [4] OtherRecipientInfo }<br>
 </tt></decl>
 <decl><tt>
 KeyTransRecipientInfo ::= SEQUENCE {<br>
 &nbsp&nbsp&nbsp&nbsp   version CMSVersion,<br>
 &nbsp&nbsp&nbsp&nbsp  rid RecipientIdentifier,<br>
 &nbsp&nbsp&nbsp&nbsp keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,<br>
 &nbsp&nbsp&nbsp&nbsp  encryptedKey EncryptedKey }<br>
 </tt></decl>
 */

public class RecipientInfo extends ASN1Sequence {

    private static final long serialVersionUID = -4062647776928025826L;

    /**
     * An existing RecipientInfo is returned unchanged, and tag [1] becomes a KeyAgreeRecipientInfo
     * built from the tagged value. Any other tag throws. An untagged object must be a sequence and
     * is read as KeyTransRecipientInfo.
     */
    static RecipientInfo parse(ASN1Object obj) {
        if (obj instanceof RecipientInfo) {
            return (RecipientInfo)obj;
        } else if (obj instanceof ASN1TaggedObject) { 
            int tag = ((ASN1TaggedObject)obj).getTag();
            if (tag == 1) {
                return new KeyAgreeRecipientInfo(((ASN1TaggedObject)obj).get());
            } else {
                throw new IllegalArgumentException("RecipientInfo type " + tag +  " not supported");
            }
        } else {
            return new RecipientInfo(obj);
        }
    }
    
    RecipientInfo(ASN1Object o) {
        // Shares the parsed sequence's list rather than copying it, so edits show in both.
        super(((ASN1Sequence)o).values);
    }

    /**
     * Construct a new KeyTrans Recipient to indicate that the symmetric key has
     * been encrypted with the Public Key of the certificate with the given issuer and
     * serial number, under the given encryption algorithm.
     */
    
    public RecipientInfo(X500Principal issuer, BigInteger serial, ASN1Oid encalg, ASN1Object encparams, byte[] enckey) {
        // Fields by index: 0 version, 1 rid, 2 keyEncryptionAlgorithm, 3 encryptedKey. The getters
        // rely on this order. Version 0 goes with an issuerAndSerialNumber rid.
        add(new ASN1Integer(0));

        // rid is issuerAndSerialNumber: a SEQUENCE of the issuer Name and the serial. The Name is
        // parsed from its DER encoding so it is embedded as a structure, not as opaque bytes.
        ASN1Sequence asn1s = new ASN1Sequence();
        try {
            ASN1InputStream in = new ASN1InputStream(issuer.getEncoded());
            asn1s.add(in.readObject());
            in.close();
            asn1s.add(new ASN1Integer(serial));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        add(asn1s);

        // A null encparams gives NULL parameters for a known algorithm and no parameters
        // otherwise.
        add(ASN1Sequence.withAlgorithm(encalg, encparams));
        add(new ASN1String(enckey));
    }

    /**
     * Return the version of this object.
     * @return the version
     */
    
    public int getVersion() {
        return ((ASN1Integer)get(0)).intValue();
    }        

    /**
     * Return the number of RecipientIdentifiers, which is always 1.
     * @return the number of RecipientIdentifiers
     */
    
    public int getNumRecipients() {
        return 1;
    }

    /**
     * Return the Issuer of the corresponding Public Key Certificate, or null if
     * the Recipient is identified by a SubjectKeyIdentifier.
     * @param i the index of the RecipientIdentifer to return. Currently this must be 0.
     * @return the X500Principal
     * @see #getSubjectKeyIdentifier
     */
    
    public X500Principal getIssuer(int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Invalid recipient");
        }
        ASN1Object o = get(1);
        // A SEQUENCE in rid means issuerAndSerialNumber. Any other form, such as [0]
        // subjectKeyIdentifier, makes this return null.
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            return new X500Principal(seq.get(0).getEncoded());
        } else {
            return null;
        }
    }
    
    /**
     * Return the Serial Number of the corresponding Public Key Certificate, or null if
     * the Recipient is identified by a SubjectKeyIdentifier.
     * @param i the index of the RecipientIdentifer to return. Currently this must be 0.
     * @return the serial number
     * @see #getSubjectKeyIdentifier
     */
    
    public BigInteger getSerialNumber(int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Invalid recipient");
        }
        ASN1Object o = get(1);
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            return ((ASN1Integer)seq.get(1)).get();
        } else {
            return null;
        }
    }
    
    /**
     * Return the SubjectKeyIdentifier of the corresponding Public Key Certificate for
     * the Recipient, or null if this is an issuer/serialNumber combination.
     * @return the subjectKeyIdentifier
     * @param i the index of the RecipientIdentifer to return
     * @see #getIssuer
     */
    
    public byte[] getSubjectKeyIdentifier(int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Invalid recipient");
        }
        ASN1Object o = get(1);
        // Tag [0] marks a subjectKeyIdentifier, whose OCTET STRING is the tagged value.
        if ((o instanceof ASN1TaggedObject) && (((ASN1TaggedObject)o).getTag() == 0)) {
            ASN1String kid = (ASN1String)((ASN1TaggedObject)o).get();
            return kid.getBytes();
        } else {
            return null;
        }
    }
    
    /**
     * Return the Encrypted Key associated with this Serial Number, which is encrypted using the Issuer's Public Key.
     * @param i the index of the RecipientIdentifer to return. Currently this must be 0.
     * @return the encrypted key
     */
    
    public byte[] getEncryptedKey(int i) {
        if (i != 0) {
            throw new IllegalArgumentException("Invalid recipient");
        }
        return ((ASN1String)get(3)).getBytes();
    }
    
    /** 
     * Return the algorithm used to encrypt the key.
     * @return the ASN1Oid
     */
    
    public ASN1Oid getKeyEncryptionAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(2)).get(0);
    }
    
    /** 
     * Return the encoded parameters of the key encryption algorithm, or null if there are none.
     * @return the encoded parameters
     */
    
    public byte[] getKeyEncryptionAlgorithmParameters() {
        ASN1Sequence seq = (ASN1Sequence)get(2);
        // Absent parameters count as none, as does the shared NULL. The == test compares
        // references, so only the ASN1Object.NULL instance itself matches.
        if (seq.size() == 1 || seq.get(1) == ASN1Object.NULL) {
            return null;
        } else {
            // Returns the full DER encoding, including identifier and length, not just the
            // content.
            return seq.get(1).getEncoded();
        }
    } 

    public String toString() {
        StringBuilder out = new StringBuilder();
        // Each getter runs again for every use. A rid in neither form prints no identifier.
        out.append("{recipientInfo: version=" + getVersion());
        if (getIssuer(0) != null) {
            out.append(" issuer={" + getIssuer(0) + "} sn=" + getSerialNumber(0));
        } else if (getSubjectKeyIdentifier(0) != null) {
            // Only the key identifier's length is shown, never its bytes.
            out.append(" subjectKeyIdentifier=" + getSubjectKeyIdentifier(0).length + "bytes+");
        }
        out.append(" keyEncryptionAlgorithm=" + getKeyEncryptionAlgorithm() + " encryptedKey=" + getEncryptedKey(0).length + "bytes}");
        return out.toString();
    }    
    
}
