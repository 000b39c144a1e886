package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An interface defining a method for writing strings into a PDF stream and reading
 * them back again.
 * The static instances of <code>EncodingSpec</code> can be used as <code>StringEncoding</code>s as well.
 */
interface StringEncoding
{
    /**
     * The EncodingSpec for the regular PDF string encoding
     */
    EncodingSpec PDF_2 = new EncodingSpec("","PDF");
    
    StringEncoding ZAP = new EncodingSpec("","");
    
    StringEncoding WIN = new EncodingSpec("","WIN");
    
    /**
     * Reads UTF-16 strings in either byte order and UTF-8 strings marked with a byte order mark,
     * falling back to PDF_2 otherwise. Writes UTF-16BE with a byte order mark where the string
     * needs it, and PDF_2 if not.
     */
    StringEncoding UCS = new StringEncoding() {
        public String read(byte[] buf, int off, int len) {
            if (len>1 && len%2==0 && buf[off]==(byte)0xFE && buf[off+1]==(byte)0xFF) {
                off+=2; len-=2;
                char[] s = new char[len/2];
                for (int i=0;i<s.length;i++) {
                    s[i] = (char)(((buf[off++]&0xFF)<<8) + (buf[off++]&0xFF));
                }
                return new String(s);
            }
            else if (len>1 && len%2==0 && buf[off]==(byte)0xFF && buf[off+1]==(byte)0xFE) {
                off+=2; len-=2;
                char[] s = new char[len/2];
                for (int i=0;i<s.length;i++) {
                    s[i] = (char)((buf[off++]&0xFF) + ((buf[off++]&0xFF)<<8));
                }
                return new String(s);
            }
            else if (len>2 && buf[off]==(byte)0xEF && buf[off+1]==(byte)0xBB && buf[off+2]==(byte)0xBF) {
                off+=3; len-=3;
                if (len==0)
                    return "";
                if (PdfTokenizer.isUTF8(buf,off,len,false))
                    return new String(buf,off,len,Charset.forName("UTF-8"));
                return PDF_2.read(buf,off,len);
            }
            return PDF_2.read(buf,off,len);
        }
        public int compare(byte[] buf, int off, int len, String s2) {
            if (len>3 && len%2==0 && buf[off]==(byte)0xFE && buf[off+1]==(byte)0xFF) {
                off+=2; len-=2;
                int ll = Math.min(len/2,s2.length());
                for (int i=0;i<ll;i++) {
                    char c = (char)(((buf[off++]&0xFF)<<8) + (buf[off++]&0xFF));
                    int v = c - s2.charAt(i);
                    if (v!=0)
                        return v;
                }
                return (len/2) - s2.length();
            }
            else if (len>3 && len%2==0 && buf[off]==(byte)0xFF && buf[off+1]==(byte)0xFE) {
                off+=2; len-=2;
                int ll = Math.min(len/2,s2.length());
                for (int i=0;i<ll;i++) {
                    char c = (char)((buf[off++]&0xFF) + ((buf[off++]&0xFF)<<8));
                    int v = c - s2.charAt(i);
                    if (v!=0)
                        return v;
                }
                return (len/2) - s2.length();
            }
            else if (len>4 && buf[off]==(byte)0xEF && buf[off+1]==(byte)0xBB && buf[off+2]==(byte)0xBF) {
                off+=3; len-=3;
                if (PdfTokenizer.isUTF8(buf,off,len,false))
                    return new String(buf,off,len,Charset.forName("UTF-8")).compareTo(s2);
            }
            return PDF_2.compare(buf,off,len,s2);
        }
        public String toString() { return ""; }
        public void write(String str, OutputStream out) throws IOException {
            if (EncodingSpec.needsUnicode(str))
                UCSALWAYS.write(str,out);
            else
                PDF_2.write(str,out);
        }
    };

    /**
     * A UCS encoding that is the same as UCS except that line endings are uniformly \n.
     * On input, this encoding will convert all line endings to \n.
     * On output, this encoding will convert \n *not preceded by \r* to \r\n
     */
    StringEncoding UCSNL = new StringEncoding() {
        public String read(byte[] buf, int off, int len) {
            String s = UCS.read(buf,off,len);
            if (s.indexOf("\r")>=0) {
                StringBuilder result = new StringBuilder();
                for (int i=0;i<s.length();i++) {
                    char c = s.charAt(i);
                    if (c=='\r') {
                        result.append('\n');
                        if (i+1<s.length() && s.charAt(i+1)=='\n')
                            i++;
                    }
                    else
                        result.append(c);
                }
                s = result.toString();
            }
            return s;
        }
        public int compare(byte[] buf, int off, int len, String s2) {
            return UCS.compare(buf,off,len,s2);
        }
        public void write(String str, OutputStream out) throws IOException {
            if (str.indexOf("\n")>=0) {
                StringBuilder result = new StringBuilder();
                char lastC = 0;
                for (int i=0;i<str.length();i++) {
                    char c = str.charAt(i);
                    if (c=='\n' && lastC!='\r')
                        result.append("\r\n");
                    else
                        result.append(c);
                    lastC = c;
                }
                str = result.toString();
            }
            UCS.write(str,out);
        }
        public String toString() { return ""; }
    };

    /**
     * A very simple UCS encoding scheme that writes a UCS string
     */
    StringEncoding UCSALWAYS = new StringEncoding() {
        public String read(byte[] buf, int off, int len) {
            return UCS.read(buf,off,len);
        }
        public void write(String str, OutputStream out) throws IOException {
            int ll = str.length();
            out.write(0xFE);
            out.write(0xFF);
            for (int i=0;i<ll;i++) {
                char c = str.charAt(i);
                out.write(c>>8);
                out.write(c);
            }
        }
        public int compare(byte[] buf, int off, int len, String s2) {
            return UCS.compare(buf,off,len,s2);
        }
        public String toString() { return "UCSALWAYS"; }
    };

    /**
     * A very simple UTF-8 encoding scheme that writes the appropriate BOM
     */
    StringEncoding UTF8 = new StringEncoding() {
        public String read(byte[] buf, int off, int len) {
            return UCS.read(buf,off,len);
        }
        public void write(String str, OutputStream out) throws IOException {
            out.write(0xEF);
            out.write(0xBB);
            out.write(0xBF);
            out.write(str.getBytes(StandardCharsets.UTF_8));
        }
        public int compare(byte[] buf, int off, int len, String s2) {
            return UCS.compare(buf,off,len,s2);
        }
        public String toString() { return "UTF8"; }
    };

    /**
     * Read a string from a byte array
     */
    String read(byte[] buf, int off, int len);

    /**
     * Write a string to an output stream. The string may not contain any values outside what
     * can be encoded with this spec.
     */
    void write(String val, OutputStream out) throws IOException;

    /**
     * Compare the string [buf,off,off+len] with the string "s", and return a value that is
     * negative if it is less than, zero if equal, or positive if greater, exactly as for
     * <code>String.compareTo()</code>
     */
    public int compare(byte[] buf, int off, int len, String s);
}
