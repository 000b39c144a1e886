package org.galteza.util.asn1;

/**
 * ASN1Oid is a <i>Universal</i> type, used to represent an Object Identifier (OID).
 * Some common OIDs have been made static to this class, as a convenience: examples include
 * {@link ASN1Oid#prime256v1} and {@link ASN1Oid#ID_SHA256}.
 * Each of these is given a descriptive name, purely for the programmer's convenience.
 */
public class ASN1Oid extends ASN1Object {

    private static Class<?> cachedClass1, cachedClass2, cachedClass3, cachedClass4, cachedClass5;
    
    /**
     * Standard object Identifier for id-ecdsa-with-SHAKE128
     */
    public final static ASN1Oid id_ecdsa_with_shake128 = new ASN1Oid("1.3.6.1.5.5.7.6.32", "id-ecdsa-with-shake128");

    /**
     * Standard object Identifier for id-ecdsa-with-SHAKE256
     */
    public final static ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");

    /**
     * Certificate and CRL extension identifiers under the id-ce arc 2.5.29. The final arc is the
     * extension number shown in the trailing "{id-ce n}" notes, and the numbers are not
     * contiguous.
     */
    public final static ASN1Oid PrimaryKeyUsageRestriction = new ASN1Oid("2.5.29.4", "PrimaryKeyUsageRestriction");
    public final static ASN1Oid SubjectDirectoryAttributes = new ASN1Oid("2.5.29.9", "SubjectDirectoryAttributes");
    public final static ASN1Oid SubjectKeyIdentifier = new ASN1Oid("2.5.29.14", "SubjectKeyIdentifier"); // {id-ce 14}
    public final static ASN1Oid KeyUsage = new ASN1Oid("2.5.29.15", "KeyUsage");
    public final static ASN1Oid PrivateKeyUsagePeriod = new ASN1Oid("2.5.29.16", "PrivateKeyUsagePeriod");
    public final static ASN1Oid SubjectAlternativeName = new ASN1Oid("2.5.29.17", "SubjectAlternativeName"); // {id-ce 17}
    public final static ASN1Oid IssuerAlternativeName = new ASN1Oid("2.5.29.18", "IssuerAlternativeName"); // {id-ce 18}
    /**
     * Standard object Identifier for the BasicConstraints certificate extension
     */
    public final static ASN1Oid BasicConstraints = new ASN1Oid("2.5.29.19", "BasicConstraints"); // {id-ce 19}
    /**
     * From here through IssuingDistributionPoint the identifiers belong to CRLs rather than
     * certificates. ReasonCode, InstructionCode, InvalidityDate and CertificateIssuer are attached
     * to individual revoked entries, while CRLNumber, DeltaCRLIndicator and
     * IssuingDistributionPoint apply to the CRL as a whole.
     */
    public final static ASN1Oid CRLNumber = new ASN1Oid("2.5.29.20", "CRLNumber"); // {id-ce 20}
    public final static ASN1Oid ReasonCode = new ASN1Oid("2.5.29.21", "ReasonCode"); // {id-ce 21}
    public final static ASN1Oid InstructionCode = new ASN1Oid("2.5.29.23", "InstructionCode");
    public final static ASN1Oid InvalidityDate = new ASN1Oid("2.5.29.24", "InvalidityDate");
    public final static ASN1Oid DeltaCRLIndicator = new ASN1Oid("2.5.29.27", "DeltaCRLIndicator");
    public final static ASN1Oid IssuingDistributionPoint = new ASN1Oid("2.5.29.28", "IssuingDistributionPoint");
    public final static ASN1Oid CertificateIssuer = new ASN1Oid("2.5.29.29", "CertificateIssuer"); // {id-ce 29}
    public final static ASN1Oid NameConstraints = new ASN1Oid("2.5.29.30", "NameConstraints");
    public final static ASN1Oid CRLDistributionPoints = new ASN1Oid("2.5.29.31", "CRLDistributionPoints");
    public final static ASN1Oid CertificatePolicies = new ASN1Oid("2.5.29.32", "CertificatePolies"); // {id-ce 32}
    public final static ASN1Oid AnyPolicy = new ASN1Oid("2.5.29.32.0", "anyPolicy");
    public final static ASN1Oid PolicyMappings = new ASN1Oid("2.5.29.33", "PolicyMappings");
    public final static ASN1Oid AuthorityKeyIdentifier = new ASN1Oid("2.5.29.35", "AuthorityKeyIdentifier"); // {id-ce 35}
    public final static ASN1Oid PolicyConstraints = new ASN1Oid("2.5.29.36", "PolicyConstraints");
    /**
     * The values inside this extension are purpose OIDs under 1.3.6.1.5.5.7.3, such as
     * ID_KP_CODESIGNING, ID_KP_TIMESTAMPING and ID_KP_OCSPSIGNING below. The bit-string usages of
     * KeyUsage are a separate mechanism.
     */
    public final static ASN1Oid ExtendedKeyUsage = new ASN1Oid("2.5.29.37", "ExtendedKeyUsage");
    public final static ASN1Oid FreshestCRL = new ASN1Oid("2.5.29.46", "FreshestCRL");
    /**
     * This limits how many further certificates in a path may still honour AnyPolicy, so it only
     * has meaning together with that identifier.
     */
    public final static ASN1Oid InhibitAnyPolicy = new ASN1Oid("2.5.29.54", "InhibitAnyPolicy");

    /**
     * This is carried as a certificate extension but lies outside the 2.5.29 arc, so grouping
     * extensions by that prefix will not include it.
     */
    public final static ASN1Oid NetscapeCertificateType = new ASN1Oid("2.16.840.1.113730.1.1", "NetscapeCertificateType");

    /**
     * Standard object Identifier for id-kp-codeSigning
     */
    public final static ASN1Oid ID_KP_CODESIGNING = new ASN1Oid("1.3.6.1.5.5.7.3.3", "id_kp_codeSigning");

    /**
     * Standard object Identifier for id-kp-OCSPSigning
     */
    public final static ASN1Oid ID_KP_OCSPSIGNING = new ASN1Oid("1.3.6.1.5.5.7.3.9", "id-kp-OCSPSigning");

    /**
     * Standard object Identifier for id-kp-timeStamping
     */
    public final static ASN1Oid ID_KP_TIMESTAMPING= new ASN1Oid("1.3.6.1.5.5.7.3.8", "id_kp_timeStamping");

    /**
     * This is the DSA key algorithm identifier, not a signature algorithm. It sits on a different
     * arc from the ECDSA signature identifiers that follow.
     */
    public final static ASN1Oid ID_DSA = new ASN1Oid("1.2.840.10040.4.1", "id_dsa");

    /**
     * Standard object Identifier for ecdsa-with-SHA1
     */
    public final static ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");

    /**
     * Standard object Identifier for ecdsa-with-SHA256
     */
    public final static ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");

    /**
     * Standard object Identifier for ecdsa-with-SHA384
     */
    public final static ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
    

    /**
     * Standard object Identifier for ecdsa-with-SHA512
     */
    public final static ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");

    /**
     * This identifies an elliptic-curve public key but not its curve. The curve is given
     * separately by a parameter OID such as prime256v1, secp224r1 or brainpoolP256r1 below.
     * id_ed25519 and id_ed448, by contrast, name the whole key type and take no curve parameter.
     */
    public final static ASN1Oid ID_ECPUBLICKEY = new ASN1Oid("1.2.840.10045.2.1", "id-ecPublicKey");

    /**
     * Standard object Identifier for prime256v1
     */
    public final static ASN1Oid prime256v1 = new ASN1Oid("1.2.840.10045.3.1.7", "prime256v1");

    /**
     * Standard object Identifier for secp224r1
     */
    public final static ASN1Oid secp224r1 = new ASN1Oid("1.3.132.0.33", "secp224r1");

    /**
     * Standard object Identifier for ansip384r1 (or secp384r1)
     */
    public final static ASN1Oid ansip384r1 = new ASN1Oid("1.3.132.0.34", "ansip384r1");

    /**
     * Standard object Identifier for ansip521r1 (or secp521r1)
     */
    public final static ASN1Oid ansip521r1 = new ASN1Oid("1.3.132.0.35", "ansip521r1");

    /**
     * Standard object Identifier for brainpoolP256r1
     */
    public final static ASN1Oid brainpoolP256r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1");
        

    /**
     * Standard object Identifier for brainpoolP384r1
     */
    public final static ASN1Oid brainpoolP384r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1");

    /**
     * Standard object Identifier for brainpoolP512r1
     */
    public final static ASN1Oid brainpoolP512r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1");

    /**
     * Standard object Identifier for id-ed25519
     */
    public final static ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");

    /**
     * Standard object Identifier for id-ed448
     */
    public final static ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");

    /**
     * Standard object Identifier for id-ed25519ph
     */
    public final static ASN1Oid id_ed25519ph = new ASN1Oid("1.3.101.114", "id-ed25519ph");

    /**
     * Standard object Identifier for id-ed448ph
     */
    public final static ASN1Oid id_ed448ph = new ASN1Oid("1.3.101.115", "id-ed448ph");
    
    /**
     * Standard object Identifier for dhSinglePass-stdDH-sha256kdf-scheme
     */
    public final static ASN1Oid id_dhSinglePass_stdDH_sha256kdf_scheme = new ASN1Oid("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme");
    
    /**
     * Standard object Identifier for id-aes128-ECB
     */
    public final static ASN1Oid ID_AES128_ECB = new ASN1Oid("2.16.840.1.101.3.4.1.1", "id-aes128-ECB");

    /**
     * Standard object Identifier for id-aes128-CBC
     */
    public final static ASN1Oid ID_AES128_CBC = new ASN1Oid("2.16.840.1.101.3.4.1.2", "id-aes128-CBC");

    /**
     * Standard object Identifier for id-aes128-wrap
     */
    public final static ASN1Oid ID_AES128_wrap = new ASN1Oid("2.16.840.1.101.3.4.1.5", "id-aes128-wrap");

    /**
     * Standard object Identifier for id-aes128-GCB
     */
    public final static ASN1Oid ID_AES128_GCB = new ASN1Oid("2.16.840.1.101.3.4.1.6", "id-aes128-GCB");

    /**
     * Standard object Identifier for id-aes256-ECB
     */
    public final static ASN1Oid ID_AES256_ECB = new ASN1Oid("2.16.840.1.101.3.4.1.41", "id-aes256-ECB");

    /**
     * Standard object Identifier for id-aes256-CBC
     */
    public final static ASN1Oid ID_AES256_CBC = new ASN1Oid("2.16.840.1.101.3.4.1.42", "id-aes256-CBC");

    /**
     * Standard object Identifier for id-aes256-wrap
     */
    public final static ASN1Oid ID_AES256_wrap = new ASN1Oid("2.16.840.1.101.3.4.1.45", "id-aes256-wrap");

    /**
     * Standard object Identifier for id-aes256-GCB
     */
    public final static ASN1Oid ID_AES256_GCB = new ASN1Oid("2.16.840.1.101.3.4.1.46", "id-aes256-GCB");

    /**
     * Standard object Identifier for sha256
     */
    public final static ASN1Oid ID_SHA256 = new ASN1Oid("2.16.840.1.101.3.4.2.1", "id_sha256");

    /**
     * Standard object Identifier for sha384
     */
    public final static ASN1Oid ID_SHA384 = new ASN1Oid("2.16.840.1.101.3.4.2.2", "id_sha384");

    /**
     * Standard object Identifier for sha512
     */
    public final static ASN1Oid ID_SHA512 = new ASN1Oid("2.16.840.1.101.3.4.2.3", "id_sha512");

    /**
     * Standard object Identifier for sha224
     */
    public final static ASN1Oid id_sha224 = new ASN1Oid("2.16.840.1.101.3.4.2.4", "id_sha224");

    /**
     * Standard object Identifier for sha512/224
     */
    public final static ASN1Oid ID_SHA512_224 = new ASN1Oid("2.16.840.1.101.3.4.2.5", "id_sha512/224");

    /**
     * Standard object Identifier for sha512/256
     */
    public final static ASN1Oid ID_SHA512_256 = new ASN1Oid("2.16.840.1.101.3.4.2.6", "id_sha512/256");

    /**
     * Standard object Identifier for sha3-224
     */
    public final static ASN1Oid ID_SHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.2.7", "id-sha3-224");

    /**
     * Standard object Identifier for sha3-256
     */
    public final static ASN1Oid ID_SHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.2.8", "id-sha3-256");

    /**
     * Standard object Identifier for sha3-384
     */
    public final static ASN1Oid ID_SHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.2.9", "id-sha3-384");

    /**
     * Standard object Identifier for sha3-512
     */
    public final static ASN1Oid ID_SHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.2.10", "id-sha3-512");

    /**
     * Standard object Identifier for shake128
     */
    public final static ASN1Oid ID_SHAKE128 = new ASN1Oid("2.16.840.1.101.3.4.2.11", "id-shake128");

    /**
     * Standard object Identifier for shake256
     */
    public final static ASN1Oid ID_SHAKE256 = new ASN1Oid("2.16.840.1.101.3.4.2.12", "id-shake256");

    /**
     * Arc 17 is separate from ID_SHAKE128 (arc 11). This variant carries the output length as its
     * algorithm parameter, so one should not be treated as an alias of the other.
     */
    public final static ASN1Oid ID_SHAKE128_LEN = new ASN1Oid("2.16.840.1.101.3.4.2.17", "id-shake128-len");

    /**
     * Arc 18 is the length-parameterised form of ID_SHAKE256 (arc 12), in the same way that arc 17
     * relates to arc 11.
     */
    public final static ASN1Oid ID_SHAKE256_LEN = new ASN1Oid("2.16.840.1.101.3.4.2.18", "id-shake256-len");

    /**
     * Standard object Identifier for ecdsa-with-sha3-224
     */
    public final static ASN1Oid ID_ECDSAWITHSHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.3.9",  "id-ecdsa-with-sha3-224");

    /**
     * Standard object Identifier for ecdsa-with-sha3-256
     */
    public final static ASN1Oid ID_ECDSAWITHSHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256");

    /**
     * Standard object Identifier for ecdsa-with-sha3-384
     */
    public final static ASN1Oid ID_ECDSAWITHSHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384");

    /**
     * Standard object Identifier for ecdsa-with-sha3-512
     */
    public final static ASN1Oid ID_ECDSAWITHSHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.3.12", "id-ecdsa-with-sha3-512");
    
    /**
     * Standard object Identifier for id-rsassa-pkcs1-v1_5-with-sha3-224
     */
    public final static ASN1Oid ID_SHA3_224WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.13", "id-rsassa-pkcs1-v1_5-with-sha3-224");
    
    /**
     * Standard object Identifier for id-rsassa-pkcs1-v1_5-with-sha3-256
     */
    public final static ASN1Oid ID_SHA3_256WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.14", "id-rsassa-pkcs1-v1_5-with-sha3-256");
    
    /**
     * Standard object Identifier for id-rsassa-pkcs1-v1_5-with-sha3-384
     */
    public final static ASN1Oid ID_SHA3_384WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.15", "id-rsassa-pkcs1-v1_5-with-sha3-384");
    
    /**
     * Standard object Identifier for id-rsassa-pkcs1-v1_5-with-sha3-512
     */
    public final static ASN1Oid ID_SHA3_512WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.16", "id-rsassa-pkcs1-v1_5-with-sha3-512");

    /**
     * Standard object Identifier for id-ml-dsa-44
     */
    public final static ASN1Oid ID_ML_DSA_44 = new ASN1Oid("2.16.840.1.101.3.4.3.17", "id-ml-dsa-44");

    /**
     * Standard object Identifier for id-ml-dsa-65
     */
    public final static ASN1Oid ID_ML_DSA_65 = new ASN1Oid("2.16.840.1.101.3.4.3.18", "id-ml-dsa-65");

    /**
     * Standard object Identifier for id-ml-dsa-87
     */
    public final static ASN1Oid ID_ML_DSA_87 = new ASN1Oid("2.16.840.1.101.3.4.3.19", "id-ml-dsa-87");

    /**
     * SLH-DSA parameter sets. The last arc runs from 20 to 31 in the order listed: SHA2 before
     * SHAKE, then 128, 192 and 256, with the small-signature "s" set just before the fast "f" set.
     * Each hash family therefore takes six consecutive numbers, so a new entry cannot be slotted
     * in without breaking that sequence.
     */
    public final static ASN1Oid ID_SLH_DSA_SHA2_128s = new ASN1Oid("2.16.840.1.101.3.4.3.20", "id-slh-dsa-sha2-128s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_128f = new ASN1Oid("2.16.840.1.101.3.4.3.21", "id-slh-dsa-sha2-128f");
    public final static ASN1Oid ID_SLH_DSA_SHA2_192s = new ASN1Oid("2.16.840.1.101.3.4.3.22", "id-slh-dsa-sha2-192s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_192f = new ASN1Oid("2.16.840.1.101.3.4.3.23", "id-slh-dsa-sha2-192f");
    public final static ASN1Oid ID_SLH_DSA_SHA2_256s = new ASN1Oid("2.16.840.1.101.3.4.3.24", "id-slh-dsa-sha2-256s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_256f = new ASN1Oid("2.16.840.1.101.3.4.3.25", "id-slh-dsa-sha2-256f");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_128s = new ASN1Oid("2.16.840.1.101.3.4.3.26", "id-slh-dsa-shake-128s");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_128f = new ASN1Oid("2.16.840.1.101.3.4.3.27", "id-slh-dsa-shake-128f");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_192s = new ASN1Oid("2.16.840.1.101.3.4.3.28", "id-slh-dsa-shake-192s");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_192f = new ASN1Oid("2.16.840.1.101.3.4.3.29", "id-slh-dsa-shake-192f");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_256s = new ASN1Oid("2.16.840.1.101.3.4.3.30", "id-slh-dsa-shake-256s");
    public final static ASN1Oid ID_SLH_DSA_SHAKE_256f = new ASN1Oid("2.16.840.1.101.3.4.3.31", "id-slh-dsa-shake-256f");
    
    /**
     * Standard object Identifier for adobe_timestampservice
     */
    public final static ASN1Oid ADOBE_TIMESTAMPSERVICE = new ASN1Oid("1.2.840.113583.1.1.9.1", "adobe_timestampservice");

    /**
     * Standard object Identifier for adobe_archiverevinfo
     */
    public final static ASN1Oid ADOBE_ARCHIVEREVINFO = new ASN1Oid("1.2.840.113583.1.1.9.2", "adobe_archiverevinfo");

    /**
     * Standard object Identifier for adbe-AuthenticDocumentsTrust
     */
    public final static ASN1Oid ADBE_AuthennticDocumentsTrust = new ASN1Oid("1.2.840.113583.1.1.5", "adbe-AuthenticDocumentsTrust");

    /**
     * Standard object Identifier for adbe-revocationInfoArchival
     */
    public final static ASN1Oid ADBE_REVOCATIONINFOARCHIVAL = new ASN1Oid("1.2.840.113583.1.1.8", "adbe-revocationInfoArchival");

    /**
     * Standard object Identifier for adbe-AuthenticDocumentsCPS
     */
    public final static ASN1Oid ADBE_AuthenticDocumentsCPS = new ASN1Oid("1.2.840.113583.1.2.1", "adbe-AuthenticDocumentsCPS");

    /**
     * Standard object Identifier for adbe-TestCPS
     */
    public final static ASN1Oid ADBE_TestCPS = new ASN1Oid("1.2.840.113583.1.2.2", "adbe-TestCPS");

    /**
     * Standard object Identifier for ssl_com_domain_validation_policy
     */
    public final static ASN1Oid ssl_com_domain_validation_policy = new ASN1Oid("1.3.6.1.4.1.38064.1.3.1.1", "ssl.com-domain-validation-policy");

    /**
     * Standard object Identifier for ssl_com_organization_validation_policy
     */
    public final static ASN1Oid ssl_com_organization_validation_policy = new ASN1Oid("1.3.6.1.4.1.38064.1.3.1.2", "ssl.com-organization-validation-policy");

    /**
     * Standard object Identifier for apple-id-sharing-certificate
     */
    public final static ASN1Oid APPLE_ID_SHARING_CERTIFICATE = new ASN1Oid("1.2.840.113635.100.4.7", "apple-id-sharing-certificate");

    /**
     * Standard object Identifier for apple-sharing-certificate-policy
     */
    public final static ASN1Oid APPLE_SHARING_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.7.1", "apple-sharing-certificate-policy");

    /**
     * Standard object Identifier for apple-certificate-policy
     */
    public final static ASN1Oid APPLE_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.1", "apple-certificate-policy");

    /**
     * Standard object Identifier for apple-extension-aai-intermediate
     */
    public final static ASN1Oid APPLE_EXTENSION_AAI_INTERMEDIATE = new ASN1Oid("1.2.840.113635.100.6.2.3", "apple-extension-aai-intermediate");

    /**
     * Standard object Identifier for id_aa_eta_sigPolicyId
     */
    public final static ASN1Oid id_aa_eta_sigPolicyId = new ASN1Oid("1.2.840.113549.1.9.16.2", "id_aa_eta_sigPolicyId");

    /**
      * Standard object Identifier for id-aa-CMSAlgorithmProtection
      */
    public final static ASN1Oid id_aa_CMSAlgorithmProtection = new ASN1Oid("1.2.840.113549.1.9.52", "id-aa-CMSAlgorithmProtection");

    /**
    * Standard object Identifier for id-pkix-ocsp-basic
    */
    public final static ASN1Oid ocsp_basic_response = new ASN1Oid("1.3.6.1.5.5.7.48.1.1", "ocsp_basic_response");

}
