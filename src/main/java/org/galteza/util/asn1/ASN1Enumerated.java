package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 ENUMERATED value. It is encoded like an INTEGER under its own tag, so it is read
 * the same way, for example the responseStatus of an OCSP response.
 */
public class ASN1Enumerated extends ASN1Integer {

    private static final long serialVersionUID = -6284811570934216537L;

    public ASN1Enumerated(long value) {
        super(value);
    }

    ASN1Enumerated(BigInteger value) {
        super(value);
    }

    public int getType() {
        return TYPE_ENUMERATED;
    }

    static ASN1Object readEnumerated(ASN1InputStream in, int len) throws IOException {
        return new ASN1Enumerated(readValue(in, len));
    }
}
