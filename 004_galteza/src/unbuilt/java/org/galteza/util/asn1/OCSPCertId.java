package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class OCSPCertId extends ASN1Sequence {

    public OCSPCertId(ASN1Sequence seq) {
        values.addAll(seq.values);
    }

    public OCSPCertId(X509Certificate cert, ASN1Integer serialNumber, Provider provider) throws Exception {
        MessageDigest md;
        try {
            md = CertificateVerifier.getMessageDigestInstance("SHA1", provider);
        } catch (NoSuchAlgorithmException e1) {
            throw new IllegalStateException("Unable to create CertId", e1);
        }
        add(new ASN1Sequence(ASN1Oid.ID_SHA1, NULL));
        md.update(cert.getSubjectX500Principal().getEncoded());
        add(new ASN1String(md.digest()));
        // from 'Certificate' struct.
        byte[] pubkeybits = cert.getPublicKey().getEncoded(); 
        ASN1InputStream in = null;
        try {
            // Abuse ASN.1 to get the bits of the public key so we can SHA1 it
            in = new ASN1InputStream(pubkeybits);
            ASN1Sequence seq = (ASN1Sequence)in.readObject(); // the struct
            ASN1String bitstring = (ASN1String)seq.get(1); // the bitstring sub-element
            md.update(bitstring.getBitStringContent());
            add(new ASN1String(md.digest()));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create CertId", e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) { }
        }
        add(serialNumber);
    }

    /**
     * Matches this CertId to a certificate, based on the certificate as well as the issuer's public key. 
     * @param cert the certificate to match
     * @param issuerKey the Public Key of the issuer. If <code>null</code> only the serial number and issuer name are checked
     * @return true if it matches
     */
    public boolean appliesTo(X509Certificate cert, PublicKey issuerKey) throws Exception {
        boolean matches = cert.getSerialNumber().equals(getSerialNumber());
        if (matches) {
            try {
                MessageDigest md = CertificateVerifier.getMessageDigestInstance(getHashAlgorithm().toDigestName(), null);

                md.update(cert.getIssuerX500Principal().getEncoded());
                matches = Arrays.equals(md.digest(), getIssuerNameHash());
                if (!matches || issuerKey == null) {
                    return matches;
                }

                ASN1InputStream in = null;
                try {
                    in = new ASN1InputStream(issuerKey.getEncoded());
                    ASN1Sequence seq = (ASN1Sequence)in.readObject(); // the struct
                    ASN1String bitstring = (ASN1String)seq.get(1); // the bitstring sub-element
                    md.update(bitstring.getBitStringContent());
                    matches = Arrays.equals(md.digest(), getIssuerKeyHash());
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) { }
                }
            } catch (IOException e) {
                return false;
            } catch (NoSuchAlgorithmException nsae) {
                // ignore
                return false;
            }
        }
        return matches;
    }

    /**
     * Convenience method equivalent to <code>((ASN1Sequence)get(0)).get(0)</code>.
     * @return the hash algorithm for the various hash fields in this element (usually SHA1)
     */
    public ASN1Oid getHashAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(0)).get(0);
    }

    /**
     * Convenience method equivalent to <code>((ASN1Sequence)get(0)).get(1)</code>.
     * @return the parameters for the hash algorithm for the various hash fields in this element
     */
    public ASN1Object getHashAlgorithmParameters() {
        return ((ASN1Sequence)get(0)).get(1);
    }

    /**
     * Convenience method equivalent to <code>((ASN1String)get(1)).getBytes()</code>.
     * @return the issuer name hash - a hash (of the hash algorithm, default SHA1) of the issuer's X500Principal
     */
    public byte[] getIssuerNameHash() {
        return ((ASN1String)get(1)).getBytes();
    }

    /**
     * Convenience method equivalent to <code>((ASN1String)get(2)).getBytes()</code>.
     * @return the issuer key hash - a hash (of the hash algorithm, default SHA1) of the issuer's public key (not just the encoded, the bitstring that's <i>inside</i> the encoding!)
     */
    public byte[] getIssuerKeyHash() {
        return ((ASN1String)get(2)).getBytes();
    }

    /**
     * Convenience method equivalent to <code>((ASN1Integer)get(3)).get()</code>.
     * @return the serial number of the certificate
     */
    public BigInteger getSerialNumber() {
        return ((ASN1Integer)get(3)).get();
    }

    private static Exception rethrowException(Exception e) {
        return e;
    }
}
