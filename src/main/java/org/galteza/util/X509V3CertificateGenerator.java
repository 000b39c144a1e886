package org.galteza.util;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Builds X.509 v3 certificates by delegating to an underlying generator, the
 * {@link org.galteza.util.asn1.X509CertificateBuilder}, which is given the values in {@link #generate}.
 */
public final class X509V3CertificateGenerator {
    /**
     * The one delegate, created with the instance. Dates, names and the public key are kept here
     * and handed over in generate(); this class adds no checks or defaults of its own.
     */
    private final org.galteza.util.asn1.X509CertificateBuilder generator = new org.galteza.util.asn1.X509CertificateBuilder();
    private Date notBefore, notAfter;
    private X500Principal issuer, subject;
    private PublicKey publicKey;

    public void setNotBefore(Date d) {
        notBefore = d;
    }

    public void setNotAfter(Date d) {
        notAfter = d;
    }

    public void setSerialNumber(BigInteger s) {
        generator.setSerial(s);
    }

    public void setIssuerDN(X500Principal i) {
        issuer = i;
    }

    public void setSubjectDN(X500Principal i) {
        subject = i;
    }

    public void setPublicKey(PublicKey pub) {
        publicKey = pub;
    }

    public void setSignatureAlgorithm(String algo) {
        generator.setAlgorithm(algo, null);
    }

    /**
     * Only forwards the private key. The checked exceptions come from the delegate unchanged.
     */
    public X509Certificate generate(PrivateKey priv) throws CertificateException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        if (notBefore != null && notAfter != null) {
            Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
            from.setTime(notBefore);
            to.setTime(notAfter);
            generator.setValidity(from, to);
        }
        generator.setIssuer(issuer, priv);
        generator.setSubject(subject, publicKey);
        try {
            return generator.build(null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SignatureException(e);
        }
    }

}
