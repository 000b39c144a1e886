/*
 * Decodes Base64 text from the wrapped stream into bytes, one four-character group at a time. read
 * skips whitespace, collects four characters and packs their 6-bit values into buffer. It then
 * hands out up to three bytes from buffer before reading the next group. '=' padding in the last
 * one or two positions yields two or one bytes. decode wraps a String in a stream and drains such
 * a decoder into an array.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which reads Base64 encoded inputs
 *
 */
public class Base64InputStream extends InputStream {

   /**
    * Maps each character code to its 6-bit value; -1 marks characters outside the alphabet.
    */
   private final static int[] decodeTable = new int[256];

   static {
      for (int i=0;i<decodeTable.length;i++)
         decodeTable[i] = -1;
      for (int i=0;i<"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length();i++) {
         decodeTable["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i)] = i;
      }
   }

   private final InputStream in;
   /**
    * Count of decoded bytes still held in buffer, taken from the high end.
    */
   private int bytesLeft;
   private int buffer;

   public Base64InputStream(InputStream in) {
      this.in = in; 
   }

   private final static int decodeChar(final int b) throws IOException {
      final int val = decodeTable[b];
      if (val < 0)
         throw new IOException("Illegal Base64 character 0x"+Integer.toHexString(b));
      return val;
   }

   public void close() throws IOException {
      in.close();
   }

   public int available() throws IOException {
      // Four input characters give at most three bytes, so 10 available gives 6; whitespace and
      // padding make this an upper estimate.
      return in.available()/4*3;
   }

   public int read() throws IOException {
      if (bytesLeft==0) {
         int c;
         do {
            c = in.read();
         } while (c=='\n' || c=='\r' || c==' ' || c=='\t');
         // End of stream at a group boundary is a clean end; running out inside a group is an
         // error.
         if (c>=0) {
            int d;
            do {
               d = in.read();
            } while (d=='\n' || d=='\r' || d==' ' || d=='\t');
            if (d<0)
               throw new IOException("Invalid Base64 stream - 1 byte too long");
            int e;
            do {
               e = in.read();
            } while (e=='\n' || e=='\r' || e==' ' || e=='\t');
            if (e<0)
               throw new IOException("Invalid Base64 stream - 2 bytes too long");
            int f;
            do {
               f = in.read();
            } while (f=='\n' || f=='\r' || f==' ' || f=='\t');
            if (f<0)
               throw new IOException("Invalid Base64 stream - 3 bytes too long");
            // A full group is 24 bits: c=19, d=22, e=5, f=46 gives 0x4D616E, read out as 0x4D,
            // 0x61, 0x6E.
            if (f != '=') {
               buffer = 
                  (decodeChar(c)<<18) |
                  (decodeChar(d)<<12) |
                  (decodeChar(e)<<6)  |
                  decodeChar(f);
               bytesLeft=3;
            } else if (e != '=') {
               buffer = 
                  (decodeChar(c)<<10) |
                  (decodeChar(d)<<4) |
                  (decodeChar(e)>>2);
               bytesLeft=2;
            } else {
               buffer = 
                  (decodeChar(c)<<2) |
                  (decodeChar(d)>>4);
               bytesLeft=1;
            }
         } else
            bytesLeft = 0;
      }
      // Pre-decrementing picks the highest remaining byte first: with 3 left the shifts are 16, 8,
      // then 0.
      return bytesLeft==0 ? -1 : (buffer>>(--bytesLeft*8))&0xff;
   }

   /**
    * Return the Base64-encoded bytes of a String as a Java byte[] array. Throws an {@link IllegalArgumentException}
    * if the string isn't a valid base64 string
    */
   public static byte[] decode(final String s) throws IllegalArgumentException {
      if (s==null)
         return null;
      try {
         final int len = s.length(); 
         // Feeds the characters of the string as a stream
         InputStream reader = new InputStream() {
            private int pos;
            public int read() {
               // Characters above 0xff clamp to 0xff, which has no table entry, so they fail
               // decoding instead of indexing past decodeTable.
               return pos < len ? Math.min(0xff, s.charAt(pos++)) : -1;
            }
         };
         InputStream base64in = new Base64InputStream(reader);
         ByteArrayOutputStream out = new ByteArrayOutputStream(s.length()/4*3);
         int b;
         while ((b=base64in.read())>=0)
            out.write(b);
         return out.toByteArray();
      } catch (IOException e) {
         // Malformed input surfaces as IllegalArgumentException, since the source is an in-memory
         // string and no real I/O failure can occur.
         throw new IllegalArgumentException(e.getMessage());
      }
   }

}
