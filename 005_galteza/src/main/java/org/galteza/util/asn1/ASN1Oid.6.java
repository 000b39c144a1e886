package org.galteza.util.asn1;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * An ASN.1 object identifier stored as its numeric arcs, with shared constants for the signature
 * algorithms it knows by name.
 */
public class ASN1Oid extends ASN1Object {

    private final int[] arcs;
    public static final ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
    public static final ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
    public static final ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
    public static final ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
    public static final ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11",
            "sha256WithRSAEncryption");
    public static final ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12",
            "sha384WithRSAEncryption");
    public static final ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13",
            "sha512WithRSAEncryption");
    public static final ASN1Oid SHA512_256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.16",
            "sha512-256WithRSAEncryption");
    public static final ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");
    public static final ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");
    public static final ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");
    public static final ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");
    public static final ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
    public static final ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");
    public static final ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");
    public static final ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");
    public static final ASN1Oid ID_ECDSAWITHSHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256");
    public static final ASN1Oid ID_ECDSAWITHSHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384");
    public static final ASN1Oid ID_ECDSAWITHSHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.3.12", "id-ecdsa-with-sha3-512");
    public static final ASN1Oid ID_SHA3_224WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.13",
            "id-rsassa-pkcs1-v1_5-with-sha3-224");
    public static final ASN1Oid ID_SHA3_256WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.14",
            "id-rsassa-pkcs1-v1_5-with-sha3-256");
    public static final ASN1Oid ID_SHA3_384WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.15",
            "id-rsassa-pkcs1-v1_5-with-sha3-384");
    public static final ASN1Oid ID_SHA3_512WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.16",
            "id-rsassa-pkcs1-v1_5-with-sha3-512");
    public static final ASN1Oid ID_ML_DSA_44 = new ASN1Oid("2.16.840.1.101.3.4.3.17", "id-ml-dsa-44");
    public static final ASN1Oid ID_ML_DSA_65 = new ASN1Oid("2.16.840.1.101.3.4.3.18", "id-ml-dsa-65");
    public static final ASN1Oid ID_ML_DSA_87 = new ASN1Oid("2.16.840.1.101.3.4.3.19", "id-ml-dsa-87");
    public static final ASN1Oid ID_SLH_DSA_SHA2_128s = new ASN1Oid("2.16.840.1.101.3.4.3.20", "id-slh-dsa-sha2-128s");
    public static final ASN1Oid ID_SLH_DSA_SHA2_128f = new ASN1Oid("2.16.840.1.101.3.4.3.21", "id-slh-dsa-sha2-128f");
    private static Class<?> classRef;

    /**
     * Maps a signature algorithm name, optionally split into a digest in parameters, plus an
     * optional key spec, to one of the OID constants. Name must be non-null, since it is
     * dereferenced on every path. Returns a constant, or else a parsed dotted OID, and throws
     * NoSuchAlgorithmException when neither applies.
     */
    public static ASN1Oid fromSignatureAlgorithmName(String name, String parameters, java.security.spec.AlgorithmParameterSpec spec) throws java.security.NoSuchAlgorithmException {
        String fullName = name;
        if (parameters != null) {
            // Rebuilds the combined form so later matches see one string, e.g. name "RSA" with
            // parameters "SHA256" gives "SHA256withRSA".
            fullName = parameters + "with" + name;
        } else if (fullName.indexOf("with") > 0) {
            String digest = fullName.substring(0, fullName.indexOf("with"));
            name = fullName.substring(fullName.indexOf("with") + 4);
        }
        if (name.toLowerCase().equals("ecdsa")) {
            name="EC";
            // Drops the trailing "DSA" so ECDSA names match the "...withEC" entries, e.g.
            // "SHA256withECDSA" becomes "SHA256withEC".
            fullName = fullName.substring(0, fullName.length()-3);
        }

        String specname = null;
        if (spec != null) {
            // Fallback label for specs without a getName method.
            specname = spec.toString();
            // Use getName() where the spec has one (e.g. NamedParameterSpec), looked up reflectively
            try {
                // Any failure here, including a missing method or a non-String result, is
                // swallowed and the toString value is kept.
                specname = (String) spec.getClass().getMethod("getName").invoke(spec);
            } catch (Throwable e) {}
            // Normalises separators and case so a spec name like "ML_DSA_44" matches "ml-dsa-44"
            // below.
            specname = specname.replace('_', '-').toLowerCase();
        }

        // Algorithms identified by key type alone are tested first, by bare name or by a substring
        // of the spec name. A matching spec therefore wins over any digest given in name or
        // parameters.
        if (name.equalsIgnoreCase("Ed25519") || (specname != null && specname.contains("ed25519"))) {
            return id_ed25519;
        } else if (name.equalsIgnoreCase("Ed448") || (specname != null && specname.contains("ed448"))) {
            return id_ed448;
        } else if (name.equalsIgnoreCase("ML-DSA-44") || (specname != null && specname.contains("ml-dsa-44"))) {
            return ASN1Oid.ID_ML_DSA_44;
        } else if (name.equalsIgnoreCase("ML-DSA-65") || (specname != null && specname.contains("ml-dsa-65"))) {
            return ASN1Oid.ID_ML_DSA_65;
        } else if (name.equalsIgnoreCase("ML-DSA-87") || (specname != null && specname.contains("ml-dsa-87"))) {
            return ASN1Oid.ID_ML_DSA_87;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-128f") || (specname != null && specname.contains("slh-dsa-sha2-128f"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_128f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-128s") || (specname != null && specname.contains("slh-dsa-sha2-128s"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_128s;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-192f") || (specname != null && specname.contains("slh-dsa-sha2-192f"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_192f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-192s") || (specname != null && specname.contains("slh-dsa-sha2-192s"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_192s;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-256f") || (specname != null && specname.contains("slh-dsa-sha2-256f"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_256f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHA2-256s") || (specname != null && specname.contains("slh-dsa-sha2-256s"))) {
            return ASN1Oid.ID_SLH_DSA_SHA2_256s;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-128f") || (specname != null && specname.contains("slh-dsa-shake-128f"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_128f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-128s") || (specname != null && specname.contains("slh-dsa-shake-128s"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_128s;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-192f") || (specname != null && specname.contains("slh-dsa-shake-192f"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_192f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-192s") || (specname != null && specname.contains("slh-dsa-shake-192s"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_192s;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-256f") || (specname != null && specname.contains("slh-dsa-shake-256f"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_256f;
        } else if (name.equalsIgnoreCase("SLH-DSA-SHAKE-256s") || (specname != null && specname.contains("slh-dsa-shake-256s"))) {
            return ASN1Oid.ID_SLH_DSA_SHAKE_256s;
        } else if (fullName.equalsIgnoreCase("MD5withRSA")) {
            return MD5WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("MD2withRSA")) {
            return md2WithRSAEncryption;
        } else if (fullName.equalsIgnoreCase("MD4withRSA")) {
            return md4WithRSAEncryption;
        } else if (fullName.equalsIgnoreCase("RIPEMD160withRSA")) {
            return ripemd160WithRSAEncryption;
        } else if (fullName.equalsIgnoreCase("SHA1withRSA") || fullName.equalsIgnoreCase("SHA-1withRSA")) {
            return SHA1WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA256withRSA") || fullName.equalsIgnoreCase("SHA-256withRSA")) {
            return SHA256WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA384withRSA") || fullName.equalsIgnoreCase("SHA-384withRSA")) {
            return SHA384WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA512withRSA") || fullName.equalsIgnoreCase("SHA-512withRSA")) {
            return SHA512WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA512/224withRSA") || fullName.equalsIgnoreCase("SHA-512/224withRSA")) {
            return SHA512_256WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA512/256withRSA") || fullName.equalsIgnoreCase("SHA-512/256withRSA")) {
            return SHA512_256WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA3-224withRSA")) {
            return ASN1Oid.ID_SHA3_224WITHRSA;
        } else if (fullName.equalsIgnoreCase("SHA3-256withRSA")) {
            return ASN1Oid.ID_SHA3_256WITHRSA;
        } else if (fullName.equalsIgnoreCase("SHA3-384withRSA")) {
            return ASN1Oid.ID_SHA3_384WITHRSA;
        } else if (fullName.equalsIgnoreCase("SHA3-512withRSA")) {
            return ASN1Oid.ID_SHA3_512WITHRSA;
        } else if (fullName.equalsIgnoreCase("SHA1withEC") || fullName.equalsIgnoreCase("SHA-1withEC")) {
            return ID_ECDSA_WITH_SHA1;
        } else if (fullName.equalsIgnoreCase("SHA256withEC") || fullName.equalsIgnoreCase("SHA-256withEC")) {
            return ID_ECDSAWITHSHA256;
        } else if (fullName.equalsIgnoreCase("SHA384withEC") || fullName.equalsIgnoreCase("SHA-384withEC")) {
            return ID_ECDSAWITHSHA384;
        } else if (fullName.equalsIgnoreCase("SHA512withEC") || fullName.equalsIgnoreCase("SHA-512withEC")) {
            return ID_ECDSAWITHSHA512;
        } else if (fullName.equalsIgnoreCase("SHA3-256withEC") || fullName.equalsIgnoreCase("SHA3-256withEC")) {
            return ID_ECDSAWITHSHA3_256;
        } else if (fullName.equalsIgnoreCase("SHA3-384withEC") || fullName.equalsIgnoreCase("SHA3-384withEC")) {
            return ID_ECDSAWITHSHA3_384;
        } else if (fullName.equalsIgnoreCase("SHA3-512withEC") || fullName.equalsIgnoreCase("SHA3-512withEC")) {
            return ID_ECDSAWITHSHA3_512;
        } else if (fullName.equalsIgnoreCase("SHAKE256withEC") || fullName.equalsIgnoreCase("SHAKE-256withEC")) {
            return id_ecdsa_with_shake256;
        } else {
            try {
                // Unrecognised names are tried as a dotted OID string, so a caller may pass
                // "1.2.840.113549.1.1.11" directly.
                return new ASN1Oid(fullName).canonical();
            } catch (Exception e) {
                // Any exception from parsing or canonical() is reported as an unknown algorithm,
                // quoting fullName rather than the original name argument.
                throw new java.security.NoSuchAlgorithmException("Unknown signature algorithm name \"" + fullName + "\"");

            }
        }
    }

}
