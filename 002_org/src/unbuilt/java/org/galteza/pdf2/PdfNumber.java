/*
 * Holds a PDF number as an Integer, Long or Float and writes it in PDF's plain decimal syntax. The
 * factory methods share instances: ints from -128 to 127 come from a fixed table, and other values
 * come from a size-bounded, access-ordered map. A value that fits a narrower type is stored as
 * that type, so equal numbers compare equal. Output uses hand-written digit loops: writeInt for
 * whole numbers, and writeFloatPrecision for the rest, which rounds a float to a count of decimals
 * chosen from its magnitude.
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
     * This stays null if the NumberCache cannot be built, and ofNumber then allocates a fresh
     * object for each request. The map is wrapped as synchronized so that concurrent factory calls
     * do not corrupt it.
     */
    private static Map<Number,PdfNumber> cache;
    static {
        try {
            cache = Collections.synchronizedMap(new NumberCache(64, 0.75f, true));
        } catch (Throwable e) {
            // cache stays null; numbers are then created without caching
        }
    }
    /**
     * Slot i holds the value i-128, so index n+128 gives n for any n in -128..127.
     */
    final private static PdfNumber smallValues[] = new PdfNumber[256];
    static {
        for (int i=0;i<256;i++)
            smallValues[i] = new PdfNumber(i-128);
    }
    /**
     * Keys are the boxed values themselves, so Integer 5 and Float 5.5 never collide, and a hit
     * returns the same instance as the earlier request.
     */
    private static PdfNumber ofNumber(Number n) {
        PdfNumber p;
        if (cache==null)
            p = new PdfNumber(n);
        else if ((p=cache.get(n))==null)
            cache.put(n,p = new PdfNumber(n));
        return p;
    }
    static PdfNumber ofInt(int n) {
        if (n>=-128 && n<=127)
            return smallValues[n+128];
        return ofNumber(Integer.valueOf(n));
    }
    static PdfNumber ofLong(long n) {
        // Longs that fit in an int are stored as Integer because Integer.equals(Long) is false;
        // keeping a single form per value keeps equals and hashCode consistent.
        if (n<=Integer.MAX_VALUE && n>=Integer.MIN_VALUE)
            return ofInt((int)n);
        return ofNumber(Long.valueOf(n));
    }
    static PdfNumber ofFloat(float n) {
        // 3.0f goes through ofInt(3). A float beyond int range saturates on the cast: 3e9f becomes
        // Integer.MAX_VALUE, fails the test and stays a Float.
        if ((int)n==n) // Caters for digit truncation or -ve zero
            return ofInt((int)n);
        return ofNumber(Float.valueOf(n)); 
    }

    static PdfNumber ofPreciseFloat(float f) {
        return new PreciseFloatNumber(f);
    }
    protected final Number num;
    PdfNumber(Number n) {
        this.num = n;
    }
    /**
     * The factories store a Long only for values outside int range, so narrowing it would lose
     * bits; the method throws instead.
     */
    int intValue() {
        if (this.num instanceof Long)
            throw new ArithmeticException(num+" is too big for an integer");
        return this.num.intValue();
    }
    float floatValue() {
        return this.num.floatValue();
    }
    long longValue() {
        return this.num.longValue();
    }
    void writeTo(ObjectCache xref, OutputStream w, EncryptionHandler sh, int flags, int obj) throws IOException {
        if (this.num instanceof Integer) 
            writeInt(this.num.intValue(), w);
        else if (this.num instanceof Long) 
            writeAscii(Long.toString(this.num.longValue()), w);
        else 
            writeFloatPrecision(this.num.floatValue(), w, false);
    }
    boolean isDirectFor(PDFObject parent) {
        if ((parent instanceof PDFDictionary || parent instanceof PDFString) || parent instanceof PDFArray)
            return parent.isMarked();
        return true;
    }
    static void writeInt(int n, OutputStream w) throws IOException {
        // Negating MIN_VALUE overflows back to itself, so its text is written directly.
        if (n == Integer.MIN_VALUE) {
            writeAscii("-2147483648", w);
            return;
        }
        if (n < 0) {
            w.write('-');
            n = -n;
        }
        // Digit positions are chosen from the full value so inner zeros are written
        int rest = n;
        // Example, 1005: the thousands step writes 1 and leaves rest 5, the hundreds and tens
        // steps each write 0, and the last line writes 5.
        if (n >= 1000000000) {
            int q = rest / 1000000000;
            w.write(q + '0');
            rest -= q * 1000000000;
        }
        if (n >= 100000000) {
            int q = rest / 100000000;
            w.write(q + '0');
            rest -= q * 100000000;
        }
        if (n >= 10000000) {
            int q = rest / 10000000;
            w.write(q + '0');
            rest -= q * 10000000;
        }
        if (n >= 1000000) {
            int q = rest / 1000000;
            w.write(q + '0');
            rest -= q * 1000000;
        }
        if (n >= 100000) {
            int q = rest / 100000;
            w.write(q + '0');
            rest -= q * 100000;
        }
        if (n >= 10000) {
            int q = rest / 10000;
            w.write(q + '0');
            rest -= q * 10000;
        }
        if (n >= 1000) {
            int q = rest / 1000;
            w.write(q + '0');
            rest -= q * 1000;
        }
        if (n >= 100) {
            int q = rest / 100;
            w.write(q + '0');
            rest -= q * 100;
        }
        if (n >= 10) {
            int q = rest / 10;
            w.write(q + '0');
            rest -= q * 10;
        }
        w.write(rest + '0');
    }
    static void writeLong(long n, OutputStream w) throws IOException {
        writeAscii(Long.toString(n), w);
    }
    static void writeFloat(float n, OutputStream w) throws IOException {
    	writeFloatPrecision(n, w, false);
    }
    static void writeFloatPrecision(float d, OutputStream w, boolean unlimited) throws IOException {
        if (d < 0) {
            d = -d;
            w.write('-');
        }
        // The larger the integer part, the fewer decimals are kept. 1.5 gets scale 1000000 (six
        // places), 300.25 gets 100000, and from 131072 upward scale is 1, so only a rounded
        // integer remains.
        int i = (int) d, n;
        int scale = (i >= 131072) ? 1
                : (i >= 32768) ? 10
                        : (i >= 8192) ? 100
                                : (i >= 2048) ? 1000
                                        : (i >= 512) ? 10000
                                                : (i >= 128) ? 100000
                                                        : (i >= 32) ? 100000 : 1000000;
        // n is the fraction in units of 1/scale, rounded half up. For 300.25 it is 30025000 -
        // 30000000 = 25000; for 1.5 it is 500000.
        n = (int) (scale * d + 0.5f) - scale * i;
        // A fraction that rounds up to a whole unit carries into the integer part, and no fraction
        // digits are written.
        if (n == scale) {
            i++;
            n = 0;
        }
        writeInt(i, w);
        if (n > 0 || unlimited) {
            w.write('.');
            // Digits are emitted from tenths downward, and each step runs only when scale reaches
            // that place; with scale 1000000 this first step yields the tenths digit. In unlimited
            // mode a zero fraction still writes one 0 here, which gives "2.0".
            if (scale > 100000 || (unlimited && n == 0)) {
                int q = n / 100000;
                w.write(q + '0');
                n -= q * 100000;
            }
            // Stopping as soon as the remainder reaches zero drops trailing zeros. For 300.25 the
            // steps write 2, then 5, then return, giving "300.25".
            if (n <= 0) return;
            if (scale > 10000) {
                int q = n / 10000;
                w.write(q + '0');
                n -= q * 10000;
            }
            if (n <= 0) return;
            if (scale > 1000) {
                int q = n / 1000;
                w.write(q + '0');
                n -= q * 1000;
            }
            if (n <= 0) return;
            if (scale > 100) {
                int q = n / 100;
                w.write(q + '0');
                n -= q * 100;
            }
            if (n <= 0) return;
            if (scale > 10) {
                int q = n / 10;
                w.write(q + '0');
                n -= q * 10;
            }
            if (n > 0) 
                w.write(n + '0');
        }
    }
    /**
     * hashCode and equals follow the boxed value, so Integer 2 and Float 2.5 differ. Because the
     * factories narrow values, ofLong(2) and ofFloat(2.0f) both equal ofInt(2).
     */
    public int hashCode() {
        return this.num.hashCode();
    }
    public boolean equals(Object obj) {
        if (obj == this) 
            return true;
        else if (obj instanceof PdfNumber) 
            return this.num.equals(((PdfNumber)obj).num);
        return false;
    }
    public String toString() {
        if (this.num instanceof Long || this.num instanceof Integer) 
            return this.num.toString();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(12);
            writeFloatPrecision(this.num.floatValue(), out, false);
            return asString(out.toByteArray());
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }
    String typeName() {
        return "number";
    }
    /**
     * Hashes through hashCode: an Integer's hash is its value and a Float's is its bit pattern,
     * written high byte first.
     */
    void updateDigest(MessageDigest md) {
        int h = hashCode();
        md.update( (byte)(h>>24) );
        md.update( (byte)(h>>16) );
        md.update( (byte)(h>>8) );
        md.update( (byte)h );
    }
    /**
     * Integers are compared directly, other numbers by their double value.
     */
    public int compareTo(PdfNumber o) {
        // Two Integers compare exactly, and equal boxed values give 0 without conversion. Any
        // other pair, such as a Long against a Float, is ordered by double value.
        if (this.num instanceof Integer && o.num instanceof Integer) 
            return Integer.compare(this.num.intValue(), o.num.intValue());
        else if (this.num.equals(o.num)) 
            return 0;
        double x = this.num.doubleValue();
        double y = o.num.doubleValue();
        return x < y ? -1 : x > y ? 1 : 0;
    }
}
