package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A low-level class for examing the results of an OCSP query.<p>
 *
 * This class provides a bare minimum read-only implementation of the 
 * OCSP response encoded with ASN.1, according to RFC 2560. Other than verifying the signature
 * and parsing certificates, the only processing performed is to provide a flattened 
 * version of the main response and create a list of individual result, so users don't
 * have to work down many layers of encoded objects to get what information they need
 */
public class OCSPResponse extends ASN1Sequence {

   /**
    * Response status 'Success'.
    */
	public static final int STATUS_SUCCESSFUL = 0;
   /**
    * Response status 'Malformed Request'.
    */
	public static final int STATUS_MALFORMED_REQUEST = 1;
   /**
    * Response status 'Internal Error'.
    */
	public static final int STATUS_INTERNAL_ERROR = 2;
   /**
    * Response status 'Try Later'.
    */
	public static final int STATUS_TRY_LATER = 3;
   /**
    * Response status 'Signature Required'.
    */
	public static final int STATUS_SIG_REQUIRED = 5;
   /**
    * Response status 'Unauthorized'.
    */
	public static final int STATUS_UNAUTHORIZED = 6; 

	private final int status;
	private final byte[] signature;
	private final Calendar producedAt;
	private List<SingleResponse> responses;

	private X509Certificate[] certificates;
	private ASN1Sequence certificateSequence, responseData, signatureAlgorithm;


	public OCSPResponse(ASN1Sequence data) {
		// The child elements are copied so this object is itself the outer sequence.
		values.addAll(data.values);
		status = ((ASN1Integer)get(0)).intValue();
		// Only a successful status carries a response body. All other statuses leave the body
		// fields null.
		if (status == STATUS_SUCCESSFUL) {
			ASN1TaggedObject to = getTaggedObject(0);
			ASN1Sequence seq = (ASN1Sequence)to.get();
			// Only the basic response type is parsed. For any other type, the response data,
			// certificates and response list stay unset.
			if (((ASN1Oid)seq.get(0)).equals(ASN1Oid.ocsp_basic_response)) {
				ASN1String value = (ASN1String)seq.get(1);
				// The octet string is decoded as the basic response: response data, signature
				// algorithm, signature bit string and an optional tagged certificate list.
				seq = (ASN1Sequence)value.getEncodedObject();
				responseData = (ASN1Sequence)seq.get(0);
				signatureAlgorithm = (ASN1Sequence)seq.get(1);
				signature = ((ASN1String)seq.get(2)).getBitStringContent();
				// A fourth element is present only when certificates are included.
				if (seq.size() == 4) {
					certificateSequence = (ASN1Sequence)seq.getTaggedObject(0).get();
				}
				// Inside the response data, index 1 is read as the produced time and index 2 as
				// the list of single responses.
				producedAt = ((ASN1String)responseData.get(1)).getCalendar();
				seq = (ASN1Sequence)responseData.get(2);
				responses = new ArrayList<SingleResponse>(seq.size());
				for (int i=0;i<seq.size();i++) {
					SingleResponse r = new SingleResponse((ASN1Sequence)seq.get(i));
					responses.add(r);
				}
			} else {
				// unknonwn response type
				signature = null;
				signatureAlgorithm = null;
				producedAt = null;
			}
		} else {
			signature = null;
			signatureAlgorithm = null;
			producedAt = null;
		}
	}

   /**
    * Return the return status (one of the STATUS_* constants)
    */
	public int getStatus() {
		return status;
	}

   /**
    * Return the signature.
    */
	public byte[] getSignature() {
		// A copy is returned so callers cannot change the stored signature.
		return signature.clone();
	}
	
   /**
    * Return the signature algorithm as an unparsed ASN1 Sequence.
    */
	public ASN1Sequence getSignatureAlgorithmIdentifier() {
		return signatureAlgorithm;
	}

   /**
    * Return a Calendar representing the date the OCSP response was created.
    */
	public Calendar getProducedAt() {
		return producedAt;
	}

	/**
	 * Verify the signature of the response with the submitted public key.
	 *
	 * @param key the public key to verify the signature with
	 */
	public boolean verify(PublicKey key) throws GeneralSecurityException {
		Signature sig = CertificateVerifier.createSignatureFromAlgorithmParameters(getSignatureAlgorithmIdentifier(), null);
		sig.initVerify(key);
		// The signature is checked over the encoded response data only, not the whole response.
		sig.update(responseData.getEncoded());
		return sig.verify(getSignature());
	}

	/**
	 * Return certificates contained in the response as parsed {@link X509Certificate} objects.
	 *
	 * @param provider the security provider to load the CertificateFactory from
	 */
	public List<X509Certificate> getCertificates(Provider provider) throws CertificateException {
		// Certificates are parsed on the first call only. Later calls return the same array
		// whatever provider is passed.
		if (certificateSequence != null) {
			certificates = new X509Certificate[certificateSequence.size()];
			CertificateFactory cf = CertificateVerifier.getX509CertificateFactory(provider);
			try {
				for (int i=0;i<certificateSequence.size();i++) {
					certificates[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateSequence.get(i).getEncoded()));
				}
			} catch(CertificateException e) {
				throw e;
			}
			// Dropping the sequence marks parsing as done.
			certificateSequence = null;
		}
		// a response may carry no certificates at all
		if (certificates == null) {
			return Collections.emptyList();
		}

		// This is a read-only view over the cached array.
		return Collections.unmodifiableList(Arrays.asList(certificates));
	}

   /**
    * Return a List of {@link SingleResponse} objects representing the individual responses to
    * certificate status queries.
    */
   public List<SingleResponse> getResponses() {
		if (responses == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(responses);
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("\"responseStatus\":").append(getStatus()).append(",");
		b.append("\"responseSignature\":\"").append(signature == null ? null : new ASN1String(getSignature())).append("\", ");
		b.append("\"producedAt\":\"").append(producedAt == null ? null : producedAt.getTime()).append("\", ");
		b.append("\"responses\":").append(getResponses());
		if (certificates != null) {
			b.append(", \"numcerts\":").append(certificates.length);
		}
		b.append("}");
		return b.toString();
	}


	public static class SingleResponse extends ASN1Sequence {
		public static final int STATUS_GOOD = 0;
		public static final int STATUS_REVOKED = 1;
		public static final int STATUS_UNKNOWN = 2;
		private final OCSPCertId certId;

		SingleResponse(ASN1Sequence data) {
			values.addAll(data.values);
			// The first element identifies the certificate this response is about.
			certId = new OCSPCertId((ASN1Sequence)get(0));
		}

      /**
       * Return the algorithm used to hash the certificates
       */
		public String getCertHashAlgorithm() {
			return certId.getHashAlgorithm().toNumericString();
		}

      /**
       * Return the hash of the certificates issuer names
       */
		public byte[] getCertIssuerNameHash() {
			return certId.getIssuerNameHash();
		}

      /**
       * Return the hash of the certificates issuing keys
       */
		public byte[] getCertIssuerKeyHash() {
			return certId.getIssuerKeyHash();
		}

      /**
       * Check to see whether this object applies to the given certificate and 
       * issuer's public key.
       */
		public boolean appliesTo(X509Certificate cert, PublicKey pubkey) throws Exception{
			return certId.appliesTo(cert, pubkey);
		}

      /**
       * Return the certificate serial number
       */
		public BigInteger getCertSerialNumber() { 
			return certId.getSerialNumber();
		}

      /**
       * Return the response status (one of the STATUS_* constants)
       */
		public int getStatus() {
			int status = STATUS_UNKNOWN;
			ASN1TaggedObject to = (ASN1TaggedObject)get(1);
			// The tag of the status choice decides the result: 0 is good, 1 is revoked, and any
			// other tag is unknown.
			switch(to.getTag()) {
				case 0: status = STATUS_GOOD; break;
				case 1: status = STATUS_REVOKED; break;
				default: status = STATUS_UNKNOWN; break;
			}
			return status;
		}
		
      /**
       * Return the time the certificate was revoked, or null if the status is not 'revoked'
       */
		public Calendar getRevocationTime() {
			ASN1TaggedObject to = (ASN1TaggedObject)get(1);
			// A revoked status holds a sequence whose first element is the revocation time.
			if (to.getTag() == 1) {
				ASN1Sequence seq = (ASN1Sequence)to.get();
				ASN1String value = (ASN1String)seq.get(0);
				return value.getCalendar();
			}
			return null;
		}

      /**
       * Return the time this SingleResponse was created.
       */
		public Calendar getThisUpdate() {
			// Index 2 holds the thisUpdate time.
			ASN1String value = (ASN1String)get(2);
			return value.getCalendar();
		}

      /**
       * Return the time that the next SingleResponse for this certificate would
       * be expected, or null if unknown
       */
		public Calendar getNextUpdate() {
			ASN1Sequence seq = this;
			// The next update time is optional, so it is looked for only when the sequence has
			// more than three elements.
			if (seq.size() > 3) {
				ASN1TaggedObject o = seq.getTaggedObject(0, 3);
				if (o != null && o.get() instanceof ASN1String) {
					return ((ASN1String)o.get()).getCalendar();
				}
			}
			return null;
		}

		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("{\"certId\":{");
			b.append("\"hashAlgorithm\":\"").append(getCertHashAlgorithm()).append("\", ");
			b.append("\"issuerNameHash\":\"").append(new ASN1String(getCertIssuerNameHash())).append("\", ");
			b.append("\"issuerKeyHash\":\"").append(new ASN1String(getCertIssuerKeyHash())).append("\", ");
			b.append("\"serialNumber\":").append(getCertSerialNumber()).append("}, ");
			b.append("\"status\":").append(getStatus());
			// A revocation time exists only for a revoked status.
			if (getStatus() == STATUS_REVOKED) {
				b.append(", \"revocationTime\":\"").append(getRevocationTime().getTime()).append("\"");
			}
			b.append(", \"thisUpdate\":\"").append(getThisUpdate().getTime());
			// The closing quote of the thisUpdate value is written either by the nextUpdate prefix
			// or by the final append.
			if (getNextUpdate() != null) {
				b.append("\", \"nextUpdate\":\"").append(getNextUpdate().getTime());
			}
			b.append("\"}");
			return b.toString();
		}
	}
}
