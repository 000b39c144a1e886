/*
 * Decrypts with the same RC4 keystream as ARC4OutputStream. The constructor runs the key schedule,
 * and each byte read from the wrapped stream is XORed with the next keystream value. Every read
 * path, skip included, goes through read(), so the state advances exactly once per byte delivered
 * and stays in step with the encoder.
 */
package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which decrypts the data passed through it using the
 * ARC4 algorithm.
 */
public class ARC4InputStream extends FilterInputStream {

   private int[] state;
   private int indexI, indexJ;

   public ARC4InputStream(InputStream in, byte[] key) {
      this(in, key, 0, (key==null ? 0 : key.length));
   }    

   public ARC4InputStream(InputStream in, byte[] key, int off, int len) {
      super(in);
      // A null key arrives here with len 0 and is rejected before key is dereferenced.
      if (len < 1 || len > 32)
         throw new IllegalArgumentException("number of bytes must be between 1 and 32");
      state = new int[256];
      indexJ = indexI = 0;
      for (int i=0; i<state.length; i++)
         state[i] = i;
      // Key scheduling: k walks the key, j accumulates the permutation index
      for (int i=0, k=0, j=0; i<state.length; i++) {
         j = ((key[off+k] & 0xff) + state[i] + j) % 256;
         int tmp = state[i];
         state[i] = state[j];
         state[j] = tmp;
         k = (k + 1) % len;
      }
   }

   public int read() throws IOException {
      int e = super.read();
      // End of stream returns before the state changes, so the keystream is not advanced for bytes
      // that never arrived.
      if (e<0)
         return e;
      indexI = (indexI+1) & 0xff;
      indexJ = (indexJ + state[indexI]) & 0xff;
      int a = state[indexI];
      state[indexI] = state[indexJ];
      state[indexJ] = a;
      // Masking keeps the result in 0..255 so that -1 only ever means end of stream.
      return (e ^ state[(state[indexI] + state[indexJ]) & 0xff]) & 0xff; 
   }
   
   public int read(byte[] buf) throws IOException {
      return read(buf,0,buf.length);
   }
   
   public int read(byte[] buf,int off,int len) throws IOException {
      int i=off;
      for (;i<off+len;i++) { 
         int j = read();
         if (j<0)
            return i-off==0 ? j : i-off; 
         buf[i] = (byte)j;
      }        
      return len; 
   }   

   /**
    * Skips bytes by reading them, so the keystream stays in step.
    */
   public long skip(long n) throws IOException {
      long k = 0;
      while (k < n && read() >= 0)
         k++;
      return k;
   }
}
