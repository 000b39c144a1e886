/*
 * Holds a PDF string's raw bytes, which may be encrypted, and turns them into text, dates or
 * output. Bytes come from a constructor (date, calendar, locale or encoded text) or from parse(),
 * which reads literal and hex syntax. getDecodedBytes() decrypts and caches when the string's own
 * handler encrypts strings, and equals, compareTo, decode, copyBytes and toString all read through
 * it. writeObject() decrypts with the string's own handler and object numbers, then re-encrypts
 * with the caller's before escaping or hex-encoding.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

final class PDFString extends PDFObject implements Comparable {

    /**
     * Both formatters are shared statics, so every use formats through a clone; a DateFormat keeps
     * mutable state and is not thread-safe.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * bytes is the stored form, possibly still encrypted; decodedBytes caches the plain form.
     */
    private final byte[] bytes;
    private byte[] decodedBytes;
    private boolean hex, referenceable;
    private EncryptionHandler encryptionHandler;
    /**
     * objectNumber and generation are the values used to decrypt bytes with encryptionHandler,
     * independent of the numbers passed to writeObject.
     */
    private int objectNumber, generation;

    PDFString(byte[] bytes) {
        this(bytes, null, 0, 0);
    }

    PDFString(byte[] bytes, EncryptionHandler encryptionHandler, int objectNumber, int generation) {
        super();
        if (bytes==null)
			throw new NullPointerException();
        this.bytes = bytes;
        this.encryptionHandler = encryptionHandler;
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    PDFString(Date date) {
        this("D:" + ((DateFormat)compactDateFormat.clone()).format(date), TextEncoding.PDF_2);
    }

    PDFString(Locale locale) {
        // Language is lower-cased and the country upper-cased and joined with a hyphen, so
        // language "EN" with country "us" gives "en-US"; an empty country leaves just "en".
        this(locale.getLanguage().toLowerCase() + (locale.getCountry() == null || locale.getCountry().length() == 0 ? "" : "-" + locale.getCountry().toUpperCase()), TextEncoding.PDF_2);
    }

    PDFString(Calendar calendar) {
        int val = calendar.get(Calendar.ZONE_OFFSET);
        if (calendar.getTimeZone().inDaylightTime(calendar.getTime()))
            val += calendar.get(Calendar.DST_OFFSET);
        // The offset is converted from milliseconds to minutes, adding the DST offset only while
        // daylight time is in effect.
        val /= 1000 * 60;
        String tz = (val == 0 ? "Z" : val > 0 ? "+" : "-");
        if (val < 0)
            val = -val;
        if (val != 0)
            tz = tz + (val < 600 ? "0" : "") + (val / 60) + "'" + (val % 60 < 10 ? "0" : "") + (val % 60) + "'";
        bytes = toBytes("D:" + ((DateFormat)compactDateFormat.clone()).format(calendar.getTime()) + tz);
    }

    PDFString(String s, TextEncoding enc) {
        super();
        try {
            SeekableByteArrayOutputStream buf = new SeekableByteArrayOutputStream(s.length());
            enc.write(s, buf);
            bytes = buf.getUnderlyingByteArray();
        } catch (Exception e) {
            // Any failure while encoding becomes an IllegalArgumentException naming the string and
            // encoding.
            throw new IllegalArgumentException("String \"" + s + "\" cannot be encoded using " + enc);
        }
    }

    void setHex(boolean hex) {
        this.hex = hex;
    }

    boolean isReferenceable() {
        return referenceable;
    }

    void makeReferenceable() {
        referenceable = true;
    }

    void clearEncryption() {
        encryptionHandler = null;
    }

    void writeObject(XRefTable xref, OutputStream dest, EncryptionHandler encryptionHandler, int objectNumber, int generation) throws IOException {
        // Only the content goes through the escaping or hex filter; the delimiters are written
        // straight to dest.
        OutputStream out = hex ? createHexStream(dest) : createEscapingStream(dest);
        dest.write(hex ? '<' : '(');
        if (encryptionHandler == null && this.encryptionHandler == null) {
            out.write(bytes);
        } else {
            InputStream in = new ByteArrayInputStream(bytes);
            // The stored bytes are first decrypted with this string's own handler and numbers,
            // then encrypted for the target handler and object numbers, so a string can move
            // between documents or keys.
            if (this.encryptionHandler!=null && this.encryptionHandler.isStringEncrypted())
                in = this.encryptionHandler.getDecryptionStream(in, this.objectNumber, this.generation);
            if (encryptionHandler!=null && encryptionHandler.isStringEncrypted())
                out = encryptionHandler.getEncryptionStream(out, objectNumber, generation);
            copyStream(in, out);
            // Closing finishes the filter chain; the escaping and hex filters have empty close()
            // methods, so dest stays open for the closing delimiter.
            out.close();
        }
        dest.write(hex ? '>' : ')');
    }

    static FilterOutputStream createEscapingStream(OutputStream dest) {
        return new FilterOutputStream(dest) {
           public void write(int b) throws IOException {
                // A byte taken from an array arrives sign-extended, so it is masked to 0..255
                // before the comparisons.
                b &= 255;
                if (b == '\n') {
                    super.write('\\');
                    super.write('n');
                } else if (b == '\r') {
                    super.write('\\');
                    super.write('r');
                } else if (b == '\b') {
                    super.write('\\');
                    super.write('b');
                } else if (b == '\t') {
                    super.write('\\');
                    super.write('t');
                } else if (b == '\f') {
                    super.write('\\');
                    super.write('f');
                } else {
                    // Parentheses and backslash are escaped so they cannot end the literal early
                    // or start an escape.
                    if (b=='(' || b==')' || b=='\\')
                        super.write('\\');
                    super.write(b);
                }
            }
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i++)
                    write(b[off + i]);
            }
            public void close() {
            }
        };
    }

    static FilterOutputStream createHexStream(OutputStream dest) {
        return new FilterOutputStream(dest) {
           public void write(int b) throws IOException {
                // Each byte becomes two digits, high nibble first: 0x3F yields the digit for 3 and
                // then the digit for 15.
                super.write(hexDigitChar((b&0xf0) >> 4));
                super.write(hexDigitChar(b&0xf));
            }
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i++)
                    write(b[off + i]);
            }
            public void close() {
            }
        };
    }

    byte[] getDecodedBytes() {
        // Without string encryption, decodedBytes refers to the same array as bytes, with no copy;
        // otherwise decryption runs once and the result is cached.
        if (encryptionHandler == null || !encryptionHandler.isStringEncrypted()) {
            decodedBytes = bytes;
        } else if (decodedBytes == null) {
            try {
                SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream(bytes.length);
                copyStream(encryptionHandler.getDecryptionStream(new ByteArrayInputStream(bytes), objectNumber, generation), out);
                decodedBytes = out.getUnderlyingByteArray();
            } catch (IOException e) {
                throw wrapException(e);
            }
        }
        return decodedBytes;
    }

	public boolean equals(Object o) {
        if (o instanceof PDFString)
            return Arrays.equals(getDecodedBytes(), ((PDFString)o).getDecodedBytes());
        return false;
	}

	public int compareTo(Object o) {
		byte[] abt = getDecodedBytes();
        byte[] bbt = ((PDFString)o).getDecodedBytes();
        int r = 0;
        int l = Math.min(abt.length, bbt.length);
        // Bytes compare as signed Java values, and if one is a prefix of the other the shorter
        // sorts first: "ab" against "abc" gives -1.
        for (int i = 0; r == 0 && i < l; i++)
            r = abt[i] - bbt[i];
        if (r == 0)
            r = abt.length - bbt.length;
        return r;
	}

    String decode(TextEncoding enc) {
        byte[] b = getDecodedBytes();
        return enc.read(b, 0, b.length);
    }

    /**
     * Return the text of this string as shown in a font: the bytes are split into
     * codes by the encoding, and each code's CID mapped to Unicode.
     */
    String decode(FontEncoding enc) {
        byte[] b = getDecodedBytes();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<b.length;) {
            int code = 0;
            int len = 0;
            do {
                // Bytes accumulate big-endian until the encoding reports a complete code: bytes
                // 0x01 then 0x41 give code 0x0141 with len 2.
                code = (code<<8) + (b[i + len++] & 0xff);
            } while (!enc.isCompleteCode(code, len) && i+len<b.length);
            String s = enc.codeToUnicode(code, true);
            // Codes that map to no Unicode text are dropped.
            if (s != null)
                sb.append(s);
            i += len;
        }
        return sb.toString();
    }

    byte[] copyBytes() {
        byte[] b = getDecodedBytes();
        // A copy is returned because getDecodedBytes may hand back the stored or cached array
        // itself.
        byte[] c = new byte[b.length];
        System.arraycopy(b, 0, c, 0, b.length);
        return c;
    }

    static Calendar parseDate(String s) {
        String soriginal = s;
        try {
            if (s.charAt(0) == 'D' && s.charAt(1) == ':')
                s = s.substring(2);
            // The zone starts at the latest of the first '+', '-' and 'Z'; a match at position 0
            // does not count, and then the default zone is used.
            int p = Math.max(s.indexOf('+'), Math.max(s.indexOf('-'), s.indexOf('Z')));
            Calendar cal;

            if (p > 0) {
                String tz = s.substring(p);
                s = s.substring(0, p);
                int offset = 0;
                if (tz.charAt(0) != 'Z') {
                    int muli = tz.charAt(0) == '-' ? -60000 : 60000;
                    // "+05'30'" reads hours from characters 1-2 and minutes from 4-5:
                    // (5*60+30)*60000 = 19800000 ms; without minutes only hours count.
                    offset = muli * (Integer.parseInt(tz.substring(1, 3)) * 60 + (tz.length() > 5 ? Integer.parseInt(tz.substring(4, 6)) : 0));
                }
                cal = new GregorianCalendar(new SimpleTimeZone(offset, "ZZZ"));
            } else {
                cal = new GregorianCalendar();
            }

            int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
            if (s.length() > 0) {
                year = Integer.parseInt(s.substring(0, 4));
                // Subtracting 190000000000000 and adding 19000000000000 removes the leading "19"
                // and adds 1900 to the three-digit count, leaving a 14-digit string.
                if (year < 1920 && s.length() == 15) {
                    // Repair 15-digit dates whose year was written as "19" followed by the years since 1900
                    s = new Long(Long.parseLong(s) - 190000000000000L + 19000000000000L).toString();
                    year = Integer.parseInt(s.substring(0, 4));
                }
                s = s.substring(4);
            }
            // Each later field is optional and stays 0 once the string runs out.
            if (s.length() > 0) {
                month = Integer.parseInt(s.substring(0, 2)) - 1;
                s = s.substring(2);
            }
            if (s.length() > 0) {
                day = Integer.parseInt(s.substring(0, 2));
                s = s.substring(2);
            }
            if (s.length() > 0) {
                hour = Integer.parseInt(s.substring(0, 2));
                s = s.substring(2);
            }
            if (s.length() > 0) {
                minute = Integer.parseInt(s.substring(0, 2));
                s = s.substring(2);
            }
            if (s.length() > 0) {
                second = Integer.parseInt(s.substring(0, 2));
            }
            // Milliseconds are cleared so equal date strings give equal calendars.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.DATE, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            return cal;
        } catch (RuntimeException e) {
            // Only index and number errors from malformed input become IllegalArgumentException;
            // other runtime failures are rethrown unchanged.
            if (e instanceof StringIndexOutOfBoundsException || e instanceof NumberFormatException)
                throw new IllegalArgumentException("\"" + soriginal + "\" is not a valid date");
            throw e;
        }
    }

    static String formatDate(Calendar c) {
        Date d = c.getTime();
        int offset = c.get(Calendar.ZONE_OFFSET);
        if (c.getTimeZone().inDaylightTime(d))
            offset += c.get(Calendar.DST_OFFSET);
        offset /= 1000 * 60;
        // Unlike the PDF form, the offset uses ISO style: 330 minutes gives "+05:30", zero gives
        // "Z".
        String offsetstr = ((DateFormat)isoDateFormat.clone()).format(d) + (offset == 0 ? "Z" : offset > 0 ? "+" : "-");
        if (offset < 0)
            offset = -offset;
        if (offset != 0)
            offsetstr += (offset < 600 ? "0" : "") + (offset / 60) + ":" + (offset % 60 < 10 ? "0" : "") + (offset % 60);
        return offsetstr;
    }

	public String toString() {
        String s = isReferenceable() ? super.toString() : "";
        s = s + "\"";
        byte[] b = getDecodedBytes();
        // At most 20 bytes are shown; bytes in 32..127 appear as characters and others as two
        // lower-case hex digits in angle brackets, for example byte 10 as "<0a>".
        for (int i = 0; i < Math.min(20, b.length); i++) {
            if ((b[i]&0xff)>=32 && (b[i]&0xff)<=127) {
                s = s + (char)(b[i]&0xff);
            } else {
                String h = ("0" + Integer.toHexString(b[i]&0xff));
                s += "<" + h.substring(h.length()-2) + ">";
            }
        }
        if (b.length > 20)
            s += "...";
        return s + "\"";
    }

    static PDFString parse(ByteBuffer b) {
        if (b.charAt(0) == '(') {
            // For the literal form only the outer parentheses are stripped; the bytes between them
            // are stored unchanged.
            ByteBuffer data = b.substring(1, b.length() - 1);
            return new PDFString(data.toByteArray(), null, 0, 0);
        } else if (b.charAt(0) == '<') {
            int l = b.length();
            SeekableByteArrayOutputStream dest = new SeekableByteArrayOutputStream((l - 2) / 2);
            int n1 = -1;
            for (int i = 1; i < l - 1;) {
                char c = b.charAt(i++);
                // Whitespace between hex digits is skipped, and a '>' ends the string.
                while (c != '>' && Character.isWhitespace(c)) {
                    c = b.charAt(i++);
                }
                if (c == '>')
                    break;
                if (n1 < 0) {
                    n1 = hexDigitValue(c) << 4;
                } else {
                    dest.write(n1 + hexDigitValue(c));
                    n1 = -1;
                }
            }
            // An odd count of digits pads the last with 0, so "<ABC>" gives bytes 0xAB and 0xC0.
            if (n1 >= 0)
                dest.write(n1);
            dest.close();
            return new PDFString(dest.getUnderlyingByteArray(), null, 0, 0);
        } else {
            throw new IllegalArgumentException("'" + b + "' not a string");
        }
    }
}
