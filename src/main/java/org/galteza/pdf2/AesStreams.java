package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.galteza.util.DamageSensing;

/**
 * Helper methods for decoding streams encrypted with AES
 */
class AesStreams {
    
   /**
    * Create a Stream that will encode a CBC-encrypted stream of any length.
    * The first 16 bytes written are a random initialization vector, and the
    * remainder is encoded with PKCS5 padding
    */
    static OutputStream encryptCbc(OutputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException, IOException {
        // A fresh random IV for each stream. It is written unencrypted ahead of the ciphertext,
        // which is the layout decryptCbc expects.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"), new IvParameterSpec(iv));
        // stream is passed twice: the IV goes to it directly, and everything else goes through the
        // cipher.
        return new IvPrefixOutputStream(new CipherOutputStream(stream, cipher), stream, iv);
    }
    
   /**
    * Create a Stream that will decode a CBC-encrypted stream any length.
    * The first 16 bytes of the stream are the initialization vector, and the
    * remainder is encoded with PKCS5 padding
    */
    static InputStream decryptCbc(InputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException, IOException {
       // Fewer than 16 bytes of input gives EOFException before any decryption.
       byte[] iv = new byte[16];
       for (int i=0;i<iv.length;i++) {
           int ch = stream.read();
           if (ch < 0) throw new EOFException();
           iv[i] = (byte)ch;
       }

       Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
       cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"), new IvParameterSpec(iv));
       return new DamageSensingCipherInputStream(stream, cipher);
    }

   /**
    * Create a Stream that will decode an ECB-encrypted stream.
    */
   static InputStream decryptEcb(InputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException {
       // No padding, so the ciphertext length must be a multiple of 16.
       Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
       cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"));
       return new DamageSensingCipherInputStream(stream, cipher);
   }
   
   /**
    * Create a Stream that will encode using ECB cipher. The length of the encoded
    * data must be evenly divisible by the block size, ie by 16.
    */
   static OutputStream encryptEcb(OutputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException {
       Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
       cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"));
       return new CipherOutputStream(stream, cipher);
   }
          
   /**
    * Create a Stream that will decode a CBC stream encrypted with no padding and a zero-filled IV
    */
   static InputStream decryptCbcZeroIv(InputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException {
       return decryptCbcWithIv(stream,key,koff,klen,new byte[16],0);
   }
    
   /**
    * Create a Stream that will decode a CBC stream encrypted with no padding
    */
   static InputStream decryptCbcWithIv(InputStream stream, byte[] key, int koff, int klen, byte[] iv, int ivoff) throws GeneralSecurityException {
       // No padding, so the length must be a multiple of 16. The IV is the 16 bytes at ivoff.
       Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
       cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"), new IvParameterSpec(iv,ivoff,16));
       return new DamageSensingCipherInputStream(stream, cipher);
   }
   
   /**
    * Create a Stream that will encode a CBC stream with no padding and a zero-filled IV
    */
   static OutputStream encryptCbcZeroIv(OutputStream stream, byte[] key, int koff, int klen) throws GeneralSecurityException {
       return encryptCbcWithIv(stream,key,koff,klen,new byte[16],0);
   }
   
   /**
    * Create a Stream that will encode a CBC stream with no padding and the supplied IV
    */
   static OutputStream encryptCbcWithIv(OutputStream stream, byte[] key, int koff, int klen, byte[] iv, int ivoff) throws GeneralSecurityException {
       Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
       cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,koff,klen), "AES"), new IvParameterSpec(iv,ivoff,16));
       return new CipherOutputStream(stream, cipher);
   }
   
   /**
    * If the array already has length len, off is ignored and the same array is returned uncopied.
    * AES accepts a len of only 16, 24 or 32; other lengths fail in Cipher.init.
    */
   private static byte[] truncateKey(byte[] key, int off, int len) {
       // Copy out len bytes from off unless the array already has that length
       if (key.length != len) {
           byte[] k = new byte[len];
           System.arraycopy(key, off, k, 0, len);
           key = k;
       }
       return key;
   }

   private static class DamageSensingCipherInputStream extends CipherInputStream implements DamageSensing {
        DamageSensingCipherInputStream(InputStream in, Cipher cipher) {
            super(in, cipher);
        }
        
        /**
         * Reflects only the source stream's state, not decryption errors.
         */
        public boolean isDamaged() {
            return in instanceof DamageSensing && ((DamageSensing)in).isDamaged();
        }
   }

}
