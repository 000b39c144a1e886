package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;

import javax.security.auth.x500.X500Principal;

/**
 * Create a {@link X509Certificate}
 * The basic mode of operation is set the key pair (see {@link #setKeyPair}), issuer (see
 * {@link #setIssuer}), subject (see {@link #setSubject}) and validity (see {@link #setValidity}),
 * then call {@link #build}. If required, extensions can be set using {@link #setPathLength},
 * {@link #setKeyUsage}, {@link #setExtendedKeyUsage}, {@link #setSubjectKeyIdentifier} and
 * {@link #setAuthorityKeyIdentifier} methods, and the certificate signature algorithm
 * using {@link #setAlgorithm}.
 * Sensible defaults are set up until you make the relevant changes.
 */
public class X509CertificateBuilder {

    private X500Principal subject, issuer;
    private String algorithmName;
    private AlgorithmParameterSpec algorithmParameters;
    private ASN1String validFrom, validTo;
    private KeyPair keyPair;
    private PublicKey subjectPublicKey;
    private PrivateKey issuerPrivateKey;
    private X509Certificate issuerCertificate;
    private BigInteger serialNumber;

    /**
     * The default mask sets key usage bits 0 and 1. A negative value omits the extension.
     */
    private int keyUsage = 3;
    private int pathLength = -1;
    private boolean subjectKeyIdentifier, authorityKeyId, authorityIssuer, selfSigned;
    private boolean extendedKeyUsageCritical;
    private Collection<ASN1Oid> extendedKeyUsages = new ArrayList<ASN1Oid>();

    /**
     * Set the key pair. If no issuer key is set, its private key is used to sign the certificate;
     * if no subject key is set either, the certificate is self-signed by the issuer.
     */
    public void setKeyPair(KeyPair kp) {
        keyPair = kp;
    }

    /**
     * Set the issuer. For a self signed certificate, use {@link #setSelfSigned} instead
     */
    public void setIssuer(String x500Principal) {
        setIssuer(new X500Principal(x500Principal),null);
    }

    /**
     * Set the issuer. For a self signed certificate, use {@link #setSelfSigned} instead
     */
    public void setIssuer(X500Principal x500Principal) {
        setIssuer(x500Principal,null);
    }

    /**
     * Set the key and issuer for a self-signed certificate
     */
    public void setSelfSigned(String x500Principal, KeyPair keyPair) {
        setSelfSigned(new X500Principal(x500Principal), keyPair);
    }

    /**
     * Set the key and issuer for a self-signed certificate
     */
    public void setSelfSigned(X500Principal x500Principal, KeyPair keyPair) {
        setIssuer(x500Principal, keyPair.getPrivate());
        setSubject(x500Principal, keyPair.getPublic());
        // This must come after setIssuer, which always resets selfSigned to false.
        this.selfSigned = true;
    }

    /**
     * Set the issuer and private key used to sign the certificate. For a self signed certificate,
     * use {@link #setSelfSigned} instead
     */
    public void setIssuer(String x500Principal, PrivateKey privateKey) {
        setIssuer(new X500Principal(x500Principal), privateKey);
    }

    /**
     * Set the issuer and private key used to sign the certificate. For a self signed certificate,
     * use {@link #setSelfSigned} instead
     */
    public void setIssuer(X500Principal x500Principal, PrivateKey privateKey) {
        // issuerCertificate and selfSigned are reset so nothing from an earlier setIssuer or
        // setSelfSigned call carries over.
        this.selfSigned = false;
        this.issuer = x500Principal;
        this.issuerPrivateKey = privateKey;
        this.issuerCertificate = null;
    }

    /**
     * Set an X509Certificate to use as the issuer
     */
    public void setIssuer(X509Certificate issuerCertificate, PrivateKey privateKey) {
        this.selfSigned = false;
        this.issuer = issuerCertificate.getSubjectX500Principal();
        this.issuerPrivateKey = privateKey;
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * Set the subject and public key
     */
    public void setSubject(String x500Principal, PublicKey publicKey) {
        setSubject(new X500Principal(x500Principal), publicKey);
    }

    /**
     * Set the subject and public key
     */
    public void setSubject(X500Principal x500Principal, PublicKey publicKey) {
        this.subject = x500Principal;
        this.subjectPublicKey = publicKey;
    }

    /**
     * Set the certificate validity from now till the specified number of days time. The default
     * is 365 days.
     */
    public void setValidity(int days) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        // The long cast keeps the product from overflowing int. In int arithmetic 25 days is
        // 2,160,000,000 ms, which is past Integer.MAX_VALUE, so anything over 24 days would wrap.
        then.setTimeInMillis(System.currentTimeMillis() + (long)days * 24 * 60 * 60 * 1000L);
        setValidity(now, then);
    }

    /**
     * Set the certificate validity dates. This must be called before {@link #build}, or 365 days will
     * be added.
     * @param from the start date for the certificate - must be before to
     * @param to the last date for the certificate - must be after from
     */
    public void setValidity(Calendar from, Calendar to) {
        this.validFrom = new ASN1String(from, true);
        this.validTo = new ASN1String(to, true);
    }

    /**
     * Sets the serial number for the certificate. If not set this is a random 64-bit value.
     */
    public void setSerial(BigInteger serial) {
        this.serialNumber = serial;
    }

    /**
     * Sets the certificate path length - the maximum number of certificates that can follow this certificate
     * in a trust chain. The default is "no restriction".
     * @param pathLength maximum number of additional certificates in path
     */
    public void setPathLength(int pathLength) {
        this.pathLength = pathLength;
    }

    /**
     * Sets the key usage bits. A negative value omits the extension.
     */
    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    /**
     * Sets the extended key usage extension. Either a list of OID strings
     * or a list of {@link ASN1Oid} values
     */
    public void setExtendedKeyUsage(boolean critical, Collection<?> extendedKeyUsages) {
        this.extendedKeyUsageCritical = critical;
        // The previous list is always cleared, so a null or empty collection removes the
        // extension. Entries are compared in canonical form, so duplicates are kept once in
        // first-seen order.
        this.extendedKeyUsages.clear();
        if (extendedKeyUsages!=null) {
            for (Object kpid : extendedKeyUsages) {
                if (!(kpid instanceof ASN1Oid)) {
                    kpid = new ASN1Oid(kpid.toString());
                }
                ASN1Oid oid = ((ASN1Oid)kpid).canonical();
                try {
                    if (!this.extendedKeyUsages.contains(oid)) {
                        this.extendedKeyUsages.add(oid);
                    }
                } catch (IllegalStateException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Sets the algorithm parameters - the name (e.g. "SHA1withRSA") and optionally the parameter spec.
     * If not set this defaults to a match for the type of key that the certificate is being signed with.
     */
    public void setAlgorithm(String algorithmName, AlgorithmParameterSpec algorithmParameters) {
        this.algorithmName = algorithmName;
        this.algorithmParameters = algorithmParameters;
    }

    /**
     * Whether to include the Subject Key Identifier extension.
     */
    public void setSubjectKeyIdentifier(boolean enforce) {
        this.subjectKeyIdentifier = enforce;
    }

    /**
     * Sets the Authority Key Identifier extension.
     * @param keyid true to include the identifier of the authority key
     * @param issuer true to include the issuer name and serial number
     */
    public void setAuthorityKeyIdentifier(boolean keyid, boolean issuer) {
        this.authorityKeyId = keyid;
        this.authorityIssuer = issuer;
    }

    /**
     * Generate the certificate.
     */
    public X509Certificate build(Provider provider) throws CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, SignatureException {

        {
            // Without any keys set, use the key pair for a certificate self-signed by the issuer;
            // otherwise, if only the signing key is missing, take it from the key pair
            if (issuerPrivateKey==null && subjectPublicKey==null && issuer!=null && keyPair!=null) {
                // setSelfSigned also overwrites the subject with the issuer name and the key
                // pair's public key.
                setSelfSigned(issuer, keyPair);
            } else if (issuerPrivateKey == null) {
                if (issuer != null && keyPair != null) {
                    // Only the signing key is taken from the key pair; issuerCertificate and
                    // selfSigned are kept as they were set.
                    issuerPrivateKey = keyPair.getPrivate();
                }
            }
        }
        {
            // Missing state is reported as an unchecked IllegalStateException rather than one of
            // the declared exceptions.
            if (issuer==null || issuerPrivateKey==null) {
                throw new IllegalStateException("No issuer set");
            }

            if (subject==null || subjectPublicKey==null) {
                throw new IllegalStateException("No subject set");
            }
            // Only validTo is tested because setValidity always sets both dates together.
            if (validTo==null) {
                setValidity(365);
            }
            if (serialNumber==null) {
                // The random serial is non-negative, from 0 to 2^64-1.
                serialNumber = new BigInteger(64, new SecureRandom());
            }

            if (algorithmName==null) {
                String name = issuerPrivateKey.getAlgorithm();
                // Key algorithms other than EC and RSA pass their name through unchanged as the
                // signature algorithm.
                if (name.equals("EC")) {
                    name = "SHA256withECDSA";
                } else if (name.equals("RSA")) {
                    name = "SHA256withRSA";
                }
                setAlgorithm(name, null);
            }
            Signature sig = provider==null ? Signature.getInstance(algorithmName) : Signature.getInstance(algorithmName, provider);
            // Parameters must be set before initSign, and algorithmParameters stays null when the
            // name was defaulted.
            if (algorithmParameters!=null) {
                sig.setParameter(algorithmParameters);
            }
            sig.initSign(issuerPrivateKey);

            // The OID is taken from the name the Signature reports and from the key's parameters,
            // not from algorithmName directly.
            ASN1Oid algo = ASN1Oid.fromSignatureAlgorithmName(sig.getAlgorithm(), null, ASN1Oid.getAlgorithmParameters(issuerPrivateKey));
            // Providers that cannot report parameters throw UnsupportedOperationException. The
            // parameters are then omitted rather than failing the build.
            ASN1Object algoparams = null; try {
                AlgorithmParameters params = sig.getParameters();
                if (params!=null) {
                    algoparams = ASN1Object.fromEncoded(params.getEncoded());
                }
            } catch (UnsupportedOperationException e) {
            } catch (IOException e) {
                throw new InvalidAlgorithmParameterException(e);
            }

            ASN1Sequence tobeSigned = new ASN1Sequence();
            // Version [0] with value 2 marks an X.509 v3 certificate, which extensions require.
            tobeSigned.add(new ASN1TaggedObject(0, true, new ASN1Integer(2L)));
            tobeSigned.add(new ASN1Integer(serialNumber));
            // This identifier must equal the outer signatureAlgorithm added after signing.
            tobeSigned.add(ASN1Sequence.withAlgorithm(algo, algoparams));
            tobeSigned.add(ASN1Object.fromEncoded(issuer.getEncoded()));
            tobeSigned.add(new ASN1Sequence(validFrom, validTo));
            tobeSigned.add(ASN1Object.fromEncoded(subject.getEncoded()));
            tobeSigned.add(ASN1Object.fromEncoded(subjectPublicKey.getEncoded()));

            MessageDigest digest = null;
            byte[] subjectKeyId = null;
            {
                try {
                    // The hash covers the whole encoded public key. It is computed even without
                    // the Subject Key Identifier, because a self-signed Authority Key Identifier
                    // reuses it.
                    digest = MessageDigest.getInstance("SHA-1");
                    digest.update(subjectPublicKey.getEncoded());
                    subjectKeyId = digest.digest();
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);  // impossible
                }
            }

            ASN1Sequence extensions = new ASN1Sequence();
            // A negative path length, the default, omits Basic Constraints entirely. Otherwise it
            // is written critical with the CA flag set.
            if (pathLength>=0) {
                ASN1Sequence ext = new ASN1Sequence();
                ext.add(ASN1Oid.BasicConstraints);
                ext.add(ASN1Boolean.TRUE);
                ASN1Sequence seq = new ASN1Sequence();
                seq.add(ASN1Boolean.TRUE);
                seq.add(new ASN1Integer(pathLength));
                // Each extension value is the DER encoding of its content wrapped in an OCTET
                // STRING.
                ext.add(new ASN1String(seq.getEncoded()));
                extensions.add(ext);
            }
            if (keyUsage>=0) {
                ASN1Sequence ext = new ASN1Sequence();
                ext.add(ASN1Oid.KeyUsage);
                ext.add(ASN1Boolean.TRUE);
                BitSet bitset = new BitSet();
                // Bit i of keyUsage becomes bit i of the KeyUsage BIT STRING. Only bits 0 to 8 are
                // read, so the default 3 sets bits 0 and 1.
                for (int i=0;i<9;i++) {
                    if ((keyUsage & (1<<i)) != 0) {
                        bitset.set(i);
                    }
                }
                ASN1String string = new ASN1String(bitset, 9);
                ext.add(new ASN1String(string.getEncoded()));
                extensions.add(ext);
            }

            if (!extendedKeyUsages.isEmpty()) {
                ASN1Sequence ext = new ASN1Sequence();
                {
                    ext.add(ASN1Oid.ExtendedKeyUsage);
                    // Criticality defaults to FALSE and DER omits default values, so the flag is
                    // written only when true.
                    if (extendedKeyUsageCritical) {
                        ext.add(ASN1Boolean.TRUE);
                    }
                }

                ASN1Sequence seq = new ASN1Sequence();
                for (ASN1Oid oid : extendedKeyUsages) {
                    seq.add(oid);
                }
                ext.add(new ASN1String(seq.getEncoded()));
                extensions.add(ext);
            }

            if (subjectKeyIdentifier) {
                ASN1Sequence ext = new ASN1Sequence();
                ext.add(ASN1Oid.SubjectKeyIdentifier);
                ext.add(new ASN1String(new ASN1String(subjectKeyId).getEncoded()));
                extensions.add(ext);
            }

            if (authorityKeyId || authorityIssuer) {
                ASN1Sequence ext = new ASN1Sequence();
                ext.add(ASN1Oid.AuthorityKeyIdentifier);

                byte[] authorityKeyId = null;
                X500Principal authorityName = null;
                BigInteger authoritySerial = null;

                // When self-signed, the authority key is the subject key and the authority name
                // and serial are this certificate's own.
                if (selfSigned) {
                    if (this.authorityKeyId) {
                        authorityKeyId = subjectKeyId;
                    }
                    if (authorityIssuer) {
                        authorityName = subject;
                        authoritySerial = serialNumber;
                    }
                } else {
                    // Without self-signing, the authority fields come only from a certificate
                    // passed to setIssuer(X509Certificate, PrivateKey).
                    if (issuerCertificate==null) {
                        throw new IllegalStateException("No issuer certificate");
                    }
                    if (this.authorityKeyId) {
                        byte[] extVal = issuerCertificate.getExtensionValue(ASN1Oid.SubjectKeyIdentifier.toNumericString());
                        if (extVal!=null) {
                            try {
                                // getExtensionValue returns the DER OCTET STRING that wraps
                                // extnValue, and extnValue is itself an OCTET STRING holding the
                                // key id, so it is unwrapped twice. On any parse failure the key
                                // id stays null and is left out of the extension.
                                authorityKeyId = ((ASN1String)new ASN1InputStream(((ASN1String)new ASN1InputStream(extVal).readObject()).getBytes()).readObject()).getBytes();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (authorityIssuer) {
                        authorityName = issuerCertificate.getSubjectX500Principal();
                        authoritySerial = issuerCertificate.getSerialNumber();
                    }
                }

                ASN1Sequence seq = new ASN1Sequence();
                if (authorityKeyId!=null) {
                    // keyIdentifier [0] and serial [2] are implicitly tagged. The issuer name is a
                    // GeneralNames [1] holding a directoryName [4], which is explicit because Name
                    // is a CHOICE.
                    seq.add(new ASN1TaggedObject(0, false, new ASN1String(authorityKeyId)));
                }
                if (authorityName!=null) {
                    seq.add(new ASN1TaggedObject(1, true, new ASN1TaggedObject(4, true, ASN1Object.fromEncoded(authorityName.getEncoded()))));
                    seq.add(new ASN1TaggedObject(2, false, new ASN1Integer(authoritySerial)));
                }
                ext.add(new ASN1String(seq.getEncoded()));

                extensions.add(ext);
            }

            // Extensions go in explicit tag [3] and only when at least one was added.
            if (extensions.size()>0) {
                tobeSigned.add(new ASN1TaggedObject(3, true, extensions));
            }
            tobeSigned.repair();
            sig.update(tobeSigned.getEncoded());

            ASN1Sequence seq = new ASN1Sequence();
            seq.add(tobeSigned);
            seq.add(ASN1Sequence.withAlgorithm(algo, algoparams));
            seq.add(ASN1String.newBitString(sig.sign()));

            // The encoded bytes are parsed back by a certificate factory, so malformed output
            // surfaces as CertificateException.
            return (X509Certificate)CertificateVerifier.getX509CertificateFactory(provider).generateCertificate(new ByteArrayInputStream(seq.getEncoded()));
        }
    }
}
