/*
 * Holds a signer entry as an ASN.1 sequence: version, issuer name with serial number, digest
 * algorithm, an optional tag-0 attribute set, signature algorithm, signature bytes, and an
 * optional tag-1 attribute set. The getters read elements by position, and those after the tag-0
 * set move up one slot when that set is present. The algorithm OIDs are mapped to JCA names to
 * build MessageDigest and Signature instances. verify matches the certificate to the issuer and
 * serial, checks the message-digest attribute, then checks the signature.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public class SignerInfo extends ASN1Sequence {
    private static final long serialVersionUID = -6569962261387863425L;
    /**
     * Returns the object unchanged if it is already a SignerInfo; otherwise the private
     * constructor casts it to ASN1Sequence, so any other type fails with ClassCastException.
     */
    static SignerInfo wrap(ASN1Object asn1) {
        return (asn1 instanceof SignerInfo) ? (SignerInfo)asn1 : new SignerInfo(asn1);
    }
    private SignerInfo(ASN1Object asn1) {
        super(((ASN1Sequence)asn1).values);
    }

    public SignerInfo(X500Principal issuer, BigInteger serial, ASN1Oid digestalgorithm, 
                                    AttributeSet auth, ASN1Oid signeralgorithm, 
                                    byte[] encrypted, AttributeSet unauth) {
        // Elements are added in a fixed order, and every getter below depends on the positions
        // that order produces.
        add(new ASN1Integer(1));
        ASN1Sequence is = new ASN1Sequence();
        try {
            // The issuer's DER encoding is parsed back into an ASN.1 object, so it is nested as
            // structure rather than stored as opaque bytes.
            ASN1InputStream ais = new ASN1InputStream(issuer.getEncoded());
            is.add(ais.readObject());
            ais.close();
            is.add(new ASN1Integer(serial));
        } catch (IOException ioe) {
            // Reading the issuer's own encoding is not expected to fail, so an IOException is
            // rethrown unchecked.
            throw new RuntimeException(ioe);
        }
        add(is);
        add(new ASN1Sequence(digestalgorithm, NULL));
        if (auth!=null)
            add(new ASN1TaggedObject(0, false, auth));
        add(new ASN1Sequence(signeralgorithm, NULL));
        add(new ASN1String(encrypted));
        if (unauth!=null)
            add(new ASN1TaggedObject(1, false, unauth));
    }

    public int getVersion() {
        return ((ASN1Integer)get(0)).intValue();
    }

    public X500Principal getIssuer() {
        ASN1Sequence is = (ASN1Sequence)get(1);
        return new X500Principal(is.get(0).getEncoded());
    }
    
    public BigInteger getSerialNumber() {
        return ((ASN1Integer)((ASN1Sequence)get(1)).get(1)).get();
    }

    public ASN1Oid getDigestAlgorithm() {
        ASN1Sequence s1 = (ASN1Sequence)get(2);
        return (ASN1Oid)s1.get(0);
    }

    public ASN1Oid getDigestEncryptionAlgorithm() {
        // Slot 3 is the signature algorithm unless the tag-0 attributes occupy it. In that case
        // the algorithm is in slot 4.
        ASN1Object o = get(3);
        if (o instanceof ASN1TaggedObject) {
            o = get(4);
        }
        ASN1Sequence s = (ASN1Sequence)o;
        return (ASN1Oid)s.get(0);
    }

    public byte[] getEncryptedDigest() {
        // The signature is in slot 4 without authenticated attributes and in slot 5 with them.
        ASN1Object o = get(4);
        if (!(o instanceof ASN1String))
            o = get(5);
        return ((ASN1String)o).getBytes();
    }

    public AttributeSet getAuthenticatedAttributes() {
        ASN1Set o3 = getTaggedObject(0).getImplicitSet();
        return o3==null ? null : AttributeSet.wrap(o3);
    }
    
    public AttributeSet getUnauthenticatedAttributes() {
        ASN1Set o3 = getTaggedObject(1).getImplicitSet();
        return o3==null ? null : AttributeSet.wrap(o3);
    }

    public String toString() {
        return new StringBuffer()
            .append("{signerInfo: version=").append(getVersion())
            .append(" is={").append(getIssuer()).append("}")
            .append(" sn=").append(getSerialNumber())
            .append(" da=").append(getDigestAlgorithm())
            .append(" dea=").append(getDigestEncryptionAlgorithm())
            .append(" dig=").append(getEncryptedDigest().length)
            .append(" a=").append(getAuthenticatedAttributes())
            .append(" ua=").append(getUnauthenticatedAttributes())
            .append("}").toString();
    }

    public MessageDigest getMessageDigest(Provider provider) throws NoSuchAlgorithmException {
        if (provider==null) {
            return MessageDigest.getInstance(getDigestName(getDigestAlgorithm()));
        } else {
            return MessageDigest.getInstance(getDigestName(getDigestAlgorithm()), provider);
        }
    }

    public Signature getSignature(Provider provider) throws NoSuchAlgorithmException {
        String sn = getSignatureAlgorithmName(getDigestAlgorithm(), getDigestEncryptionAlgorithm());
        if (provider==null) {
            return Signature.getInstance(sn);
        } else {
            return Signature.getInstance(sn, provider);
        }
    }

    /**
     * Both RSA OIDs give "RSA". Hyphens are removed from the SHA-2 names, so SHA-256 with RSA
     * yields "SHA256withRSA", and SHA1 with DSA yields "SHA1withDSA". Any other algorithm OID
     * throws IllegalArgumentException.
     */
    private static String getSignatureAlgorithmName(ASN1Oid digestalg, ASN1Oid digestencalg) {
        String digest = getDigestName(digestalg);
        String algo;
        if (digestencalg.equals(ASN1Oid.RSAENCRYPTION)) {
            algo = "RSA";
        } else if (digestencalg.equals(ASN1Oid.SHA1WITHRSAENCRYPTION)) {
            algo = "RSA";
        } else if (digestencalg.equals(ASN1Oid.ID_DSA)) {
            algo = "DSA";
        } else {
            throw new IllegalArgumentException("Unknown encryption algorithm \""+digestencalg+"\"");
        }
        if ("SHA-256".equals(digest))
            digest = "SHA256";
        else if ("SHA-384".equals(digest))
            digest = "SHA384";
        else if ("SHA-512".equals(digest))
            digest = "SHA512";
        return digest+"with"+algo;
    }

    /**
     * Returns names that MessageDigest.getInstance accepts. Any OID not listed throws
     * IllegalArgumentException.
     */
    private static String getDigestName(ASN1Oid digestalg) {
        if (digestalg.equals(ASN1Oid.MD5))
            return "MD5";
        if (digestalg.equals(ASN1Oid.MD2))
            return "MD2";
        if (digestalg.equals(ASN1Oid.ID_SHA1))
            return "SHA1";
        if (digestalg.equals(ASN1Oid.ID_SHA256))
            return "SHA-256";
        if (digestalg.equals(ASN1Oid.RIPEMD160))
            return "RIPEMD160";
        if (digestalg.equals(ASN1Oid.ID_SHA384))
            return "SHA-384";
        if (digestalg.equals(ASN1Oid.ID_SHA512))
            return "SHA-512";
        throw new IllegalArgumentException("Unknown digest algorithm \""+digestalg+"\"");
    }

    public boolean verify(X509Certificate cert, byte[] contentDigest, Provider provider) throws CertificateException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        Signature sig = getSignature(provider);
        // The certificate must carry the same issuer and serial as this entry before its key is
        // used. A mismatch throws an exception rather than returning false.
        if (!cert.getIssuerX500Principal().equals(getIssuer()) || !cert.getSerialNumber().equals(getSerialNumber()))
            throw new CertificateException("Certificate does not match SignerInfo");
        sig.initVerify(cert.getPublicKey());
        AttributeSet as = getAuthenticatedAttributes();
        // When authenticated attributes exist, their message-digest value must be an ASN1String
        // whose bytes equal contentDigest. Otherwise verify returns false without checking the
        // signature.
        if (as!=null && !(as.get(ASN1Oid.PKCS_9_AT_MESSAGEDIGEST) instanceof ASN1String && Arrays.equals(((ASN1String)as.get(ASN1Oid.PKCS_9_AT_MESSAGEDIGEST)).getBytes(), contentDigest)))
            return false;
        // With attributes, the signature covers their encoding. Without attributes, it is checked
        // directly over the supplied content digest.
        if (as!=null) 
            sig.update(as.getEncoded());
        else
            sig.update(contentDigest);
        return sig.verify(getEncryptedDigest());
    }

}
