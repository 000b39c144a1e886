package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;

import org.galteza.util.Base64;

public class CertificateVerifier {
	
	/**
	 * Query the OCSP responders listed in the given X509Certificate, if any, and return
	 * the first response received.
	 * @param cert the X509Certificate in question 
	 * @param issuer the X509Certificate that issued <code>cert</code>
	 * @param timeout timeout in milliseconds 
	 * @param provider The provider to be used when generating the <code>CertId</code>, or <code>null</code> 
	 *   for the default implementation 
	 * @return the OCSPResponse, or <code>null</code> if the certificate lists no OCSP responders
	 */
	public static OCSPResponse queryOCSP(X509Certificate cert, X509Certificate issuer, int timeout,
			Provider provider) throws IOException {
		List ocspURIs = getOCSPResponderURIs(cert);
		if (ocspURIs != null) {
			Exception ex = null; // last failure, rethrown if no responder answers
			for (int j = 0; j < ocspURIs.size(); j++) {
				URI uri = (URI)ocspURIs.get(j);
				OutputStream outputStream = null;
				ASN1InputStream asn1InputStream = null;
				try {
					ASN1Integer serialNumber = new ASN1Integer(cert.getSerialNumber());
					OCSPRequest ocspRequest = new OCSPRequest(
							new OCSPCertId(issuer, serialNumber, provider));
					HttpURLConnection url = (HttpURLConnection)uri.toURL().openConnection();
					url.setConnectTimeout(timeout);
					url.setReadTimeout(timeout);
					url.setDoOutput(true);
					url.setDoInput(true);
					url.setRequestMethod("POST");
					byte[] buffer = ocspRequest.getEncoded();
					url.setRequestProperty("Content-Type", "application/ocsp-request");
					url.setRequestProperty("Content-Length", String.valueOf(buffer.length));
					OCSPResponse ocspResponse;
					outputStream = url.getOutputStream();
					outputStream.write(buffer);
					outputStream.flush();
					if (url.getResponseCode() == 200) {
						asn1InputStream = new ASN1InputStream(url.getInputStream());
						ocspResponse = new OCSPResponse((ASN1Sequence)asn1InputStream.readObject());
					} else {
						throw new IOException("OCSP responder returned HTTP "+url.getResponseCode());
					}
					return ocspResponse;
				} catch (ClassCastException e) {
					ex = new IOException("Invalid OCSP response");
					ex.initCause(e);
				} catch (Exception e) {
					ex = e;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) { }
					}
					if (asn1InputStream != null) {
						try {
							asn1InputStream.close();
						} catch (IOException e) { }
					}
				}
			}
			if (ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				throw (RuntimeException)ex;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Determine whether the certificate needs OCSP to verify. Same as <code>getOCSPResponderURIs(cert)!=null;</code>
	 * @param cert the X509Certificate in question 
	 */
	public static boolean needsOCSP(X509Certificate cert) throws IOException {
		return getOCSPResponderURIs(cert) != null;
	}

	/**
	 * Determine the CRL from the given X509Certificate, if any
	 * This method will query the CDP (if any)
	 * @param timeout timeout in milliseconds 
	 * @param provider The provider to be used when generating the <code>X509CRL</code>, or <code>null</code> 
	 *   for the default implementation 
	 *
	 */
	public static X509CRL queryCRL(X509Certificate cert, int timeout, Provider provider) throws IOException {
		List crlURIs = getCRLDistributionPointURIs(cert);
		if (crlURIs != null) {
			for (Iterator j = crlURIs.iterator(); j.hasNext(); ) {
				URI uri = (URI)j.next();
				InputStream inputStream = null;
				if (uri.getScheme().equals("ldap")) {
					Hashtable env = new Hashtable();
					env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
					env.put(Context.PROVIDER_URL, uri.toString());
					DirContext ctx = null;
					try {
						ctx = new InitialDirContext(env);
						Attribute ldapattrib = ctx.getAttributes("").get("certificateRevocationList;binary");
						if (ldapattrib != null && ldapattrib.get() != null) {
							inputStream = new ByteArrayInputStream((byte[])ldapattrib.get());
						}
					} catch (NamingException e) {
						IOException ex = new IOException();
						ex.initCause(e);
						throw ex;
					} finally {
						if (ctx != null) {
							try {
								ctx.close();
							} catch (NamingException e) { }
						}
					}
				} else {
					inputStream = uri.toURL().openStream();
				}
				if (inputStream != null) {
					try {
						return (X509CRL)getX509CertificateFactory(provider).generateCRL(inputStream);
					} catch (CertificateException e) {
						IOException ex = new IOException();
						ex.initCause(e);
						throw ex;
					} catch (CRLException e) {
						IOException ex = new IOException();
						ex.initCause(e);
						throw ex;
					} finally {
						try { inputStream.close(); } catch (IOException e) { }
					}
				}
			}
		}
		return null;
	}

	/**
	 * Determine whether the certificate needs a CRL to verify. Same as <code>getCRLDistributionPointURIs(cert)!=null;</code>
	 * @param cert the X509Certificate in question 
	 */
	public static boolean needsCRL(X509Certificate cert) throws IOException {
		return getCRLDistributionPointURIs(cert) != null;
	}
	
	/**
	 * Determine the OCSP responder URIs from the given X509Certificate, if any
	 * @param cert the X509Certificate in question 
	 * @return a List of OCSP responder URIs as java.net.URI's, or <code>null</code> if there are none.
	 *
	 */

	public static List<URI> getOCSPResponderURIs(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(ASN1Oid.id_pe_authorityInfoAccess.toNumericString());
		if (ext != null) {
			ASN1InputStream ais = null;
			try {
				ais = new ASN1InputStream(ext);
				ASN1Sequence root = (ASN1Sequence)((ASN1String)ais.readObject()).getEncodedObject();
				List uriList = new ArrayList();
				for (int i = 0; i < root.size(); i++) {
					ASN1Sequence sequence = root.getSequence(i);
					// Only a URI location (tag 6) names a responder to query; other names are skipped
					if (ASN1Oid.id_ad_ocsp.equals(sequence.get(0)) && ((ASN1TaggedObject)sequence.get(1)).getTag() == 6) {
						ASN1String uri = (ASN1String)((ASN1TaggedObject)sequence.get(1)).get();
						uriList.add(new URI(uri.getString()));
					}
				}	
				return uriList.isEmpty() ? null : uriList;
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Invalid OCSP responder URI", e);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Invalid authority info access extension", e);
			} catch (IOException e) {
				throw new IllegalArgumentException("Invalid authority info access extension", e);
			} finally {
				if (ais != null) {
					try {
						ais.close();
					} catch (IOException e) { }
				}
			}
		}
		return null;
	}

	/**
	 * Determine the URIs for all certificate distribution points this certificate records
	 * @param cert the X509Certificate in question 
	 * @return a List of distribution point URIs as java.net.URI's, or <code>null</code> if there are none.
	 *
	 */
	public static List<URI> getCRLDistributionPointURIs(X509Certificate cert) {
		// Get distribution points for CRL (may be null) 
		byte[] ext = cert.getExtensionValue(ASN1Oid.CRLDistributionPoints.toNumericString());
		if (ext != null) {
			List<URI> uriList = new ArrayList<URI>();
			ASN1InputStream ais = null;
			try {
				ais = new ASN1InputStream(ext);
				ASN1Sequence root = (ASN1Sequence)((ASN1String)ais.readObject()).getEncodedObject();
				for (int i = 0; i < root.size(); i++) {
					// Get distributionPoint
					ASN1TaggedObject distributionPoint = root.getSequence(i).getTaggedObject(0);
					if (distributionPoint.get() != null) {
						// Get distributionPoint/fullName
						// TODO: Could be relativeToIssuer 
						ASN1TaggedObject distributionPointName = (ASN1TaggedObject)distributionPoint.get();
						ASN1Sequence uris;
						if (distributionPointName.getTag() == 0) {
							if (distributionPointName.get() instanceof ASN1TaggedObject) {
								uris = new ASN1Sequence(distributionPointName.get());
							} else {
								uris = (ASN1Sequence)distributionPointName.get();
							}
							for (int j = 0; j < uris.size(); j++) {
								// Get distributionPoint/fullName/x/6
								ASN1TaggedObject uri = (ASN1TaggedObject)uris.get(j);
								if (uri.getTag() == 6) {
									uriList.add(new URI(((ASN1String)uri.get()).getString()));
								}
							}
						}
					}
				}
				return uriList;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Invalid CRL distribution points extension", e);
			} finally {
				if (ais != null) {
					try {
						ais.close();
					} catch (IOException e) { }
				}
			}
		}
		return null;
	}
	
	/**
	 * Find the X509Certificate that issued <code>cert</code>, from amongst a Collection. This
	 * compares Subject Unique Identifier to Issuer Unique Identifier and Subject DN to Issuer
	 * DN and then checks that the signature on <code>cert</code> is verified by <code>issuer</code>.
	 * @return the first matching X509Certificate
	 */
	public static X509Certificate findIssuer(X509Certificate cert, Collection<X509Certificate> certs) {
		boolean[] issuerUniqueId = cert.getIssuerUniqueID();
		X500Principal wanted = cert.getIssuerX500Principal();
		for (X509Certificate a : certs) {
			if ((issuerUniqueId == null || Arrays.equals(issuerUniqueId, a.getSubjectUniqueID())) && wanted.equals(a.getSubjectX500Principal()) && !a.equals(cert) && isSignedBy(cert, a)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Find the X509Certificate that issued <code>cert</code>, from amongst a KeyStore. This
	 * compares Subject Unique Identifier to Issuer Unique Identifier and Subject DN to Issuer
	 * DN and then checks that the signature on <code>cert</code> is verified by <code>issuer</code>.
	 * @return the first matching X509Certificate
	 */
	public static X509Certificate findIssuer(X509Certificate cert, KeyStore keystore) throws KeyStoreException {
		boolean[] issuerUniqueId = cert.getIssuerUniqueID();
		X500Principal wanted = cert.getIssuerX500Principal();
		for (Enumeration e=keystore.aliases(); e.hasMoreElements(); ) {
			String alias = (String)e.nextElement();
			if (keystore.isCertificateEntry(alias) && keystore.getCertificate(alias) instanceof X509Certificate) {
				X509Certificate a = (X509Certificate)keystore.getCertificate(alias);
				if ((issuerUniqueId == null || Arrays.equals(issuerUniqueId, a.getSubjectUniqueID())) && wanted.equals(a.getSubjectX500Principal()) && !a.equals(cert) && isSignedBy(cert, a)) {
					return a;
				}
			}
		}
		return null;
	}
	
	private static boolean isSignedBy(X509Certificate target, X509Certificate signer) {
		try {
			target.verify(signer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Verify that a certificate is signed by itself
	 */
	public static boolean isSelfSigned(X509Certificate cert) {
		return isSignedBy(cert, cert);
	}
	
	/**
	 * Check that the set of Certificates do not contain a Certificate revoked by CRL or OCSP.
	 * @param verificationDate the date to check
	 * @param certs Certificates to check, usually multiple links in a certificate chain
	 * @param crls a collection of CRLs - may be null or empty, in which case certificates that need a CRL are not verified
	 * @param ocsp a collection of OCSP Responses - may be null or empty, in which case certificates that need OCSP are not verified
	 * @param keystore an optional KeyStore containing X509Certificate objects used to find issuers, or <code>null</code>
	 * @return <code>true</code> if every certificate could be verified as unrevoked
	 * @throws GeneralSecurityException if a certificate has been revoked
	 */
	public static boolean verifyCertificateRevocation(Calendar verificationDate, Collection<X509Certificate> certs, Collection<X509CRL> crls, Collection<OCSPResponse> ocsp, KeyStore keystore) throws GeneralSecurityException {
		boolean ok = true;
		for (X509Certificate cert : certs) {
			boolean verified = true; // Have we verified that the certificate was unrevoked; stays true if it needs neither OCSP nor CRL
			X509Certificate issuerCert = findIssuer(cert, certs);
			if (issuerCert == null && keystore != null) { // See if keystore holds CRL's issuer
				issuerCert = findIssuer(cert, keystore);
			}
			if (issuerCert == null) {
				// without a keystore, a self-signed certificate is accepted as it stands
				verified = keystore == null && isSelfSigned(cert);
			} else if (CertificateVerifier.getOCSPResponderURIs(cert) != null) { 
				verified = false;
				PublicKey issuerPublicKey = issuerCert.getPublicKey(); // we know the issuer
				if (ocsp != null) {
					for (OCSPResponse resp : ocsp) {
						for (OCSPResponse.SingleResponse sr : resp.getResponses()) {
							if (!verified && sr.appliesTo(cert, issuerPublicKey)) {
								// This OCSPResponse is something we can use - find the real signer 
								List<X509Certificate> signers = new ArrayList<X509Certificate>();
								signers.add(issuerCert);	// First, try the issuer cert
								for (X509Certificate signerCert : certs) {
									if (issuerCert.equals(findIssuer(signerCert, certs))) {	// Is it signed by the issuer?
										List<String> extKeyUsage = signerCert.getExtendedKeyUsage();
										if (extKeyUsage != null && extKeyUsage.contains(ASN1Oid.ID_KP_OCSPSIGNING.toNumericString())) {
											signers.add(signerCert);
										}
									}
								}
								for (X509Certificate signerCert : signers) {
									if (resp.verify(signerCert.getPublicKey()) && sr.getNextUpdate() != null && sr.getNextUpdate().after(verificationDate)) {
										if (sr.getStatus() == 0) { // Successful
											verified = true;
										} else if (sr.getStatus() == 1) {
											if (sr.getRevocationTime().after(verificationDate)) { // revoked only after the date checked
												verified = true;
											} else {
												throw new GeneralSecurityException("Certificate "+cert.getSerialNumber().toString(16)+" for "+cert.getSubjectX500Principal()+" was revoked by OCSP on "+sr.getRevocationTime().getTime());
											}
										}
									}
								}
							}
						}
					}
				}
			} else if (CertificateVerifier.getCRLDistributionPointURIs(cert) != null) { 
				verified = false;
				PublicKey issuerPublicKey = issuerCert.getPublicKey(); // we know the issuer
				if (crls != null) {
					for (X509CRL crl : crls) {
						if (!verified && crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
							crl.verify(issuerPublicKey);
							if (crl.isRevoked(cert)) {
								throw new GeneralSecurityException("Certificate "+cert.getSerialNumber().toString(16)+" for "+cert.getSubjectX500Principal()+" was revoked by OCSP");
							} else {
								verified = true;
							}
						}
					}
				}
			}
			if (!verified) {
				ok = false;
			}
		}
		return ok;
	}
	
	public static Signature createSignatureFromAlgorithmParameters(ASN1Sequence keystoreSignatureAlgorithm, Provider provider) throws GeneralSecurityException {
		try {
			String alg = ((ASN1Oid)keystoreSignatureAlgorithm.get(0)).toSignatureAlgorithmName();
			Signature keystoreSignatureEngine = CertificateVerifier.getSignatureInstance(alg, provider);
			AlgorithmParameters keystoreAlgorithmParameters = null;
			if (keystoreSignatureAlgorithm.get(1).getType() != ASN1Object.TYPE_NULL) {
				keystoreAlgorithmParameters = CertificateVerifier.getAlgorithmParameters(alg, provider);
			}
			if (keystoreAlgorithmParameters != null) {
				keystoreAlgorithmParameters.init(keystoreSignatureAlgorithm.get(1).getEncoded());
				keystoreSignatureEngine.setParameter(keystoreAlgorithmParameters.getParameterSpec(PSSParameterSpec.class));
			}
			return keystoreSignatureEngine;
		} catch (IOException e) {
			GeneralSecurityException ex =  new GeneralSecurityException();
			ex.initCause(e);
			throw ex;
		}
		
	}
	
	/**
	 * Query a TimeStamp Provider.
	 * @param algorithm The algorithm used to hash the <code>content</code>.
	 * @param content Content to be timestamped
	 * @param tspUrl URL of the TimeStamp provider.
	 * @return the TimeStampResponse
	 * @param timeout timeout in milliseconds 
	 */
	public static TimeStampResponse createTimeStamp(ASN1Oid algorithm, byte[] content, URL tspUrl, int timeout) throws GeneralSecurityException, IOException {
		TimeStampRequest request = new TimeStampRequest(algorithm, content);
		byte[] requestData = request.getEncoded();
		HttpURLConnection connection = (HttpURLConnection)tspUrl.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		connection.setRequestProperty("Accept", "*/*");
		if (tspUrl.getUserInfo() != null) {
			connection.setRequestProperty("Authorization", "Basic "+Base64.encode(tspUrl.getUserInfo().getBytes("ISO-8859-1")));
		}
		connection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		OutputStream outputStream = null;
		try {
			outputStream = connection.getOutputStream();
			outputStream.write(requestData);
		} finally {
			if (outputStream != null)
				outputStream.close();
		}
		ASN1InputStream asn1InputStream = null;
		try {
			asn1InputStream = new ASN1InputStream(connection.getInputStream());
			TimeStampResponse response = TimeStampResponse.getInstance(asn1InputStream.readObject());
			if (response.getStatus() < 2) {
				SignedData signedData = (SignedData)response.getContentInfo().getContent();
				TSTInfo tstInfo = (TSTInfo)signedData.getContentInfo().getContent();
				if (!tstInfo.matches(request)) {
					throw new GeneralSecurityException("Request does not match response");
				}
			} else {
				throw new GeneralSecurityException("TimeStamp failed with "+response.getStatus()+": msg="+response.getStatusString()+" flags=0x"+Integer.toHexString(response.getFailureReason()));
			}
			return response;
		} catch (RuntimeException e) {
			GeneralSecurityException ex = new GeneralSecurityException("TimeStamp Failed");
			ex.initCause(e);
			throw ex;
		} finally {
			try {
				if (asn1InputStream != null) {
					asn1InputStream.close();
				}
			} catch (IOException e) { }
		}
	}
	

	public static MessageDigest getMessageDigestInstance(String alg, Provider provider) throws NoSuchAlgorithmException {
		if (provider != null) {
			try {
				return MessageDigest.getInstance(alg, provider);
			} catch (Exception e) {}
		}
		return MessageDigest.getInstance(alg);
	}
	public static CertificateFactory getX509CertificateFactory(Provider provider) throws CertificateException {
		if (provider != null) {
			try {
				return CertificateFactory.getInstance("X.509", provider);
			} catch (Exception e) {}
		}
		return CertificateFactory.getInstance("X.509");
	}
	
	public static Signature getSignatureInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException{
		if (provider != null) {
			try {
				return Signature.getInstance(algorithm, provider);
			} catch (Exception e) {}
		}
		return Signature.getInstance(algorithm);
	}
	
	public static AlgorithmParameters getAlgorithmParameters(String algorithm, Provider provider) throws NoSuchAlgorithmException{
		if (provider != null) {
			try {
				return AlgorithmParameters.getInstance(algorithm, provider);
			} catch (Exception e) {}
		}
		return AlgorithmParameters.getInstance(algorithm);
	}
	
	private CertificateVerifier() { }

}
