/*
 * Represents a PDF boolean with exactly two shared instances, TRUE and FALSE, handed out by
 * valueOf. The private constructor keeps them the only ones, so equals and hashCode can rely on
 * identity. write emits the literal keyword bytes without using the encryption arguments, and
 * updateDigest feeds one byte per value into a digest.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * A boolean object. There are constants for the only two instances of BooleanObject,
 * <tt>TRUE</tt> and <tt>FALSE</tt>.
 */
final class BooleanObject extends PdfObject {
    private static final byte[] TRUE_BYTES = toBytes("true");
    private static final byte[] FALSE_BYTES = toBytes("false");

    private boolean value;
    
    static final BooleanObject TRUE = new BooleanObject(true);
    static final BooleanObject FALSE = new BooleanObject(false);

    private BooleanObject(boolean value)
    { this.value = value; }

    boolean getValue() {
        return value;
    }
    
    static BooleanObject valueOf(boolean b)
    { return b ? TRUE : FALSE; }

    @Override
    void write(XRef doc, OutputStream os, EncryptionHandler encryptor, int keyversion, int genno) throws IOException {
        if (value) os.write(TRUE_BYTES, 0, TRUE_BYTES.length); else os.write(BooleanObject.FALSE_BYTES, 0, BooleanObject.FALSE_BYTES.length);
    }

    @Override
    boolean isCompatible(PdfObject obj) {
        // Compatible with anything except a dictionary, string or array; for those three types the
        // result is whether that object is indirect.
        return (obj instanceof PdfDictionary || obj instanceof PDFString || obj instanceof ArrayValue) ? obj.isIndirect() : true;
    }

    public int hashCode() { return (this == TRUE) ? 0 : 1; }
    public boolean equals(Object o) { return o == this; }
    public String toString() { return value ? "true" : "false"; }

    @Override
    String getTypeName() {
        return "boolean";
    }

    @Override
    void updateDigest(MessageDigest digest) {
        digest.update((byte)((this==TRUE)?1:0));
    }

}
