package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A view of count bytes of an array starting at offset, read as chars 0 to 255. The array is not
 * copied, so later changes to it show through, and substrings share it.
 */
public final class ByteBuffer implements Comparable,Serializable {

    private final byte[] bytes;
    private final int offset, count;
    /**
     * Cached hash. It is transient, so it is recomputed after deserialization, and a hash that
     * comes out as 0 is recomputed on every call.
     */
    private transient int hash;

    public ByteBuffer(byte[] bytes) {
       this(bytes,0,bytes.length);
    }
    
    public ByteBuffer(byte[] bytes, int offset, int count) {
       this.bytes = bytes;
       this.offset = offset;
       this.count = count;
    }

    /**
     * Keeps only the low 8 bits of each char, so chars above 255 lose their high bits.
     */
    public ByteBuffer(String str) {
       this.offset = 0;
       this.count = str.length();
       this.bytes = new byte[count];
       for (int i=0;i<count;i++) 
          bytes[i] = (byte)str.charAt(i);
    }

    /**
     * Copies only the range of orig, so the new buffer has its own array starting at 0.
     */
    public ByteBuffer(ByteBuffer orig) {
       this.count = orig.count;
       this.bytes = new byte[orig.count];
       this.offset = 0;
       System.arraycopy(orig.bytes, orig.offset, bytes, 0, count);
    }

    public int hashCode() {
        int h = this.hash;
        if (h==0) {
           int offset = this.offset, count = this.count;
           byte[] bytes = this.bytes;
           for (int i = 0; i < count; i++) {
               // Uses signed byte values, so a byte 0xff adds -1, not 255.
               h = 31 * h + bytes[offset++];
           }
           hash = h;
        }
        return h;
    }

    public boolean equals(Object o) {
       if (o==null) {
          return false;
       } else if (o == this) {
          return true;
       } else if (o instanceof ByteBuffer) {
          ByteBuffer buf = (ByteBuffer)o;
          // The same array and range need no byte comparison.
          if (buf.bytes == bytes && buf.offset == offset && buf.count == count) // Same raw array and range
             return true;
          if (buf.count != count)
             return false;
          for (int i=0;i<count;i++)
             if (bytes[offset+i] != buf.bytes[buf.offset+i])
                return false;
          return true;
       } else if (o instanceof String) {
          String str = (String)o;
          if (str.length() != count)
              return false;
          for (int i=0;i<count;i++)
              if ((int)(str.charAt(i)) != (bytes[offset+i]&0xff))
                  return false;
          return true;
       }
       return false;
    }
    
    /**
     * Orders by unsigned byte values, by way of toString. Anything other than a ByteBuffer throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
       if (o instanceof ByteBuffer)
          return toString().compareTo(o.toString());
       else
          throw new ClassCastException(o.getClass().toString());
    }

    /**
     * Create a new ByteBuffer from this one, pointing to the same
     * underlying array.
     */
    public ByteBuffer substring(int start) {
       if (start<0 || start>count)
          throw new StringIndexOutOfBoundsException(start);
       // start may equal count, which gives an empty buffer.
       return new ByteBuffer(bytes,offset+start,count-start);
    }

    public BackedInputStream getBackedInputStream() {
       return BackedInputStream.getInstance(bytes,offset,count);
    }
    
    /**
     * Create a new ByteBuffer from this one, pointing to the same
     * underlying array.
     */
    public ByteBuffer substring(int start, int end) {
       if (start<0)
          throw new StringIndexOutOfBoundsException(start);
       if (end>count)
          throw new StringIndexOutOfBoundsException(end);
       if (start>end)
          throw new StringIndexOutOfBoundsException(start+">"+end);
       return new ByteBuffer(bytes, offset+start, end-start);
    }

    /**
     * If you really know what you're doing, this method returns
     * the array underlying this ByteBuffer.
     */
    public byte[] getUnderlyingByteArray() {
       // The whole array is returned, and it may extend past this range. Use getUnderlyingOffset
       // and length to find the bytes.
       return bytes;
    }
    
    public int getUnderlyingOffset() {
       return offset;
    }

    public int length() {
        return count;
    }

    public String toString() {
       char[] cbuf = new char[count];
       for (int i=0;i<count;i++)
         cbuf[i] = (char)(bytes[offset+i] & 0xff);
       return new String(cbuf);
    }

    public byte[] toByteArray() {
       byte[] buf = new byte[count];
       System.arraycopy(bytes,offset,buf,0,count);
       return buf;
    }

    public void writeTo(OutputStream out) throws IOException {
       out.write(bytes, offset, count);
    }

    /**
     * Return the character at offset index. The resulting char will be array[index]&0xff
     */
    public char charAt(int index) {
       if (index<0 || index>=count)
          throw new StringIndexOutOfBoundsException(index);
       return (char)(bytes[offset+index]&0xff);
    }
    
    /**
     * Return the index of the first occurrence of the given character, or -1
     * if it doesn't occur.
     */
    public int indexOf(char ch) {
      // Only the low 8 bits of ch are compared, so a char above 255 can match a byte.
      byte cb = (byte)ch;
      for (int i=0;i<count;i++)
         if (bytes[offset+i]==cb)
            return i;
      return -1;
    }
    
    
    /**
     * Accepts an optional leading '-' followed only by digits. A '+', spaces or a decimal point
     * throw, and so does a lone '-'.
     */
    public int parseInt() {
       boolean negate = false;
       int val = 0, i=0;
       byte b;
       if ((b=bytes[offset])=='-') {
          if (count==1)
             throw new NumberFormatException();
          negate = true;
          i++;
          b = bytes[offset+1];
       }
       while (i<count) {
          if (b<'0' || b>'9' || val > (Integer.MAX_VALUE-(b-'0'))/10)
             throw new NumberFormatException();
          val = (val*10)+(b-'0');
          i++;
          if (i!=count)
             b = bytes[offset+i];
       }
       return negate ? -val : val;
    }
    
    public float parseFloat() {
       return Float.parseFloat(toString());
    }

    public double parseDouble() {
       return Double.parseDouble(toString());
    }

    /**
     * Returns the contents of the array as a hex dump. A convenience
     * function as it calls the static method <code>debug(byte[], int, int)</code>
     * with this <code>offset</code> and <code>length</code>.
     * @see #debug(byte[], int, int)
     */
    public String dump() {
       return debug(bytes, offset, count);
    }

    /**
     * Takes an array of bytes and convert it to a hex dump.
     * Useful if you have other, non-ASCII characters in your
     * array and you want to convert them to printable text
     * somehow.
     */
    public static final String debug(byte[] bytes) {
       return debug(bytes,0,bytes.length);
    }

    /**
     * Takes a section of an array of bytes and convert it to a hex dump,
     * two lowercase hex digits per byte.
     */
    public static final String debug(byte[] bytes, int offset, int count) {
       StringBuffer buf = new StringBuffer(count*2);
       for (int i=0;i<count;i++) {
          String hex = Integer.toHexString(bytes[offset+i]&0xff);
          // Pads to two digits per byte, so 10 gives "0a" and -1 gives "ff".
          if (hex.length()==1) 
             buf.append('0');
          buf.append(hex);
       }
       return buf.toString();
    }  
}
