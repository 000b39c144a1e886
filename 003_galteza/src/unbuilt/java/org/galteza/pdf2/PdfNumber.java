/*
 * Holds a PDF numeric value around a boxed Number and writes it as bytes without going through
 * string formatting. forInt and forLong keep an Integer where the value fits and a Long otherwise,
 * and forFloat reuses the int path for whole numbers. Values -128..127 come from a prebuilt table,
 * and other values are looked up in an optional synchronized cache. writeInt and writeReal emit
 * the digits directly and are shared with toString and with subclasses. Equality, hashing,
 * ordering and digests all follow the wrapped Number.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

class PdfNumber extends PDFObject implements Comparable<PdfNumber> {

    /**
     * Maps each value to a shared instance. If creating it fails, this stays null and intern()
     * builds a new instance on every call.
     */
    private static Map<Number,PdfNumber> CACHE;
    static {
        try {
            CACHE = Collections.synchronizedMap(new NumberCache(64, 0.75f, true));
        } catch (Throwable e) {
            // Caching is optional; intern() creates new instances when CACHE is null
        }
    }

    /**
     * The index is the value plus 128, so slot 0 holds -128 and slot 255 holds 127.
     */
    private static final PdfNumber[] SMALL_VALUES = new PdfNumber[256];

    static {
        for (int i = 0 ; i < 256 ; i++) {
            SMALL_VALUES[i] = new PdfNumber(i - 128);
        }
    }

    private static PdfNumber intern(Number n) {
        if (CACHE == null) {
            return new PdfNumber(n);
        } else {
            PdfNumber result = CACHE.get(n);
            if (result == null) {
                // A miss stores the new instance under the same key, so later calls with an equal
                // Number get this object.
                CACHE.put(n, result = new PdfNumber(n));
            }
            return result;
        }
    }

    /**
     * Return an object that represents <tt>i</tt>
     * @param i the value
     */
    static PdfNumber forInt(int i) {
        if (i >= -128 && i <= 127) {
            // For example, 5 maps to SMALL_VALUES[133].
            return SMALL_VALUES[i+128];
        } else {
            return intern(i);
        }
    }

    /**
     * Return an object that represents the given <tt>long</tt> value.
     * @param l the value
     */
    static PdfNumber forLong(long l) {
        // Only values outside int range keep a Long, so 42L is handled as forInt(42).
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            return intern(l);
        } else {
            return forInt((int)l);
        }
    }

    /**
     * Return an object that represents the given floating-point value.
     * @param f the value
     */
    static PdfNumber forFloat(float f) {
        // Whole floats become Integer, so forFloat(3.0f) returns the same object as forInt(3) and
        // writes "3"; fractional values keep a Float.
        if (f == (int)f) {
            return forInt((int)f);
        } else {
            return intern(f);
        }
    }


    /**
     * Return an object that is an exact float representation of the given
     * floating-point value. This forces the PDF to include a decimal point.
     * @param f the value
     */
    static PdfNumber forExactFloat(float f) {
        return new PdfRealNumber(f);
    }

    PdfNumber(Number number) {
        num = number;
    }

    int intValue() {
        // A Long is refused rather than truncated; forLong stores a Long only when the value does
        // not fit in an int.
        if (num instanceof Long) {
            throw new ArithmeticException(num + " is too big for an integer");
        } else {
            return num.intValue();
        }
    }

    float floatValue() {
        return num.floatValue();
    }

    long longValue() {
        return num.longValue();
    }

    @Override
    void write(XRefTable xref, OutputStream out, EncryptionHandler handler, int objectnum, int generation) throws IOException {
        // The boxed type picks the form: integers as plain digits, and any other type through
        // writeReal without a forced decimal point.
        if (num instanceof Integer) {
            writeInt(num.intValue(), out);
        } else if (num instanceof Long) {
            PDFObject.writeString(Long.toString(num.longValue()), out);
        } else {
            writeReal(num.floatValue(), out, false);
        }
    }

    @Override
    boolean isCompatible(PDFObject v) {
        if (v instanceof TypedDictionary || v instanceof PdfString || v instanceof PDFArray) {
            return v.isContainer();
        } else {
            return true;
        }
    }

    static void writeInt(int i, OutputStream out) throws IOException {
        // Negating MIN_VALUE overflows back to itself, so this one value is written as a fixed
        // string.
        if (i == Integer.MIN_VALUE) {          // -MAX_VALUE works, this doesn't
            PDFObject.writeString("-2147483648", out);
        } else {
            if (i < 0) {
                i = -i;
                out.write('-');
            }
            // Compare against the full value so that inner zero digits are written
            int rem = i;
            // Each step runs when i has at least that many digits. For example, 1005 writes 1,
            // then 0 and 0 taken from rem 5, then 5.
            if (i >= 1000000000) {
                int d = rem / 1000000000;
                out.write(d+'0');
                rem -= d * 1000000000;
            }
            if (i >= 100000000) {
                int d = rem / 100000000;
                out.write(d+'0');
                rem -= d * 100000000;
            }
            if (i >= 10000000) {
                int d = rem / 10000000;
                out.write(d+'0');
                rem -= d * 10000000;
            }
            if (i >= 1000000) {
                int d = rem / 1000000;
                out.write(d+'0');
                rem -= d * 1000000;
            }
            if (i >= 100000) {
                int d = rem / 100000;
                out.write(d+'0');
                rem -= d * 100000;
            }
            if (i >= 10000) {
                int d = rem / 10000;
                out.write(d + '0');
                rem -= d * 10000;
            }
            if (i >= 1000) {
                int d = rem / 1000;
                out.write(d + '0');
                rem -= d * 1000;
            }
            if (i >= 100) {
                int d = rem / 100;
                out.write(d + '0');
                rem -= d * 100;
            }
            if (i >= 10) {
                int d = rem / 10;
                out.write(d + '0');
                rem -= d * 10;
            }
            out.write(rem + '0');
        }
    }

    static void writeLong(long l, OutputStream out) throws IOException {
        PDFObject.writeString(Long.toString(l), out);
    }

    static void writeFloat(float f, OutputStream out) throws IOException {
        writeReal(f, out, false);
    }

    static void writeReal(float f, OutputStream out, boolean force) throws IOException {
        if (f < 0) {
            f = -f;
            out.write('-');
        }
        int major = (int)f;
        // in is the scale of the fraction: six decimal places below 32, fewer as the integer part
        // grows, and none from 131072 up.
        int in = major>=131072 ? 1 :
                    (major>=32768 ? 10 :
                        (major>=8192 ? 100 :
                            (major>=2048 ? 1000 :
                                (major>=512 ? 10000 :
                                    (major>=128 ? 100000 :
                                        (major>=32 ? 100000 :
                                            1000000 ))))));
        // minor is the fraction rounded to units of 1/in. For example, 3.25 with in = 1000000
        // gives 3250000.5, truncated to 3250000, minus 3000000, so 250000.
        int minor = (int)((float)in * f + 0.5f) - in * major;
        // Rounding can reach a whole unit: a fraction of 0.9999996 at six places becomes 1000000.
        // The carry then moves into major and the fraction is dropped.
        if (minor == in) {
            major++;
            minor = 0;
        }
        writeInt(major, out);
        // A zero fraction is left out unless force is set, so 3.0 prints "3" here but "3.0" when
        // forced.
        if (minor > 0 || force) {
            out.write('.');
            // The first decimal digit is written when six places are in use or when force needs a
            // lone "0". This keeps leading zeros of the fraction, so 0.05 writes 0 and then 5.
            if (in > 100000 || (force && minor == 0)) {
                int i = minor / 100000;
                out.write(i + '0');
                minor -= i * 100000;
            }
            // Each nested step writes the next digit only while fraction remains, so trailing
            // zeros are never written and 3.25 stops after "25".
            if (minor > 0) {
                if (in > 10000) {
                    int i = minor / 10000;
                    out.write(i+'0');
                    minor -= i * 10000;
                }
                if (minor > 0) {
                    if (in > 1000) {
                        int i = minor / 1000;
                        out.write(i+'0');
                        minor -= i * 1000;
                    }
                    if (minor > 0) {
                        if (in > 100) {
                            int i = minor / 100;
                            out.write(i+'0');
                            minor -= i * 100;
                        }
                        if (minor > 0) {
                            if (in > 10) {
                                int i = minor / 10;
                                out.write(i+'0');
                                minor -= i * 10;
                            }
                            if (minor > 0) {
                                out.write(minor+'0');
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {
        return num.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Integer 3 and Float 3.0 are unequal here; the factories avoid that case by storing whole
        // floats as Integer.
        return (o == this) || (o instanceof PdfNumber && num.equals(((PdfNumber)o).num));
    }

    @Override
    public String toString() {
        // Integers and longs use Java's decimal form; other types reuse writeReal, so the text
        // matches what write() emits.
        if (num instanceof Long || num instanceof Integer) {
            return num.toString();
        } else {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(12);
                writeReal(num.floatValue(), bout, false);
                return PDFObject.bytesToString(bout.toByteArray());
            } catch (IOException e) {
                throw PDFObject.wrapIOException(e);
            }
        }
    }

    @Override
    String getTypeName() {
        return "number";
    }

    @Override
    void updateDigest(MessageDigest md) {
        // Feeds the hash code as four big-endian bytes, so equal numbers give the same digest
        // input.
        int val = hashCode();
        md.update((byte)(val >> 24));
        md.update((byte)(val >> 16));
        md.update((byte)(val >> 8));
        md.update((byte)(val));
    }

    @Override
    public int compareTo(PdfNumber o) {
        // Two Integers compare exactly. Any other pair is tested with equals first and then
        // compared as doubles.
        if ((num instanceof Integer) && (o.num instanceof Integer)) {
            return Integer.compare(num.intValue(), o.num.intValue());
        } else if (num.equals(o.num)) {
            return 0;
        } else {
            double d1 = num.doubleValue();
            double d2 = o.num.doubleValue();
            return d1<d2 ? -1 : (d1>d2 ? 1 : 0);
        }
    }

    protected final Number num;

}
