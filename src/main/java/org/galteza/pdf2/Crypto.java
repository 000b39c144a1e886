/*
 * Builds AES cipher streams on top of existing streams in three modes. CBC with PKCS5 padding uses
 * a fresh random 16-byte IV. Encryption writes that IV in plain ahead of the ciphertext, and
 * decryption reads it back from the first 16 bytes, so the two methods must be used as a pair. The
 * ECB and unpadded CBC variants store no IV, and since they have no padding the data must fill
 * whole 16-byte blocks. Every method takes its key as a slice of a byte array, cut out by
 * truncateKey.
 */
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

class Crypto {

  // Encrypt with a random IV, which is written in plain ahead of the encrypted data
  static OutputStream encryptAesCbc(OutputStream out, byte[] key, int offset, int length) throws GeneralSecurityException, IOException {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"), new IvParameterSpec(iv));
      // Both wrappers write into the same out. The prefix stream writes the IV directly into it
      // before the first byte reaches the cipher stream, so the IV comes first in the output.
      return new IvPrefixOutputStream(new CipherOutputStream(out, c), out, iv);
  }

  // Reads the 16-byte IV from the start of the stream, then decrypts the rest
  static InputStream decryptAesCbc(InputStream wrapped, byte[] key, int offset, int length) throws GeneralSecurityException, IOException {
      byte[] iv = new byte[16];
      for (int i=0;i<16;i++) {
          int b = wrapped.read();
          // A stream shorter than 16 bytes cannot supply the IV, so it fails here before any
          // cipher is built.
          if (b<0)
              throw new EOFException();
          iv[i] = (byte)b;
      }
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"), new IvParameterSpec(iv));
      return new CipherInputStream(wrapped, c);
  }

  static InputStream decryptAesEcb(InputStream in, byte[] key, int offset, int length) throws GeneralSecurityException {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"));
      return new CipherInputStream(in, c);
  }
  
  static OutputStream encryptAesEcb(OutputStream out, byte[] key, int offset, int length) throws GeneralSecurityException {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"));
      return new CipherOutputStream(out, c);
  }
    
  static InputStream decryptAesCbcNoPadding(InputStream in, byte[] key, int offset, int length) throws GeneralSecurityException { 
      Cipher c = Cipher.getInstance("AES/CBC/NoPadding"); 
      // With no IV stored in the data, both unpadded CBC methods use sixteen zero bytes, so
      // encryption and decryption agree without exchanging one.
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"), new IvParameterSpec(new byte[16]));
      return new CipherInputStream(in, c);
  }
    
  static OutputStream encryptAesCbcNoPadding(OutputStream out, byte[] key, int offset, int length) throws GeneralSecurityException {
      Cipher c = Cipher.getInstance("AES/CBC/NoPadding"); 
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(truncateKey(key,offset,length), "AES"), new IvParameterSpec(new byte[16]));
      return new CipherOutputStream(out, c);
  }

  // Returns the key bytes, copied out of the array when it is not exactly the key length
  private static byte[] truncateKey(byte[] in, int off, int length) {
      // The test compares length with the whole array and ignores off. A 16-byte array with length
      // 16 is returned as is, whatever offset is given. A 32-byte array with offset 16 and length
      // 16 yields a copy of bytes 16 to 31.
      if (in.length != length) {
          byte[] tmp = new byte[length];
          System.arraycopy(in, off, tmp, 0, length);
          in = tmp;
      }
      return in;
  }
}
