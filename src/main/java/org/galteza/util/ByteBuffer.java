package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An immutable array of bytes.
 */
public final class ByteBuffer implements Comparable, Serializable {

    private static final long serialVersionUID = -3751419000753168560L;

    private final byte data[];
    private final int offset, length;
    private transient int cachedHash;

    /**
     * Create a ByteBuffer.
     *
     * The underlying byte array will be used directly, it will not be copied.
     */
    public ByteBuffer(byte data[]) {
        this(data,0,data.length);
    }

    /**
     * Create a ByteBuffer from a subportion of another byte array
     *
     * The underlying byte array will be used directly, it will not be copied.
     * This ByteBuffer will not allow access to any data
     * outside of the <code>offset</code> to <code>offset+length</code> range
     */
    public ByteBuffer(byte data[], int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Create a ByteBuffer from all the characters in a String
     *
     * The bytes in the buffer will be treated by the zero-based
     * character values of the string cast to a (signed)
     * byte.
     */
    public ByteBuffer(String in) {
        this.offset = 0;
        this.length = in.length();
        byte data[] = new byte[this.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)in.charAt(i);
        }
        this.data = data;
    }

    /**
     * Create a ByteBuffer as a copy of another ByteBuffer
     */
    public ByteBuffer(ByteBuffer buffer) {
        // The copy starts at offset 0 and holds only the viewed bytes, so it keeps no reference to
        // the source array.
        this.length = buffer.length;
        this.data = new byte[buffer.length];
        this.offset = 0;
        System.arraycopy(buffer.data,buffer.offset,data,0,length);
    }

    /**
     * Returns the hashcode of the buffer - it will be
     * the same as any other ByteBuffer that contains the same
     * values.
     */
    public int hashCode() {
        // A cached value of 0 means "not yet computed". A buffer whose hash really is 0, such as
        // an empty one, is recomputed on every call. The field is transient, so it is rebuilt
        // after deserialization.
        int hash = cachedHash;
        if (hash == 0) {
            int offset = this.offset;
            byte char2nd[] = data;
            int len = length;
            for (int i = 0; i < len; i++) {
                // Bytes are added as signed values, so the hash depends only on contents and not
                // on offset or backing array.
                hash = 31*hash + char2nd[offset++];
            }
            cachedHash = hash;
        }
        return hash;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (o instanceof ByteBuffer) {
            ByteBuffer b2 = (ByteBuffer)o;
            // Shortcut for two buffers viewing the same range of the same array.
            if (b2.data == data && b2.offset == offset && b2.length == length) {
                return true;
            } else if (b2.length != length) {
                return false;
            } else {
                for (int i = 0; i < length; i++) {
                    if (data[offset+i] != b2.data[b2.offset+i]) {
                        return false;
                    }
                }
                return true;
            }
        } else if (o instanceof String) {
            String s = (String)o;
            if (s.length() != length) {
                return false;
            } else {
                for (int i = 0; i < length; i++) {
                    // Bytes are compared as unsigned 0-255 values, the same mapping toString and
                    // charAt use.
                    if (s.charAt(i) != (data[offset + i]&0xff)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }

    }

    public boolean startsWith(String s) {
        if (s.length() > length) {
            return false;
        } else {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != (data[offset+i]&0xff)) {
                    return false;
                }
            }
            return true;
        }
    }

    public int compareTo(Object other) {
        if (other instanceof ByteBuffer) {
            // Ordering is by unsigned byte value, because it uses the char mapping of toString.
            // Any other type throws ClassCastException.
            return toString().compareTo(other.toString());
        } else {
            throw new ClassCastException(other.getClass().toString());
        }
    }

    public ByteBuffer substring(int start) {
        // Only the checked range is visible, but the new buffer shares the same array without
        // copying. substring(start) with start equal to length gives an empty buffer.
        if (start < 0 || start > length) {
            throw new StringIndexOutOfBoundsException(start);
        } else {
            return new ByteBuffer(data,offset+start,length-start);
        }
    }

    public BackedInputStream getBackedInputStream() {
        return BackedInputStream.getInstance(data, offset, length);
    }

    public ByteBuffer substring(int start, int end) {
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        } else if (end > length) {
            throw new StringIndexOutOfBoundsException(end);
        } else if (start > end) {
            // start may equal end, which gives an empty buffer.
            throw new StringIndexOutOfBoundsException(start+">"+end);
        } else {
            return new ByteBuffer(data,offset+start,end-start);
        }
    }

    /**
     * Return the underlying byte array that contains the bytes of this buffer.
     * <b>Do not modify this array</b> as it is the one used internally by this class,
     * and doing so will violate the immutable nature of this class.
     *
     * @see #getUnderlyingOffset()
     */
    public byte[] getUnderlyingByteArray() {
        return data;
    }

    /**
     * This method should only be called in conjunction with {@link
     * #getUnderlyingByteArray()}, and is the offset in the array at which the
     * bytes in this ByteBuffer begin
     */
    public int getUnderlyingOffset() {
        return offset;
    }

    /**
     * The length of the buffer in bytes
     */
    public int length() {
        return length;
    }

    /**
     * The buffer as a String, by casting each byte to unsigned char ...
     */
    public String toString() {
        char s[] = new char[length];
        for (int i = 0; i < length; i++) {
            s[i] = (char)(data[offset + i] & 0xff);
        }
        return new String(s);
    }

    public byte[] toByteArray() {
        byte b[] = new byte[length];
        System.arraycopy(data,offset,b,0,length);
        return b;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Only the viewed range is written, never the rest of the shared array.
        out.write(data,offset,length);
    }

    public boolean substringEquals(String s, int offs) {
        // The remaining bytes from offs to the end must match s exactly in length and content. A
        // null s gives false.
        if (s == null || s.length() != length - offs) {
            return false;
        } else {
            for (int i = 0, p = offs; p < length; i++, p++) {
                if ((data[offset + p] & 0xff) != s.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    public char charAt(int pos) {
        if (pos < 0 || pos >= length) {
            throw new StringIndexOutOfBoundsException(pos);
        } else {
            return (char)(data[offset + pos] & 0xff);
        }
    }

    public int indexOf(char ch) {
        // ch is narrowed the same way, so 0x141 matches a byte 0x41.
        byte b = (byte)ch;
        for (int i = 0; i < length; i++) {
            if (data[offset + i] == b) {
                return i;
            }
        }
        return -1;
    }

    public int parseInt() {
        int n = 0;
        int x = 0;
        boolean neg=false;
        // An empty buffer skips the sign and the loop and returns 0. A lone "-" is rejected.
        if (length > 0 && data[offset] == '-') {
            if (length == 1) {
                throw new NumberFormatException("-");
            }
            neg = true;
            n++;
        }
        for (; n < length; n++) {
            byte d = data[offset + n];
            if (d < '0' || d > '9') {
                throw new NumberFormatException(toString());
            }
            int y = x;
            x = x*10 + (d - '0');
            // A running value that drops below the previous one, or a previous one too large to
            // multiply by ten, is reported as overflow rather than returned wrapped.
            if (x < y || y > Integer.MAX_VALUE / 10) {
                throw new NumberFormatException("Overflow: "+toString());
            }
        }
        return neg ? -x : x;
    }

    public long parseLong() {
        int n = 0;
        long x=0;
        boolean neg=false;
        if (length > 0 && data[offset] == '-') {
            if (length == 1) {
                throw new NumberFormatException("-");
            }
            neg = true;
            n++;
        }
        for (; n < length; n++) {
            byte d = data[offset + n];
            if (d < '0' || d > '9') {
                throw new NumberFormatException(toString());
            }
            long y = x;
            x = x*10 + (d - '0');
            if (x < y || y > Long.MAX_VALUE / 10) {
                throw new NumberFormatException("Overflow: "+toString());
            }
        }
        return neg ? -x : x;
    }

    public float parseFloat() {
        return Float.parseFloat(toString());
    }

    public double parseDouble() {
        return Double.parseDouble(toString());
    }

    public String dump() {
        return debug(data,offset,length);
    }

    /**
     * Returns a string representation of the contents of the buffer.
     * <p><b>Note: do not use this (or other "debug" methods on this class),
     * to display the contents of the buffer on-screen. This method is used for
     * debugging purposes only</b>
     */
    public static final String debug(byte data[]) {
        return debug(data,0,data.length);
    }

    public static final String debug(byte data[], int off, int len) {
        // Each byte takes two hex digits, so this is the exact final length.
        StringBuffer sb = new StringBuffer(len*2);
        for (int n=0;n<len;n++) {
            int i = data[off+n] & 0xff;
            String s = Integer.toHexString(i);
            // Bytes below 0x10 get a leading zero, so 0x0A becomes "0a".
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static final String debugText(byte data[],int offset,int length) {
        StringBuffer sb = new StringBuffer();
        sb.append("\"");
        for (int i = 0; i < length; i++) {
            // Bytes are not masked here. A negative byte becomes a char from 0xFF80 up, fails the
            // printable test and is written through the hex branch.
            char ch = (char)data[offset+i];
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch >= 32 && ch <= 127) {
                sb.append(ch);
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == 0) {
                sb.append("\\0");
            } else {
                String hex = Integer.toHexString(ch);
                if (hex.length()<2) {
                    hex = "0"+hex;
                }
                sb.append("\\x"+hex);
            }
        }
        sb.append("\"");
        return sb.toString();
    }
}
