/*
 * Models the PDF true and false keywords with exactly two shared instances, since the constructor
 * is private, so equality is identity. It writes the keyword bytes and feeds a single byte into
 * digests.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 *  A boolean value - a fixed singleton for true and false.
 */
final class PDFBoolean extends PDFObject
{
    private static final byte[] trueBytes = toBytes("true");
    private static final byte[] falseBytes = toBytes("false");
    private boolean value; 

    final static PDFBoolean TRUE = new PDFBoolean(true);
    final static PDFBoolean FALSE = new PDFBoolean(false);

    private PDFBoolean(boolean b) {
	this.value = b;
    }

    boolean booleanValue() {
        return value;
    }

    @Override
    void write(XRefTable cache, OutputStream out, EncryptionHandler handler, int dictlevel, int arraylevel) throws IOException {
	if (value) {
            out.write(trueBytes, 0, trueBytes.length);
	} else {
            out.write(falseBytes, 0, falseBytes.length);
	}
    }

    @Override
    boolean isValidChild(PDFObject val) {
        // A boolean needs a leading space unless the previous item is a non-direct dictionary,
        // string or array, whose closing delimiter already separates them.
        return (val instanceof PDFDictionary || val instanceof PDFString || val instanceof PDFArray) ? val.isDirect() : true;
    }

    @Override
    public int hashCode() {
        // 0 for TRUE and 1 for FALSE, consistent with identity-based equals.
        return this==TRUE ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o == this; // only FALSE or TRUE allowed
    }

    @Override
    public String toString() {
	return value ? "true" : "false";
    }

    @Override
    String typeName() {
	return "boolean";
    }

    @Override
    void updateDigest(MessageDigest md) {
        // Digests one byte, 1 or 0, rather than the keyword text.
        md.update(this==TRUE ? (byte)1 : (byte)0);
    }
}
