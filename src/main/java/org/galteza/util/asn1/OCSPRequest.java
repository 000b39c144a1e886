package org.galteza.util.asn1;

/**
 * An unsigned OCSP request (RFC 2560) for one certificate.
 * <pre>
 * OCSPRequest ::= SEQUENCE { tbsRequest TBSRequest, optionalSignature [0] EXPLICIT Signature OPTIONAL }
 * TBSRequest  ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, requestorName [1] EXPLICIT GeneralName OPTIONAL,
 *                            requestList SEQUENCE OF Request, requestExtensions [2] EXPLICIT Extensions OPTIONAL }
 * Request     ::= SEQUENCE { reqCert CertID, singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class OCSPRequest extends ASN1Sequence {

    private static final long serialVersionUID = 6094018877351938125L;

    /**
     * Create a request for the certificate identified by certId
     */
    public OCSPRequest(OCSPCertId certId) {
        add(new ASN1Sequence(new ASN1Sequence(new ASN1Sequence(certId))));
    }

}
