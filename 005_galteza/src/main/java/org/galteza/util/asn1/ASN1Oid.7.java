package org.galteza.util.asn1;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * <p>A class encapsulating an <b>OID</b> (Object Identifier), used in ASN1 to name objects.</p>
 * <p>It is conceptually similar to the Java {@link Class} in that it is a unique identifier
 * naming an codified concept in the world. OIDs can be used to uniquely identify different
 * algorithms or attributes, or to act as namespaces for other values. An OID is usually
 * represented as a list of integers separated by dots, like "1.2.840.1". Each component
 * of the integer is a "sub-OID", or node of the OID; an OID is a list of zero or more
 * sub-OIDs.
 * </p>
 */
public class ASN1Oid extends ASN1Object {
    private final int[] arcs;

    /* Named elliptic curve OIDs */

    public static final ASN1Oid prime256v1 = new ASN1Oid("1.2.840.10045.3.1.7", "prime256v1");
    public static final ASN1Oid secp224r1 = new ASN1Oid("1.3.132.0.33", "secp224r1");
    public static final ASN1Oid ansip384r1 = new ASN1Oid("1.3.132.0.34", "ansip384r1");
    public static final ASN1Oid ansip521r1 = new ASN1Oid("1.3.132.0.35", "ansip521r1");
    public static final ASN1Oid brainpoolP256r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1");
    public static final ASN1Oid brainpoolP384r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1");
    public static final ASN1Oid brainpoolP512r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1");

    // Key and parameter classes looked up by reflection, void.class where not available
    private static Class<?> edECKeyClass;
    private static Class<?> asymmetricKeyClass;
    private static Class<?> mldsaKeyClass;
    private static Class<?> slhdsaKeyClass;
    private static Class<?> namedParameterSpecClass;

    /**
     * Return the ASN1Oid for the named elliptic curve. A name that is not recognised
     * is parsed as a dotted OID and its canonical instance returned.
     */
    public static ASN1Oid fromCurveName(String name) throws NoSuchAlgorithmException {
        // Matching ignores case, and both naming schemes for a curve return the same constant. A
        // null name throws here, before the try below.
        if (name.equalsIgnoreCase("secp256r1")) return ASN1Oid.prime256v1;
        if (name.equalsIgnoreCase("prime256v1")) return ASN1Oid.prime256v1;
        if (name.equalsIgnoreCase("secp384r1")) return ASN1Oid.ansip384r1;
        if (name.equalsIgnoreCase("ansip384r1")) return ASN1Oid.ansip384r1;
        if (name.equalsIgnoreCase("secp521r1")) return ASN1Oid.ansip521r1;
        if (name.equalsIgnoreCase("ansip521r1")) return ASN1Oid.ansip521r1;
        if (name.equalsIgnoreCase("secp224r1")) return ASN1Oid.secp224r1;
        if (name.equalsIgnoreCase("ansip224r1")) return ASN1Oid.secp224r1;
        if (name.equalsIgnoreCase("brainpoolP256r1")) return ASN1Oid.brainpoolP256r1;
        if (name.equalsIgnoreCase("brainpoolP384r1")) return ASN1Oid.brainpoolP384r1;
        if (name.equalsIgnoreCase("brainpoolP512r1")) return ASN1Oid.brainpoolP512r1;
        try {
            // Any failure to parse or resolve the name is reported as NoSuchAlgorithmException.
            return new ASN1Oid(name).canonical();
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unknown curve name \""+name+"\"");
        }
    }

    /**
     * Builds a JCA signature name from the two OIDs. A digest named "SHA-256" with "ECDSA" gives
     * "SHA256withECDSA". PSS, EdDSA and SLH-DSA-SHA names already fix the digest, so they are
     * returned alone.
     */
    public static String toSignatureAlgorithmName(final ASN1Oid digest, final ASN1Oid signature) throws NoSuchAlgorithmException {
        String digestname = digest.toDigestName();
        String keyasymmetric = signature.toEncryptionName();
        String name =
            keyasymmetric.equals("RSASSA-PSS") ? keyasymmetric :
            keyasymmetric.equals("Ed25519") ? keyasymmetric : 
            keyasymmetric.equals("Ed448") ? keyasymmetric :
            keyasymmetric.startsWith("SLH-DSA-SHA") ? keyasymmetric :
            digestname.equals(keyasymmetric) ? digestname :
            (digestname.startsWith("SHA-") ? "SHA"+digestname.substring(4) : digestname) + "with" + keyasymmetric;
        return name;
    }

    /**
     * Obtain an AlgorithmParameterSpec for the key. May fail and
     * return null with some uncommon keys.
     */
    public static AlgorithmParameterSpec getAlgorithmParameters(final Key key) {
        try {
            // These classes may not be present, so they are looked up via reflection on first run only - afterwards the cached versions are used.
            synchronized (ASN1Oid.class) {
                if (edECKeyClass == null) {
                    Class<?> c = void.class;
                    try { c = Class.forName("java.security.interfaces.EdECKey"); } catch (Throwable t) { }
                    edECKeyClass = c;
                    Class<?> c1 = void.class;
                    try { c1 = Class.forName("java.security.AsymmetricKey"); } catch (Throwable t) { }
                    asymmetricKeyClass = c1;
                    Class<?> c2 = void.class;
                    try { c2 = Class.forName("org.bouncycastle.jcajce.interfaces.MLDSAKey"); } catch (Throwable t) { }
                    mldsaKeyClass = c2;
                    try { c2 = Class.forName("org.bouncycastle.jcajce.interfaces.SLHDSAKey"); } catch (Throwable t) { }
                    slhdsaKeyClass = c2;
                    Class<?> c3 = void.class;
                    try { c3 = Class.forName("java.security.spec.NamedParameterSpec"); } catch (Throwable t) { }
                    namedParameterSpecClass = c3;
                }
            }

            Object parameterSpec = null;
            // The checks run in this order and the first non-null spec wins. The methods are
            // called by reflection so this compiles and runs where the interfaces are absent.
            if (parameterSpec == null && edECKeyClass.isAssignableFrom(key.getClass())) {
                parameterSpec = edECKeyClass.getMethod("getParams").invoke(key); // Equiv to ((EdECKey)key).getParams()
            }
            if (parameterSpec == null && asymmetricKeyClass.isAssignableFrom(key.getClass())) {
                parameterSpec = asymmetricKeyClass.getMethod("getParams").invoke(key); // not in Java 8
            }
            if (parameterSpec == null && mldsaKeyClass.isAssignableFrom(key.getClass())) {
                parameterSpec = mldsaKeyClass.getMethod("getParameterSpec").invoke(key);
            }
            if (parameterSpec == null && slhdsaKeyClass.isAssignableFrom(key.getClass())) {
                parameterSpec = slhdsaKeyClass.getMethod("getParameterSpec").invoke(key);
            }
            if (parameterSpec != null) {
                String name = null;
                try {
                    name = (String) parameterSpec.getClass().getMethod("getName").invoke(parameterSpec);
                } catch (Throwable t) { }
                
                // The key's spec is swapped for the public constant of the same class with the
                // same getName(), such as NamedParameterSpec.ED25519, so callers get the shared
                // constant rather than the key's own instance.
                for (Field f : parameterSpec.getClass().getFields()) {
                    Object v = f.get(null); 
                    if (parameterSpec.getClass().isAssignableFrom(v.getClass()) && name.equals((String)parameterSpec.getClass().getMethod("getName").invoke(v)))
                        return (AlgorithmParameterSpec) f.get(null);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }

        // Null is returned when the key matches none of the types, has no parameters, or has no
        // matching constant. Any exception raised above is printed and also ends here.
        return null;
    }
}
