package org.galteza.util.asn1;

/**
 * An ASN.1 object identifier held as its numeric arcs. The constants pair each dotted form with a
 * readable name, and cover the digest and signature algorithms that toDigestName recognises.
 */
public class ASN1Oid extends ASN1Object
{
    // The numeric arcs of this object identifier
    private final int[] components;

    /**
     * The OID for GOST3410-2012 with a 256-bit key. 1.2.643.7.1.1.1.2
     */
    public static final ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2", "gost3410-2012-256");

    /**
     * The OID for GOST3410-2012 with a 512-bit key. 1.2.643.7.1.1.1.3
     */
    public static final ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3", "gost3410-2012-512");

    /**
     * The OID for the GOST3411-2012 256-bit digest. 1.2.643.7.1.1.2.2
     */
    public static final ASN1Oid GOST3411_2012_256 = new ASN1Oid("1.2.643.7.1.1.2.2", "gost3411-2012-256");

    /**
     * The OID for the GOST3411-2012 512-bit digest. 1.2.643.7.1.1.2.3
     */
    public static final ASN1Oid GOST3411_2012_512 = new ASN1Oid("1.2.643.7.1.1.2.3", "gost3411-2012-512");

    /**
     * The OID for MD2 using RSAEncryption. 1.2.840.113549.1.1.2
     */
    public static final ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");

    /**
     * The OID for MD4 using RSAEncryption. 1.2.840.113549.1.1.3
     */
    public static final ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");

    /**
     * The OID for MD5 using RSAEncryption. 1.2.840.113549.1.1.4
     */
    public static final ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");

    /**
     * The OID for SHA-1 using RSAEncryption. 1.2.840.113549.1.1.5
     */
    public static final ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");

    /**
     * The OID for SHA-256 using RSAEncryption. 1.2.840.113549.1.1.11
     */
    public static final ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");

    /**
     * The OID for SHA-384 using RSAEncryption. 1.2.840.113549.1.1.12
     */
    public static final ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");

    /**
     * The OID for SHA-512 using RSAEncryption. 1.2.840.113549.1.1.13
     */
    public static final ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");

    /**
     * The OID for SHA-224 using RSAEncryption. 1.2.840.113549.1.1.14
     */
    public static final ASN1Oid sha224WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.14", "sha224WithRSAEncryption");

    /**
     * The OID for SHA-512(224) using RSAEncryption. 1.2.840.113549.1.1.15
     */
    public static final ASN1Oid SHA512_224WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.15", "sha512-224WithRSAEncryption");

    /**
     * The OID for SHA-512(256) using RSAEncryption. 1.2.840.113549.1.1.16
     */
    public static final ASN1Oid SHA512_256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.16", "sha512-256WithRSAEncryption");

    /**
     * The OID for MD2. 1.2.840.113549.2.2
     */
    public static final ASN1Oid MD2 = new ASN1Oid("1.2.840.113549.2.2", "md2");

    /**
     * The OID for MD4. 1.2.840.113549.2.4
     */
    public static final ASN1Oid MD4 = new ASN1Oid("1.2.840.113549.2.4", "md4");

    /**
     * The OID for MD5. 1.2.840.113549.2.5
     */
    public static final ASN1Oid MD5 = new ASN1Oid("1.2.840.113549.2.5", "md5");

    /**
     * The OID for SHA-1. 1.3.14.3.2.26
     */
    public static final ASN1Oid ID_SHA1 = new ASN1Oid("1.3.14.3.2.26", "id_SHA1");

    /**
     * The OID for RIPEMD160. 1.3.36.3.2.1
     */
    public static final ASN1Oid RIPEMD160 = new ASN1Oid("1.3.36.3.2.1", "ripemd160");

    /**
     * The OID for RIPEMD160 using RSAEncryption. 1.3.36.3.3.1.2
     */
    public static final ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");

    /**
     * The OID for ECDSA with SHAKE128. 1.3.6.1.5.5.7.6.32
     */
    public static final ASN1Oid id_ecdsa_with_shake128 = new ASN1Oid("1.3.6.1.5.5.7.6.32", "id-ecdsa-with-shake128");

    /**
     * The OID for ECDSA with SHAKE256. 1.3.6.1.5.5.7.6.33
     */
    public static final ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");

    /**
     * The OID for ECDSA with SHA-1. 1.2.840.10045.4.1
     */
    public static final ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");

    /**
     * The OID for ECDSA with SHA-256. 1.2.840.10045.4.3.2
     */
    public static final ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");

    /**
     * The OID for ECDSA with SHA-384. 1.2.840.10045.4.3.3
     */
    public static final ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");

    /**
     * The OID for ECDSA with SHA-512. 1.2.840.10045.4.3.4
     */
    public static final ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");

    /**
     * The OID for the Ed25519 algorithm. 1.3.101.112
     */
    public static final ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");

    /**
     * The OID for the Ed448 algorithm. 1.3.101.113
     */
    public static final ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");

    /**
     * The OID for SHA-256. 2.16.840.1.101.3.4.2.1
     */
    public static final ASN1Oid ID_SHA256 = new ASN1Oid("2.16.840.1.101.3.4.2.1", "id_sha256");

    /**
     * The OID for SHA-384. 2.16.840.1.101.3.4.2.2
     */
    public static final ASN1Oid ID_SHA384 = new ASN1Oid("2.16.840.1.101.3.4.2.2", "id_sha384");

    /**
     * The OID for SHA-512. 2.16.840.1.101.3.4.2.3
     */
    public static final ASN1Oid ID_SHA512 = new ASN1Oid("2.16.840.1.101.3.4.2.3", "id_sha512");

    /**
     * The OID for SHA-224. 2.16.840.1.101.3.4.2.4
     */
    public static final ASN1Oid id_sha224 = new ASN1Oid("2.16.840.1.101.3.4.2.4", "id_sha224");

    /**
     * The OID for SHA-512/224. 2.16.840.1.101.3.4.2.5
     */
    public static final ASN1Oid ID_SHA512_224 = new ASN1Oid("2.16.840.1.101.3.4.2.5", "id_sha512/224");

    /**
     * Maps a digest OID, or a signature OID that embeds a digest, to the name of that digest. For
     * example, both MD5 and md5WithRSAEncryption give "MD5". Branches are tested in order and the
     * first match returns, so an OID listed in two branches would only ever get the first name.
     */
    public final String toDigestName() {
        final ASN1Oid oid = this;

        if (oid.equals(ASN1Oid.MD5) || oid.equals(ASN1Oid.MD5WITHRSAENCRYPTION)) {
            return "MD5";
        } else if (oid.equals(ASN1Oid.MD2) || oid.equals(ASN1Oid.md2WithRSAEncryption)) {
            return "MD2";
        } else if (oid.equals(ASN1Oid.MD4) || oid.equals(ASN1Oid.md4WithRSAEncryption)) {
            return "MD4";
        } else if (oid.equals(ASN1Oid.ID_SHA1) || oid.equals(ASN1Oid.SHA1WITHRSAENCRYPTION) || oid.equals(ASN1Oid.ID_ECDSA_WITH_SHA1)) {
            // This returns "SHA1" with no hyphen, unlike the SHA-2 and SHA-3 names. Callers that
            // compare the result as a string depend on this exact spelling.
            return "SHA1";
        } else if (oid.equals(ASN1Oid.id_sha224) || oid.equals(ASN1Oid.sha224WithRSAEncryption)) {
            return "SHA-224";
        } else if (oid.equals(ASN1Oid.ID_SHA256) || oid.equals(ASN1Oid.SHA256WITHRSAENCRYPTION) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA256)) {
            return "SHA-256";
        } else if (oid.equals(ASN1Oid.ID_SHA384) || oid.equals(ASN1Oid.SHA384WITHRSAENCRYPTION) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA384)) {
            return "SHA-384";
        } else if (oid.equals(ASN1Oid.ID_SHA512) || oid.equals(ASN1Oid.SHA512WITHRSAENCRYPTION) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA512)) {
            return "SHA-512";
        } else if (oid.equals(ASN1Oid.ID_SHA512_224) || oid.equals(ASN1Oid.SHA512_224WITHRSAENCRYPTION)) {
            return "SHA-512/224";
        } else if (oid.equals(ASN1Oid.ID_SHA512_256) || oid.equals(ASN1Oid.SHA512_256WITHRSAENCRYPTION)) {
            return "SHA-512/256";
        } else if (oid.equals(ASN1Oid.ID_SHA3_224) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA3_224) || oid.equals(ASN1Oid.ID_SHA3_224WITHRSA)) {
            return "SHA3-224";
        } else if (oid.equals(ASN1Oid.ID_SHA3_256) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA3_256) || oid.equals(ASN1Oid.ID_SHA3_256WITHRSA)) {
            return "SHA3-256";
        } else if (oid.equals(ASN1Oid.ID_SHA3_384) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA3_384) || oid.equals(ASN1Oid.ID_SHA3_384WITHRSA)) {
            return "SHA3-384";
        } else if (oid.equals(ASN1Oid.ID_SHA3_512) || oid.equals(ASN1Oid.ID_ECDSAWITHSHA3_512) || oid.equals(ASN1Oid.ID_SHA3_512WITHRSA)) {
            return "SHA3-512";
        } else if (oid.equals(ASN1Oid.ID_SHAKE128) || oid.equals(ASN1Oid.id_ecdsa_with_shake128) || oid.equals(ASN1Oid.ID_SHAKE128_LEN)) {
            return "SHAKE128";
        } else if (oid.equals(ASN1Oid.ID_SHAKE256) || oid.equals(ASN1Oid.id_ecdsa_with_shake256) || oid.equals(ASN1Oid.ID_SHAKE256_LEN)) {
            return "SHAKE256";
        } else if (oid.equals(ASN1Oid.RIPEMD160) || oid.equals(ASN1Oid.ripemd160WithRSAEncryption)) {
            return "RIPEMD160";
        } else if (oid.equals(ASN1Oid.GOST3411_2012_256) || oid.equals(ASN1Oid.GOST3410_2012_256)) {
            return "GOST3411-2012-256";
        } else if (oid.equals(ASN1Oid.GOST3411_2012_512) || oid.equals(ASN1Oid.GOST3410_2012_512)) {
            return "GOST3411-2012-512";
        } else if (oid.equals(ASN1Oid.id_ed25519)) {
            return "SHA-512";
        } else if (oid.equals(ASN1Oid.id_ed448)) {
            return "SHAKE256";
        }

        // Any OID not listed above, including signature OIDs with no digest mapping, ends here.
        // The exception is unchecked, so callers wanting a fallback must catch it. The message
        // uses the numeric form so that OIDs with no constant can still be identified.
        throw new IllegalArgumentException("Unknown digest algorithm \"" + oid.toNumericString() + "\"");

    }
}
