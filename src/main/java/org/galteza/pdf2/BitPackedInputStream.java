package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide a view onto data that's been packed to less than a byte - 1, 2 or 4 bits. When
 * reading the data, a descendant <tt>InputStream</tt> is read, and each byte read is
 * expanded through a pre-computed lookup table into the unpacked values.
 */
class BitPackedInputStream extends DelegatingInputStream {

   private final int limit; // position at which pos wraps back to zero
   private final int unitLength;
   private final byte[] unpackTable; // Pre-compute responses
   private int pos;
   private int unitIndex;

   BitPackedInputStream(InputStream in,byte[] orig,int origincomps,int outcomps,int bpc,int firstunit) {
      super(in);
      // Output bytes per input byte. With bpc 8 this is firstunit. With bpc 1 and firstunit 3,
      // each byte holds 8 samples and expands to 24 bytes.
      unitLength = firstunit * (8/bpc);  // samples per byte
      if (bpc != 8) {
         byte[] b = new byte[256 * unitLength];
         int pos = 0;
         for (int i=0; i<256; i++) {
            int shift = 256 >> bpc;
            while (shift > 0) {
               for (int j=0; j<firstunit; j++) {
                  // Samples are taken from the high bit down, and orig holds firstunit bytes per
                  // sample value. Values with no entry give 0x77.
                  int k = ((i/shift)&((1<<bpc)-1))*firstunit + j;
                  b[pos++] = (k >= origincomps*firstunit ? (byte)0x77 : orig[k]);
               }
               shift >>= bpc;
            }
         }
         orig = b;
      }
      limit = firstunit * outcomps;
      unpackTable = orig;
   }

   @Override
   public int read() throws IOException {
      // Wrapping starts each row on a fresh input byte and drops leftover bits. With bpc 1,
      // firstunit 1 and limit 10, the second byte yields 2 bytes and its other 6 bits are
      // discarded.
      if (pos==limit) pos=0;
      if (pos%unitLength==0) {
         unitIndex = in.read();
         if (unitIndex < 0) {
            return -1;
         }
      }    
      return unpackTable[unitIndex * unitLength + (pos++%unitLength)] & 0xFF;
   }

   @Override
   public int read(byte[] buf,int off,int len) throws IOException {
      int rc = 0;
      // This path copies exactly one unit, which may be fewer than len bytes.
      if (pos%len == 0 && pos + len <= limit && len >= unitLength) {
         /* Read in length chunks if possible */
         unitIndex = in.read();
         if (unitIndex < 0) {
             return -1;
         }    
         System.arraycopy(unpackTable, unitIndex * unitLength, buf, off, unitLength);
         pos += unitLength;
         rc = unitLength;
      }
      else {
         while(rc<len && (rc==0 || pos%len != 0 || pos+len > limit)) {
            int b = read(); // which will do the unpacking
            if (b<0) break; 
            buf[off+rc]=(byte)b;
            rc++;
         }
      }
      return (rc==0)?-1:rc;
   }
   
}
