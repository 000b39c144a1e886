package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Representation of an ASN1 object identifier.
 */
public class ASN1Oid extends ASN1Object {

    private static Class<?> cachedClass;
    /**
     * Keep this value fixed so that serialized forms stay readable across builds.
     */
    private static final long serialVersionUID = -8391450785045990808L;
    private final int[] arcs;
    private final String name;

    /**
     * Create a new Oid from its value
     * @param arcs the OID digits
     */
    public ASN1Oid(int[] arcs) {
        // Copied so that later changes to the caller's array cannot alter this OID. The arcs array
        // is never modified after construction.
        this.arcs = arcs.clone();
        this.name = null;
    }

    /**
     * Create a new Oid from a String of the format "2.5.4.3"
     * @param oidvalue the String to create the OID from
     */
    public ASN1Oid(String oidvalue) {
        this(oidvalue, null);
    }

    /**
     * Return the public constant of this class with the same value as this OID,
     * or this OID if there is none.
     * 
     * @return the matching constant, or this OID
     */
    public ASN1Oid canonical() {
        // Scans this class's public static final fields by reflection and returns the first one
        // whose arcs match, so a parsed OID can be swapped for the named constant. The name is not
        // compared. Any reflection failure leaves the result as this OID.
        try {
            for (Field field : ASN1Oid.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                    Object o = field.get(null);
                    if (o instanceof ASN1Oid && Arrays.equals(((ASN1Oid)o).arcs,this.arcs)) {
                        return (ASN1Oid) o;
                    }
                }
            }
        } catch (RuntimeException e) {
        } catch (IllegalAccessException e) { }
        return this;
    }

    /**
     * Parses a dotted decimal string. It accepts only digits and single dots between arcs, so a
     * leading, trailing or doubled dot, a sign or a space throws IllegalArgumentException, as do
     * null and "".
     */
    private ASN1Oid(String oidvalue, String name) {
        if (oidvalue == null || oidvalue.length() == 0) {
            throw new IllegalArgumentException("Illegal OID " + ((oidvalue == null) ? "null" : "\"\""));
        }
        int segs=0, n=0, outpos=0;
        for (int i=0;i<oidvalue.length();i++) {
            if (oidvalue.charAt(i)=='.') {
                segs++;
            }
        }
        this.arcs = new int[segs+1];
        boolean started = false;
        for (int i=0;i<oidvalue.length();i++) {
            char c = oidvalue.charAt(i);
            // A dot closes an arc only if a digit came before it and it is not the last character.
            // Any other dot falls through to the throw.
            if (started && c=='.' && i != oidvalue.length()-1) {
                arcs[outpos++] = n;
                n = 0;
                started = false;
            } else if (c >= '0' && c <= '9') {
                n = n*10 + (c - '0');
                started = true;
            } else {
                throw new IllegalArgumentException("Illegal OID \""+oidvalue+"\"");
            }
        }
        // The final arc has no dot after it, so it is stored once the loop ends.
        arcs[outpos] = n;
        this.name = name;
    }

    @Override
    public int getType() {
        // 6 is the universal tag of OBJECT IDENTIFIER and 13 that of RELATIVE-OID. A first arc of
        // 0, 1 or 2 selects the absolute form, and that choice also decides how contentLength and
        // writeContent treat the first two arcs.
        return arcs[0] < 3 ? 6 : 13;
    }

    @Override
    int contentLength() {
        int len = 0, startint;
        // For the absolute form, one byte carries the first two arcs, so counting starts at the
        // third arc.
        if (arcs[0] < 3) {
            len = 1;
            startint = 2;
        } else {
            startint = 0;
        }
        // Base-128 size of each arc at 7 bits per byte: 113 takes 1 byte, 840 takes 2 and 113549
        // takes 3.
        for (int i=startint;i<arcs.length;i++) {
            int arc = arcs[i];
            if (arc < 128) {
                len += 1;
            } else if (arc < 16384) {
                len += 2;
            } else if (arc < 2097151) {
                len += 3;
            } else {
                len += 4;
            }
        }
        return len;
    }

    @Override
    public int hashCode() {
        // Computes the same value as Arrays.hashCode(arcs). It agrees with equals between OIDs,
        // which compares arcs only and ignores the name.
        int hash = 1;
        for (int i=0;i < arcs.length; i++) {
            hash = 31 * hash + arcs[i];
        }
        return hash;
    }

    @Override
    void writeContent(OutputStream out) throws IOException {
        int startint;
        // The absolute form needs at least two arcs, because the first byte is arcs[0]*40+arcs[1]:
        // 1.2 gives 42 and 2.5 gives 85.
        if (arcs[0] < 3) {
            out.write(arcs[0]*40 + arcs[1]);
            startint = 2;
        } else {
            startint = 0;
        }
        // Each arc is written most significant 7-bit group first, with 0x80 set on every byte but
        // the last. For example, 840 becomes 0x86 0x48 and 113549 becomes 0x86 0xF7 0x0D.
        for (int i=startint;i<arcs.length;i++) {
            int arc=arcs[i];
            if (arc > 127) {
                if (arc > 16383) {
                    if (arc > 2097151) {
                        out.write(0x80 | ((arc >> 21) & 0x7F));
                    }
                    out.write(0x80 | ((arc >> 14) & 0x7F));
                }
                out.write(0x80 | ((arc >> 7) & 0x7F));
            }
            out.write(arc & 0x7F);
        }
    }

    /**
     * Decodes the content bytes of an OID read with tag type. Each arc is base-128 and a set high
     * bit means another byte follows. The array is sized len+1 because each byte ends at most one
     * arc and the split first byte adds one more; the result is trimmed to the j arcs found.
     */
    static ASN1Object parse(ASN1InputStream in, int len, int type)throws IOException  {
        int i = 0, j = 0;
        int arcs[] = new int[len+1];
        if (type == 6) {
            // the first byte holds the first two arcs
            int a = in.readByte();
            // Only tag 6 packs the first two arcs into one byte as first*40+second: 42 gives 1 and
            // 2, 85 gives 2 and 5.
            arcs[0] = a / 40;
            arcs[1] = a % 40;
            i = 1;
            j = 2;
        }
        while (i<len) {
            int x = in.readByte();
            i++;
            // Each continuation byte shifts the arc left by 7 bits and adds its low 7 bits. The
            // loop never reads past len.
            while (i < len && (x&0x80)==0x80) {
                arcs[j] = (arcs[j] << 7) + (x & 0x7F);
                x = in.readByte();
                i++;
            }
            // If the last byte read still has its high bit set, the content ended in the middle of
            // an arc, and this is reported as EOFException.
            if ((x&0x80)==0x80) {
                throw new EOFException();
            }
            arcs[j] = (arcs[j] << 7) + (x & 0x7F);
            j++;
        }
        int[] oidarcs = new int[j];
        System.arraycopy(arcs, 0, oidarcs, 0, oidarcs.length);
        return new ASN1Oid(oidarcs);
    }

    /**
     * Return this OID as an array of integers
     * @return the OID as an array of integers
     */
    public int[] get() {
        // Returns a copy, so callers cannot change the arcs that equals and hashCode depend on.
        return arcs.clone();
    }

    /**
     * Return this OID's dotted numeric format
     * @return dotted numeric format, eg "1.2.840.113549.1.1.4"
     */
    public String toNumericString() {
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
        // Constants made without a name, and every OID built from int[] or decoded by parse, print
        // in dotted form.
        return name == null ? toNumericString() : name;
    }

    @Override
    public boolean equals(Object o) {
        // Two OIDs are equal when their arcs match, whatever their names. A String matches if it
        // equals either the name or the dotted form.
        if (o instanceof ASN1Oid) {
            return Arrays.equals(this.arcs, ((ASN1Oid)o).arcs);
        } else if (o instanceof String) {
            return o.equals(name) || o.equals(toNumericString());
        }
        return false;
    }

    /** OID "1.2.643.7.1.1.1.2" - GOST3410-2012-256 */
    public final static ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2", "gost3410-2012-256");

    /** OID "1.2.643.7.1.1.1.3" - GOST3410-2012-512 */
    public final static ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3", "gost3410-2012-512");

    /** OID "1.2.643.7.1.1.2.2" - GOST3411-2012-256 */
    public final static ASN1Oid GOST3411_2012_256 = new ASN1Oid("1.2.643.7.1.1.2.2", "gost3411-2012-216");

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
    public final static ASN1Oid ID_AA_ETS_ARCHIVETIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.27", "id-aa-ets-certCRLTimestamp");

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
}
