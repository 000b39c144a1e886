package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that is already DER encoded, such as an X.509 certificate or CRL from its
 * getEncoded() method. It is written back byte for byte, identifier and length included.
 */
public class RawEncoding extends ASN1Object {

    private static final long serialVersionUID = -1207448212977316430L;

    private final byte[] encoded;
    private final int headerLength;

    /**
     * @param encoded one complete DER encoding (identifier, length, content)
     * @throws IllegalArgumentException if the bytes are not a single DER object
     */
    public RawEncoding(byte[] encoded) {
        this.encoded = encoded.clone();
        if (encoded.length < 2 || (encoded[0] & 0x1F) == 0x1F) {
            throw new IllegalArgumentException("Not a DER object");
        }
        int len = encoded[1] & 0xFF;
        int head = 2;
        if (len == 0x80) {
            throw new IllegalArgumentException("Not a DER object");
        } else if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int i=0;i<n;i++) {
                len = (len << 8) | (encoded[head++] & 0xFF);
            }
        }
        if (head + len != encoded.length) {
            throw new IllegalArgumentException("Not a DER object");
        }
        this.headerLength = head;
    }

    public int getType() {
        return encoded[0] & 0xDF;
    }

    boolean isConstructed() {
        return (encoded[0] & 0x20) != 0;
    }

    int contentLength() {
        return encoded.length - headerLength;
    }

    int totalLength() {
        return encoded.length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(encoded, headerLength, encoded.length - headerLength);
    }

    public void write(OutputStream out) throws IOException {
        out.write(encoded);
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public String toString() {
        return "<raw " + encoded.length + " bytes>";
    }
}
