/*
 * Writes a number that always has a decimal point, by passing force to writeReal in both write and
 * toString, so 2.0f appears as "2.0" rather than "2".
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class PdfRealNumber extends PDFNumber {

    PdfRealNumber(Number num) {
        super(num);
    }

    @Override
    void write(XRefTable xref, OutputStream out, EncryptionHandler handler, int objectnum, int generation) throws IOException {
        writeReal(num.floatValue(), out, true); // Must write at least one decimal point
    }

    @Override
    public String toString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(12);
            // Produces the same text as write, converted with fromBytes.
            writeReal(num.floatValue(), bout, true);
            return PDFObject.fromBytes(bout.toByteArray());
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }
}
