/*
 * Represents the PDF boolean as two shared instances, TRUE and FALSE, made by a private
 * constructor. Because no other instance can exist, identity serves as equality, and hashing and
 * digesting depend only on which instance is used.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

final class PdfBoolean extends PDFObject {

    private static final byte[] TRUE_BYTES = PDFObject.toBytes("true");
    private static final byte[] FALSE_BYTES = PDFObject.toBytes("false");

    final static PdfBoolean TRUE = new PdfBoolean(true);
    final static PdfBoolean FALSE = new PdfBoolean(false);

    private boolean value;

    /**
     * Create a new instance.
     * @param value the boolean value to wrap
     */
    private PdfBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Return the "true/false" value of this object
     */
    boolean getValue() {
        return value;
    }

    @Override
    void write(XRefTable xref, OutputStream out, EncryptionHandler handler, int objectnum, int generation) throws IOException {
        if (value) {
            // Writes only the keyword bytes; a boolean ignores the xref, the handler and the
            // object number.
            out.write(TRUE_BYTES, 0, TRUE_BYTES.length);
        } else {
            out.write(FALSE_BYTES, 0, FALSE_BYTES.length);
        }
    }

    @Override
    boolean isCompatible(PDFObject v) {
        // Against a dictionary, string or array the answer is that value's isContainer(); any
        // other value is accepted.
        if (v instanceof TypedDictionary || v instanceof PdfString || v instanceof PDFArray) {
            return v.isContainer();
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // TRUE hashes to 0 and FALSE to 1.
        return this == TRUE ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }

    @Override
    String getTypeName() {
        return "boolean";
    }

    @Override
    void updateDigest(MessageDigest md) {
        // Feeds one byte, 1 for TRUE and 0 for FALSE.
        md.update(this == TRUE ? (byte)1 : (byte)0);
    }

}
