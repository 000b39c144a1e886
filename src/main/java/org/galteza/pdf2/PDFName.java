/*
 * Holds a PDF name in its escaped byte form. Strings are escaped into #xx hex pairs on
 * construction, decode reverses that, and writeObject emits '/' followed by the stored bytes
 * unchanged. equals lets a name be compared with another name, a raw ByteBuffer or a plain String;
 * for a String it decodes escapes on the fly.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

final class PDFName extends PDFObject {
    private final ByteBuffer bytes;

    PDFName(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    PDFName(String name) {
	this.bytes = encode(name);
    }

    static void writeEscaped(String name, OutputStream out) throws IOException {
        int length = name.length();
        for (int i=0;i<length;i++) {
            char ch = name.charAt(i);
            // Anything outside printable ASCII '!'..'~', and also '#', '%' and the listed
            // delimiters, is written as '#' followed by two hex digits; e.g. a space becomes
            // "#20".
            if (ch<'!' || ch>'~' || ch =='#' || ch=='%' || ch=='(' || ch==')' || ch=='/' || ch=='[' || ch==']' || ch=='<' || ch=='>' || ch=='{' || ch=='}') {
                out.write('#');
                out.write(hexDigitChar((ch&0xF0)>>4));
                out.write(hexDigitChar(ch&0x0F)); 
            } else {
                out.write(ch);
            }
        }
    }

    static ByteBuffer encode(String name) {
        try {
            int length = name.length();
            SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(length);
            writeEscaped(name, out);
            return out.getAsByteBuffer();
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    static String decode(ByteBuffer bb) {
        // Common keys return a literal string without building a new one.
        if (bb.equals("Type")) { return "Type"; }
        if (bb.equals("Subtype")) { return "Subtype"; }
        if (bb.equals("Dest")) { return "Dest"; }
        if (bb.equals("Rect")) { return "Rect"; }
	int length = bb.length();
	StringBuffer out = new StringBuffer(length);
        for (int i=0;i<length;) {
	    char ch = bb.charAt(i++);
            if (ch=='#') {
		try {
		    ch = (char)((hexDigitValue(bb.charAt(i)) << 4) +
			        hexDigitValue(bb.charAt(i+1)));
		    i+=2;
		} catch (IllegalArgumentException e) {
		    out.append("#");
		    continue;
		}
	    }
	    out.append(ch);
	}
	return out.toString();
    }

    void writeObject(XRefTable xref, OutputStream out, EncryptionHandler eh, int objnum, int gennum) throws IOException {
        out.write('/');
        bytes.writeTo(out);
    }

    public boolean equals(Object obj) {
        if (this==obj) { return true; }
        if (obj instanceof PDFName) { 
            return bytes.equals(((PDFName)obj).bytes); 
        } else if (obj instanceof String) {
    	    String str = (String)obj;
            int byteCount = bytes.length();
    	    int charCount = str.length();
    	    // Each escape takes three bytes for one char, so the byte form is never shorter than
    	    // the string it decodes to, and fewer bytes cannot match.
    	    if (byteCount < charCount) { return false; }
    	    int i=0, j=0;
    	    while (i<byteCount && j<charCount) {
                int ch = (int)bytes.charAt(i++);
                if (ch=='#') {
                    try {
            		ch = (hexDigitValue(bytes.charAt(i)) << 4) +
                             hexDigitValue(bytes.charAt(i+1));
            		i+=2;
            	    } catch (Exception e) { }
        	}
        	if (ch != str.charAt(j++)) {
                    return false;
        	}
    	    }
    	    // Both sides must be used up, so a name that merely starts with the string is not
    	    // equal.
    	    return i==byteCount && j==charCount;
        } else if (obj instanceof ByteBuffer) {
            return bytes.equals(obj);
        } else return false;
    }

    public int hashCode() {
        return bytes.hashCode();
    }

    String getName() {
	return decode(bytes);
    }

    public String toString() {
	return "/"+bytes.toString();
    }
}
