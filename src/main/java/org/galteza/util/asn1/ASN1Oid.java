/*
 * Models an ASN.1 object identifier as an array of integer arcs with an optional display name. It
 * converts that value to and from dotted strings, DER content bytes and the algorithm names the
 * Java security APIs use. Values come in through the public constructors, through the private
 * named constructor that builds the table of public constants, or through parse, which decodes
 * base-128 content; contentLength and writeContent produce the matching bytes for output. Equality
 * and hashing look only at the arcs, so a parsed or string-built OID equals the matching constant,
 * and canonical swaps it for that shared constant. The name-mapping methods are chains of equals
 * tests against the constants, and getAlgorithmParameters fills shared static class references
 * once under the class lock.
 */
package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.Key;

/**
 * Representation of an ASN1 object identifier.
 */
public class ASN1Oid extends ASN1Object {

    private static Class<?> cachedClass;
    private static final long serialVersionUID = -8391450785045990808L;
    /**
     * Arc values in order; arcs[0] decides between the absolute and relative encodings. The array
     * is cloned on the way in from the public int[] constructor and on the way out of get, so no
     * caller holds a reference to it. That lets equals, hashCode and canonical compare it
     * directly.
     */
    private final int[] arcs;
    /**
     * Display name returned by toString and accepted by equals(String). Only the private
     * constructor sets it, so instances from the public constructors and from parse carry null and
     * print in dotted form.
     */
    private final String name;

    /**
     * Create a new Oid from its value
     * @param arcs the OID digits
     */
    public ASN1Oid(int[] arcs) {
        // Cloning keeps a later change to the caller's array from altering this OID or its hash. A
        // zero-length array is not rejected here, but getType, contentLength and writeContent all
        // read arcs[0].
        this.arcs = arcs.clone();
        // Unnamed, so toString falls back to toNumericString.
        this.name = null;
    }

    /**
     * Create a new Oid from a String of the format "2.5.4.3"
     * @param oidvalue the String to create the OID from
     */
    public ASN1Oid(String oidvalue) {
        // Delegates with a null name, so an OID parsed from a string prints in dotted form even
        // when it equals a named constant; canonical returns the named instance.
        this(oidvalue, null);
    }

    /**
     * Return the public constant of this class with the same value as this OID,
     * or this OID if there is none.
     * 
     * @return the matching constant, or this OID
     */
    public ASN1Oid canonical() {
        try {
            for (Field field : ASN1Oid.class.getDeclaredFields()) {
                // Only public static final fields qualify, which excludes the private static Class
                // references and serialVersionUID before field.get is called.
                if (Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                    // A null receiver is allowed because the field is static; fields of other
                    // types are filtered out by the instanceof test below.
                    Object o = field.get(null);
                    // Arrays.equals compares length and every element, so a longer OID that shares
                    // a prefix, such as AnyPolicy against CertificatePolicies, never matches.
                    if (o instanceof ASN1Oid && Arrays.equals(((ASN1Oid)o).arcs,this.arcs)) {
                        return (ASN1Oid) o;
                    }
                }
            }
        } catch (RuntimeException e) {
        } catch (IllegalAccessException e) { }
        // Reached when no constant matches or reflection throws, so the result is never null and
        // at worst is this same unnamed instance.
        return this;
    }

    /**
     * Parses a dotted decimal string in two passes: the first counts dots to size the array, the
     * second accumulates digits into n and stores n at each dot. Only ASCII digits and single dots
     * between digits are accepted. A null or empty string, a leading dot, two dots in a row, a
     * trailing dot or any other character raises IllegalArgumentException. Leading zeros do not
     * change the value, so "01.02" yields the same arcs as "1.2".
     */
    private ASN1Oid(String oidvalue, String name) {
        if (oidvalue == null || oidvalue.length() == 0) {
            // The message spells out null or the empty literal so the two cases can be told apart.
            throw new IllegalArgumentException("Illegal OID " + ((oidvalue == null) ? "null" : "\"\""));
        }
        // segs counts dots, n is the arc being built and outpos the next free slot in arcs.
        int segs=0, n=0, outpos=0;
        // A well-formed string with k dots holds k+1 arcs, which is the size the array takes;
        // malformed input throws in the second loop.
        for (int i=0;i<oidvalue.length();i++) {
            if (oidvalue.charAt(i)=='.') {
                segs++;
            }
        }
        this.arcs = new int[segs+1];
        // started is true once at least one digit has been read for the current arc, and only then
        // may a dot end the arc; a dot with started false falls through to the error branch.
        boolean started = false;
        for (int i=0;i<oidvalue.length();i++) {
            char c = oidvalue.charAt(i);
            // The i != length-1 test sends a final dot to the branches below, where it fails as a
            // non-digit, so "2.5." is rejected instead of yielding an extra arc of 0.
            if (started && c=='.' && i != oidvalue.length()-1) {
                arcs[outpos++] = n;
                n = 0;
                started = false;
            } else if (c >= '0' && c <= '9') {
                // Decimal accumulation: reading "840" gives 8, then 84, then 840.
                n = n*10 + (c - '0');
                started = true;
            } else {
                throw new IllegalArgumentException("Illegal OID \""+oidvalue+"\"");
            }
        }
        arcs[outpos] = n;
        this.name = name;
    }

    /**
     * TYPE_OID and TYPE_RELATIVEOID come from ASN1Object. The result is worked out from arcs[0] on
     * each call, so an instance keeps no record of the tag it was parsed under.
     */
    @Override
    public int getType() {
        // A first arc of 0, 1 or 2 selects the absolute form, and that choice also decides how
        // contentLength and writeContent treat the first two arcs.
        return arcs[0] < 3 ? TYPE_OID : TYPE_RELATIVEOID;
    }

    /**
     * Counts the base-128 bytes writeContent will emit and must stay in step with it. Each byte
     * carries 7 value bits, so values up to 127 take one byte, up to 16383 two, up to 2097151
     * three, and anything larger four. For 2.16.840 the packed first value is 2*40+16 = 96, one
     * byte, and 840 takes two, so the length is 3.
     */
    @Override
    int contentLength() {
        int len = 0, startint;
        // For the absolute form, one value carries the first two arcs, so counting starts at the
        // second arc, which stands for both.
        if (arcs[0] < 3) {
            // Starting at index 1 makes the loop see one value for the first two arcs; arcs[0] is
            // only read through that packed value.
            startint = 1;
        } else {
            // A relative OID encodes every arc on its own, so 5.4.3 takes three values of one byte
            // each.
            startint = 0;
        }
        for (int i=startint;i<arcs.length;i++) {
            // When i is 1 in the absolute form, the packed first value is measured instead of
            // arcs[1] alone, because that is the number that reaches the output.
            int arc = (i == 1 && arcs[0] < 3) ? arcs[0]*40 + arcs[1] : arcs[i];
            if (arc < 128) {
                len += 1;
            } else if (arc < 16384) {
                len += 2;
            } else if (arc < 2097152) {
                len += 3;
            } else {
                // Four bytes hold 28 value bits, matching the at most four bytes writeContent
                // writes for one value.
                len += 4;
            }
        }
        return len;
    }

    /**
     * Uses the same 31-multiplier fold that Arrays.hashCode uses for an int array. It depends only
     * on the arcs, as equals against another ASN1Oid does, and ignores the name. For 1.2 it gives
     * 31*(31*1+1)+2 = 994.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        for (int i=0;i < arcs.length; i++) {
            hash = 31 * hash + arcs[i];
        }
        return hash;
    }

    /**
     * Writes each value most significant 7-bit group first and sets the 0x80 continuation bit on
     * every byte but the last. The nested tests emit exactly as many leading groups as
     * contentLength counted. For 840 it writes 0x86 (840>>7 = 6, plus the flag) and then 0x48 (840
     * & 0x7F = 72).
     */
    @Override
    void writeContent(OutputStream out) throws IOException {
        int startint;
        // The absolute form needs at least two arcs, because the first value is arcs[0]*40+arcs[1]:
        // 1.2 gives 42 and 2.5 gives 85.
        if (arcs[0] < 3) {
            startint = 1;
        } else {
            startint = 0;
        }
        // For a one-arc absolute OID such as {1} the loop body never runs, so no content bytes are
        // written, and contentLength likewise returns 0.
        for (int i=startint;i<arcs.length;i++) {
            // Same packing as contentLength, so the bytes written match the length announced for
            // them.
            int arc = (i == 1 && arcs[0] < 3) ? arcs[0]*40 + arcs[1] : arcs[i];
            // The thresholds match contentLength: 127, 16383 and 2097151 are the largest values
            // that fit in one, two and three bytes.
            if (arc > 127) {
                if (arc > 16383) {
                    if (arc > 2097151) {
                        // Only values above 2097151 get this group, which holds bits 21 to 27 of
                        // the value.
                        out.write(0x80 | ((arc >> 21) & 0x7F));
                    }
                    out.write(0x80 | ((arc >> 14) & 0x7F));
                }
                out.write(0x80 | ((arc >> 7) & 0x7F));
            }
            // The final group carries no 0x80 flag, which is how a reader knows the value has
            // ended.
            out.write(arc & 0x7F);
        }
    }

    /**
     * Decodes len content bytes from in into arcs. Each value is built by shifting the running
     * total left 7 bits and adding the low 7 bits of each byte, until a byte with the high bit
     * clear ends it. The scratch array has len+1 slots because there can be no more values than
     * bytes and the absolute form starts one slot in. For tag 6 the bytes 0x88 0x37 give 8, then
     * 8*128+55 = 1079, which is split below into 2.999.
     */
    static ASN1Object parse(ASN1InputStream in, int len, int type)throws IOException  {
        // Tag 6 reads its first value into arcs[1]; it is split into the first two arcs below.
        int i = 0, j = type == TYPE_OID ? 1 : 0;
        int arcs[] = new int[len+1];
        while (i<len) {
            // i counts content bytes consumed against len and rises once for each readByte call.
            int x = in.readByte();
            i++;
            // The inner loop stops at the content boundary as well as on a clear high bit, so one
            // value never reads past len bytes.
            while (i < len && (x&0x80)==0x80) {
                // Each continuation byte adds its low 7 bits below the bits already gathered.
                arcs[j] = (arcs[j] << 7) + (x & 0x7F);
                x = in.readByte();
                i++;
            }
            // Here x is either the terminating byte or the last byte of the content; a set high
            // bit means the content ended partway through a value, which raises EOFException.
            if ((x&0x80)==0x80) {
                throw new EOFException();
            }
            // The terminating byte supplies the final 7 bits; 0x37 after 0x88 completes 1079 in
            // the example above.
            arcs[j] = (arcs[j] << 7) + (x & 0x7F);
            // j moves to the next slot only once a value is complete.
            j++;
        }
        if (type == TYPE_OID) {
            // Only tag 6 packs the first two arcs into one value as first*40+second: 42 gives 1 and
            // 2, 85 gives 2 and 5. Values of 80 or more belong under arc 2.
            int a = arcs[1];
            // a / 40 and a % 40 split values 0 to 79, for example 6 into 0.6 and 43 into 1.3; from
            // 80 upward the second arc is a - 80 and may be of any size.
            arcs[0] = a < 80 ? a / 40 : 2;
            arcs[1] = a < 80 ? a % 40 : a - 80;
        }
        // j is the number of slots filled, including the split first arc, so the copy trims the
        // unused tail of the len+1 scratch array.
        int[] oidarcs = new int[j];
        System.arraycopy(arcs, 0, oidarcs, 0, oidarcs.length);
        // The public constructor clones oidarcs again and leaves the name null; callers that want
        // the named constant can call canonical on the result.
        return new ASN1Oid(oidarcs);
    }

    /**
     * Return this OID as an array of integers
     * @return the OID as an array of integers
     */
    public int[] get() {
        // Returns a copy so callers cannot change the arcs that equals and hashCode depend on.
        return arcs.clone();
    }

    /**
     * Return this OID's dotted numeric format
     * @return dotted numeric format, eg "1.2.840.113549.1.1.4"
     */
    public String toNumericString() {
        // Joins the arcs with dots in order, so {1, 2, 840} becomes "1.2.840"; for non-negative
        // arcs the result parses back to equal arcs through the String constructor.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<arcs.length;i++) {
            if (i!=0) sb.append('.');
            sb.append(Integer.toString(arcs[i]));
        }
        return sb.toString();
    }

    /**
     * Returns this OIDs name, or numeric format if there is no name.
     * @return the OIDs String representation
     */
    @Override
    public String toString() {
        // Named constants print their name, for example COMMONNAME prints commonName, while every
        // other instance prints dotted digits.
        return name == null ? toNumericString() : name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ASN1Oid) {
            return Arrays.equals(this.arcs, ((ASN1Oid)o).arcs);
        } else if (o instanceof String) {
            return o.equals(name) || o.equals(toNumericString());
        }
        // Any other type, and null, is unequal because instanceof fails for both.
        return false;
    }

    /** OID "1.2.643.7.1.1.1.2" - GOST3410-2012-256 */
    public final static ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2", "gost3410-2012-256");

    /** OID "1.2.643.7.1.1.1.3" - GOST3410-2012-512 */
    public final static ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3", "gost3410-2012-512");

    /** OID "1.2.643.7.1.1.2.2" - GOST3411-2012-256 */
    public final static ASN1Oid GOST3411_2012_256 = new ASN1Oid("1.2.643.7.1.1.2.2", "gost3411-2012-256");

    /** OID "1.2.643.7.1.1.2.3" - GOST3411-2012-512 */
    public final static ASN1Oid GOST3411_2012_512 = new ASN1Oid("1.2.643.7.1.1.2.3", "gost3411-2012-512");

    /** OID "1.2.840.113549.1.1.1" - rsaEncryption */
    public final static ASN1Oid RSAENCRYPTION =        new ASN1Oid("1.2.840.113549.1.1.1", "rsaEncryption");

    /** OID "1.2.840.113549.1.1.2" - md2WithRSAEncryption */
    public final static ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.3" - md4WithRSAEncryption */
    public final static ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.4" - md5WithRSAEncryption */
    public final static ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.5" - sha1WithRSAEncryption */
    public final static ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.7" - id_RSAES_OAEP */
    public final static ASN1Oid id_RSAES_OAEP = new ASN1Oid("1.2.840.113549.1.1.7");

    /** OID "1.2.840.113549.1.1.10" - id_RSASSA_PSS */
    public final static ASN1Oid id_RSASSA_PSS =        new ASN1Oid("1.2.840.113549.1.1.10");

    /** OID "1.2.840.113549.1.1.11" - SHA256 with RSA Encryption */
    public final static ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11","sha256WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.12" - SHA384 with RSA Encryption */
    public final static ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12","sha384WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.13" - SHA512 with RSA Encryption */
    public final static ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13","sha512WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.14" - SHA224 with RSA Encryption */
    public final static ASN1Oid sha224WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.14","sha224WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.15" - SHA-512/224 with RSA Encryption */
    public final static ASN1Oid SHA512_224WITHRSAENCRYPTION =   new ASN1Oid("1.2.840.113549.1.1.15","sha512-224WithRSAEncryption");

    /** OID "1.2.840.113549.1.1.16" - SHA-512/256 with RSA Encryption */
    public final static ASN1Oid SHA512_256WITHRSAENCRYPTION =   new ASN1Oid("1.2.840.113549.1.1.16","sha512-256WithRSAEncryption");

    /** OID "1.2.840.113549.3.7" - des_EDE3_CBC */
    public final static ASN1Oid DES_EDE3_CBC =         new ASN1Oid("1.2.840.113549.3.7", "des_EDE3_CBC");

    /** OID "1.2.840.113549.2.2" - md2 */
    public final static ASN1Oid MD2 =                  new ASN1Oid("1.2.840.113549.2.2", "md2");

    /** OID "1.2.840.113549.2.4" - md4 */
    public final static ASN1Oid MD4 =                  new ASN1Oid("1.2.840.113549.2.4", "md4");

    /** OID "1.2.840.113549.2.5" - md5 */
    public final static ASN1Oid MD5 =                  new ASN1Oid("1.2.840.113549.2.5", "md5");

    /** OID "1.2.840.113549.1.7.1" - data */
    public final static ASN1Oid DATA =                 new ASN1Oid("1.2.840.113549.1.7.1", "data");

    /** OID "1.2.840.113549.1.7.2" - signedData */
    public final static ASN1Oid SIGNEDDATA =           new ASN1Oid("1.2.840.113549.1.7.2", "signedData");

    /** OID "1.2.840.113549.1.7.3" - envelopedData */
    public final static ASN1Oid ENVELOPEDDATA =        new ASN1Oid("1.2.840.113549.1.7.3", "envelopedData");

    /** OID "1.2.840.113549.1.9.1" - pkcs_9_at_emailAddress */
    public final static ASN1Oid PKCS_9_AT_EMAILADDRESS = new ASN1Oid("1.2.840.113549.1.9.1", "pkcs_9_at_emailAddress");

    /** OID "1.2.840.113549.1.9.3" - pkcs_9_at_contentType */
    public final static ASN1Oid PKCS_9_AT_CONTENTTYPE = new ASN1Oid("1.2.840.113549.1.9.3", "pkcs_9_at_contentType");

    /** OID "1.2.840.113549.1.9.4" - pkcs_9_at_messageDigest */
    public final static ASN1Oid PKCS_9_AT_MESSAGEDIGEST = new ASN1Oid("1.2.840.113549.1.9.4", "pkcs_9_at_messageDigest");

    /** OID "1.2.840.113549.1.9.5" - id-signingTime */
    public final static ASN1Oid ID_SIGNINGTIME = new ASN1Oid("1.2.840.113549.1.9.5", "id-signingTime");

    /** OID "1.2.840.113549.1.9.16.1.4" - id-ct-TSTInfo */
    public final static ASN1Oid ID_CT_TSTINFO = new ASN1Oid("1.2.840.113549.1.9.16.1.4", "id_ct_TSTInfo");

    /** OID "1.2.840.113549.1.9.6" - id-countersignature */
    public final static ASN1Oid ID_COUNTERSIGNATURE = new ASN1Oid("1.2.840.113549.1.9.6", "id-countersignature");

    /** OID "1.2.840.113549.1.9.16.2.4" - id-aa-contentHint */
    public final static ASN1Oid ID_AA_CONTENTHINT = new ASN1Oid("1.2.840.113549.1.9.16.2.4", "id-aa-contentHint");

    /** OID "1.2.840.113549.1.9.16.2.12" - id-aa-signingCertificate */
    public final static ASN1Oid ID_AA_SIGNINGCERTIFICATE = new ASN1Oid("1.2.840.113549.1.9.16.2.12", "id-aa-signingCertificate");

    /** OID "1.2.840.113549.1.9.16.2.7" - id-aa-contentIdentifier */
    public final static ASN1Oid ID_AA_CONTENTIDENTIFIER = new ASN1Oid("1.2.840.113549.1.9.16.2.7", "id-aa-contentIdentifier");

    /** OID "1.2.840.113549.1.9.16.2.10" - id-aa-contentReference */
    public final static ASN1Oid ID_AA_CONTENTREFERENCE = new ASN1Oid("1.2.840.113549.1.9.16.2.10", "id-aa-contentReference");

    /** OID "1.2.840.113549.1.9.16.2.14" - id-aa-signatureTimeStampToken */
    public final static ASN1Oid ID_AA_SIGNATURETIMESTAMPTOKEN = new ASN1Oid("1.2.840.113549.1.9.16.2.14", "id-aa-signatureTimeStampToken");

    /** OID "1.2.840.113549.1.9.16.2.15" - id-aa-ets-sigPolicyId */
    public final static ASN1Oid ID_AA_SIGNATUREPOLICYID = new ASN1Oid("1.2.840.113549.1.9.16.2.15", "id-aa-ets-sigPolicyId");

    /** OID "1.2.840.113549.1.9.16.2.16" - id-aa-ets-commitmentType */
    public final static ASN1Oid ID_AA_ETS_COMMITMENTTYPE = new ASN1Oid("1.2.840.113549.1.9.16.2.16", "id-aa-ets-commitmentType");

    /** OID "1.2.840.113549.1.9.16.2.18" - id-aa-ets-signerAttr */
    public final static ASN1Oid ID_AA_ETS_SIGNERATTR = new ASN1Oid("1.2.840.113549.1.9.16.2.18", "id-aa-ets-signerAttr");

    /** OID "1.2.840.113549.1.9.16.2.20" - id-aa-ets-contentTimeStamp */
    public final static ASN1Oid ID_AA_ETS_CONTENTTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.20", "id-aa-ets-contentTimeStamp");

    /** OID "1.2.840.113549.1.9.16.2.21" - id-aa-ets-certificateRefs */
    public final static ASN1Oid ID_AA_ETS_CERTIFICATEREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.21", "id-aa-ets-certificateRefs");

    /** OID "1.2.840.113549.1.9.16.2.22" - id-aa-ets-revocationRefs */
    public final static ASN1Oid ID_AA_ETS_REVOCATIONREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.22", "id-aa-ets-revocationRefs");

    /** OID "1.2.840.113549.1.9.16.2.23" - id-aa-ets-certValues */
    public final static ASN1Oid ID_AA_ETS_CERTVALUES = new ASN1Oid("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");

    /** OID "1.2.840.113549.1.9.16.2.24" - id-aa-ets-revocationValues */
    public final static ASN1Oid ID_AA_ETS_REVOCATIONVALUES = new ASN1Oid("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");

    /** OID "1.2.840.113549.1.9.16.2.25" - id-aa-ets-escTimeStamp */
    public final static ASN1Oid ID_AA_ETS_ESCTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.25", "id-aa-ets-escTimeStamp");

    /** OID "1.2.840.113549.1.9.16.2.26" - id-aa-ets-certCRLTimestamp */
    public final static ASN1Oid ID_AA_ETS_CERTCRLTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.26", "id-aa-ets-certCRLTimestamp");

    /** OID "1.2.840.113549.1.9.16.2.27" - id-aa-ets-archiveTimestamp */
    public final static ASN1Oid ID_AA_ETS_ARCHIVETIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.27", "id-aa-ets-archiveTimestamp");

    /** OID "1.2.840.113549.1.9.16.2.44" - id-aa-attrCertificateRefs */
    public final static ASN1Oid ID_AA_ATTRCERTIFICATEREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.44", "id-aa-attrCertificateRefs");

    /** OID "1.2.840.113549.1.9.16.2.45" - id-aa-attrRevocationRefs */
    public final static ASN1Oid ID_AA_ATTRREVOCATIONREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.45", "id-aa-attrRevocationRefss");

    /** OID "1.2.840.113549.1.9.16.2.47" - id-aa-signingCertificateV2 */
    public final static ASN1Oid ID_AA_SIGNINGCERTIFICATEV2 = new ASN1Oid("1.2.840.113549.1.9.16.2.47", "id-aa-signingCertificateV2");

    /** OID "1.2.840.113549.1.9.16.2.48" - id_aa_ets_archiveTimeStampV2 */
    public final static ASN1Oid ID_AA_ETS_ARCHIVETIMESTAMPV2 = new ASN1Oid("1.2.840.113549.1.9.16.2.48", "id-aa-id-aa-ets-archiveTimestampV2");

    /** OID "1.2.840.113549.1.9.16.5.1" - id-spq-ets-url */
    public final static ASN1Oid id_spq_ets_url = new ASN1Oid("1.2.840.113549.1.9.16.5.1", "id-spq-ets-url");

    /** OID "1.2.840.113549.1.9.16.5.2" - id-spq-ets-unotice */
    public final static ASN1Oid id_spq_ets_unotice = new ASN1Oid("1.2.840.113549.1.9.16.5.2", "id-spq-ets-unotice");

    /** OID "2.5.4.3" - commonName */
    public final static ASN1Oid COMMONNAME =        new ASN1Oid("2.5.4.3",  "commonName");

    /** OID "2.5.4.4" - surname */
    public final static ASN1Oid SURNAME =           new ASN1Oid("2.5.4.4",  "surname");

    /** OID "2.5.4.5" - serialNumber */
    public final static ASN1Oid SERIALNUMBER =      new ASN1Oid("2.5.4.5",  "serialNumber");

    /** OID "2.5.4.6" - countryName */
    public final static ASN1Oid COUNTRYNAME =       new ASN1Oid("2.5.4.6",  "countryName");

    /** OID "2.5.4.7" - localityName */
    public final static ASN1Oid LOCALITYNAME =      new ASN1Oid("2.5.4.7",  "localityName");

    /** OID "2.5.4.8" - stateOrProvinceName */
    public final static ASN1Oid STATEORPROVINCENAME = new ASN1Oid("2.5.4.8",  "stateOrProvinceName");

    /** OID "2.5.4.9" - streetAddress */
    public final static ASN1Oid STREETADDRESS =     new ASN1Oid("2.5.4.9",  "streetAddress");

    /** OID "2.5.4.10" - organization */
    public final static ASN1Oid ORGANIZATION =      new ASN1Oid("2.5.4.10", "organization");

    /** OID "2.5.4.11" - organizationalUnitName */
    public final static ASN1Oid ORGANIZATIONALUNITNAME = new ASN1Oid("2.5.4.11", "organizationalUnitName");

    /** OID "2.5.4.12" - title */
    public final static ASN1Oid TITLE =             new ASN1Oid("2.5.4.12", "title");

    /** OID "2.5.4.13" - description */
    public final static ASN1Oid DESCRIPTION =       new ASN1Oid("2.5.4.13", "description");

    /** OID "1.3.14.3.2.26" - id_SHA1 */
    public final static ASN1Oid ID_SHA1 =           new ASN1Oid("1.3.14.3.2.26", "id_SHA1");

    /** OID "1.3.14.3.2.29" - sha1WithRSAEncryption_oiw */
    public final static ASN1Oid sha1WithRSAEncryption_oiw = new ASN1Oid("1.3.14.3.2.29", "id_SHA1");

    /** OID "1.3.36.3.2.1" - ripemd160 */
    public final static ASN1Oid RIPEMD160 =           new ASN1Oid("1.3.36.3.2.1", "ripemd160");

    /** OID "1.3.36.3.3.1.2" - ripemd160WithRSAEncryption */
    public final static ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");

    /** OID "2.5.8.1.1" */
    public final static ASN1Oid id_ea_rsa = new ASN1Oid("2.5.8.1.1");

    /** OID "1.3.6.1.5.5.7.48.2" - id_ad_caIssuers */
    public final static ASN1Oid id_ad_caIssuers = new ASN1Oid("1.3.6.1.5.5.7.48.2", "id_ad_caIssuers");

    /** OID "1.3.6.1.5.5.7.48.1" - id_ad_ocsp */
    public final static ASN1Oid id_ad_ocsp = new ASN1Oid("1.3.6.1.5.5.7.48.1", "id_ad_ocsp");

    /** OID "1.3.6.1.5.5.7.48.1.1" - id_ocsp_response */
    public final static ASN1Oid id_ocsp_response = new ASN1Oid("1.3.6.1.5.5.7.48.1.1", "id_ocsp_response");

    /** OID "1.3.6.1.5.5.7.48.1.5" - id-pkix-ocsp-nocheck */
    public final static ASN1Oid id_pkix_ocsp_nocheck = new ASN1Oid("1.3.6.1.5.5.7.48.1.5", "id-pkix-ocsp-nocheck");

    /** OID "1.3.6.1.5.5.7.2.1" - id-qt-cps */
    public final static ASN1Oid id_qt_cps = new ASN1Oid("1.3.6.1.5.5.7.2.1", "id-qt-cps");

    /** OID "1.3.6.1.5.5.7.2.2" - id-qt-unotice */
    public final static ASN1Oid id_qt_unotice = new ASN1Oid("1.3.6.1.5.5.7.2.2", "id-qt-unotice");

    /** OID "1.3.6.1.5.5.7.1.1" - id-pe-authorityInfoAccess */
    public final static ASN1Oid id_pe_authorityInfoAccess = new ASN1Oid("1.3.6.1.5.5.7.1.1", "id-pe-authorityInfoAccess");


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
     * Certificate extension identifiers under 2.5.29. Each is built by the private constructor, so
     * the string given is what toString prints and what equals(String) accepts, and canonical can
     * return it for a parsed copy.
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
    public final static ASN1Oid CRLNumber = new ASN1Oid("2.5.29.20", "CRLNumber"); // {id-ce 20}
    public final static ASN1Oid ReasonCode = new ASN1Oid("2.5.29.21", "ReasonCode"); // {id-ce 21}
    /**
     * CRL entry and CRL extension identifiers share the 2.5.29 arc with the certificate
     * extensions, and nothing in this class treats the two groups differently.
     */
    public final static ASN1Oid InstructionCode = new ASN1Oid("2.5.29.23", "InstructionCode");
    public final static ASN1Oid InvalidityDate = new ASN1Oid("2.5.29.24", "InvalidityDate");
    public final static ASN1Oid DeltaCRLIndicator = new ASN1Oid("2.5.29.27", "DeltaCRLIndicator");
    public final static ASN1Oid IssuingDistributionPoint = new ASN1Oid("2.5.29.28", "IssuingDistributionPoint");
    public final static ASN1Oid CertificateIssuer = new ASN1Oid("2.5.29.29", "CertificateIssuer"); // {id-ce 29}
    public final static ASN1Oid NameConstraints = new ASN1Oid("2.5.29.30", "NameConstraints");
    public final static ASN1Oid CRLDistributionPoints = new ASN1Oid("2.5.29.31", "CRLDistributionPoints");
    public final static ASN1Oid CertificatePolicies = new ASN1Oid("2.5.29.32", "CertificatePolies"); // {id-ce 32}
    /**
     * Its name starts lower-case, unlike its neighbours, so equals("anyPolicy") matches but
     * equals("AnyPolicy") does not, since String.equals is case-sensitive.
     */
    public final static ASN1Oid AnyPolicy = new ASN1Oid("2.5.29.32.0", "anyPolicy");
    public final static ASN1Oid PolicyMappings = new ASN1Oid("2.5.29.33", "PolicyMappings");
    public final static ASN1Oid AuthorityKeyIdentifier = new ASN1Oid("2.5.29.35", "AuthorityKeyIdentifier"); // {id-ce 35}
    public final static ASN1Oid PolicyConstraints = new ASN1Oid("2.5.29.36", "PolicyConstraints");
    public final static ASN1Oid ExtendedKeyUsage = new ASN1Oid("2.5.29.37", "ExtendedKeyUsage");
    public final static ASN1Oid FreshestCRL = new ASN1Oid("2.5.29.46", "FreshestCRL");
    public final static ASN1Oid InhibitAnyPolicy = new ASN1Oid("2.5.29.54", "InhibitAnyPolicy");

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
     * ID_DSA maps to "DSA" in toEncryptionName but appears in neither toDigestName nor
     * toSignatureAlgorithmName, so both of those throw for it.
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
     * ID_ECPUBLICKEY gives "ECDSA" from toEncryptionName, while toSignatureAlgorithmName has no
     * branch for it and throws IllegalArgumentException.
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
     * The -len variants map to SHAKE128 and SHAKE256 in toDigestName, but fromDigestName returns
     * the plain ID_SHAKE256 for that name and has no SHAKE128 entry.
     */
    public final static ASN1Oid ID_SHAKE128_LEN = new ASN1Oid("2.16.840.1.101.3.4.2.17", "id-shake128-len");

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
     * The twelve SLH-DSA constants take arcs 20 to 31. toEncryptionName and
     * toSignatureAlgorithmName return the same hyphenated name for each, and
     * fromSignatureAlgorithmName maps names or parameter spec names back to them.
     */
    public final static ASN1Oid ID_SLH_DSA_SHA2_128s = new ASN1Oid("2.16.840.1.101.3.4.3.20", "id-slh-dsa-sha2-128s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_128f = new ASN1Oid("2.16.840.1.101.3.4.3.21", "id-slh-dsa-sha2-128f");
    public final static ASN1Oid ID_SLH_DSA_SHA2_192s = new ASN1Oid("2.16.840.1.101.3.4.3.22", "id-slh-dsa-sha2-192s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_192f = new ASN1Oid("2.16.840.1.101.3.4.3.23", "id-slh-dsa-sha2-192f");
    public final static ASN1Oid ID_SLH_DSA_SHA2_256s = new ASN1Oid("2.16.840.1.101.3.4.3.24", "id-slh-dsa-sha2-256s");
    public final static ASN1Oid ID_SLH_DSA_SHA2_256f = new ASN1Oid("2.16.840.1.101.3.4.3.25", "id-slh-dsa-sha2-256f");
    /**
     * The SHAKE family also starts with "SLH-DSA-SHA", so the prefix test in the two-argument
     * toSignatureAlgorithmName returns these names unchanged, just as it does for the SHA2 family.
     */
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

    /**
     * Maps both plain digest OIDs and signature OIDs that imply a digest to a digest name, so
     * SHA256WITHRSAENCRYPTION and ID_ECDSAWITHSHA256 both give "SHA-256". Each test goes through
     * equals, so a parsed OID works as well as the constant. The SHA-1 group comes back as "SHA1"
     * without a hyphen, while the SHA-2 names carry one. The two Edwards OIDs give the hash their
     * schemes use, SHA-512 for Ed25519 and SHAKE256 for Ed448.
     */
    public final String toDigestName() {
        // The local alias only shortens the chain below; it is the same object as this.
        final ASN1Oid oid = this;

        if (oid.equals(ASN1Oid.MD5) || oid.equals(ASN1Oid.MD5WITHRSAENCRYPTION)) {
            return "MD5";
        } else if (oid.equals(ASN1Oid.MD2) || oid.equals(ASN1Oid.md2WithRSAEncryption)) {
            return "MD2";
        } else if (oid.equals(ASN1Oid.MD4) || oid.equals(ASN1Oid.md4WithRSAEncryption)) {
            return "MD4";
        } else if (oid.equals(ASN1Oid.ID_SHA1) || oid.equals(ASN1Oid.SHA1WITHRSAENCRYPTION) || oid.equals(ASN1Oid.ID_ECDSA_WITH_SHA1)) {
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
            // Both the GOST signature OIDs and the GOST hash OIDs give the hash name.
            return "GOST3411-2012-256";
        } else if (oid.equals(ASN1Oid.GOST3411_2012_512) || oid.equals(ASN1Oid.GOST3410_2012_512)) {
            return "GOST3411-2012-512";
        } else if (oid.equals(ASN1Oid.id_ed25519)) {
            return "SHA-512";
        } else if (oid.equals(ASN1Oid.id_ed448)) {
            return "SHAKE256";
        }

        // Unknown OIDs throw an unchecked IllegalArgumentException and are reported in dotted
        // form, even named constants such as ID_DSA.
        throw new IllegalArgumentException("Unknown digest algorithm \"" + oid.toNumericString() + "\"");

    }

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
        // No two constants tested here share arcs, so the order of the tests does not change any
        // result. The RSA group takes in the OIW-arc sha1WithRSAEncryption_oiw and id_ea_rsa as
        // well as the 1.2.840.113549.1.1 arcs.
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
            return "RSA";
        } else if (equals(id_ea_rsa)) {
            return "RSA";
        } else if (equals(SHA512_224WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(SHA512_256WITHRSAENCRYPTION)) {
            return "RSA";
        } else if (equals(ID_DSA)) {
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
            // ID_ECPUBLICKEY and prime256v1 identify a key type and a curve rather than a
            // signature, yet both give "ECDSA" here.
            return "ECDSA";
        } else if (equals(id_ecdsa_with_shake256)) {
            return "ECDSA";
        } else if (equals(id_ecdsa_with_shake128)) {
            return "ECDSA";
        } else if (equals(prime256v1)) {
            return "ECDSA";
        } else if (equals(GOST3410_2012_256)) {
            return "GOST3410-2012-256";
        } else if (equals(GOST3410_2012_512)) {
            return "GOST3410-2012-512";
        } else if (equals(id_RSASSA_PSS)) {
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
            // The message uses toString, so a named constant shows its name and any other OID its
            // dotted digits.
            throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
        }
    }
    private static Class<?> classRef;

    /**
     * Returns the combined digest-and-key name used with the Java Signature API, such as
     * "SHA256withRSA". OIDs that carry no separate digest, such as the Edwards, ML-DSA and SLH-DSA
     * ones, return their own name. Bare RSAENCRYPTION gives "RSA", and the curve OID prime256v1 is
     * treated as SHA-256 with ECDSA. Of the two ECDSA-with-SHAKE OIDs only the SHAKE256 one has a
     * branch.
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
            // Unknown OIDs throw IllegalArgumentException with the same message text as
            // toEncryptionName.
            throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
        }
    }

    /**
     * Inverse of toDigestName for the main digests. Names match regardless of case and with or
     * without the hyphen after SHA, so "sha-256" and "SHA256" both give ID_SHA256, while the SHA3
     * names are accepted only as "SHA3-256" and the like. It returns a plain-digest constant,
     * never a signature OID. Other names, SHAKE128 among them, throw the checked
     * NoSuchAlgorithmException, and a null name fails on the first equalsIgnoreCase call.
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
            throw new NoSuchAlgorithmException("Unknown digest algorithm \"" + name + "\"");
        }
    }

    /**
     * Resolves a signature algorithm name, an optional separate digest name and an optional
     * parameter spec to an OID. The name is first normalised into a full "digest with key" string
     * and a bare key name. Spec-named algorithms such as Edwards, ML-DSA and SLH-DSA are then
     * tested against either the name or the spec, then the RSA and EC combined names, and finally
     * the full name is tried as a dotted OID.
     */
    public static ASN1Oid fromSignatureAlgorithmName(String name, String parameters, java.security.spec.AlgorithmParameterSpec spec) throws java.security.NoSuchAlgorithmException {
        // fullName is what the RSA and EC comparisons later match against; name ends up holding
        // only the key part.
        String fullName = name;
        if (parameters != null) {
            // With a separate digest, "SHA-384" and "ECDSA" become "SHA-384withECDSA", while name
            // stays the bare key name for the checks below.
            fullName = parameters + "with" + name;
        } else if (fullName.indexOf("with") > 0) {
            // Without one, a name such as "SHA256withECDSA" is split at the first "with", so name
            // becomes "ECDSA" while fullName keeps the whole string; the > 0 test leaves a name
            // that starts with "with" whole.
            String digest = fullName.substring(0, fullName.indexOf("with"));
            name = fullName.substring(fullName.indexOf("with") + 4);
        }
        // Removes the trailing "DSA" so ECDSA names line up with the "withEC" forms below:
        // "SHA256withECDSA" becomes "SHA256withEC". The test ignores case.
        if (name.toLowerCase().equals("ecdsa")) {
            name="EC";
            // With a separate digest the same cut leaves "SHA-384withEC" from "SHA-384withECDSA".
            fullName = fullName.substring(0, fullName.length()-3);
        }

        String specname = null;
        if (spec != null) {
            // The toString value is the fallback for spec classes that have no getName method.
            specname = spec.toString();
            // Use getName() where the spec has one (e.g. NamedParameterSpec), looked up reflectively
            try {
                // Reflection keeps this working on runtimes without NamedParameterSpec and also
                // picks up getName on other spec classes. Any Throwable, a non-String result
                // included, keeps the toString value, because the cast fails before the
                // assignment.
                specname = (String) spec.getClass().getMethod("getName").invoke(spec);
            } catch (Throwable e) {}
            // Underscores become hyphens and case is lowered, so a getName of ML_DSA_44 becomes
            // ml-dsa-44 and matches the contains tests below.
            specname = specname.replace('_', '-').toLowerCase();
        }

        // A spec name match wins even when name says otherwise, and contains lets longer spec
        // names that carry one of these tokens match. The tests run in a fixed order, so the first
        // token found decides.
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
        } else if (fullName.equalsIgnoreCase("SHA224withRSA") || fullName.equalsIgnoreCase("SHA-224withRSA")) {
            return sha224WithRSAEncryption;
        } else if (fullName.equalsIgnoreCase("SHA256withRSA") || fullName.equalsIgnoreCase("SHA-256withRSA")) {
            return SHA256WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA384withRSA") || fullName.equalsIgnoreCase("SHA-384withRSA")) {
            return SHA384WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA512withRSA") || fullName.equalsIgnoreCase("SHA-512withRSA")) {
            return SHA512WITHRSAENCRYPTION;
        } else if (fullName.equalsIgnoreCase("SHA512/224withRSA") || fullName.equalsIgnoreCase("SHA-512/224withRSA")) {
            return SHA512_224WITHRSAENCRYPTION;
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
        } else if (fullName.equalsIgnoreCase("SHA3-224withEC")) {
            return ID_ECDSAWITHSHA3_224;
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
                // Last resort: the full name is parsed as a dotted OID and swapped for the
                // matching constant, so "1.2.840.113549.1.1.11" returns SHA256WITHRSAENCRYPTION; a
                // dotted OID with no constant comes back as a new unnamed instance.
                return new ASN1Oid(fullName).canonical();
            } catch (Exception e) {
                // Any failure here, which covers every non-numeric name that got this far, becomes
                // the checked NoSuchAlgorithmException carrying the full name.
                throw new java.security.NoSuchAlgorithmException("Unknown signature algorithm name \"" + fullName + "\"");

            }
        }
    }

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
        // Both spellings listed for each curve map to the same constant, compared without regard
        // to case.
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
            // Unlisted names are tried as dotted OIDs, so "1.3.132.0.34" returns ansip384r1
            // through canonical; a parse failure becomes NoSuchAlgorithmException below.
            return new ASN1Oid(name).canonical();
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unknown curve name \""+name+"\"");
        }
    }

    /**
     * Builds a Signature algorithm name from a digest OID and a key or signature OID. toDigestName
     * and toEncryptionName throw an unchecked IllegalArgumentException for OIDs they do not know,
     * and this method does not catch it.
     */
    public static String toSignatureAlgorithmName(final ASN1Oid digest, final ASN1Oid signature) throws NoSuchAlgorithmException {
        String digestname = digest.toDigestName();
        String keyasymmetric = signature.toEncryptionName();
        // Schemes that fix their own hashing keep the key name alone. Otherwise the hyphen after
        // SHA is dropped and "with" is inserted, so ID_SHA256 with RSAENCRYPTION gives
        // "SHA256withRSA". ID_SHA3_256 with ID_ECDSAWITHSHA3_256 gives "SHA3-256withECDSA",
        // because "SHA3-" does not start with "SHA-".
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
        // Gets the key's parameter spec through whichever optional key interface it implements,
        // then returns the public static constant of the spec's own class that has the same
        // getName value. Every failure ends in null, including a null key or a key that fits none
        // of the interfaces, and exceptions are printed to standard error.
        try {
            // These classes may not be present, so they are looked up via reflection on first run only - afterwards the cached versions are used.
            synchronized (ASN1Oid.class) {
                // edECKeyClass alone serves as the fill-once flag for all five references.
                // void.class stands for a class that could not be loaded, and it is never
                // assignable from a key class, so the checks below simply fail for it.
                if (edECKeyClass == null) {
                    Class<?> c = void.class;
                    // Class.forName failures of any kind are swallowed, leaving void.class in
                    // place.
                    try { c = Class.forName("java.security.interfaces.EdECKey"); } catch (Throwable t) { }
                    edECKeyClass = c;
                    Class<?> c1 = void.class;
                    try { c1 = Class.forName("java.security.AsymmetricKey"); } catch (Throwable t) { }
                    asymmetricKeyClass = c1;
                    Class<?> c2 = void.class;
                    // The ML-DSA and SLH-DSA key interfaces are looked up by name, so this class
                    // needs no compile-time link to that library.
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
            // Each test also requires parameterSpec == null, so the first interface that yields a
            // non-null spec wins, in the order EdECKey, AsymmetricKey, ML-DSA key, SLH-DSA key.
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
            // Without a spec from any interface the method goes on to return null.
            if (parameterSpec != null) {
                String name = null;
                try {
                    // Spec classes without a public getName leave name null.
                    name = (String) parameterSpec.getClass().getMethod("getName").invoke(parameterSpec);
                } catch (Throwable t) { }
                
                // Walks the spec class's public fields, reading each with a null receiver as for a
                // static field. It returns the first value that is an instance of the spec's class
                // and whose getName equals the key spec's name, giving back the shared constant in
                // place of the key's own spec object.
                for (Field f : parameterSpec.getClass().getFields()) {
                    Object v = f.get(null); 
                    if (parameterSpec.getClass().isAssignableFrom(v.getClass()) && name.equals((String)parameterSpec.getClass().getMethod("getName").invoke(v)))
                        return (AlgorithmParameterSpec) f.get(null);
                }
            }
        } catch (final Throwable e) {
            // Errors are printed, not rethrown, so callers only see the null return.
            e.printStackTrace();
        }

        // Also reached when no public constant of the spec class has the same name.
        return null;
    }

    /**
     * Returns true if the OID is one of the digest or RSA signature algorithms defined above.
     */
    static boolean isKnownAlgorithm(ASN1Oid oid) {
        // Made of one equals test per constant, so ECDSA, DSA, Edwards, RSASSA-PSS, ML-DSA,
        // SLH-DSA, GOST and SHAKE OIDs all give false, as do sha1WithRSAEncryption_oiw and
        // id_ea_rsa.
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

    /**
     * Returns its argument unchanged, typed as Throwable.
     */
    private static Throwable passThrough(Throwable e) {
        return e;
    }
}
