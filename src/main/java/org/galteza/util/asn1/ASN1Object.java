package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

 /**
  * An object in an ASN1 DataStructure.<br>
  *<br>
  * Note this is an abstract class which cannot be instantiated - instances of subclasses<br>
  * should be used instead.
  */

public abstract class ASN1Object implements Serializable {

    private static final long serialVersionUID = 185232425799432271L;

    /**
     * Static ASN1 NULL Object
     */

    public static final ASN1Object NULL = new ASN1Object(){
        public int getType() {
            return TYPE_NULL;
        }

        int contentLength() {
            return 0;
        }

        void writeContent(OutputStream out) throws IOException {
        }

        public String toString() {
            return "NULL";
        }
    };
    
    public static final int TYPE_BOOLEAN = 0x01,
                     TYPE_INTEGER = 0x02,
                     TYPE_BITSTRING = 0x03,
                     TYPE_OCTETSTRING = 0x04,
                     TYPE_NULL = 0x05,
                     TYPE_OID = 0x06,
                     TYPE_ENUMERATED = 0x0a,
                     TYPE_UTF8STRING = 0x0c,
                     TYPE_RELATIVEOID = 0x0d,
                     TYPE_SEQUENCE = 0x10,
                     TYPE_SET = 0x11,
                     TYPE_NUMERICSTRING = 0x12,
                     TYPE_PRINTABLESTRING = 0x13,
                     TYPE_T61STRING = 0x14,
                     TYPE_VIDEOTEXSTRING = 0x15,
                     TYPE_IA5STRING = 0x16,
                     TYPE_UTCTIME = 0x17,
                     TYPE_GENERALIZEDTIME = 0x18,
                     TYPE_VISIBLESTRING = 0x1a,
                     TYPE_UNIVERSALSTRING = 0x1c,
                     TYPE_BMPSTRING = 0x1e;

    /**
     * Returns the type of this object. Returns one of the following values
     *<ul>
     * <li>TYPE_BOOLEAN
     * <li>TYPE_INTEGER
     * <li>TYPE_BITSTRING
     * <li>TYPE_OCTETSTRING
     * <li>TYPE_NULL
     * <li>TYPE_OID
     * <li>TYPE_ENUMERATED
     * <li>TYPE_UTF8STRING
     * <li>TYPE_RELATIVEOID
     * <li>TYPE_SEQUENCE
     * <li>TYPE_SET
     * <li>TYPE_NUMERICSTRING
     * <li>TYPE_PRINTABLESTRING
     * <li>TYPE_T61STRING
     * <li>TYPE_VIDEOTEXSTRING
     * <li>TYPE_IA5STRING
     * <li>TYPE_UTCTIME
     * <li>TYPE_GENERALIZEDTIME
     * <li>TYPE_VISIBLESTRING
     * <li>TYPE_UNIVERSALSTRING
     * <li>TYPE_BMPSTRING
     *</ul>
     */

    public abstract int getType();
    /**
     * Subclasses whose content is other ASN.1 objects return true, so write() sets bit 0x20 of the
     * identifier byte.
     */
    boolean isConstructed() {
        return false;
    }
    
    /**
     * Try to repair this object in the face of known corruption in
     * the encoded data. The base implementation repairs nothing.
     * @return true if there was a data error that could be recovered from.
     */
    
    public boolean repair() {
        return false;       
    }
    
    /**
     * Writes the identifier byte, then the length, then the content. contentLength() must equal
     * exactly the number of bytes writeContent() emits, or the encoding is corrupt.
     */
    public void write(OutputStream out) throws IOException {
        int type = getType();
        if (isConstructed()) {
            type |= 0x20;
        }
        out.write(type);
        int contentLength = contentLength();
        // Short form for 0 to 127. Otherwise 0x80 plus the count of length bytes, followed by the
        // length big-endian: 300 is written as 0x82 0x01 0x2C. OutputStream.write keeps only the
        // low 8 bits, so the shifts need no masking.
        if (contentLength < 128) {
            out.write(contentLength);
        } else if (contentLength < (1<<8)) {
            out.write(0x81);
            out.write(contentLength);
        } else if (contentLength < (1<<16)) {
            out.write(0x82);
            out.write(contentLength>>8);
            out.write(contentLength);
        } else if (contentLength < (1<<24)) {
            out.write(0x83);
            out.write(contentLength>>16);
            out.write(contentLength>>8);
            out.write(contentLength);
        } else {
            out.write(0x84);
            out.write(contentLength>>24);
            out.write(contentLength>>16);
            out.write(contentLength>>8);
            out.write(contentLength);
        }
        writeContent(out);
    }

    abstract int contentLength();
    abstract void writeContent(OutputStream out) throws IOException;

    /**
     * Any IOException is rethrown unchecked, so callers never handle checked exceptions here.
     */
    public byte[] getEncoded() {
        try {
            ASN1OutputStream out = new ASN1OutputStream(null);
            out.write(this);
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static ASN1Object fromEncoded(byte[] encoded) {
        try {
            return new ASN1InputStream(encoded).readObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the whole encoding just to measure it, so every call costs a full serialization.
     */
    public final int encodedLength() {
        return getEncoded().length;
    }

    // Number of bytes taken by the type byte plus the length field
    private static int lengthOctetCount(int contentLength) {
        // Must agree with the length forms chosen in write(): 2 bytes below 128, 3 below 256, 4
        // below 65536, 5 below 2^24. Content of 2^24 bytes or more throws here.
        if (contentLength < 128) {
            return 1 + 1;
        } else if (contentLength < 1<<8) {
            return 1 + 2;
        } else if (contentLength < 1<<16) {
            return 1 + 3;
        } else if (contentLength < 1<<24) {
            return 1 + 4;
        } else {
            throw new IllegalStateException("Too long! " + contentLength);
        }
    }

    /**
     * Full encoded size: content plus identifier and length bytes. For example, 300 content bytes
     * give 304.
     */
    int totalLength() {
        int contentLength = contentLength();
        return contentLength + lengthOctetCount(contentLength);
    }

    public static ASN1Object createBlob(byte[] blob) {
        return new ASN1Blob(blob);
    }    

}
