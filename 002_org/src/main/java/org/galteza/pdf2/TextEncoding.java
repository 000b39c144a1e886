package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
  * Internal text encoding interface for all text encodings.
  *
  * This class is used internally to convert PDF internal strings
  * (which can be in any encoding) to and from Java Strings.
  * <p> 
  * The single byte encodings are PDF, Win and Zapf Dingbats, which use
  * character codes 0-255, so can only represent 256 Unicode values;
  * the UCS encodings can hold any character and fully
  * support Unicode.
  * <p>
  * You have to know which encoding you are dealing with when constructing
  * or interpreting Text objects in PDF; it
  * depends on whether or not the string you are dealing with is
  * a PDFString or a Java String, and whether or not there is a BOM on it.
  */

interface TextEncoding {

    /**
     * Take the bytes of a PDF encoded String and convert it
     * to a Java String. 
     */

    public String read(byte[] val, int pos, int len);

    /**
     * Compare the bytes of a PDF encoded String with the passed in String,
     * returning a negative, zero or positive value in the same way as
     * {@link String#compareTo}.
     */


    public int compare(byte[] data, int pos, int len, String search);


    /**
     * Take a Java String and convert it into bytes.
     */

    public void write(String val, OutputStream out) throws IOException;

    /**
     * Return true if the supplied string can be represented in this encoding
     */

    public boolean canConvert(String val);

    /**
      * PDF or WinAnsi encoding, used for most character strings
      */

    static final SingleByteEncoding PDF_2 = new SingleByteEncoding("","PDF");
    static final TextEncoding ZAP = new SingleByteEncoding("","");
    static final TextEncoding WIN = new SingleByteEncoding("","WIN");

    /**
     * UCS encoding which reads UTF-16 strings with a BOM, and writes
     * with a BOM only if the string can't be represented in the PDF encoding.
     */

    public static final TextEncoding UCS = new TextEncoding() {
        public String read(byte[] val, int pos, int len) {
            if (len > 3 && len % 2 == 0 && val[pos] == (byte)0xFE && val[pos+1] == (byte)0xFF) {
                pos += 2;
                len -= 2;
                char[] out = new char[len / 2];
                for (int i =0; i < out.length; i++) {
                    out[i] = (char)(((val[pos++] & 0xFF) << 8) + (val[pos++] & 0xFF));
                }
                return new String(out);
            }
            else
                return PDF_2.read(val, pos, len);
        }
        public int compare(byte[] data, int pos, int len, String search) {
            if (len > 3 && len % 2 == 0 && data[pos] == (byte)0xFE && data[pos+1] == (byte)0xFF) {
                pos += 2;
                len -= 2;
                int sl = search.length();
                int min = Math.min(len/2, sl);
                for (int i = 0; i < min; i++) {
                    int diff = (char)(((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF))
                        - search.charAt(i);
                    if (diff != 0) return diff;
                }
                return len/2 - sl;
            }
            else
                return PDF_2.compare(data, pos, len, search);
        }
        public void write(String val, OutputStream out) throws IOException {
            int len = val.length();
            boolean wantUcs = false;
            for (int i = 0; !wantUcs && i < len; i++) {
                wantUcs = (PDF_2.encodeChar(val.charAt(i)) == 0);
            }
            if (wantUcs)
                UCSALWAYS.write(val, out);
            else
                PDF_2.write(val, out);
        }
        public boolean canConvert(String val) {
            return true;
        }
        public String toString() {
            return "";
        }
    };


    /**
     * A TextEncoding like UCS which converts newlines to CRLF pairs
     * when writing, and CR or CRLF back to newlines when reading.
     */

    public static final TextEncoding UCSNL = new TextEncoding() {
        public String read(byte[] val, int pos, int len) {
            if (len > 3 && len % 2 == 0 && val[pos] == (byte)0xFE && val[pos+1] == (byte)0xFF) {
                pos += 2;
                len -= 2;
                int count = len / 2;
                char[] out = new char[count];
                boolean crlf = false;
                for (int i =0; i < out.length; i++) {
                    out[i] = (char)(((val[pos++] & 0xFF) << 8) + (val[pos++] & 0xFF));
                    crlf |= (out[i] == '\r');
                }
                if (crlf) {
                    for (int i = 0; i < count; i++) {
                        if (out[i] == '\r') {
                            if (i < out.length - 1 && out[i + 1] == '\n') {
                                System.arraycopy(out, i + 1, out, i, count - i - 1);
                                count--;
                            } else {
                                out[i] = '\n';
                            }
                        }
                    }
                }
                return new String(out, 0, count);
            }
            else {
                String s = PDF_2.read(val, pos, len);
                int search = 0;
                while ((search = s.indexOf('\r', search)) >= 0) {
                    if (search < s.length() - 1 && s.charAt(search + 1) == '\n') {
                        s = s.substring(0, search) + s.substring(search + 1);
                    }
                    else {
                        s = s.substring(0, search) + "\n" + s.substring(search + 1);
                    }
                    search++;
                }
                return s;
            }
        }
        public void write(String val, OutputStream out) throws IOException {
            StringBuilder buff = null;
            int len = val.length();
            boolean wantUcs = false;
            for (int i = 0; i < len; i++) {
                char c = val.charAt(i);
                wantUcs |= (PDF_2.encodeChar(c) == 0);
                if (c == '\r' && i < val.length() - 1 && val.charAt(i + 1) == '\n') {
                    if (buff != null)
                        buff.append("\r\n");
                    i++;
                }
                else if (c == '\n') {
                    if (buff == null) {
                        buff = new StringBuilder(len * 2);
                        buff.append(val.substring(0, i));
                    }
                    buff.append("\r\n");
                }
                else if (buff != null) {
                    buff.append(c);
                }
            }
            if (buff != null)
                val = buff.toString();
            if (wantUcs)
                UCSALWAYS.write(val, out);
            else
                PDF_2.write(val, out);
        }
        public int compare(byte[] data, int pos, int len, String search) {
            return UCS.compare(data, pos, len, search);
        }
        public boolean canConvert(String val) {
            return true;
        }
        public String toString() {
            return "";
        }
    };

    /** 
      * UCSALWAYS. used for writing Strings as UCS with a BOM, for when they can't
      * be represented in PDF encoding.
      */

    static final TextEncoding UCSALWAYS = new TextEncoding() {
        public String read(byte[] val, int pos, int len) {
            return UCS.read(val, pos, len);
        }
        public void write(String val, OutputStream out) throws IOException {
            int len = val.length();
            out.write(0xFE);
            out.write(0xFF);
            for (int i = 0; i < len; i++) {
                char c = val.charAt(i);
                out.write(c >> 8);
                out.write(c);
            }
        }
        public int compare(byte[] data, int pos, int len, String search) {
            return UCS.compare(data, pos, len, search);
        }
        public boolean canConvert(String val) {
            return true;
        }
        public String toString() {
            return "";
        }
    };

}
