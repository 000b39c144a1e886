package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * An OCSP CertID ASN.1 structure<br>
 * <p>
 <decl><tt>
     CertID ::= SEQUENCE {<br>
        hashAlgorithm  AlgorithmIdentifier,<br>
        issuerNameHash OCTET STRING, -- Hash of Issuer's DN<br>
        issuerKeyHash  OCTET STRING, -- Hash of Issuers public key<br>
        serialNumber   INTEGER -- Serial Number of Certificate <br>
     }
 </tt></decl>
 */

public class OCSPCertId extends ASN1Sequence {

    /**
     * Copies the element references into this object's own list, so later changes to seq's list
     * are not shared.
     */
    public OCSPCertId(ASN1Sequence seq) {
        this.values.addAll(seq.values);

    }

    /**
     * Create an OCSPCertId for the certificate and its ASN1Integer serial<br>
     * number, using SHA1 hashes.
     * @param cert the Certificate to hash
     * @param serial the serial number to store
     * @param provider the Provider to use for the digest
     */

    public OCSPCertId(X509Certificate cert, ASN1Integer serial, Provider provider) {
        MessageDigest md;

        try {
            // Fields are appended in CertID order: algorithm, name hash, key hash, serial. The
            // getters read them at indexes 0 to 3.
            md = CertificateVerifier.getMessageDigestInstance("SHA1", provider);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to create CertId", e);
        }

        add(ASN1Sequence.withAlgorithm(ASN1Oid.ID_SHA1, null));

        // Here cert is the issuer: its subject name is hashed, matching the issuer name of the
        // checked certificate in appliesTo.
        md.update(cert.getSubjectX500Principal().getEncoded());

        // digest() also resets md, so the same instance hashes the key next.
        add(new ASN1String(md.digest()));

        byte[] key = cert.getPublicKey().getEncoded();

        ASN1InputStream in = null;

        try {
            in = new ASN1InputStream(key);

            // SubjectPublicKeyInfo is a SEQUENCE of algorithm and key BIT STRING. Only the BIT
            // STRING content at element 1 is hashed, not the whole encoded key.
            md.update(((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent());

            add(new ASN1String(md.digest()));

        } catch (IOException e) {
            throw new IllegalStateException("Unable to create CertId", e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        add(serial);
    }

    /**
     * Return true if the CertificateId applies to the given Certificate and its Issuer's Public Key.
     * @param cert the certificate to test
     * @param pubkey the public key to test (optional - if not supplied an exact match will not be checked)
     * @return true if this CertificateId applies to the given certificate
     */

    public boolean appliesTo(X509Certificate cert, PublicKey pubkey) {
        // The serial is compared first, before any hashing.
        if (!cert.getSerialNumber().equals(getSerialNumber())) {
            return false;
        }
        try {
            // Uses the algorithm stored in this CertId, so ids built with other digests can still
            // match.
            MessageDigest md = CertificateVerifier.getMessageDigestInstance(getHashAlgorithm().toDigestName(), null);
            md.update(cert.getIssuerX500Principal().getEncoded());
            if (!Arrays.equals(md.digest(), getIssuerNameHash())) {
                return false;
            } else if (pubkey == null) {
                return true;
            }
            ASN1InputStream in = null;
            try {
                in = new ASN1InputStream(pubkey.getEncoded());
                md.update(((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent());
                return Arrays.equals(md.digest(), getIssuerKeyHash());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            // A key that cannot be parsed, or an unknown digest, counts as no match rather than an
            // error.
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Return the hash algorithm used to create this CertId as an ASN1Oid.
     * @return the algorithm's ASN1Oid
     */
    
    public ASN1Oid getHashAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(0)).get(0);
    }

    /**
     * Return the parameters for the hash algorithm.
     * @return the algorithm's parameters
     */

    public ASN1Object getHashAlgorithmParameters() {
        return ((ASN1Sequence)get(0)).get(1);
    }


    /**
     * Return the hash of the Name of the IssuingCertificate's Subject.
     * @return the hashed data
     */
    
    public byte[] getIssuerNameHash() {
        return ((ASN1String)get(1)).getBytes();
    }

    /**
     * Return the hash of the Public Key of the IssuingCertificate.
     * @return the hashed data
     */
    
    public byte[] getIssuerKeyHash() {
        return ((ASN1String)get(2)).getBytes();
    }

    /** 
     * Return the Serial Number of the Certificate being Verified.
     * @return the serial number
     */
    
    public BigInteger getSerialNumber() {
        return ((ASN1Integer)get(3)).get();
    }

}
