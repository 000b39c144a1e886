/*
 * Represents PDF numbers as shared immutable objects, apart from indirect numbers whose value is
 * set later. The factories hand out objects from a fixed table for -128..127 or from a bounded LRU
 * map keyed by the boxed value. write picks the output form from the boxed type: ints through a
 * digit writer, longs verbatim or clamped by the output profile, and reals through the float or
 * double formatter. Indirect numbers hash and compare by identity, since their value can change.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.FastByteArrayOutputStream;

/**
 * Number objects in PDF - integers or reals (including indirect objects)
 *
 */
class PdfNumber extends PdfObject implements Comparable<PdfNumber> {

    private static final boolean legacyNumberFormat = PDF.getPropertyManager().getProperty("LegacyNumberFormat")!=null;

    /**
     * Access-ordered map (third argument true), so removeEldestEntry drops the least recently used
     * entry once it passes 500. Keys use Number.equals, so Integer 1 and Float 1.0 get separate
     * objects.
     */
    private static Map<Number,PdfNumber> cache = Collections.synchronizedMap(new LinkedHashMap<Number,PdfNumber>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Number,PdfNumber> eldest) {
            return size()>500;
        }
    });
    private static final PdfNumber[] smallCache = new PdfNumber[256];
    static {
        for (int i=0;i<256;i++) {
            // Index is value+128, so -128 sits at 0 and 127 at 255, the offset ofInt relies on.
            smallCache[i] = new PdfNumber(i-128);
        }
    }

    static PdfNumber ofNumber(Number value) {
        if (value == null) {
            throw new NullPointerException("Number is null");
        }
        if (value instanceof Float || value instanceof Double) {
            double k = value.doubleValue();
            if (Double.isInfinite(k) || Double.isNaN(k)) {
                // Leave it up to the caller how strict they want to be
            }
        } 
        if (cache==null) {
            return new PdfNumber(value);
        }
        // The get and put are separate synchronized calls, so two threads can build distinct but
        // equal objects for one value; compare with equals, not identity.
        PdfNumber r = cache.get(value);
        if (r==null) {
            cache.put(value, r = new PdfNumber(value));
        }    
        return r;
    }

    static PdfNumber ofInt(int value) {
        // Example: 42 comes from smallCache[170]; 200 becomes an Integer key in the LRU cache.
        return value >= -128 && value <= 127 ? smallCache[value+128] : ofNumber(Integer.valueOf(value));    
    }

    static PdfNumber ofLong(long value) {
        // Longs in int range go through ofInt, so ofLong(5) returns the same Integer-valued object
        // as ofInt(5); only values such as 3000000000 keep a Long.
        return value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? ofNumber(Long.valueOf(value)) : ofInt((int)value);
    }

    static PdfNumber ofFloat(float value) {
        return ofNumber(Float.valueOf(value));
    }

    static PdfNumber newIndirect() {
        return new PdfNumber((Number)null) {
            @Override
            public boolean isIndirect() {
                return true;
            }
        };
    }

    static void setIndirectValue(PdfNumber n, long value) {
        if (n.isIndirect()) {
            // Values above Integer.MAX_VALUE are kept as Long so that write takes its Long branch.
            n.value = value > Integer.MAX_VALUE ? (Number)Long.valueOf(value) : Integer.valueOf((int)value);
        } else {
            // Direct numbers are shared through the caches, so changing one would change every
            // holder.
            throw new IllegalStateException();
        }
    }

    boolean isReal() {
        return value instanceof Float || value instanceof Double;
    }

    Number getNumber() {
        return value;
    }

    static PdfNumber ofFixedFloat(float n) {
        // Not cached, and equals compares only the value, so this equals ofFloat of the same float
        // though it is written in fixed mode.
        return new PdfNumber(n) {
            @Override
            void write(XRef xr, OutputStream out, EncryptionHandler handler, int objectnumber, int generation) throws IOException {
                writeFloatWithMode(asFloat(), out, true);
            }
            @Override
            public String toString() {
                try {
                    FastByteArrayOutputStream out = new FastByteArrayOutputStream(12);
                    writeFloatWithMode(asFloat(), out, true);
                    return bytesToString(out.toByteArray());
                } catch (IOException e) {
                    throw wrapException(e);
                }
            }
        };
    }

    private Number value; // null for an indirect number until its value is set

    private PdfNumber(Number value) {
        this.value = value;
    }

    int intValue2() {
        // ofLong makes Long values only outside int range, so a Long is refused rather than
        // truncated; Float and Double are truncated. An unset indirect number throws
        // NullPointerException here and in the as* methods.
        if (value instanceof Long) {
            throw new ArithmeticException(value+" is too big for an integer");
        }
        return value.intValue();
    }

    float asFloat() {
        return value.floatValue();
    }

    double asDouble() {
        return value.doubleValue();
    }

    long asLong() {
        return value.longValue();
    }

    @Override
    void write(XRef crossref, OutputStream out, EncryptionHandler handler, int objectnumber, int generation) throws IOException {
        if (value instanceof Integer) {
            writeInt(value.intValue(), out);
        } else if (value instanceof Long) {
            // Example with IntegerOverflow denied: 3000000000 is written as 2147483647.
            if (crossref.getPDF().getBasicOutputProfile().isDenied(OutputProfile.Feature.IntegerOverflow)) {
                // Integer overflow is denied, so clamp to the integer range
                long l = value.longValue();
                if (l < Integer.MIN_VALUE) {
                    writeInt(Integer.MIN_VALUE,out);
                } else if (l > Integer.MAX_VALUE) {
                    writeInt(Integer.MAX_VALUE,out);
                } else {
                    writeInt((int)l,out);
                }
            } else {
                writeString(Long.toString(value.longValue()), out);
            }
        } else if (value instanceof Double &&value.doubleValue()!=value.floatValue()) {
            writeDoubleWithMode(value.doubleValue(), out, false);
        } else {
            float f = value.floatValue();
            // Whole values are written as integers, e.g. 3.0f as 3.
            if (f==(int)f) {
                writeInt((int)f, out);
            } else {
                writeFloatWithMode(f, out, false);
            }
        }
    }

    @Override
    boolean isSharable(PdfObject obj) {
        // Dictionaries, strings and arrays may be shared only when indirect; any other object may
        // be.
        if (obj instanceof PdfDictionary || obj instanceof PDFString || obj instanceof ArrayValue) {
            return obj.isIndirect();
        }
        return true;
    }

    static String formatDouble(double k, int sf) {
        final DecimalFormat formatter = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // Fraction digits are sf minus the integer digits: 123.456 with sf=4 gives log10 2.09,
        // truncated to 2, so 1 digit and 123.5. Math.max keeps the count from going negative for
        // large k.
        formatter.setMaximumFractionDigits(Math.max(0,sf-(int)Math.log10(k)-1));
        String s = formatter.format(k);
        if (s.contains(".")) { // Strip trailing '.' and zeroes
            int l = s.length();
            // Example: 1.500 becomes 1.5 and 2.0 becomes 2.
            while (s.charAt(l-1)=='0') {
                l--;
            }
            if (s.charAt(l-1)=='.') {
                l--;
            }
            s = s.substring(0, l);
        }        
        return s;
    }

    static void writeInt(int val, OutputStream out) throws IOException {
        // Needed because digitCount(0) returns 0, which would write nothing.
        if (val==0) {
            out.write('0');
            return;
        }
        // Negating Integer.MIN_VALUE overflows back to itself, so it is written as a literal.
        if (val==Integer.MIN_VALUE) {
            writeString("-2147483648", out);
            return;
        }

        byte[] buf = new byte[12];
        int i=0;
        if (val<0) {
            val = -val;
            buf[i++]='-';
        }
        final int digits = digitCount(val);
        for (int j=0;j<digits;j++) {
            // Digits fill from the right: for -305, i is 1 and digits 3, so 5, 0 and 3 go to
            // indices 3, 2 and 1, and 4 bytes are written.
            buf[i+digits-j-1]=(byte)('0'+val%10);
            val /= 10;
        }
        out.write(buf,0,i+digits);
    }

    static void writeLong(long val, OutputStream out) throws IOException {
        writeString(Long.toString(val), out);
    }

    static void writeFloat(float val, OutputStream out) throws IOException {
        writeFloatWithMode(val, out, false);
    }

    @Override
    public int hashCode() {
        if (isIndirect()) {
            // An indirect number's value is null or can change, so it hashes by identity, matching
            // equals.
            return System.identityHashCode(this);
        } else {
            return value.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==this) {
            return true;
        }
        if (!(obj instanceof PdfNumber)) {
            return false;
        }
        // An indirect number equals only itself, as it hashes by identity.
        if (isIndirect() || ((PdfNumber)obj).isIndirect()) {
            return false;
        }
        // Number.equals checks the type, so Integer 1 does not equal Long 1 or Float 1.0.
        if (value==null || !value.equals(((PdfNumber)obj).value)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        if (value instanceof Double) {
            return DoubleFormatter.format(value.doubleValue(), false);
        } else if (value instanceof Float) {
            return FloatFormatter.format(value.floatValue(), false);
        } else if (isIndirect()) {
            // Indirect values are Integer, Long or null, so the real branches above never catch
            // them; the value shown is null before setIndirectValue.
            return "{indirect-length@"+Integer.toHexString(hashCode())+"="+value+"}";
        } else {
            return value.toString();
        }
    }    

    @Override
    String getTypeName() {
        return "number";
    }

    @Override
    void updateDigest(MessageDigest md) {
        // Feeds the hash big-endian, so an indirect number contributes its identity hash, not its
        // value.
        int hash = hashCode();
        md.update((byte)(hash>>24));
        md.update((byte)(hash>>16));
        md.update((byte)(hash>>8));
        md.update((byte)hash);
    }

    @Override
    public int compareTo(PdfNumber n) {
        // Two Integers compare exactly; otherwise equal values of one type give 0 and other pairs
        // are compared as doubles.
        if ((value instanceof Integer) && (n.value instanceof Integer)) {
            return Integer.compare(value.intValue(), n.value.intValue());
        }
        if (value.equals(n.value)) {
            return 0;
        }
        double us = value.doubleValue(), them = n.value.doubleValue();
        return us<them ? -1 : us>them ? 1 : 0;
    }

    static void writeFloatWithMode(float val, OutputStream out, boolean fixed) throws IOException {
        FloatFormatter.write(val, out, fixed);
    }

    static void writeDoubleWithMode(double val, OutputStream out, boolean fixed) throws IOException {
        DoubleFormatter.write(val, out, fixed);
    }

    private static int digitCount(final int n) {
        int min = 1000000000, r = 10;
        // Shrinks min by tens until it is no larger than n: for 305, min reaches 100 with r at 3.
        while (r>0 && n<min) {
            min /= 10;
            r--;
        }
        return r;
    }

}
