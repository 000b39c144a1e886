package org.galteza.util.asn1;
import java.security.NoSuchAlgorithmException;

public class ASN1Oid extends ASN1Object {
    private final int[] components;

    public static final ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2", "gost3410-2012-256");
    public static final ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3", "gost3410-2012-512");
    public static final ASN1Oid RSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.1", "rsaEncryption");
    public static final ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
    public static final ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
    public static final ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
    public static final ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
    public static final ASN1Oid id_RSASSA_PSS = new ASN1Oid("1.2.840.113549.1.1.10");
    public static final ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11",
            "sha256WithRSAEncryption");
    public static final ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12",
            "sha384WithRSAEncryption");
    public static final ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13",
            "sha512WithRSAEncryption");
    public static final ASN1Oid sha224WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.14",
            "sha224WithRSAEncryption");
    public static final ASN1Oid SHA512_224WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.15",
            "sha512-224WithRSAEncryption");
    public static final ASN1Oid SHA512_256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.16",
            "sha512-256WithRSAEncryption");
    public static final ASN1Oid sha1WithRSAEncryption_oiw = new ASN1Oid("1.3.14.3.2.29", "id_SHA1");
    public static final ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");
    public static final ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");
    public static final ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");
    public static final ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");
    public static final ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
    public static final ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");
    public static final ASN1Oid prime256v1 = new ASN1Oid("1.2.840.10045.3.1.7", "prime256v1");
    public static final ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");
    public static final ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");
    public static final ASN1Oid ID_ECDSAWITHSHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.3.9", "id-ecdsa-with-sha3-224");
    public static final ASN1Oid ID_ECDSAWITHSHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256");
    public static final ASN1Oid ID_ECDSAWITHSHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384");
    public static final ASN1Oid ID_ECDSAWITHSHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.3.12", "id-ecdsa-with-sha3-512");
    public static final ASN1Oid ID_SHA3_224WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.13",
            "id-rsassa-pkcs1-v1_5-with-sha3-224");
    public static final ASN1Oid ID_SHA3_256WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.14",
            "id-rsassa-pkcs1-v1_5-with-sha3-256");
    private static Class<?> classRef;

    /**
     * Maps a signature-algorithm OID to a signature algorithm name such as "SHA256withRSA". Each
     * OID is compared in turn, so cost grows with the list, but the OIDs are all distinct and the
     * order does not change the result. Any OID not listed ends in an unchecked exception rather
     * than a null return.
     */
    public final String toSignatureAlgorithmName() {
        if (this.equals(SHA1WITHRSAENCRYPTION)) {
            return "SHA1withRSA";
        } else if (this.equals(sha1WithRSAEncryption_oiw)) {
            return "SHA1withRSA";
        } else if (this.equals(sha224WithRSAEncryption)) {
            return "SHA224withRSA";
        } else if (this.equals(SHA256WITHRSAENCRYPTION)) {
            return "SHA256withRSA";
        } else if (this.equals(SHA384WITHRSAENCRYPTION)) {
            return "SHA384withRSA";
        } else if (this.equals(SHA512WITHRSAENCRYPTION)) {
            return "SHA512withRSA";
        } else if (this.equals(SHA512_224WITHRSAENCRYPTION)) {
            return "SHA512/224withRSA";
        } else if (this.equals(SHA512_256WITHRSAENCRYPTION)) {
            return "SHA512/256withRSA";
        } else if (this.equals(ID_ECDSA_WITH_SHA1)) {
            return "SHA1withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA256)) {
            return "SHA256withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA384)) {
            return "SHA384withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA512)) {
            return "SHA512withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA3_224)) {
            return "SHA3-224withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA3_256)) {
            return "SHA3-256withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA3_384)) {
            return "SHA3-384withECDSA";
        } else if (this.equals(ID_ECDSAWITHSHA3_512)) {
            return "SHA3-512withECDSA";
        } else if (this.equals(id_ecdsa_with_shake256)) {
            return "SHAKE256withECDSA";
        } else if (this.equals(prime256v1)) {
            return "SHA256withECDSA";
        } else if (this.equals(ID_SHA3_224WITHRSA)) {
            return "SHA3-224withRSA";
        } else if (this.equals(ID_SHA3_256WITHRSA)) {
            return "SHA3-256withRSA";
        } else if (this.equals(ID_SHA3_384WITHRSA)) {
            return "SHA3-384withRSA";
        } else if (this.equals(ID_SHA3_512WITHRSA)) {
            return "SHA3-512withRSA";
        } else if (this.equals(MD5WITHRSAENCRYPTION)) {
            return "MD5withRSA";
        } else if (this.equals(md2WithRSAEncryption)) {
            return "MD2withRSA";
        } else if (this.equals(md4WithRSAEncryption)) {
            return "MD4withRSA";
        } else if (this.equals(ripemd160WithRSAEncryption)) {
            return "RIPEMD160withRSA";
        } else if (this.equals(id_RSASSA_PSS)) {
            return "RSASSA-PSS";
        } else if (this.equals(id_ed25519)) {
            return "Ed25519";
        } else if (this.equals(id_ed448)) {
            return "Ed448";
        } else if (this.equals(GOST3410_2012_256)) {
            return "GOST3411_2012_256withGOST3410-2012-256";
        } else if (this.equals(GOST3410_2012_512)) {
            return "GOST3411_2012_512withGOST3410-2012-512";
        } else if (this.equals(RSAENCRYPTION)) {
            return "RSA";
        } else if (this.equals(ID_ML_DSA_44)) {
            return "ML-DSA-44";
        } else if (this.equals(ID_ML_DSA_65)) {
            return "ML-DSA-65";
        } else if (this.equals(ID_ML_DSA_87)) {
            return "ML-DSA-87";
        } else if (this.equals(ID_SLH_DSA_SHA2_128s)) {
            return "SLH-DSA-SHA2-128s";
        } else if (this.equals(ID_SLH_DSA_SHA2_128f)) {
            return "SLH-DSA-SHA2-128f";
        } else if (this.equals(ID_SLH_DSA_SHA2_192s)) {
            return "SLH-DSA-SHA2-192s";
        } else if (this.equals(ID_SLH_DSA_SHA2_192f)) {
            return "SLH-DSA-SHA2-192f";
        } else if (this.equals(ID_SLH_DSA_SHA2_256s)) {
            return "SLH-DSA-SHA2-256s";
        } else if (this.equals(ID_SLH_DSA_SHA2_256f)) {
            return "SLH-DSA-SHA2-256f";
        } else if (this.equals(ID_SLH_DSA_SHAKE_128s)) {
            return "SLH-DSA-SHAKE-128s";
        } else if (this.equals(ID_SLH_DSA_SHAKE_128f)) {
            return "SLH-DSA-SHAKE-128f";
        } else if (this.equals(ID_SLH_DSA_SHAKE_192s)) {
            return "SLH-DSA-SHAKE-192s";
        } else if (this.equals(ID_SLH_DSA_SHAKE_192f)) {
            return "SLH-DSA-SHAKE-192f";
        } else if (this.equals(ID_SLH_DSA_SHAKE_256s)) {
            return "SLH-DSA-SHAKE-256s";
        } else if (this.equals(ID_SLH_DSA_SHAKE_256f)) {
            return "SLH-DSA-SHAKE-256f";
        } else {
            // This is unchecked, unlike the NoSuchAlgorithmException thrown by fromDigestName, so
            // callers that expect only listed OIDs need no catch. The message embeds this object's
            // string form.
            throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
        }
    }

    /**
     * Maps a digest name to its OID, ignoring case. Most digests accept both the hyphenated and
     * the unhyphenated spelling, so "sha-256" and "SHA256" give the same constant. A null name
     * throws NullPointerException at the first comparison, before any NoSuchAlgorithmException can
     * be raised.
     */
    public static ASN1Oid fromDigestName(final String name) throws NoSuchAlgorithmException {
        if (name.equalsIgnoreCase("MD5")) {
            return MD5;
        } else if (name.equalsIgnoreCase("MD2")) {
            return MD2;
        } else if (name.equalsIgnoreCase("MD4")) {
            return MD4;
        } else if (name.equalsIgnoreCase("RIPEMD160")) {
            return RIPEMD160;
        } else if (name.equalsIgnoreCase("SHA-1") || name.equalsIgnoreCase("SHA1")) {
            return ID_SHA1;
        } else if (name.equalsIgnoreCase("SHA224") || name.equalsIgnoreCase("SHA-224")) {
            return id_sha224;
        } else if (name.equalsIgnoreCase("SHA256") || name.equalsIgnoreCase("SHA-256")) {
            return ID_SHA256;
        } else if (name.equalsIgnoreCase("SHA384") || name.equalsIgnoreCase("SHA-384")) {
            return ID_SHA384;
        } else if (name.equalsIgnoreCase("SHA512") || name.equalsIgnoreCase("SHA-512")) {
            return ID_SHA512;
        } else if (name.equalsIgnoreCase("SHA512/256") || name.equalsIgnoreCase("SHA-512/256")) {
            return ID_SHA512_256;
        } else if (name.equalsIgnoreCase("SHA512/224") || name.equalsIgnoreCase("SHA-512/224")) {
            return ID_SHA512_224;
        } else if (name.equalsIgnoreCase("SHA3-224")) {
            return ID_SHA3_224;
        } else if (name.equalsIgnoreCase("SHA3-256")) {
            return ID_SHA3_256;
        } else if (name.equalsIgnoreCase("SHA3-384")) {
            return ID_SHA3_384;
        } else if (name.equalsIgnoreCase("SHA3-512")) {
            return ID_SHA3_512;
        } else if (name.equalsIgnoreCase("SHAKE256") || name.equalsIgnoreCase("SHAKE-256")) {
            return ID_SHAKE256;
        } else {
            // This is a checked exception, so callers must handle an unknown digest name. The
            // rejected name is quoted in the message as given, without case folding.
            throw new NoSuchAlgorithmException("Unknown digest algorithm \"" + name + "\"");
        }
    }
}
