package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts data using the ARC4 algorithm.
 */
public class ARC4OutputStream extends FilterOutputStream {
    private int[] keyState;
    private int i, j;

    /**
     * Create a new ARC4OutputStream using the supplied encryption key. If the 
     * key is <code>null</code> the ARC4OutputStream cannot be used until
     * {@link #reset(OutputStream, byte[])} is called with a non-null key. 
     *
     * @param out The OutputStream to wrap
     * @param key The encyrption key
     * @throws IllegalArgumentException if the key length is invalid
     */
    public ARC4OutputStream(OutputStream out, byte[] key) {
        this(out, key, 0, key == null ? 0 : key.length);
    }

    /**
     * Create a new ARC4OutputStream using the supplied encryption key. If the 
     * key is <code>null</code> the ARC4OutputStream cannot be used until
     * {@link #reset(OutputStream, byte[])} is called with a non-null key. 
     *
     * @param out The OutputStream to wrap
     * @param key The encyrption key
     * @param start The first byte of the encryption key inside <code>key</code>
     * @param len The length of the encryption key inside <code>key</code>
     * @throws IllegalArgumentException if the key length is invalid
     */
    public ARC4OutputStream(OutputStream out, byte[] key, int start, int len) {
        super(out);
        keyState = new int[256];
        // With a null key the state is not keyed, so reset must be called with a key before any
        // write.
        if (key != null)
            reset(out,key,start,len);
    }

   /**
     * Reset the output stream for reuse with a new key. If <code>out</code> is
     * <code>null</code> the current stream is kept.
     * @param out The OutputStream to wrap
     * @param key The encryption key
     * @throws IllegalArgumentException if the key length is invalid
     */
    public void reset(OutputStream out, byte[] key) {
        reset(out,key,0,key.length);
    }

   /**
     * Reset the output stream for reuse with a new key. If <code>out</code> is
     * <code>null</code> the current stream is kept.
     * @param out The OutputStream to wrap
     * @param key The encryption key
     * @param start The first byte of the encryption key inside <code>key</code>
     * @param len The length of the encryption key inside <code>key</code>
     * @throws IllegalArgumentException if the key is null or its length is invalid
     */
    public void reset(OutputStream out, byte[] key, int start, int len) {
        // The stream is replaced only when a new one is given or none is set yet, so reset(null,
        // key) re-keys over the same stream.
        if (out != null || this.out == null) {
            this.out = out;
        }
        // The stream is swapped before the key is checked, so an invalid key still leaves the new
        // stream installed.
        if (key != null && len >=1 && len <=32) {
            // The position counters restart so the keystream begins again for the new key. This
            // matches ARC4InputStream, so its output with the same key decrypts with that class.
            i = j = 0;
            for (int z=0; z<keyState.length; z++) {
                keyState[z] = z;
            }
            int x = 0, y = 0;
            for (int z=0; z<keyState.length; z++) {
                y = ((key[start+x]&0xff) + keyState[z] + y) % 256;
                int temp = keyState[z];
                keyState[z] = keyState[y];
                keyState[y] = temp;
                x = (x+1) % len;
            }
        }
        else {
            throw new IllegalArgumentException("number of bytes must be between 1 and 32");
        }
    }

   /**
     * Write a byte to the OutputStream
     * @param b The byte to write
     * @throws IOException if an I/O error occurs
     */
    public void write(int b) throws IOException {
        int[] keyState = this.keyState;
        i = (i + 1) & 0xff;
        j = (j + keyState[i]) & 0xff;
        int temp = keyState[i];
        keyState[i] = keyState[j];
        keyState[j] = temp;
        // The keystream byte is 0..255, so only the low 8 bits of b change, and write(int) sends
        // just those bits on.
        out.write(b ^ keyState[(keyState[i] + keyState[j]) & 0xff]);
    }

   /**
     * Write a number of bytes to the OutputStream
     * @param b The bytes to write
     * @throws IOException if an I/O error occurs
     */
    public void write(byte[] b) throws IOException {
        for (int i=0; i<b.length; i++) {
            // The byte is sign-extended to int here. That is harmless because only the low 8 bits
            // are written.
            write(b[i]);
        }
    }

   /**
     * Write a number of bytes to the OutputStream
     * @param b The byte array to write bytes from
     * @param off The offset inside <code>b</code> to write bytes from
     * @param len The number of bytes to write to the OutputStream
     * @throws IOException if an I/O error occurs
     */
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i=off; i<(off+len); i++) {
            // Bytes are enciphered one at a time in order. The keystream advances once per byte,
            // as in write(int).
            write(b[i]);
        }
    }

    /**
     * Flush the underlying OutputStream, if one is set
     * @throws IOException if an I/O error occurs
     */
    public void flush() throws IOException {
        if (out != null)
            out.flush();
    }
}
