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

    static final SingleByteEncoding PDF_2 = new SingleByteEncoding("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0009\n\u0000\u0000\r\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc\u0020\u0021\"\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031\u0032\u0033\u0034\u0035\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e\u003f\u0040\u0041\u0042\u0043\u0044\u0045\u0046\u0047\u0048\u0049\u004a\u004b\u004c\u004d\u004e\u004f\u0050\u0051\u0052\u0053\u0054\u0055\u0056\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068\u0069\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a\u007b\u007c\u007d\u007e\u0000\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\u0000\u20ac\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u0000\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff","PDF");
    static final TextEncoding ZAP = new SingleByteEncoding("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0020\u2701\u2702\u2703\u2704\u260e\u2706\u2707\u2708\u2709\u261b\u261e\u270c\u270d\u270e\u270f\u2710\u2711\u2712\u2713\u2714\u2715\u2716\u2717\u2718\u2719\u271a\u271b\u271c\u271d\u271e\u271f\u2720\u2721\u2722\u2723\u2724\u2725\u2726\u2727\u2605\u2729\u272a\u272b\u272c\u272d\u272e\u272f\u2730\u2731\u2732\u2733\u2734\u2735\u2736\u2737\u2738\u2739\u273a\u273b\u273c\u273d\u273e\u273f\u2740\u2741\u2742\u2743\u2744\u2745\u2746\u2747\u2748\u2749\u274a\u274b\u25cf\u274d\u25a0\u274f\u2750\u2751\u2752\u25b2\u25bc\u25c6\u2756\u25d7\u2758\u2759\u275a\u275b\u275c\u275d\u275e\u0000\u2768\u2769\u276a\u276b\u276c\u276d\u276e\u276f\u2770\u2771\u2772\u2773\u2774\u2775\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u2761\u2762\u2763\u2764\u2765\u2766\u2767\u2663\u2666\u2665\u2660\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e\u277f\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788\u2789\u278a\u278b\u278c\u278d\u278e\u278f\u2790\u2791\u2792\u2793\u2794\u2192\u2194\u2195\u2798\u2799\u279a\u279b\u279c\u279d\u279e\u279f\u27a0\u27a1\u27a2\u27a3\u27a4\u27a5\u27a6\u27a7\u27a8\u27a9\u27aa\u27ab\u27ac\u27ad\u27ae\u27af\u0000\u27b1\u27b2\u27b3\u27b4\u27b5\u27b6\u27b7\u27b8\u27b9\u27ba\u27bb\u27bc\u27bd\u27be\u0000","");
    static final TextEncoding WIN = new SingleByteEncoding("\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020\u0021\"\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031\u0032\u0033\u0034\u0035\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e\u003f\u0040\u0041\u0042\u0043\u0044\u0045\u0046\u0047\u0048\u0049\u004a\u004b\u004c\u004d\u004e\u004f\u0050\u0051\u0052\u0053\u0054\u0055\u0056\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068\u0069\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a\u007b\u007c\u007d\u007e\u007f\u20ac\u0000\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u0000\u017d\u0000\u0000\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u0000\u017e\u0178\u00a0\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff","WIN");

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
