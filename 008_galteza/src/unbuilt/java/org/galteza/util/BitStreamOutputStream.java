package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream which simplifies writing bitfields.
 */
public final class BitStreamOutputStream extends FilterOutputStream {

   /**
    * buf holds the bits of the current byte, filled from the top. bitsToGo is how many bits are
    * still free (1 to 8). numbits counts every bit written.
    */
   protected int buf, bitsize, bitsToGo, numbits;

   public BitStreamOutputStream(OutputStream out) {
      super(out);
      setBitSize(8);
      bitsToGo = 8;
   }

   /**
    * Set the default size of a bitfield to write. This is a number of bits
    * between <code>1</code> and <code>32</code>, and defaults to 8 - in the
    * event that {@link #write} is invoked without a size, this is the number
    * of bits that are written.
    */
   public void setBitSize(int len) throws IllegalArgumentException {
      if (len > 32 || len<1)
         throw new IllegalArgumentException("BitField size "+len+" not between 1 and 32.");
      bitsize = len;
   }

   public void write(boolean b) throws IOException {
      write(b ? 1 : 0, 1);
   }

   /**
    * Write a value using the number of bits set by the last
    * {@link #setBitSize} call.
    */
   public void write(int value) throws IOException {
      write(value,bitsize);
   }

   /**
    * Write a value of the given number of bits to the stream.
    */
   public void write(int value, int bits) throws IOException {
      numbits += bits;
      value &= (int) ((1L << bits) - 1);
      if (bits < bitsToGo) {
         bitsToGo -= bits;
         buf |= value << bitsToGo;
      } else if (bits == bitsToGo) {
         out.write(buf | value);
         buf = 0;
         bitsToGo = 8;
      } else {
         // For example, with 3 bits free and 13 to write, the top 3 finish this byte, the next 8
         // form a full byte, and the last 2 start a new byte that has 6 bits free.
         int left = bits-bitsToGo;
         out.write(buf | value >> left);
         while (left >= 8) {
            left -= 8;
            out.write(value>>left & 0xff);
         }
         bitsToGo = 8-left;
         buf = value << bitsToGo & 0xff;
      }
   }

   public void flush() throws IOException {
      // Pads a partial byte with zero bits. The padding is counted in numbits too.
      if (bitsToGo < 8)
         write(0,bitsToGo);
      super.flush();
   }

   /** 
    * This also flushes out any bits that we started to write - eg if we've written
    * 5 bits and haven't got to the end of a byte, these 5 bits are written out 
    * as a complete byte (padded with 0s) so that the sequence of bits in the 
    * input and output streams isn't affected.
    */
   public void close() throws IOException {
      flush();
      super.close();
   }

   /**
    * Returns the total number of bits written so far.
    */
   public int getNumBits() {
      return numbits;
   }
}
