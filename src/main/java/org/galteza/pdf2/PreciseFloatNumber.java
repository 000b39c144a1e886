package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Number that is always written with a decimal point and at least one fractional digit
 */
final class PreciseFloatNumber extends PDFNumber {
    PreciseFloatNumber(Number n) {
        super(n);
    }
    /**
     * Unlimited forces a point and at least one fraction digit, so 2.0f writes as "2.0" where a
     * plain PDFNumber writes "2".
     */
    void writeTo(XRefTable xref, OutputStream w, EncryptionHandler sh, int flags, int obj) throws IOException {
        writeFloatPrecision(this.num.floatValue(), w, true);
    }
    public String toString() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(12);
            writeFloatPrecision(this.num.floatValue(), out, true);
            return fromBytes(out.toByteArray());
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

}
