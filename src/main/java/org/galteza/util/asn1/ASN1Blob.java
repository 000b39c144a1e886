package org.galteza.util.asn1;

/**
 * A DER encoded blob made with {@link ASN1Object#createBlob}, written out unchanged.
 */
class ASN1Blob extends RawEncoding {

    private static final long serialVersionUID = 4407716211375291826L;

    ASN1Blob(byte[] blob) {
        super(blob);
    }
}
