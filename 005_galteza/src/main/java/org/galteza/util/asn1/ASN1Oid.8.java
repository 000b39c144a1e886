package org.galteza.util.asn1;

/**
 * <p>An ASN1 Object Identifier (OID). Internally the OID is stored as an array of arcs.</p>
 */
public class ASN1Oid extends ASN1Object {

    /**
     * Arcs of the identifier in order, one int per dotted component; final, so the array reference
     * is fixed once constructed.
     */
    private final int[] arcs;
    
    /**
     * These constants are built during class initialisation in declaration order. Each one added
     * here must also be added to isKnownAlgorithm, or that method returns false for it.
     */
    public static final ASN1Oid RSAENCRYPTION              = new ASN1Oid("1.2.840.113549.1.1.1","rsaEncryption");
    public static final ASN1Oid md2WithRSAEncryption       = new ASN1Oid("1.2.840.113549.1.1.2","md2WithRSAEncryption");
    public static final ASN1Oid md4WithRSAEncryption       = new ASN1Oid("1.2.840.113549.1.1.3","md4WithRSAEncryption");
    public static final ASN1Oid MD5WITHRSAENCRYPTION       = new ASN1Oid("1.2.840.113549.1.1.4","md5WithRSAEncryption");
    public static final ASN1Oid SHA1WITHRSAENCRYPTION      = new ASN1Oid("1.2.840.113549.1.1.5","sha1WithRSAEncryption");
    public static final ASN1Oid SHA256WITHRSAENCRYPTION    = new ASN1Oid("1.2.840.113549.1.1.11","sha256WithRSAEncryption");
    public static final ASN1Oid SHA384WITHRSAENCRYPTION    = new ASN1Oid("1.2.840.113549.1.1.12","sha384WithRSAEncryption");
    public static final ASN1Oid SHA512WITHRSAENCRYPTION    = new ASN1Oid("1.2.840.113549.1.1.13","sha512WithRSAEncryption");
    public static final ASN1Oid sha224WithRSAEncryption    = new ASN1Oid("1.2.840.113549.1.1.14","sha224WithRSAEncryption");
    public static final ASN1Oid SHA512_224WITHRSAENCRYPTION= new ASN1Oid("1.2.840.113549.1.1.15","sha512-224WithRSAEncryption");
    public static final ASN1Oid SHA512_256WITHRSAENCRYPTION= new ASN1Oid("1.2.840.113549.1.1.16","sha512-256WithRSAEncryption");
    public static final ASN1Oid MD2                        = new ASN1Oid("1.2.840.113549.2.2","md2");
    public static final ASN1Oid MD4                        = new ASN1Oid("1.2.840.113549.2.4","md4");
    public static final ASN1Oid MD5                        = new ASN1Oid("1.2.840.113549.2.5","md5");
    public static final ASN1Oid ID_SHA1                    = new ASN1Oid("1.3.14.3.2.26","id_SHA1");
    public static final ASN1Oid RIPEMD160                  = new ASN1Oid("1.3.36.3.2.1","ripemd160");
    public static final ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2","ripemd160WithRSAEncryption");
    public static final ASN1Oid ID_SHA256                  = new ASN1Oid("2.16.840.1.101.3.4.2.1","id_sha256");
    public static final ASN1Oid ID_SHA384                  = new ASN1Oid("2.16.840.1.101.3.4.2.2","id_sha384");
    public static final ASN1Oid ID_SHA512                  = new ASN1Oid("2.16.840.1.101.3.4.2.3","id_sha512");
    public static final ASN1Oid id_sha224                  = new ASN1Oid("2.16.840.1.101.3.4.2.4","id_sha224");
    public static final ASN1Oid ID_SHA512_224              = new ASN1Oid("2.16.840.1.101.3.4.2.5","id_sha512/224");
    public static final ASN1Oid ID_SHA512_256              = new ASN1Oid("2.16.840.1.101.3.4.2.6","id_sha512/256");
    public static final ASN1Oid ID_SHA3_224                = new ASN1Oid("2.16.840.1.101.3.4.2.7","id-sha3-224");
    public static final ASN1Oid ID_SHA3_256                = new ASN1Oid("2.16.840.1.101.3.4.2.8","id-sha3-256");
    public static final ASN1Oid ID_SHA3_384                = new ASN1Oid("2.16.840.1.101.3.4.2.9","id-sha3-384");
    public static final ASN1Oid ID_SHA3_512                = new ASN1Oid("2.16.840.1.101.3.4.2.10","id-sha3-512");
    public static final ASN1Oid ID_SHA3_224WITHRSA         = new ASN1Oid("2.16.840.1.101.3.4.3.13","id-rsassa-pkcs1-v1_5-with-sha3-224");
    public static final ASN1Oid ID_SHA3_256WITHRSA         = new ASN1Oid("2.16.840.1.101.3.4.3.14","id-rsassa-pkcs1-v1_5-with-sha3-256");
    public static final ASN1Oid ID_SHA3_384WITHRSA         = new ASN1Oid("2.16.840.1.101.3.4.3.15","id-rsassa-pkcs1-v1_5-with-sha3-384");
    public static final ASN1Oid ID_SHA3_512WITHRSA         = new ASN1Oid("2.16.840.1.101.3.4.3.16","id-rsassa-pkcs1-v1_5-with-sha3-512");

    /**
     * Returns true if the OID is one of the digest or RSA signature algorithms defined above.
     */
    static boolean isKnownAlgorithm(ASN1Oid oid) {
        // Calls equals on the argument, so a null oid throws NullPointerException rather than
        // returning false. The list covers every constant declared above: the plain digests, RSA
        // encryption, and the RSA signature variants, including SHA-3. The order of the tests does
        // not change the result.
        return oid.equals(RSAENCRYPTION) || oid.equals(MD2) || oid.equals(MD4) || oid.equals(MD5) 
            || oid.equals(RIPEMD160) || oid.equals(ID_SHA1) || oid.equals(id_sha224) || oid.equals(ID_SHA256)
            || oid.equals(ID_SHA384) || oid.equals(ID_SHA512) || oid.equals(ID_SHA512_224) || oid.equals(ID_SHA512_256)
            || oid.equals(ID_SHA3_224) || oid.equals(ID_SHA3_256) || oid.equals(ID_SHA3_384) || oid.equals(ID_SHA3_512)
            || oid.equals(SHA1WITHRSAENCRYPTION) || oid.equals(sha224WithRSAEncryption) || oid.equals(SHA256WITHRSAENCRYPTION)
            || oid.equals(SHA384WITHRSAENCRYPTION) || oid.equals(SHA512WITHRSAENCRYPTION)|| oid.equals(SHA512_224WITHRSAENCRYPTION)
            || oid.equals(SHA512_256WITHRSAENCRYPTION) || oid.equals(md2WithRSAEncryption) || oid.equals(md4WithRSAEncryption) 
            || oid.equals(ripemd160WithRSAEncryption) || oid.equals(MD5WITHRSAENCRYPTION) || oid.equals(ID_SHA3_224WITHRSA)
            || oid.equals(ID_SHA3_256WITHRSA) || oid.equals(ID_SHA3_384WITHRSA) || oid.equals(ID_SHA3_512WITHRSA);
    }

    private static Class<?> cachedClass;

    /**
     * Returns the given Throwable unchanged, null included; it neither wraps nor records it.
     */
    private static Throwable passThrough(Throwable e) {
        return e;
    }
    
}
