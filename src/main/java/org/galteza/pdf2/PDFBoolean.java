/*
 * Represents a PDF boolean through the two shared instances TRUE and FALSE, which the private
 * constructor keeps as the only ones; writeObject emits the matching keyword bytes.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * For true and false
 */
final class PDFBoolean extends PDFObject {
    
    /**
     * Each keyword starts with a space so it stays apart from the preceding output.
     */
    private static final byte[] TRUE_BYTES = toBytes(" true");
    private static final byte[] FALSE_BYTES = toBytes(" false");

    private boolean value;

    private PDFBoolean(boolean b) {
        this.value = b;
    }
    
    boolean getValue() { return value; }

    /**
     * The output depends only on value; the cross-reference table, encryption handler and object
     * numbers play no part.
     */
    void writeObject(XRefTable xref, OutputStream out, EncryptionHandler encr, int objnum, int gennum) throws IOException {
        if (value)
            out.write(TRUE_BYTES, 0, TRUE_BYTES.length);
        else
            out.write(FALSE_BYTES, 0, FALSE_BYTES.length);
    }

    /**
     * Matches Boolean's hash, so PDFBoolean objects that are equal by value hash alike.
     */
    public int hashCode() { return new Boolean(value).hashCode(); }

    public boolean equals(Object o) {
        return o instanceof PDFBoolean ? value == ((PDFBoolean)o).value : false;
    }

    public String toString() {
        return value ? "true" : "false";
    }

    static final PDFBoolean TRUE = new PDFBoolean(true),FALSE = new PDFBoolean(false);
}
