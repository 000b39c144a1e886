package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER, of any size. The content is the minimal two's complement form,
 * most significant byte first.
 */
public class ASN1Integer extends ASN1Object {

    private static final long serialVersionUID = 2837419982378712301L;

    private final BigInteger value;

    /**
     * Create a new ASN1Integer
     * @param value the value
     */
    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * Create a new ASN1Integer
     * @param value the value
     */
    public ASN1Integer(BigInteger value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.value = value;
    }

    public int getType() {
        return TYPE_INTEGER;
    }

    int contentLength() {
        return value.toByteArray().length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(value.toByteArray());
    }

    static ASN1Object readInteger(ASN1InputStream in, int len) throws IOException {
        return new ASN1Integer(readValue(in, len));
    }

    static BigInteger readValue(ASN1InputStream in, int len) throws IOException {
        if (len < 1) {
            throw new IOException("Invalid length "+len);
        }
        byte[] content = new byte[len];
        if (in.readFully(content, 0, len) < len) {
            throw new EOFException();
        }
        return new BigInteger(content);
    }

    /**
     * Return the value of this object
     */
    public BigInteger get() {
        return value;
    }

    /**
     * Return the value of this object as an int (the low 32 bits)
     */
    public int intValue() {
        return value.intValue();
    }

    public String toString() {
        return value.toString();
    }

    public boolean equals(Object o) {
        return o instanceof ASN1Integer && ((ASN1Integer)o).getType() == getType() && ((ASN1Integer)o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
