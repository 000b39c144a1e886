package org.galteza.util.asn1;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Encapsulates a Timestamp response structure defined in RFC3161, wrapping the
 * ASN.1 {@link ASN1Sequence} object for the structure.
 *
 */
public class TimeStampResponse extends ASN1Sequence {
	private static final long serialVersionUID = 4825448616151388031L;
	/** <b>PKIStatus.status</b> value of request granted */
	public static final int STATUS_OK = 0;
	/** <b>PKIStatus.status</b> value of request granted with mods */
	public static final int STATUS_OKMOD = 1;
	/** <b>PKIStatus.status</b> value of rejection */
	public static final int STATUS_REJECTED = 2;
	/** <b>PKIStatus.status</b> value of still waiting */
	public static final int STATUS_WAITING = 3;
	/** <b>PKIStatus.status</b> value of rev warning */
	public static final int STATUS_REVOKEWARNING = 4;
	/** <b>PKIStatus.status</b> value of notification */
	public static final int STATUS_REVOKED = 5;

	/** <b>badAlg</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_BADALGORITHM = 1;
	/** <b>badReq</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_BADREQUEST = 4;
	/** <b>badDataFormat</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_BADDATAFORMAT = 32;
	/** <b>timeNotAvailable</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_TIMENOTAVAILABLE = 16384;
	/** <b>unacceptedPolicy</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_UNACCEPTEDPOLICY = 32768;
	/** <b>unacceptedExtension</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_UNACCEPTEDEXTENSION = 65536;
	/** <b>addInfoNotAvailable</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_ADDINFONOTAVAILABLE = 131072;
	/** <b>systemFailure</b> bit for <b>PKIFFailureInfo.status</b> */
	public static final int FAILURE_SYSTEMFAILURE = 33554432;

	/**
	 * Return a TimeStampResponse from the given ASN.1 object, which must be
	 * a TimeStampResponse or an ASN.1 Sequence
	 */
	public static TimeStampResponse getInstance(ASN1Object obj) {
		// A null obj fails with NullPointerException from getClass in the message, not with
		// IllegalArgumentException.
		if (obj instanceof TimeStampResponse)
			return (TimeStampResponse)obj;
		if (obj instanceof ASN1Sequence)
			return new TimeStampResponse(obj);
		throw new IllegalArgumentException(obj.getClass().getName()+" "+obj+" is not an ASN.1 Sequence");
	}

	/**
	 * Callers must have already checked that obj is an ASN1Sequence; this wraps that sequence's
	 * entries.
	 */
	private TimeStampResponse(ASN1Object obj) {
		super(((ASN1Sequence)obj).values);
	}

	/** 
	 * Return the StatusInfo.status value as defined by the TimeStampResponse
	 */
	public int getStatus() {
		// PKIStatusInfo is the first element of the response and its status is the first element
		// of that; any other shape throws ClassCastException.
		return ((ASN1Integer)((ASN1Sequence)get(0)).get(0)).intValue();
	}

	/** 
	 * Return the StatusInfo.statusString value as defined by the TimeStampResponse,
	 * or a null if there is none
	 */
	public String getStatusString() {
		ASN1Sequence status = (ASN1Sequence)get(0);
		return (status.size() > 1 && status.get(1) instanceof ASN1Sequence && ((ASN1Sequence)status.get(1)).size() > 0 && ((ASN1Sequence)status.get(1)).get(0) instanceof ASN1String) ? ((ASN1String)((ASN1Sequence)status.get(1)).get(0)).toString() : null;
	}
	
	/** 
	 * Return the StatusInfo.failInfo value as defined by the TimeStampResponse,
	 * or 0 if there is none
	 */
	public int getFailureReason() {
		ASN1Sequence status = (ASN1Sequence)get(0);
		// statusString is optional, so failInfo sits at index 1 when it is missing and at index 2
		// when it is present.
		if (status.size() > 1 && status.get(1) instanceof ASN1Integer) {		// failInfo directly after status, with no statusString
			return ((ASN1Integer)status.get(1)).intValue();
		}
		return (status.size() > 2 && status.get(2) instanceof ASN1Integer) ? ((ASN1Integer)status.get(2)).intValue() : 0;
	}

	/**
	 * Return the ContentInfo structure in this response, which in turn will return
	 * a SignedData structure. Returns null if there is no ContentInfo
	 */
	public ContentInfo getContentInfo() {
		// timeStampToken is optional, for example when the request was rejected.
		return size() > 1 ? ContentInfo.getInstance(get(1)) : null;
	}

	/**
	 * Create a TimeStampResponse with the given ContentInfo object.
	 */
	public static TimeStampResponse createFromContentInfo(ContentInfo contentInfo) {
		ASN1Sequence statusinfo = new ASN1Sequence();
		statusinfo.add(new ASN1Integer(0L));
		// Wraps the token with status 0, meaning granted.
		return new TimeStampResponse(new ASN1Sequence(new ASN1Sequence(new ASN1Integer(0L)), contentInfo));
	}

	public TSTInfo getTSTInfo() {
		// Follows ContentInfo, then SignedData, then the encapsulated ContentInfo, then TSTInfo.
		// It throws NullPointerException when there is no token.
		return (TSTInfo)((SignedData)getContentInfo().getContent()).getContentInfo().getContent();
	}

	/**
	 * Return a list of all certificates in the <b>signedData.certificates</b>
	 * field of this TimeStampResponse, ordered so that the certificate referenced
	 * in the first <b>SignerInfo</b> is at the start of the list, followed where
	 * possible by its issuer, that certificate's issuer and so on.
	 * <p>If <b>verifySignature</b> is true, this method will also check the
	 * signature, the validity of the signing certificate at the time of the
	 * timestamp, and that the certificate in the first <b>SignerInfo</b> has an 
	 * RFC3280 <b>extendedKeyUsage</b> attribute which only contains 
	 * <b>id_kp_timeStamping</b>.
	 * 
	 * @param provider an optional provider to retrieve the Certificates with
	 * @param verifySignature optionally verify the result
	 * @throws IOException if a parsing error occurs when reading the certificate
	 * @throws GeneralSecurityException if there is no certificate for the signed <b>SignerInfo</b>
	 * @throws GeneralSecurityException if <b>verifySignature</b> is <b>true</b>, and verification fails
	 */
	public List<X509Certificate> getCertificates(Provider provider, boolean verifySignature) throws GeneralSecurityException, IOException {
		ContentInfo contentInfo = getContentInfo();
		SignedData signedData = (SignedData)contentInfo.getContent();
		// Only the first SignerInfo is used as the signer.
		SignerInfo sinfo = signedData.getSignerInfo(0);
		TSTInfo tstInfo = (TSTInfo)signedData.getContentInfo().getContent();
		X509Certificate signer = signedData.getCertificate(sinfo);
		if (verifySignature) {
			if (!sinfo.verify(signer, sinfo.getMessageDigest(null).digest(((ASN1String)signedData.getContentInfo().getTaggedObject(0).get()).getBytes()), null))
				throw new GeneralSecurityException("TimeStamp signature invalid");
			// Validity is checked at the token's own time rather than now, so a token issued
			// before the certificate expired still passes.
			signer.checkValidity(tstInfo.getTime().getTime());
			List<String> oids = signer.getExtendedKeyUsage();
			// extendedKeyUsage must hold exactly one entry, id_kp_timeStamping. A missing
			// extension, which gives null, also fails.
			if (!(oids != null && oids.size() == 1 && ASN1Oid.ID_KP_TIMESTAMPING.equals(oids.get(0)))) {
				throw new CertificateException("Certificate does not have id_kp_timeStamping in "+oids);
			}
		}
		
		List<X509Certificate> certlist = new ArrayList<X509Certificate>(signedData.getNumCertificates());
		for (int i=0;i<signedData.getNumCertificates();i++) {
			X509Certificate cert = signedData.getCertificate(i);
			// The comparison is by reference, so the signer is only recognised as the same
			// instance that getCertificate returned for sinfo. If it is found first, the else
			// branch appends it, which also puts it at index 0.
			if (cert == signer && !certlist.isEmpty()) {
				certlist.add(0, cert);
			} else {
				certlist.add(cert);
			}
		}

		// Move each certificate's issuer to directly after it
		for (int i=0;i<certlist.size()-1;i++) {
			X500Principal principal = certlist.get(i).getIssuerX500Principal();
			if (principal == null)
				break;
			for (int j=i+1;j<certlist.size();j++) {
				X509Certificate cert = certlist.get(j);
				if (principal.equals(cert.getSubjectX500Principal())) {
					if (i+1 == j) // In place
						break;
					certlist.remove(j);
					certlist.add(i+1, cert);
					break;
				}
			}
		}
		return Collections.unmodifiableList(certlist);
	}

	/**
	 * Verify the RFC3161 signature in the ContentInfo supplied, and if requested, 
	 * returns the Certificates in the signature.
	 * <p>This is a convenience function and is equivalent to:
	 * <pre>
	 *   TimeStampResponse result = TimeStampResponse.createFromContentInfo(contentInfo);
	 *   List&lt;X509Certificate&gt; certs = result.getCertificates(provider, true);
	 *   if (optionalCerts != null) {
	 *     optionalCerts.clear();
	 *     optionalCerts.addAll(certs);
	 *   }
	 *   return result.getTSTInfo();
	 * </pre>
	 * @param data the data the signature applies to (not used)
	 * @param contentInfo an ASN.1 sequence for the RFC3161 timestamp
	 * @param optionalCerts an optional List to populate with the X509Certificate
	 * objects in the signature, ordered as of {@link #getCertificates}
	 * @param provider an optional provider to retrieve the Certificates with
	 * @return the TSTInfo object from the TimeStampToken in the contentInfo
	 * @throws IOException if a parsing error occurs when reading the certificate
	 * @throws GeneralSecurityException if the signature fails
	 */
	public static TSTInfo verify(byte[] data, ContentInfo contentInfo, List<X509Certificate> optionalCerts, Provider provider) throws GeneralSecurityException, IOException {
		TimeStampResponse tsr = TimeStampResponse.createFromContentInfo(contentInfo);
		if (optionalCerts != null) {
			optionalCerts.clear();
			// The list is cleared before verification, so if verification throws it is left empty.
			optionalCerts.addAll(tsr.getCertificates(provider, true));
		} else {
			// Verification still runs when no list is wanted. The certificates are discarded.
			tsr.getCertificates(provider, true);
		}
		return tsr.getTSTInfo();
	}

}
