/*
 * Encrypts bytes written through it with the RC4 stream cipher. reset runs the key schedule to
 * fill a 256-entry permutation. Each write then advances two indices, swaps two entries and XORs
 * the byte with the chosen keystream value before passing it on. The permutation and indices
 * persist between writes, so output decrypts only when read back in the same order with the same
 * key.
 */
package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * An OutputStream which encrypts the data passed through it using the
 * ARC4 algorithm. Successive writes will change the state of the
 * underlying ARC4 cipher.
 */
public class ARC4OutputStream extends FilterOutputStream {

   /**
    * Permutation of 0..255 holding the cipher state; indexI and indexJ are the positions carried
    * from byte to byte.
    */
   private int[] state;
   private int indexI, indexJ;

   public ARC4OutputStream(OutputStream out, byte[] key) {
      this(out, key, 0, (key==null ? 0 : key.length));
   }    

   public ARC4OutputStream(OutputStream out, byte[] key, int off, int len) {
      super(out);
      state = new int[256];
      // With a null key no schedule runs and state stays all zeros until reset is called.
      if (key!=null)
         reset(out, key, off, len);
   }

   public void reset(OutputStream out, byte[] key) {
      reset(out, key, 0, key.length);
   }

   public void reset(OutputStream out, byte[] key, int off, int len) {
      // A null out keeps the current wrapped stream unless none is set, so reset can rekey without
      // changing the target.
      if (out != null || this.out == null)
         this.out = out;
      if (key==null || len < 1 || len > 32)
         throw new IllegalArgumentException("number of bytes must be between 1 and 32");
      // Restarting both indices and the identity permutation makes the keystream after reset
      // depend only on the key.
      indexJ = indexI = 0;
      for (int i=0; i<state.length; i++)
         state[i] = i;
      // Key scheduling: k walks the key, j accumulates the permutation index
      for (int i=0, k=0, j=0; i<state.length; i++) {
         // With key {1}, at i=0 this gives j = (1+0+0)%256 = 1, so entries 0 and 1 swap.
         j = ((key[off+k] & 0xff) + state[i] + j) % 256;
         int tmp = state[i];
         state[i] = state[j];
         state[j] = tmp;
         k = (k + 1) % len;
      }
   }

   public void write(int e) throws IOException {
      indexI = (indexI+1) & 0xff;
      indexJ = (indexJ + state[indexI]) & 0xff;
      int a = state[indexI];
      state[indexI] = state[indexJ];
      state[indexJ] = a;
      // Only the low 8 bits reach out.write, so a negative byte from the array writes yields the
      // same output as its unsigned value.
      out.write(e ^ state[(state[indexI] + state[indexJ]) & 0xff]);
   }

   public void write(byte[] buf) throws IOException {
      for (int i=0;i<buf.length;i++)
         write(buf[i]);
   }

   public void write(byte[] buf,int off,int len) throws IOException {
      for (int i=off;i<off+len;i++)
         write(buf[i]);
   }

   public void flush() {
      if (out == null)
         return;
      try {
         out.flush();
      } catch (IOException e) {
         // IOException is wrapped because this override declares no checked exceptions.
         throw new UncheckedIOException(e);
      }
   }	

}
