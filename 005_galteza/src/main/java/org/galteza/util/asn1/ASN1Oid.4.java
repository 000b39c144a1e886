package org.galteza.util.asn1;

/**
 * An object identifier, with named constants for the signature and public-key algorithm OIDs this
 * package uses. toEncryptionName maps them to a key-algorithm family name.
 */
public class ASN1Oid extends ASN1Object {

    private final int[] arcs;

    /**
     * Each constant pairs a dotted OID string with a display name. toEncryptionName does not use
     * that display name and returns its own literals instead.
     */
    public static final ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2", "gost3410-2012-256");
    public static final ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3", "gost3410-2012-512");
    public static final ASN1Oid RSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.1", "rsaEncryption");
    public static final ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
    public static final ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
    public static final ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
    public static final ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
    /**
     * Built with the one-argument constructor, so it has no display name. toEncryptionName still
     * recognises it and returns "RSASSA-PSS".
     */
    public static final ASN1Oid id_RSASSA_PSS = new ASN1Oid("1.2.840.113549.1.1.10");
    public static final ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");
    public static final ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");
    public static final ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");
    public static final ASN1Oid sha224WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.14", "sha224WithRSAEncryption");
    public static final ASN1Oid SHA512_224WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.15", "sha512-224WithRSAEncryption");
    public static final ASN1Oid SHA512_256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.16", "sha512-256WithRSAEncryption");

    public static final ASN1Oid sha1WithRSAEncryption_oiw = new ASN1Oid("1.3.14.3.2.29", "id_SHA1");
    public static final ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");

    /**
     * Like id_RSASSA_PSS, this has no display name and is matched by value in toEncryptionName,
     * which returns "RSA".
     */
    public static final ASN1Oid id_ea_rsa = new ASN1Oid("2.5.8.1.1");

    public static final ASN1Oid id_ecdsa_with_shake128 = new ASN1Oid("1.3.6.1.5.5.7.6.32", "id-ecdsa-with-shake128");
    public static final ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");
    public static final ASN1Oid ID_DSA = new ASN1Oid("1.2.840.10040.4.1", "id_dsa");
    public static final ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");
    public static final ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");
    public static final ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
    public static final ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");
    public static final ASN1Oid ID_ECPUBLICKEY = new ASN1Oid("1.2.840.10045.2.1", "id-ecPublicKey");
    public static final ASN1Oid prime256v1 = new ASN1Oid("1.2.840.10045.3.1.7", "prime256v1");

    public static final ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");
    public static final ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");

    public static final ASN1Oid ID_ECDSAWITHSHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.3.9", "id-ecdsa-with-sha3-224");
    public static final ASN1Oid ID_ECDSAWITHSHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256");
    public static final ASN1Oid ID_ECDSAWITHSHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384");

    private static Class<?> cachedClass;

    /**
     * Return the name of the algorithm this OID represents. For example, the OID
     * <code>1.2.840.113549.1.1.4</code> is the OID for <code>md5WithRSAEncryption</code>
     * so would return <code>"RSA"</code>. This method basically identifies the "encryption"
     * or "decryption" part of the algorithm but ignores any hashing or padding used.
     * <p>Known values are</p>
     * <table summary="">
     * <tr><td>id-ecdsa-with-shake128 (1.3.6.1.5.5.7.6.32)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecdsa-with-shake256 (1.3.6.1.5.5.7.6.33)</td><td>ECDSA</td></tr>
     * <tr><td>id-dsa (1.2.840.10040.4.1)</td><td>DSA</td></tr>
     * <tr><td>ecdsa-with-SHA1 (1.2.840.10045.4.1)</td><td>ECDSA</td></tr>
     * <tr><td>ecdsaWithSHA256 (1.2.840.10045.4.3.2)</td><td>ECDSA</td></tr>
     * <tr><td>ecdsaWithSHA384 (1.2.840.10045.4.3.3)</td><td>ECDSA</td></tr>
     * <tr><td>ecdsaWithSHA512 (1.2.840.10045.4.3.4)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecPublicKey (1.2.840.10045.2.1)</td><td>ECDSA</td></tr>
     * <tr><td>prime256v1 (1.2.840.10045.3.1.7)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecdsa-with-sha3-224 (2.16.840.1.101.3.4.3.9)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecdsa-with-sha3-256 (2.16.840.1.101.3.4.3.10)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecdsa-with-sha3-384 (2.16.840.1.101.3.4.3.11)</td><td>ECDSA</td></tr>
     * <tr><td>id-ecdsa-with-sha3-512</td><td>ECDSA</td></tr>
     * <tr><td>id-ea-rsa (2.5.8.1.1)</td><td>RSA</td></tr>
     * <tr><td>rsaEncryption (1.2.840.113549.1.1.1)</td><td>RSA</td></tr>
     * <tr><td>md2WithRSAEncryption (1.2.840.113549.1.1.2)</td><td>RSA</td></tr>
     * <tr><td>md4WithRSAEncryption (1.2.840.113549.1.1.3)</td><td>RSA</td></tr>
     * <tr><td>md5WithRSAEncryption (1.2.840.113549.1.1.4)</td><td>RSA</td></tr>
     * <tr><td>sha1WithRSAEncryption (1.2.840.113549.1.1.5)</td><td>RSA</td></tr>
     * <tr><td>sha256WithRSAEncryption (1.2.840.113549.1.1.11)</td><td>RSA</td></tr>
     * <tr><td>sha384WithRSAEncryption (1.2.840.113549.1.1.12)</td><td>RSA</td></tr>
     * <tr><td>sha512WithRSAEncryption (1.2.840.113549.1.1.13)</td><td>RSA</td></tr>
     * <tr><td>sha224WithRSAEncryption (1.2.840.113549.1.1.14)</td><td>RSA</td></tr>
     * <tr><td>sha512-224WithRSAEncryption (1.2.840.113549.1.1.15)</td><td>RSA</td></tr>
     * <tr><td>sha512-256WithRSAEncryption (1.2.840.113549.1.1.16)</td><td>RSA</td></tr>
     * <tr><td>ripemd160WithRSAEncryption (1.3.36.3.3.1.2)</td><td>RSA</td></tr>
     * <tr><td>id_SHA1 (1.3.14.3.2.29)</td><td>RSA</td></tr>
     * <tr><td>id-sha3-224WithRSAEncryption</td><td>RSA</td></tr>
     * <tr><td>id-sha3-256WithRSAEncryption</td><td>RSA</td></tr>
     * <tr><td>id-sha3-384WithRSAEncryption</td><td>RSA</td></tr>
     * <tr><td>id-sha3-512WithRSAEncryption</td><td>RSA</td></tr>
     * <tr><td>id-RSASSA-PSS (1.2.840.113549.1.1.10)</td><td>RSASSA-PSS</td></tr>
     * <tr><td>GOST 34.10-2012 256 bit (1.2.643.7.1.1.1.2)</td><td>GOST3410-2012-256</td></tr>
     * <tr><td>GOST 34.10-2012 512 bit (1.2.643.7.1.1.1.3)</td><td>GOST3410-2012-512</td></tr>
     * <tr><td>id-ed25519 (1.3.101.112)</td><td>Ed25519</td></tr>
     * <tr><td>id-ed448 (1.3.101.113)</td><td>Ed448</td></tr>
     * </table>
     * <p>The ML-DSA and SLH-DSA OIDs return their own names, such as <code>"ML-DSA-44"</code>
     * or <code>"SLH-DSA-SHAKE-256f"</code>.</p>
     * @return the encryption algorithm name
     * @throws java.lang.IllegalArgumentException if the OID does not represent an algorithm this
     * method knows about
     */
    public final String toEncryptionName() {
        // Each branch returns immediately, so the first constant that compares equal decides the
        // result. A new OID needs its own branch here, and a matching row in the table above, or
        // it falls through to the exception.
        if (equals(RSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA1WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA256WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA384WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA512WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(MD5WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(ripemd160WithRSAEncryption)) {
            return "RSA";
        } else if (equals(sha224WithRSAEncryption)) {
            return "RSA";
        } else if (equals(md2WithRSAEncryption)) {
            return "RSA";
        } else if (equals(md4WithRSAEncryption)) {
            return "RSA";
        } else if (equals(ID_SHA3_224WITHRSA)) {
            return "RSA";
        } else if (equals(ID_SHA3_256WITHRSA)) {
            return "RSA";
        } else if (equals(ID_SHA3_384WITHRSA)) {
            return "RSA";
        } else if (equals(ID_SHA3_512WITHRSA)) {
            return "RSA";
        } else if (equals(sha1WithRSAEncryption_oiw)) {
            // The constant's display name is "id_SHA1", but it is still reported as "RSA" here.
            // The mapping follows this chain, not the display name.
            return "RSA";
        } else if (equals(id_ea_rsa)) {
            // id_ea_rsa has no display name, yet it still resolves to "RSA".
            return "RSA";
        } else if (equals(SHA512_224WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA512_256WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(ID_DSA)) {
            // DSA is the only OID in the chain that maps to "DSA".
            return "DSA";
        } else if (equals(ID_ECDSA_WITH_SHA1)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA256)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA384)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA512)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA3_224)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA3_256)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA3_384)) {
            return "ECDSA";
        } else if (equals(ID_ECDSAWITHSHA3_512)) {
            return "ECDSA";
        } else if (equals(ID_ECPUBLICKEY)) {
            return "ECDSA";
        } else if (equals(id_ecdsa_with_shake256)) {
            return "ECDSA";
        } else if (equals(id_ecdsa_with_shake128)) {
            return "ECDSA";
        } else if (equals(prime256v1)) {
            // This is a curve OID, not a signature OID, yet it maps to "ECDSA" just like
            // id-ecPublicKey, so key-parameter OIDs resolve to the same family as the signatures.
            return "ECDSA";
        } else if (equals(GOST3410_2012_256)) {
            // GOST and the Edwards curves return a name that still carries the size or curve,
            // unlike the RSA and ECDSA branches where the digest is dropped. The returned text is
            // a fixed literal, so its case can differ from the name given to the constant
            // ("gost3410-2012-256").
            return "GOST3410-2012-256";
        } else if (equals(GOST3410_2012_512)) {
            return "GOST3410-2012-512";
        } else if (equals(id_RSASSA_PSS)) {
            // PSS keeps its own name instead of collapsing to "RSA", so a caller testing for "RSA"
            // will not match an RSASSA-PSS OID and has to handle it separately.
            return "RSASSA-PSS";
        } else if (equals(id_ed25519)) {
            return "Ed25519";
        } else if (equals(id_ed448)) {
            return "Ed448";
        } else if (equals(ID_ML_DSA_44)) {
            return "ML-DSA-44";
        } else if (equals(ID_ML_DSA_65)) {
            return "ML-DSA-65";
        } else if (equals(ID_ML_DSA_87)) {
            return "ML-DSA-87";
        } else if (equals(ID_SLH_DSA_SHA2_128s)) {
            return "SLH-DSA-SHA2-128s";
        } else if (equals(ID_SLH_DSA_SHA2_128f)) {
            return "SLH-DSA-SHA2-128f";
        } else if (equals(ID_SLH_DSA_SHA2_192s)) {
            return "SLH-DSA-SHA2-192s";
        } else if (equals(ID_SLH_DSA_SHA2_192f)) {
            return "SLH-DSA-SHA2-192f";
        } else if (equals(ID_SLH_DSA_SHA2_256s)) {
            return "SLH-DSA-SHA2-256s";
        } else if (equals(ID_SLH_DSA_SHA2_256f)) {
            return "SLH-DSA-SHA2-256f";
        } else if (equals(ID_SLH_DSA_SHAKE_128s)) {
            return "SLH-DSA-SHAKE-128s";
        } else if (equals(ID_SLH_DSA_SHAKE_128f)) {
            return "SLH-DSA-SHAKE-128f";
        } else if (equals(ID_SLH_DSA_SHAKE_192s)) {
            return "SLH-DSA-SHAKE-192s";
        } else if (equals(ID_SLH_DSA_SHAKE_192f)) {
            return "SLH-DSA-SHAKE-192f";
        } else if (equals(ID_SLH_DSA_SHAKE_256s)) {
            return "SLH-DSA-SHAKE-256s";
        } else if (equals(ID_SLH_DSA_SHAKE_256f)) {
            return "SLH-DSA-SHAKE-256f";
        } else {
            // Unknown OIDs throw rather than return null. Any caller that probes an arbitrary OID
            // must catch IllegalArgumentException.
            throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
        }
    }
}
