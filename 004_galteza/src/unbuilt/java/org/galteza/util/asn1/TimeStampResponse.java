package org.galteza.util.asn1;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * An ASN.1 Object representing a TimeStampResponse as defined by
 * <a href="http://www.ietf.org/rfc/rfc3161.txt">RFC3161</a>.
 */
public class TimeStampResponse extends ASN1Sequence {

    private static final long serialVersionUID=4825448616151388031L;

    /**
     * Status (PKIStatusInfo OID 0) - granted.
     */
    public static final int STATUS_OK=0;

    /**
     * Status (PKIStatusInfo OID 1) - granted with modifications.
     */
    public static final int STATUS_OKMOD=1;

    /**
     * Status (PKIStatusInfo OID 2) - REJECTION.
     */
    public static final int STATUS_REJECTED=2;

    /**
     * Status (PKIStatusInfo OID 3) - WAITING.
     */
    public static final int STATUS_WAITING=3;

    /**
     * Status (PKIStatusInfo OID 4) - REVOCATION_WARNING.
     */
     public static final int STATUS_REVOKEWARNING=4;
    
    /**
     * Status (PKIStatusInfo OID 5) - REVOCATION_NOTIFICATION.
     */
    public static final int STATUS_REVOKED=5;

    /**
     * Status failure bit (PKIFailureInfo OID 0) - bad alg
     */
    public static final int FAILURE_BADALGORITHM=1;

    /**
     * Status failure bit (PKIFailureInfo OID 2) - bad request.
     */
    public static final int FAILURE_BADREQUEST=4;

    /**
     * Status failure bit (PKIFailureInfo OID 5) - bad data format.
     */
    public static final int FAILURE_BADDATAFORMAT=32;

    /**
     * Status failure bit (PKIFailureInfo OID 14) - time not available.
     */
    public static final int FAILURE_TIMENOTAVAILABLE=16384;

    /**
     * Status failure bit (PKIFailureInfo OID 15) - unaccepted policy.
     */
    public static final int FAILURE_UNACCEPTEDPOLICY=32768;

    /**
     * Status failure bit (PKIFailureInfo OID 16) - unaccepted extension.
     */
    public static final int FAILURE_UNACCEPTEDEXTENSION=65536;

    /**
     * Status failure bit (PKIFailureInfo OID 17) - additional infomation not available.
     */
    public static final int FAILURE_ADDINFONOTAVAILABLE=131072;

    /**
     * Status failure bit (PKIFailureInfo OID 25) - system failure.
     */
    public static final int FAILURE_SYSTEMFAILURE=33554432;

    /**
     * Return the given object as a TimeStampResponse, wrapping it if necessary.
     * @return a TimeStampResponse
     */
    public static TimeStampResponse getInstance(ASN1Object o) {
        return (o instanceof TimeStampResponse) ? (TimeStampResponse)o : new TimeStampResponse(o);
    }

    private TimeStampResponse(ASN1Object o) {
        super(((ASN1Sequence)o).values);
    }

    /**
     * Return the status.
     * @return one of {@link #STATUS_OK}, {@link #STATUS_OKMOD}, {@link #STATUS_REJECTED} or {@link #STATUS_WAITING}
     */
    public int getStatus() {
        return ((ASN1Integer)((ASN1Sequence)get(0)).get(0)).intValue(); // First PKIStatusInfo.PKIStatus
    }

    /**
     * Return a String describing the reason for the failure, if there is one.
     * @return a String, or null
     */
    public String getStatusString() { // Second element of the PKIStatusInfo
        ASN1Sequence seq = (ASN1Sequence)get(0);
        if ((seq.size() > 1) && (seq.get(1) instanceof ASN1Sequence) && ((ASN1Sequence)seq.get(1)).size() > 0 && (((ASN1Sequence)seq.get(1)).get(0) instanceof ASN1String)) {
            return ((ASN1String)((ASN1Sequence)seq.get(1)).get(0)).toString();
        }
        return null;
    }

    /**
     * Return a the reason for the failure.
     * @return one of {@link #FAILURE_BADALGORITHM}, {@link #FAILURE_BADREQUEST} or {@link #FAILURE_BADDATAFORMAT}, or 0.
     * (Actually this returns a bitstring, so could be any combination of the PKIFailureInfo flags)
     */
    public int getFailureReason() { // Could be the 2nd or the 3rd element of the PKIStatusInfo, depending on whether a status string is present
        ASN1Sequence seq = (ASN1Sequence)get(0);
        if ((seq.size() > 1) && (seq.get(1) instanceof ASN1Integer)) {
            return ((ASN1Integer)seq.get(1)).intValue();
        } else if ((seq.size() > 2) && (seq.get(2) instanceof ASN1Integer)) {
            return ((ASN1Integer)seq.get(2)).intValue();
        }            
        return 0;
    }

    /**
     * Return the content info if there is one. If {@link #getStatus()} equals {@link #STATUS_OK}
     * or {@link #STATUS_OKMOD} then this should be the case; but even if not it should still give a
     * useful indication of what the problem was.
     * @return the contentInfo of a SignedData, or null if there isn't one
     */
    public ContentInfo getContentInfo() {
        return (size() > 1) ? ContentInfo.getInstance(get(1)) : null;
    }

    /**
     * Verify the time-stamp response, and optionally return the
     * certificates used to sign it (including any signing certificates in the message itself).
     * 
     * Note that for thoroughness this attempts to check the {@link X509Certificate#checkValidity(java.util.Date) validity} of the 
     * certificate used to sign the timestamp at the time of the stamp.
     * @param digest the pre-calculated digest of the message data
     * @param info the contentInfo object, normally from {@link #getContentInfo()}
     * @param certs the list of certificates that need to be available to verify the Timestamp,
     * plus those that verify the signing certificate. If null, this list is not built.
     * @param provider the Provider to use
     * @return the TSTInfo from the time-stamp, which contains the time at which the TSA signed the stamp.
     */
    public static TSTInfo verify(byte[] digest, ContentInfo info, List<X509Certificate> certs, Provider provider) throws GeneralSecurityException, IOException {
        SignedData sd = (SignedData)info.getContent();
        SignerInfo si = sd.getSignerInfo(0);
        TSTInfo tsti = (TSTInfo)sd.getContentInfo().getContent();
        X509Certificate clientcert = sd.getCertificate(si, provider);
        try {
            if (!si.verify(clientcert, si.getMessageDigest(null).digest(((ASN1String)sd.getContentInfo().getTaggedObject(0).get()).getBytes()), null))
                throw new GeneralSecurityException("TimeStamp signature invalid");
            if (digest != null && !Arrays.equals(digest, ((ASN1String)tsti.getSequence(2).get(1)).getBytes()))
                throw new GeneralSecurityException("TimeStamp does not match the digest");
        } catch (GeneralSecurityException common_wtf) {
            throw rethrowGeneralSecurityException(common_wtf);
        }

        clientcert.checkValidity(tsti.getTime().getTime());
        List<?> purposes = clientcert.getExtendedKeyUsage();
        try {
            if (purposes == null || purposes.size() != 1 || !ASN1Oid.ID_KP_TIMESTAMPING.equals(purposes.get(0))) {
                throw new CertificateException("Certificate does not have id_kp_timeStamping in " + purposes);
            }
        } catch (GeneralSecurityException common_wtf) {
            throw rethrowGeneralSecurityException(common_wtf);
        }
        if (certs != null) {
            certs.clear();
            for (int i=0;i<sd.getNumCertificates();i++) {
                X509Certificate certi = sd.getCertificate(i, provider);
                if (certi == clientcert && !certs.isEmpty()) {
                    certs.add(0, certi);
                } else {
                    certs.add(certi);
                }
            }
        }
        return tsti;
    }

    private static GeneralSecurityException rethrowGeneralSecurityException(GeneralSecurityException e) {
        return e;
    }
}
