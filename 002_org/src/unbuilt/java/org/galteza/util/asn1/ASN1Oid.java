package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Represents an OBJECT IDENTIFIER.
 */
public class ASN1Oid extends ASN1Object {
	
	/**
	 * Never shared with callers. The int[] constructor clones its argument and get() returns a
	 * clone, so an instance's value cannot change after construction.
	 */
	private final int[] components;
	/**
	 * Optional display name, set only through the private constructor that the constants use. When
	 * it is null, toString falls back to the dotted numeric form.
	 */
	private final String label;
	private static final long serialVersionUID = -8391450785045990808L;  
	
	/**
	 * An OID representing the RSA encryption algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.1"
	 */
	public final static ASN1Oid RSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.1","rsaEncryption");

	/**
	 * An OID representing the RSA encrypted MD5 algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.4"
	 */
	public final static ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4","md5WithRSAEncryption");

	/**
	 * An OID representing the RSA encrypted SHA1 algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.5"
	 */
	public final static ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5","sha1WithRSAEncryption");

	/**
	 * An OID representing the RSA encrypted SHA256 algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.11"
	 */
	public final static ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11","sha256WithRSAEncryption");

	/**
	 * An OID representing the RSA encrypted SHA384 algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.12"
	 */
	public final static ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12","sha384WithRSAEncryption");

	/**
	 * An OID representing the RSA encrypted SHA512 algorithm as used in X.509 and PKCS #8. The OID is "1.2.840.113549.1.1.13"
	 */
	public final static ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13","sha512WithRSAEncryption");

	/**
	 * An OID representing the DESEDE encryption algorithm as used in PKCS #8. The OID is "1.2.840.113549.3.7"
	 */
	public final static ASN1Oid DES_EDE3_CBC = new ASN1Oid("1.2.840.113549.3.7","des_EDE3_CBC");

	/**
	 * An OID representing the MD2 hash algorithm as used in X.509. The OID is "1.2.840.113549.2.2"
	 */
	public final static ASN1Oid MD2 = new ASN1Oid("1.2.840.113549.2.2","md2");
	
	/**
	 * An OID representing the MD5 hash algorithm as used in X.509. The OID is "1.2.840.113549.2.5"
	 */
	public final static ASN1Oid MD5 = new ASN1Oid("1.2.840.113549.2.5","md5");

	/**
	 * An OID representing the data type, as used in PKCS #7.  The OID is "1.2.840.113549.1.7.1"
	 */
	public final static ASN1Oid DATA = new ASN1Oid("1.2.840.113549.1.7.1","data");
	
	/**
	 * An OID representing the signedData type, as used in PKCS #7.  The OID is "1.2.840.113549.1.7.2"
	 */
	public final static ASN1Oid SIGNEDDATA = new ASN1Oid("1.2.840.113549.1.7.2","signedData");

	/**
	 * An OID representing the envelopedData type, as used in PKCS #7.  The OID is "1.2.840.113549.1.7.3"
	 */
	public final static ASN1Oid ENVELOPEDDATA = new ASN1Oid("1.2.840.113549.1.7.3","envelopedData");

	/**
	 * An OID representing the emailAddress field, as used in PKCS #9.  The OID is "1.2.840.113549.1.9.1"
	 */
	public final static ASN1Oid PKCS_9_AT_EMAILADDRESS = new ASN1Oid("1.2.840.113549.1.9.1", "pkcs_9_at_emailAddress");
	
	/**
	 * An OID representing the contentType field, as used in PKCS #9.  The OID is "1.2.840.113549.1.9.3"
	 */
	public final static ASN1Oid PKCS_9_AT_CONTENTTYPE = new ASN1Oid("1.2.840.113549.1.9.3", "pkcs_9_at_contentType");
	
	/**
	 * An OID representing the messageDigest field, as used in PKCS #9.  The OID is "1.2.840.113549.1.9.4"
	 */
	public final static ASN1Oid PKCS_9_AT_MESSAGEDIGEST = new ASN1Oid("1.2.840.113549.1.9.4", "pkcs_9_at_messageDigest");
	
	/**
	 * An OID representing the signingTime field, as used in PKCS #9.  The OID is "1.2.840.113549.1.9.5"
	 */
	public final static ASN1Oid ID_SIGNINGTIME = new ASN1Oid("1.2.840.113549.1.9.5", "id-signingTime");
	
	/**
	 * An OID representing the countersignature field, as used in PKCS #9.  The OID is "1.2.840.113549.1.9.6"
	 */
	public final static ASN1Oid ID_COUNTERSIGNATURE = new ASN1Oid("1.2.840.113549.1.9.6", "id-countersignature");
	
	/**
	 * An OID representing the TSTInfo object, as used in RFC 3161.  The OID is "1.2.840.113549.1.9.16.1.4"
	 */
	public final static ASN1Oid ID_CT_TSTINFO = new ASN1Oid("1.2.840.113549.1.9.16.1.4", "id_ct_TSTInfo");
	
    /**
	 * An OID representing the contentHints field, as used in RFC 2634.  The OID is "1.2.840.113549.1.9.16.2.4"
	 */
	public final static ASN1Oid ID_AA_CONTENTHINT = new ASN1Oid("1.2.840.113549.1.9.16.2.4", "id-aa-contentHint");
    
    /**
	 * An OID representing the signingCertificate field, as used in RFC 2634.  The OID is "1.2.840.113549.1.9.16.2.12"
	 */
	public final static ASN1Oid ID_AA_SIGNINGCERTIFICATE = new ASN1Oid("1.2.840.113549.1.9.16.2.12", "id-aa-signingCertificate");
	
    /**
	 * An OID representing the contentIdentifier field, as used in RFC 2634.  The OID is "1.2.840.113549.1.9.16.2.7"
	 */
	public final static ASN1Oid ID_AA_CONTENTIDENTIFIER = new ASN1Oid("1.2.840.113549.1.9.16.2.7", "id-aa-contentIdentifier");
	
	/**
	 * An OID representing the contentReference field, as used in RFC 2634.  The OID is "1.2.840.113549.1.9.16.2.10"
	 */
	public final static ASN1Oid ID_AA_CONTENTREFERENCE = new ASN1Oid("1.2.840.113549.1.9.16.2.10", "id-aa-contentReference");
    
	/**
	 * An OID representing the signatureTimeStampToken field, as used in RFC 3161.  The OID is "1.2.840.113549.1.9.16.2.14"
	 */
	public final static ASN1Oid ID_AA_SIGNATURETIMESTAMPTOKEN = new ASN1Oid("1.2.840.113549.1.9.16.2.14", "id-aa-signatureTimeStampToken");
	
	/**
	 * An OID representing the signaturePolicyIdentifier field, as used in RFC 3125.  The OID is "1.2.840.113549.1.9.16.2.15"
	 */
	public final static ASN1Oid ID_AA_SIGNATUREPOLICYID = new ASN1Oid("1.2.840.113549.1.9.16.2.15", "id-aa-ets-sigPolicyId");
    
	/**
	 * An OID representing the AA_ETS_COMMITMENTTYPE field.  The OID is "1.2.840.113549.1.9.16.2.16"
	 */
	public final static ASN1Oid ID_AA_ETS_COMMITMENTTYPE = new ASN1Oid("1.2.840.113549.1.9.16.2.16", "id-aa-ets-commitmentType");
	
	/**
	 * An OID representing the AA_ETS_SIGNERATTR field.  The OID is "1.2.840.113549.1.9.16.2.18"
	 */
	public final static ASN1Oid ID_AA_ETS_SIGNERATTR = new ASN1Oid("1.2.840.113549.1.9.16.2.18", "id-aa-ets-signerAttr");
	
	/**
	 * An OID representing the AA_ETS_CONTENTTIMESTAMP field.  The OID is "1.2.840.113549.1.9.16.2.20"
	 */
	public final static ASN1Oid ID_AA_ETS_CONTENTTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.20", "id-aa-ets-contentTimeStamp");
	
	/**
	 * An OID representing the AA_SIGNINGCERTIFICATEV2 field, as used in RFC 5035.  The OID is "1.2.840.113549.1.9.16.2.47"
	 */
	public final static ASN1Oid ID_AA_SIGNINGCERTIFICATEV2 = new ASN1Oid("1.2.840.113549.1.9.16.2.47", "id-aa-signingCertificateV2");
	
	/**
	 * An OID representing the SPQ_ETS_URL field.  The OID is "1.2.840.113549.1.9.16.5.1"
	 */
	public final static ASN1Oid id_spq_ets_url = new ASN1Oid("1.2.840.113549.1.9.16.5.1", "id-spq-ets-url");
	
	/**
	 * An OID representing the SPQ_ETS_UNOTICE field.  The OID is "1.2.840.113549.1.9.16.5.2"
	 */
	public final static ASN1Oid id_spq_ets_unotice = new ASN1Oid("1.2.840.113549.1.9.16.5.2", "id-spq-ets-unotice");
	
	/**
	 * An OID representing the commonName field, as used in X.500 distinguished names. The OID is "2.5.4.3"
	 */
	public final static ASN1Oid COMMONNAME = new ASN1Oid("2.5.4.3", "commonName");

	/**
	 * An OID representing the countryName field, as used in X.500 distinguished names. The OID is "2.5.4.6"
	 */
	public final static ASN1Oid COUNTRYNAME = new ASN1Oid("2.5.4.6", "countryName");
	
	/**
	 * An OID representing the localityName field, as used in X.500 distinguished names. The OID is "2.5.4.7"
	 */
	public final static ASN1Oid LOCALITYNAME = new ASN1Oid("2.5.4.7", "localityName");

	/**
	 * An OID representing the stateOrProvinceName field, as used in X.500 distinguished names. The OID is "2.5.4.8"
	 */
	public final static ASN1Oid STATEORPROVINCENAME = new ASN1Oid("2.5.4.8", "stateOrProvinceName");
	
	/**
	 * An OID representing the streetAddress field, as used in X.500 distinguished names. The OID is "2.5.4.9" 
	 */
	public final static ASN1Oid STREETADDRESS = new ASN1Oid("2.5.4.9", "streetAddress");
	
	/**
	 * An OID representing the organization field, as used in X.500 distinguished names. The OID is "2.5.4.10"
	 */
	public final static ASN1Oid ORGANIZATION = new ASN1Oid("2.5.4.10", "organization");
	
	/**
	 * An OID representing the organizationalUnitName field, as used in X.500 distinguished names. The OID is "2.5.4.11"
	 */
	public final static ASN1Oid ORGANIZATIONALUNITNAME = new ASN1Oid("2.5.4.11", "orgnanizationalUnitName");

	/**
	 * An OID representing the SHA-1 hash algorithm, as used in X.509. The OID is "1.3.14.3.2.26"
	 */
	public final static ASN1Oid ID_SHA1 = new ASN1Oid("1.3.14.3.2.26", "id_SHA1");

	/**
	 * An OID representing the RipeMD160 hash algorithm, as used in X.509. The OID is "1.3.36.3.2.1"
	 */
	public final static ASN1Oid RIPEMD160 = new ASN1Oid("1.3.36.3.2.1", "ripemd160");
	
	/**
	 * An OID representing the RipeMD160 with RSA encryption algorithm, as used in X.509. The OID is "1.3.36.3.3.1.2"
	 */
	public final static ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2");
	
	/**
	 * An OID representing the OCSP access method. The OID is "1.3.6.1.5.5.7.48.1"
	 */
	public final static ASN1Oid id_ad_ocsp = new ASN1Oid("1.3.6.1.5.5.7.48.1", "id_ad_ocsp");
	
	/**
	 * An OID representing the OCSP response type. The OID is "1.3.6.1.5.5.7.48.1.1"
	 */
	public final static ASN1Oid id_ocsp_response = new ASN1Oid("1.3.6.1.5.5.7.48.1.1", "id_ocsp_response");

	/**
	 * An OID representing the CPS qualifier type, as used in X.509. The OID is "1.3.6.1.5.5.7.2.1"
	 */
	public final static ASN1Oid id_qt_cps = new ASN1Oid("1.3.6.1.5.5.7.2.1", "id-qt-cps");
	
	/**
	 * An OID representing the User Notice qualifier type, as used in X.509. The OID is "1.3.6.1.5.5.7.2.2"
	 */
	public final static ASN1Oid id_qt_unotice = new ASN1Oid("1.3.6.1.5.5.7.2.2", "id-qt-unotice");
    
    /**
     * An OID representing the Authority Information Access extension type, as used in X.509. The OID is "1.3.6.1.5.5.7.1.1"
     */
    public final static ASN1Oid id_pe_authorityInfoAccess = new ASN1Oid("1.3.6.1.5.5.7.1.1", "id-pe-authorityInfoAccess");
    
	/**
	 * An OID representing the Primary Key Usage Restriction extension type, as used in X.509. The OID is "2.5.29.4"
	 */
	public final static ASN1Oid PrimaryKeyUsageRestriction = new ASN1Oid("2.5.29.4", "PrimaryKeyUsageRestriction");
	
	/**
	 * An OID representing the SubjectDirectoryAttributes extension type, as used in X.509. The OID is "2.5.29.9"
	 */
	public final static ASN1Oid SubjectDirectoryAttributes = new ASN1Oid("2.5.29.9", "SubjectDirectoryAttributes");
	
	/**
	 * An OID representing the SubjectKeyIdentifier extension type, as used in X.509. The OID is "2.5.29.14"
	 */
	public final static ASN1Oid SubjectKeyIdentifier = new ASN1Oid("2.5.29.14", "SubjectKeyIdentifier");
	
	/**
	 * An OID representing the KeyUsage extension type, as used in X.509. The OID is "2.5.29.15"
	 */
	public final static ASN1Oid KeyUsage = new ASN1Oid("2.5.29.15", "KeyUsage");
	
	/**
	 * An OID representing the PrivateKeyUsagePeriod extension type, as used in X.509. The OID is "2.5.29.16"
	 */
	public final static ASN1Oid PrivateKeyUsagePeriod = new ASN1Oid("2.5.29.16", "PrivateKeyUsagePeriod");
	
	/**
	 * An OID representing the SubjectAltName extension type, as used in X.509. The OID is "2.5.29.17"
	 */
	public final static ASN1Oid SubjectAlternativeName = new ASN1Oid("2.5.29.17", "SubjectAlternativeName");
	
	/**
	 * An OID representing the IssuerAlternativeName extension type, as used in X.509. The OID is "2.5.29.18"
	 */
	public final static ASN1Oid IssuerAlternativeName = new ASN1Oid("2.5.29.18", "IssuerAlternativeName");
	
	/**
	 * An OID representing the BasicConstraints extension type, as used in X.509. The OID is "2.5.29.19"
	 */
	public final static ASN1Oid BasicConstraints = new ASN1Oid("2.5.29.19", "BasicConstraints");
	
	/**
	 * An OID representing the CRLNumber extension type, as used in X.509. The OID is "2.5.29.20"
	 */
	public final static ASN1Oid CRLNumber = new ASN1Oid("2.5.29.20", "CRLNumber");
	
	/**
	 * An OID representing the ReasonCode extension type, as used in X.509. The OID is "2.5.29.21"
	 */
	public final static ASN1Oid ReasonCode = new ASN1Oid("2.5.29.21", "ReasonCode");
	
	/**
	 * An OID representing the InstructionCode extension type, as used in X.509. The OID is "2.5.29.23"
	 */
	public final static ASN1Oid InstructionCode = new ASN1Oid("2.5.29.23", "InstructionCode");
	
	/**
	 * An OID representing the InvalidityDate extension type, as used in X.509. The OID is "2.5.29.24"
	 */
	public final static ASN1Oid InvalidityDate = new ASN1Oid("2.5.29.24", "InvalidityDate");
	
	/**
	 * An OID representing the DeltaCRLIndicator extension type, as used in X.509. The OID is "2.5.29.27"
	 */
	public final static ASN1Oid DeltaCRLIndicator = new ASN1Oid("2.5.29.27", "DeltaCRLIndicator");
	
	/**
	 * An OID representing the IssuingDistributionPoint extension type, as used in X.509. The OID is "2.5.29.28"
	 */
	public final static ASN1Oid IssuingDistributionPoint = new ASN1Oid("2.5.29.28", "IssuingDistributionPoint");
	
	/**
	 * An OID representing the CertificateIssuer extension type, as used in X.509. The OID is "2.5.29.29"
	 */
	public final static ASN1Oid CertificateIssuer = new ASN1Oid("2.5.29.29", "CertificateIssuer");
	
	/**
	 * An OID representing the NameConstraints extension type, as used in X.509. The OID is "2.5.29.30"
	 */
	public final static ASN1Oid NameConstraints = new ASN1Oid("2.5.29.30", "NameConstraints");
	
	/**
	 * An OID representing the CRLDistributionPoints extension type, as used in X.509. The OID is "2.5.29.31"
	 */
	public final static ASN1Oid CRLDistributionPoints = new ASN1Oid("2.5.29.31", "CRLDistributionPoints");
	
	/**
	 * An OID representing the CertificatePolicies extension type, as used in X.509. The OID is "2.5.29.32"
	 */
	public final static ASN1Oid CertificatePolicies = new ASN1Oid("2.5.29.32", "CertificatePolies");
	
	/**
	 * An OID representing the PolicyMappings extension type, as used in X.509. The OID is "2.5.29.33"
	 */
	public final static ASN1Oid PolicyMappings = new ASN1Oid("2.5.29.33", "PolicyMappings");
	
	/**
	 * An OID representing the AuthorityKeyIdentifier extension type, as used in X.509. The OID is "2.5.29.35"
	 */
	public final static ASN1Oid AuthorityKeyIdentifier = new ASN1Oid("2.5.29.35", "AuthorityKeyIdentifier");
	
	/**
	 * An OID representing the PolicyConstraints extension type, as used in X.509. The OID is "2.5.29.36"
	 */
	public final static ASN1Oid PolicyConstraints = new ASN1Oid("2.5.29.36", "PolicyConstraints");
	
	/**
	 * An OID representing the ExtendedKeyUsage extension type, as used in X.509. The OID is "2.5.29.37"
	 */
	public final static ASN1Oid ExtendedKeyUsage = new ASN1Oid("2.5.29.37", "ExtendedKeyUsage");

	/**
	 * An OID representing the FreshestCRL extension type, as used in X.509. The OID is "2.5.29.46"
	 */
	public final static ASN1Oid FreshestCRL = new ASN1Oid("2.5.29.46", "FreshestCRL");
	
	/**
	 * An OID representing the InhibitAnyPolicy extension type, as used in X.509. The OID is "2.5.29.54"
	 */
	public final static ASN1Oid InhibitAnyPolicy = new ASN1Oid("2.5.29.54", "InhibitAnyPolicy");

	/**
	 * An OID representing the NetscapeCertificateType extension type, as used in X.509. The OID is "2.16.840.1.113730.1.1"
	 */
	public final static ASN1Oid NetscapeCertificateType = new ASN1Oid("2.16.840.1.113730.1.1", "NetscapeCertificateType");

	/**
	 * An OID representing the codeSigning Extended Key Usage extension, as used in X.509. The OID is "1.3.6.1.5.5.7.3.3"
	 */
	public final static ASN1Oid ID_KP_CODESIGNING = new ASN1Oid("1.3.6.1.5.5.7.3.3", "id_kp_codeSigning");

	/**
	 * An OID representing the timeStamping Extended Key Usage extension, as used in X.509. The OID is "1.3.6.1.5.5.7.3.8"
	 */
	public final static ASN1Oid ID_KP_TIMESTAMPING = new ASN1Oid("1.3.6.1.5.5.7.3.8", "id_kp_timeStamping");
	
	/**
	 * An OID representing the DSS algorithm, as used in X.509 and PKCS #8. The OID is "1.2.840.10040.4.1"
	 */
	public final static ASN1Oid ID_DSA = new ASN1Oid("1.2.840.10040.4.1", "id_dsa");
	public final static ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");

	/**
	 * An OID representing the ECDSA with SHA256 signature algorithm, as used in X.509 and PKCS #8. The OID is "1.2.840.10045.4.3.2"
	 */
	public final static ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");
	public final static ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
	public final static ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");
	
	/**
	 * An OID representing the SHA256 algorithm, as used in X.509 and PKCS #8. The OID is "2.16.840.1.101.3.4.2.1"
	 */
	public final static ASN1Oid ID_SHA256 = new ASN1Oid("2.16.840.1.101.3.4.2.1", "id_sha256");

	/**
	 * An OID representing the SHA384 algorithm, as used in X.509 and PKCS #8. The OID is "2.16.840.1.101.3.4.2.2"
	 */
	public final static ASN1Oid ID_SHA384 = new ASN1Oid("2.16.840.1.101.3.4.2.2", "id_sha384");

	/**
	 * An OID representing the SHA512 algorithm, as used in X.509 and PKCS #8. The OID is "2.16.840.1.101.3.4.2.3"
	 */
	public final static ASN1Oid ID_SHA512 = new ASN1Oid("2.16.840.1.101.3.4.2.3", "id_sha512");

	/**
	 * An OID representing the adobe_timestampservice extension. The OID is "1.2.840.113583.1.1.9.1"
	 */
	public final static ASN1Oid ADOBE_TIMESTAMPSERVICE = new ASN1Oid("1.2.840.113583.1.1.9.1", "adobe_timestampservice");

	/**
	 * An OID representing the adobe_archiverevinfo extension. The OID is "1.2.840.113583.1.1.9.2"
	 */
	public final static ASN1Oid ADOBE_ARCHIVEREVINFO = new ASN1Oid("1.2.840.113583.1.1.9.2", "adobe_archiverevinfo");
	
	/**
	 * An OID representing the revocationInfoArchival attribute. The OID is "1.2.840.113583.1.1.8"
	 */
	public final static ASN1Oid ADBE_REVOCATIONINFOARCHIVAL = new ASN1Oid("1.2.840.113583.1.1.8", "adbe-revocationInfoArchival");

	/**
	 * An OID presenting the Apple id-sharing certificate
	 */
	public final static ASN1Oid APPLE_ID_SHARING_CERTIFICATE = new ASN1Oid("1.2.840.113635.100.4.7", "apple-id-sharing-certificate");

	/**
	 * An OID presenting the Apple sharing certificate policy
	 */
	public final static ASN1Oid APPLE_SHARING_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.7.1", "apple-sharing-certificate-policy");

	/**
	 * An OID presenting the Apple certificate policy
	 */
	public final static ASN1Oid APPLE_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.1", "apple-certificate-policy");

	/**
	 * An OID presenting the Apple AAI intermediate extention
	 */
	public final static ASN1Oid APPLE_EXTENSION_AAI_INTERMEDIATE = new ASN1Oid("1.2.840.113635.100.6.2.3", "apple-extension-aai-intermediate");



	/**
	 * An OID labelled id_aa_eta_sigPolicyId. The OID is "1.2.840.113549.1.9.16.2"
	 */
	public final static ASN1Oid id_aa_eta_sigPolicyId = new ASN1Oid("1.2.840.113549.1.9.16.2", "id_aa_eta_sigPolicyId");

	/**
	 * Create a new ASN1Oid representing the given array of integers. For example, an ASN1Oid for
	 * "1.2.840.113549.1.7.1" would be created by <code>new ASN1Oid(new int[] {1,2,840,113549,1,7,1})</code>
	 * @param components the components of the ASN1Oid
	 */
	public ASN1Oid(int[] components) {
		try {
			// Cloning means later changes to the caller's array do not alter this OID. No check is
			// made here, so an empty array is accepted, but getType, encodedLength and
			// writeContents then fail on components[0]. When the first component is below 3, they
			// also read a second component.
			this.components = (int[])components.clone();
		this.label = null;
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
		
	}

	/**
	 * Create a new ASN1Oid representing the given dot-seperated number string. For example, an ASN1Oid for
	 * "1.2.840.113549.1.7.1" would be created by <code>new ASN1Oid("1.2.840.113549.1.7.1")</code>
	 * @param oid the oid, in dot-seperated numeric format
	 */
	public ASN1Oid(final String oid) {
		this(oid,null);
	}
	
	/**
	 * Parses a dotted decimal string, with one more component than there are dots, so "1.2.840"
	 * gives a three-element array. Only digits and single interior dots are accepted. Anything
	 * else, including null or "", throws IllegalArgumentException.
	 */
	private ASN1Oid(final String oid, String label) {
		try {
			if (oid == null || oid.length() == 0) {
				throw new IllegalArgumentException("Illegal OID "+(oid == null ? "null" : "\"\""));
			}
			// This first pass only sizes the array. The second pass does the validation and may
			// still reject the string.
			int count = 0;
			try {
				for (int i=0;i<oid.length();i++) {
					if (oid.charAt(i) == '.') {
						count++;
					}
				}
			}
			catch(IllegalArgumentException ex) {
				throw ex;
			}
			int[] components = new int[count+1];
			count = 0;
		    int component = 0;
			int start = 0;
			for (int i=0;i<oid.length();i++) {
			    char ch = oid.charAt(i);
			    try {
			    	// a leading, doubled or trailing dot falls through to the illegal character case
			    	if (ch == '.' && (i-start)>0 && i != oid.length() - 1) {
			    		components[count++] = component;
			    		component = 0;
			    		start = i+1;
			    	}
			    	else if (ch >= '0' && ch <= '9') {
			    		// The value accumulates digit by digit, so "840" passes through 8 and 84
			    		// before reaching 840.
			    		component *= 10;
						component += (ch - '0');
			    	} else {
			    		throw new IllegalArgumentException("Illegal OID \""+oid+"\"");
			    	}
			    }
			    catch(IllegalArgumentException ex) {
			    	throw ex;
			    }
			}
			// The last component has no dot after it, so it is stored once the loop ends.
			components[count] = component;
		    this.components = components;
		    this.label = label;
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
	}
	

	/**
	 * A first component of 0, 1 or 2 makes this an OBJECT IDENTIFIER. Any larger first value makes
	 * it a RELATIVE-OID, whose encoding does not merge the first two components.
	 */
	@Override
	public int getType() {
		try {
			// 6 is OBJECT IDENTIFIER, 13 is RELATIVE-OID
			return components[0]<3 ? 6 : 13;
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
	}

	/**
	 * Must agree byte for byte with writeContents. The thresholds 128, 16384 and 2097152 are 2^7,
	 * 2^14 and 2^21, matching the 0x7f, 0x3fff and 0x1fffff limits there. For 1.2.840.113549 the
	 * count is 1 for "1.2", 2 for 840 and 3 for 113549, giving 6.
	 */
	@Override
	int encodedLength() {
		int count = 0;
		int start;
		try {
			// The first two components count as one value because writeContents writes them as a
			// single value, so per-component counting starts at index 1, which stands for both.
			if (components[0]<3) {
				start = 1;
			}
			else {
				start = 0;
			}
			for (int i=start;i<components.length;i++) {
				int component = (i == 1 && components[0] < 3) ? components[0]*40 + components[1] : components[i];
				try {
					if (component < 128) count++;
					else if (component < 16384) count+=2;
					else if (component < 2097152) count+=3;
					else count+=4;
				}
				catch(IllegalArgumentException ex) {
					throw ex;
				}
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		return count;
	}
	
	/**
	 * Uses the same formula as Arrays.hashCode(int[]), so it agrees with equals between ASN1Oid
	 * instances, which compares only components. The label takes no part, so two instances that
	 * differ only in label are equal and have equal hashes.
	 */
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < components.length; i++) {
			try {
				hash = 31*hash + (components[i]);
			}
			catch(IllegalArgumentException ex) {
				throw ex;
			}
		}
		return hash;
	}
	
	
	/**
	 * Writes the content octets only, in base 128, with the high bit set on every byte of a
	 * component except its last. Example: 1.2.840.113549 becomes 0x2A (1*40+2), then 0x86 0x48
	 * (840 = 6*128+72), then 0x86 0xF7 0x0D (113549 = 6*16384 + 119*128 + 13).
	 */
	@Override
	void writeContents(OutputStream out) throws IOException {
		int start;
		try {
			// the first two components share a single value, written at index 1
			if (components[0]<3) {
				// The merged value is first*40 + second, so "1.2" becomes 42.
				start = 1;
			}
			else {
				start = 0;
			}
	
			try {
				for (int i=start;i<components.length;i++) {
					int component = (i == 1 && components[0] < 3) ? components[0]*40 + components[1] : components[i];
					if (component<=0x7f) {
						out.write(component&0x7f);
					}
					else if (component<=0x3fff) {
						out.write(((component>>7)&0x7f)|0x80);
						out.write(component&0x7f);
					}
					else if (component<=0x1fffff) {
						out.write(((component>>14)&0x7f)|0x80);
						out.write(((component>>7)&0x7f)|0x80);
						out.write(component&0x7f);
					}
					else {
						out.write(((component>>21)&0x7f)|0x80);
						out.write(((component>>14)&0x7f)|0x80);
						out.write(((component>>7)&0x7f)|0x80);
						out.write(component&0x7f);
					}
				}
			} 
			catch (IOException ex) {
				throw ex;
			}
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
	}
	
	/**
	 * Reads t content bytes of an OBJECT IDENTIFIER (type 6) or a RELATIVE-OID and returns them as
	 * an ASN1Oid with no label, so its toString gives the numeric form. The array starts at
	 * min(t,15)+1 entries, grows when full, and is trimmed to the components actually read.
	 */
	static ASN1Object readOid(ASN1InputStream in, int t, int type) throws IOException {
		int[] components = new int[Math.min(t, 15)+1];
		// an OBJECT IDENTIFIER (tag 6) reads its first value into components[1]; it is split into
		// the first two components below
		int i=0,j=type == 6 ? 1 : 0;
		while (i<t) {
			int v = 0, ch = in.readByte();
			i++;
			// A byte with the high bit set carries 7 more bits and continues the value, but
			// reading never goes past the t content bytes. For example, 0x86 0x48 gives (6<<7)+72
			// = 840.
			while (i<t && (ch&0x80) == 0x80) {
				v = (v<<7) + (ch&127);
				ch = in.readByte();
				i++;
			}
			// The content ended while the last byte still signalled a continuation, so the value
			// is incomplete.
			if ((ch&0x80) == 0x80) {
				throw new EOFException();
			}
			v = (v<<7) + (ch&127);
			if (j == components.length) {
				// Grows by about half plus one, so 16 entries become 25.
				components = Arrays.copyOf(components, j + (j>>1) + 1);
			}
			components[j++] = v;
		}
		if (type == 6) {
			// Reverses the merge done in writeContents: value 42 splits into 42/40 = 1 and 42%40 =
			// 2. Values of 80 or more belong under arc 2.
			int v = components[1];
			components[0] = v<80 ? v/40 : 2;
			components[1] = v<80 ? v%40 : v-80;
		}
		int[] trimmed = new int[j];
		System.arraycopy(components,0,trimmed,0,trimmed.length);
		return new ASN1Oid(trimmed);
	}
	
	/**
	 * Return a copy of the internal integer array representing the OID
	 * @return an <code>int</code> array
	 */
	public int[] get() {
		// Returns a copy, so changes made by the caller do not reach this OID.
		return (int[])components.clone();
	}

	/**
	 * Return the OID in dot-delimited numeric notation. For example, the ASN1Oid for PKCS#7 data would be returned as
	 * <code>1.2.840.113549.1.7.1</code>
	 * @return the OID as a numeric string
	 */
	public String toNumericString() {
		int count;
		try {
			StringBuilder sb = new StringBuilder();
			for (count=0;count<components.length;count++) {
			    if (count!=0) {
			        sb.append('.');
			    }
			    sb.append(Integer.toString(components[count]));
			}
			return sb.toString();
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
	}
	
	public String toString() {
		try {
			// The label takes precedence when present. A constant such as RSAENCRYPTION prints as
			// "rsaEncryption", while an OID read from a stream prints as its digits.
			return this.label == null ? this.toNumericString() : this.label;
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
	}
	
	/**
	 * Another ASN1Oid matches on components alone. A String matches if it equals either the label
	 * or the dotted numeric form, so RSAENCRYPTION equals both "rsaEncryption" and
	 * "1.2.840.113549.1.1.1". Any other type, including null, gives false.
	 */
	public boolean equals(Object o) {
		try {
			if (o instanceof ASN1Oid){
				ASN1Oid oid = (ASN1Oid)o;
				return Arrays.equals(components, oid.components);
			}
			if (o instanceof String) {
				if (o.equals(label)) {
					return true;
				}
				try {
					if (o.equals(toNumericString())) {
						return true;
					}
				}
				catch(IllegalArgumentException ex) {
					throw ex;
				}
			}
		 	 
		}
		catch(IllegalArgumentException ex) {
			throw ex;
		}
		return false;
	}
}
