package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The encoding to use when converting Strings of text in a PDF object
 * to and from binary data.
 */
interface TextEncoding {

    /**
     * A single-byte encoding, distinct from <code>PDF_2</code>.
     */
    public static final TextEncoding ZAP = new SimpleEncoding("");
    
    /**
     * The single-byte encoding used as the fallback by <code>UCS</code>.
     */
    public static final SimpleEncoding PDF_2 = new SimpleEncoding("");
    
    /**
     * When reading, data starting with a UTF-16BE Byte Order Mark is decoded as UTF-16BE,
     * anything else with <code>PDF_2</code>. When writing, <code>PDF_2</code> is used unless
     * the text contains a character it cannot encode, in which case <code>UCSALWAYS</code> is used.
     */
    public static final TextEncoding UCS = new TextEncoding() {

        public String read(byte[] data, int off, int len) {
            if (len>3 && (len&1)==0 && data[off]==(byte)-2 && data[off+1]==(byte)-1) {
                off+=2; len-=2; char[] c = new char[len/2]; int ee=off+len;
                for (int i=0;i<c.length;i++) {
                    c[i]=(char)(((data[off++]&255)<<8)+(data[off++]&255));
                }
                return new String(c);
            }
            else {
                return PDF_2.read(data,off,len);
            }
        }

        public void write(String text, OutputStream out) throws IOException {
            int l=text.length(), i=0; boolean useUCS=false;
            for (i=0;l>0 && !useUCS && i<l;i++) useUCS |= PDF_2.encodeChar(text.charAt(i))==0;
            (useUCS?TextEncoding.UCSALWAYS:TextEncoding.PDF_2).write(text,out);
        }
    };
    
    /**
     * Always write the data as UTF-16BE, preceded by a Byte Order Mark.
     */
    public static final TextEncoding UCSALWAYS = new TextEncoding() {

        public String read(byte[] data, int off, int len) {
            return UCS.read(data,off,len);
        }

        public void write(String text, OutputStream out) throws IOException {
            int l=text.length(), i=0;
            out.write(254); out.write(255);
            while (i<l) {
                char c=text.charAt(i++);
                out.write((int)(c>>8)); out.write((int)(c&255));
            }
        }
    };

    /**
     * Decode the given data using this encoding.
     * @param data the data to convert to a String
     * @param off the offset of the data to convert
     * @param len the length of the data to convert
     */
    String read(byte[] data, int off, int len);

    /**
     * Encode the given String using this encoding, and write it to the given OutputStream.
     * @param text the text to write
     * @param out the OutputStream to write to
     */
    void write(String text, OutputStream out) throws IOException;
}
