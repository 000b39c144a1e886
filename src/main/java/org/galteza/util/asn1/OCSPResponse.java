package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * An ASN.1 Object representing an OCSPResponse as defined by RFC2560. While most of the hardworking methods
 * of this class are reaching into the ASN1 structures directly, the most inconvenient ones (for example,
 * retrieving certificates as X509Certificates, or verifying the signature) are provided for you.
 */
public class OCSPResponse extends ASN1Sequence {
    private final int status;
    private final byte[] signature;
    private final Calendar producedAt;

    private List<SingleResponse> responses;
    private X509Certificate[] certificates;
    private ASN1Sequence certificateSequence;
    private ASN1Sequence tbsResponseData;
    private ASN1Sequence signatureAlgorithmIdentifier;

    /**
     * Status (OID 0) - Successful response to valid request
     */
    public final static int STATUS_SUCCESSFUL = 0;
    /**
     * Status (OID 1) - Malformed request error
     */
    public final static int STATUS_MALFORMED_REQUEST = 1;
    /**
     * Status (OID 2) - Internal error in issuer
     */
    public final static int STATUS_INTERNAL_ERROR = 2;
    /**
     * Status (OID 3) - Try again later
     */
    public final static int STATUS_TRY_LATER = 3;
    /**
     * Status (OID 5) - Must sign the request 
     */
    public final static int STATUS_SIG_REQUIRED = 5;
    /**
     * Status (OID 6) - Request unauthorized
     */
    public final static int STATUS_UNAUTHORIZED = 6;

    public OCSPResponse(ASN1Sequence seq) {
        values.addAll(seq.values);
        status = ((ASN1Integer)get(0)).intValue();
        if (status == STATUS_SUCCESSFUL) {
            ASN1Sequence responseBytes = (ASN1Sequence)getTaggedObject(0).get();
            if (((ASN1Oid)responseBytes.get(0)).equals(ASN1Oid.ocsp_basic_response)) {
                ASN1Sequence basicOCSPResponse = (ASN1Sequence)((ASN1String)responseBytes.get(1)).getEncodedObject();
                tbsResponseData = (ASN1Sequence)basicOCSPResponse.get(0);
                signatureAlgorithmIdentifier = (ASN1Sequence)basicOCSPResponse.get(1);
                signature = ((ASN1String)basicOCSPResponse.get(2)).getBitStringContent();
                if (basicOCSPResponse.size() == 4)
                    certificateSequence = (ASN1Sequence)basicOCSPResponse.getTaggedObject(0).get();

                producedAt = ((ASN1String)tbsResponseData.get(1)).getCalendar();

                ASN1Sequence ssq = (ASN1Sequence)tbsResponseData.get(2);
                responses = new ArrayList<SingleResponse>(ssq.size());
                for (int i=0;i<ssq.size();i++) {
                    SingleResponse sr = new SingleResponse((ASN1Sequence)ssq.get(i));
                    responses.add(sr);
                }
            } else {
                signature = null;
                signatureAlgorithmIdentifier = null;
                producedAt = null;
            }
        } else { // just an error
            signature = null;
            signatureAlgorithmIdentifier = null;
            producedAt = null;
        } 
    }

    /**
     * Returns the status of this response. 
     * @return the status, one of the static constants, such as {@link OCSPResponse#STATUS_INTERNAL_ERROR}.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the signature bytes of this response. If the status of this response is not {@link #STATUS_SUCCESSFUL} then this values is null.
     * @return the signature bytes
     */
    public byte[] getSignature() {
        return signature.clone();
    }

    /**
     * Returns the signature algorithm identifier, an ASN1Sequence in the form:
     * <blockquote><pre>
     * AlgorithmIdentifier ::= SEQUENCE  {
     *     algorithm               OBJECT IDENTIFIER,
     *     parameters              ANY DEFINED BY algorithm OPTIONAL
     *  }
     * </pre></blockquote>
     * @return the AlgorithmIdentifier, or null if the status of this response is not {@link #STATUS_SUCCESSFUL}.
     */
    public ASN1Sequence getSignatureAlgorithmIdentifier() {
        return signatureAlgorithmIdentifier;
    }

    /**
     * Get the time the response was produced.
     * @return the time it was produced, or null if the status of this response is not STATUS_SUCCESSFUL
     */
    public Calendar getProducedAt() {
        return producedAt;
    }

    /**
     * Returns the certificates supplied in the response. Any certificates returned will be instances of X509Certificate.
     * @param provider the Provider to use
     * @return a List of X509Certificates, or null if the response contained no certificates.
     * @throws CertificateException if a certificate could not be generated
     */
    public List<X509Certificate> getCertificates(Provider provider) throws CertificateException {
        if (certificateSequence != null) {
            certificates = new X509Certificate[certificateSequence.size()];
            CertificateFactory cf = CertificateVerifier.getX509CertificateFactory(provider);
            for (int i=0;i<certificateSequence.size();i++) {
                certificates[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateSequence.get(i).getEncoded()));
            }
            certificateSequence = null;
        }
        return certificates == null ? null : Collections.unmodifiableList(Arrays.asList(certificates));
    }   

    /**
     * Verify the response was signed by a Certificate's PrivateKey
     * @param key the PublicKey  to verify against
     * @return true if the signature verifies, false otherwise
     */
    public boolean verify(PublicKey key) throws GeneralSecurityException {
        Signature sig = CertificateVerifier.createSignatureFromAlgorithmParameters(getSignatureAlgorithmIdentifier(), null);
        sig.initVerify(key);
        sig.update(tbsResponseData.getEncoded());
        try {
            return sig.verify(getSignature());
        } catch (SignatureException se) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"responseStatus\":");
        b.append(getStatus());
        b.append(",\"responseSignature\":\"");
        b.append(signature == null ? null : new ASN1String(getSignature()));
        b.append("\", \"producedAt\":\"");
        b.append(producedAt == null ? null : producedAt.getTime());
        b.append("\", \"responses\":");
        b.append(getResponses());
        if (certificates != null) {
            b.append(", \"numcerts\":");
            b.append(certificates.length);
        }
        b.append("}");
        return b.toString();
    }

    /**
     * Returns the responses.
     * @return the responses
     */
    public List<SingleResponse> getResponses() {
        if (responses == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(responses);
    }

    public static class SingleResponse extends ASN1Sequence {

        private final OCSPCertId certId;

        /**
         * Cert status (Context OID 0) - Certificate is good
         */
        public final static int STATUS_GOOD = 0;
        /**
         * Cert status (Context OID 1) - Certificate is no longer in good standing
         */
        public final static int STATUS_REVOKED = 1;
        /**
         * Cert status (Context OID 2) - we don't know this one.
         */
        public final static int STATUS_UNKNOWN = 2;

        SingleResponse(ASN1Sequence seq) {
            values.addAll(seq.values);
            certId = new OCSPCertId((ASN1Sequence)get(0));
        }

        /**
         * Convenience method equivalent to <code>getCertId().getHashAlgorithm().toNumericString()</code>.
         * @return the hash algorithm for the various hash fields in this element (usually SHA1)
         */
        public String getCertHashAlgorithm() {
            return certId.getHashAlgorithm().toNumericString();
        }

        /**
         * Convenience method equivalent to
         * <code>getCertId().getIssuerNameHash()</code>.
         * @return the <a href="http://www.ietf.org/rfc/rfc2560.txt">OCSP
         *         hash</a> of the certificate issuer's X500Principal
         */
        public byte[] getCertIssuerNameHash() {
            return certId.getIssuerNameHash();
        }

        /**
         * Convenience method equivalent to
         * <code>getCertId().getIssuerKeyHash()</code>.
         * @return the <a href="http://www.ietf.org/rfc/rfc2560.txt">OCSP
         *         hash</a> of the certificate issuer's encoded public key
         */
        public byte[] getCertIssuerKeyHash() {
            return certId.getIssuerKeyHash();
        }

        /**
         * Returns true if this ResponseSingle applies to the given certificate.
         * This involves checking the certificate's serial number, its
         * issuers X509Principal, and optionally its issuer's PublicKey.
         */
        public boolean appliesTo(X509Certificate cert, PublicKey issuerKey) {
            return certId.appliesTo(cert, issuerKey);
        }

        /**
         * Convenience method equivalent to
         * <code>getCertId().getSerialNumber()</code>.
         * @return BigInteger of the certificate we've got the status for, found through matching the SerialNumber fields of the request to this one.
         */
        public BigInteger getCertSerialNumber() {
            return certId.getSerialNumber();
        }

        /**
         * Return the status.
         * @return the status, one of SingleResponse.STATUS_GOOD, STATUS_REVOKED or STATUS_UNKNOWN
         */
        public int getStatus() {
            switch (((ASN1TaggedObject)get(1)).getTag()) {
                case 0: return STATUS_GOOD;
                case 1: return STATUS_REVOKED;
                default: return STATUS_UNKNOWN;
            }
        }

        /**
         * Return the time of revocation (if the cert is in state STATUS_REVOKED).
         * @return the time if it is revoked, null otherwise
         */
        public Calendar getRevocationTime() {
            ASN1TaggedObject info = (ASN1TaggedObject)get(1);
            if (info.getTag() == 1) {
                return ((ASN1String)info.getImplicitSequence().get(0)).getCalendar();
            }
            return null;
        }

        /**
         * Return the time at which this status was valid
         * @return the time of validity
         */
        public Calendar getThisUpdate() {
            return ((ASN1String)get(2)).getCalendar();
        }

        /**
         * Return the time at which the OCSP responder expects to have next revocation data available.
         * @return the time of the next update, or null if not present
         */
        public Calendar getNextUpdate() {
            if (size() > 3) {
                ASN1TaggedObject to = getTaggedObject(0, 3);
                if (to != null && to.get() instanceof ASN1String) {
                    return ((ASN1String)to.get()).getCalendar();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("{\"certId\":{");
            b.append("\"hashAlgorithm\":\"");
            b.append(getCertHashAlgorithm());
            b.append("\", \"issuerNameHash\":\"");
            b.append(new ASN1String(getCertIssuerNameHash()));
            b.append("\", \"issuerKeyHash\":\"");
            b.append(new ASN1String(getCertIssuerKeyHash()));
            b.append("\", \"serialNumber\":");
            b.append(getCertSerialNumber());
            b.append("}, \"status\":");
            b.append(getStatus());
            if (getStatus() == STATUS_REVOKED) {
                b.append(", \"revocationTime\":\"");
                b.append(getRevocationTime().getTime());
                b.append("\"");
            }
            b.append(", \"thisUpdate\":\"");
            b.append(getThisUpdate().getTime());
            if (getNextUpdate() != null) {
                b.append("\", \"nextUpdate\":\"");
                b.append(getNextUpdate().getTime());
            }
            b.append("\"}");
            return b.toString();
        }
    }
}
