/*
 * Holds a PDF numeric value as a boxed Integer or Float and writes it in PDF syntax. Integers are
 * written digit by digit with no leading zeros. Floats are rounded to at most four decimals with
 * trailing zeros dropped, so 1.25 writes as "1.25" and 2.0 as "2". valueOf shares one instance
 * each for 0 and 1.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of a PDF number, held as either an Integer or a Float.
 */
final class PDFNumber extends PDFObject {

	/**
	 * Either an Integer or a Float; equals compares the boxed values, so an Integer and a Float of
	 * the same value are not equal.
	 */
	private Number value;
    private final static PDFNumber ZERO = new PDFNumber(0);
    private final static PDFNumber ONE = new PDFNumber(1);

    static PDFNumber valueOf(int i) {
        if (i==0) return ZERO; 
        if (i==1) return ONE; 
        return new PDFNumber(i);
    }

    /**
     * 0f and 1f return the shared Integer-backed instances, so they equal PDFNumber(0) and
     * PDFNumber(1), not PDFNumber(0f) or PDFNumber(1f).
     */
    static PDFNumber valueOf(float f) {
        if (f==0f) return ZERO; 
        if (f==1f) return ONE; 
        return new PDFNumber(f);
    }

	PDFNumber(int i) { value = new Integer(i); }

	PDFNumber(float f) { value = new Float(f); }

	/**
	 * Narrowed to float, so digits beyond float precision are lost.
	 */
	PDFNumber(double d) { value = new Float((float)d); }

	int getInt() { return value.intValue(); }

	float getFloat() { return value.floatValue(); }

	int intValue() { return value.intValue(); }

	float floatValue() { return value.floatValue(); }

	long longValue() { return value.longValue(); }

	void writeObject(XRefTable xref, OutputStream out, EncryptionHandler eh, int objnum, int gennum) throws IOException {
		// The leading space keeps the number apart from the token written before it.
		out.write(' ');
		if (value instanceof Integer) {
			writeInt(value.intValue(), out);
		}
		else {
			writeFloat(value.floatValue(), out);
		}
	}

	static void writeInt(int i, OutputStream out) throws IOException {
		if (i == Integer.MIN_VALUE)
            PDFObject.writeString("-2147483648", out); // cannot be negated
        else {
            if (i < 0) {
                i = -i;
                out.write('-');
            }
            // Each test uses the original i, not the remainder j, so after the first digit every
            // lower place writes a digit, zeros included; 4096 writes 4, 0, 9, 6.
            int j = i;
            if (i >= 1000000000) {
                out.write(j / 1000000000 + '0');
                j %= 1000000000;
            }
            if (i >= 100000000) {
                out.write(j / 100000000 + '0');
                j %= 100000000;
            }
            if (i >= 10000000) {
                out.write(j / 10000000 + '0');
                j %= 10000000;
            }
            if (i >= 1000000) {
                out.write(j / 1000000 + '0');
                j %= 1000000;
            }
            if (i >= 100000) {
                out.write(j / 100000 + '0');
                j %= 100000;
            }
            if (i >= 10000) {
                out.write(j / 10000 + '0');
                j %= 10000;
            }
            if (i >= 1000) {
                out.write(j / 1000 + '0');
                j %= 1000;
            }
            if (i >= 100) {
                out.write(j / 100 + '0');
                j %= 100;
            }
            if (i >= 10) {
                out.write(j / 10 + '0');
                j %= 10;
            }
            out.write(j + '0');
        }
	}

    static void writeFloat(float f, OutputStream out) throws IOException {
		boolean isneg = false;
		if (f<0f) { f=-f ; isneg = true; }
		int intval = (int)f;
		// Fraction scaled to four decimals and rounded; a round up to 10000 carries into the
		// integer part, so 2.99996 writes as "3".
		int decval = Math.round((f-intval)*10000.0f);
		if (decval==10000) {
			intval++;
			decval=0;
		}
		// Anything that rounds to zero, negative or not, writes a plain "0" with no sign.
		if (intval == 0 && decval==0) {
			out.write('0');
		}
		else {
			int intsize=0, decsize=0, i, j;
			for(i=intval;i>0;i/=10) {
				intsize++;
			}
			// decsize counts the point plus the digits kept after trailing zeros go. Example: 0.5
			// gives decval 5000, then decsize 2 and decval 5, and intsize rises to 1 for the
			// leading 0, giving "0.5".
			if (decval != 0) {
				if (decval%10 != 0) {
                    decsize = 5;
				}
				else if (decval%100 != 0) {
					decsize = 4;
					decval /= 10;
				}
				else if (decval%1000 != 0) {
					decsize = 3;
					decval /= 100;
				}
				else if (decval%10000 != 0) {
					decsize = 2;
					decval /= 1000;
				}
				if (intsize==0) intsize++;
			}
			byte[] data = new byte[intsize+(isneg?1:0)+decsize];
			if (isneg) {
				data[0] = '-';
			}
			if (intval==0 && decsize!=0) {
				data[isneg?1:0] = '0';
			}
			else {
				// Integer digits are filled from the right, ending just before the point or the
				// end of the array.
				for(i=intsize+(isneg?1:0);intval>0;intval/=10) {
					data[--i] = (byte)('0'+intval%10);
				}
			}
			if (decsize > 0) {
				data[intsize+(isneg?1:0)] = '.';
				i=intsize+(isneg?1:0)+decsize;
				// Fraction digits are filled from the right end back to just after the point.
				while(--i>intsize+(isneg?1:0))  {
					data[i] = (byte)('0'+decval%10);
					decval /= 10;
				}
			}
            out.write(data, 0, data.length);
		}
	}

    public int hashCode() {
        return value.hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof PDFNumber) ? value.equals(((PDFNumber)o).value) : false;
    }

    /**
     * Goes through the float writer, so a double gets the same float narrowing and four-decimal
     * rounding.
     */
    static String formatDouble(double d) {
        String s = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
            writeFloat((float)d, baos);
            return fromBytes(baos.toByteArray());
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }

    public String toString() {
        String s = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
            // Integer values are also formatted through writeFloat, so the text is that of the
            // value's float.
            writeFloat(value.floatValue(), baos);
            return fromBytes(baos.toByteArray());
        }
        catch (IOException e) {
            throw wrapException(e);
        }
    }
}
