package org.galteza.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Builds X.509 v3 certificates by delegating to an underlying generator
 */
public final class X509V3CertificateGenerator {
    /**
     * All calls go to this one delegate, created with the instance. This class adds no checks or
     * defaults of its own.
     */
    private final org.a.f.b generator = new org.a.f.b();

    public void setNotBefore(Date d) {
        generator.a(d);
    }

    public void setNotAfter(Date d) {
        generator.b(d);
    }

    public void setSerialNumber(BigInteger s) {
        generator.a(s);
    }

    public void setIssuerDN(X500Principal i) {
        generator.a(i);
    }

    public void setSubjectDN(X500Principal i) {
        generator.b(i);
    }

    public void setPublicKey(PublicKey pub) {
        generator.a(pub);
    }

    public void setSignatureAlgorithm(String algo) {
        generator.a(algo);
    }

    /**
     * Only forwards the private key. The checked exceptions come from the delegate unchanged.
     */
    public X509Certificate generate(PrivateKey priv) throws CertificateException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        return generator.a(priv);
    }

}
