package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts an {@link java.io.InputStream} using the ARC4 algorithm.
 */
public class ARC4InputStream extends FilterInputStream implements DamageSensing {
    private int[] keyState;
    private int i, j;

    /**
     * Create a new ARC4InputStream
     * @param in The InputStream to wrap
     * @param key The decyrption key
     * @throws IllegalArgumentException if the key length is invalid
     */
    public ARC4InputStream(InputStream in, byte[] key) {
        this(in, key, 0, key == null ? 0 : key.length);
    }
    
    /**
     * Create a new ARC4InputStream
     * @param in The InputStream to wrap
     * @param key The encyrption key
     * @param start The first byte of the encryption key inside <code>key</code>
     * @param len The length of the encryption key inside <code>key</code>
     * @throws IllegalArgumentException if the key length is invalid
     */
    public ARC4InputStream(InputStream in, byte[] key, int start, int len) {
        super(in);
        // The length is checked before the key is read, so a null key through the two-argument
        // constructor fails here with IllegalArgumentException, since its length is passed as 0.
        if (len < 1 || len > 32)
            throw new IllegalArgumentException("number of bytes must be between 1 and 32");
        
        keyState = new int[256];
        i = j = 0;
        // Key schedule: the state starts as the identity permutation 0..255 and is then shuffled
        // by the key.
        for (int i=0; i<keyState.length; i++) {
            keyState[i] = i;
        }
        int x = 0, y = 0;
        for (int i=0; i<keyState.length; i++) {
            // The key byte is masked with 0xff because Java bytes are signed; (byte)0x80 would
            // otherwise add -128. x wraps with len, so a key shorter than 256 bytes is repeated.
            y = ((key[start+x]&0xff) + keyState[i] + y) % 256;
            int temp = keyState[i];
            keyState[i] = keyState[y];
            keyState[y] = temp;
            x = (x+1) % len;
        }
    }

   /**
     * Reads the next byte of data
     * @return The next byte, or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs
     */
     
    public int read() throws IOException {
        // This local shadows the field; this.i is the keystream position.
        int i = super.read();
        // At end of stream the keystream is not advanced, so the cipher state stays in step with
        // the bytes actually returned.
        if (i < 0)
            return i;
            
        int[] keyState = this.keyState;
        this.i = (this.i + 1) & 0xff;
        this.j = (this.j + keyState[this.i]) & 0xff;
        int temp = keyState[this.i];
        keyState[this.i] = keyState[this.j];
        keyState[this.j] = temp;
        // The final mask keeps the result in 0..255 so a decrypted byte is never mistaken for -1.
        return (i ^ keyState[(keyState[this.i] + keyState[this.j]) & 0xff]) & 0xff;
    }

   /**
     * Reads some data into the buffer
     * @param buf The byte array to read into
     * @return The number of bytes read, or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs
     */
     
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }
        
   /**
     * Reads some data into the buffer
     * @param buf The byte array to read into
     * @param off The offset inside the byte array to start writing
     * @param len The number of bytes to attempt to read
     * @return The number of bytes read, or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs
     */
     
    public int read(byte[] buf, int off, int len) throws IOException {
        // Bytes are decrypted one at a time through read(). If the stream ends part way, the count
        // read so far is returned, and -1 only when nothing was read. A len of 0 returns 0.
        int i;
        for (i=0; i<len; i++) {
            int j = read();
            if (j<0)
                return i == 0 ? j : i;
            buf[off+i] = (byte)j;
        }
        return len;
    }

    /**
     * Skips bytes by reading them, so the keystream stays in step
     * @param n The number of bytes to skip
     * @return The number of bytes actually skipped
     * @throws IOException if an I/O error occurs
     */
    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n && read() >= 0)
            k++;
        return k;
    }

    /**
     * Returns false
     */
     
    public boolean markSupported() {
        return false;
    }

   /**
     * Returns <code>true</code> if the underlying stream reports that data has been lost
     */
    public boolean isDamaged() {
        // This stream only passes on the damage state of the wrapped stream.
        if (!(in instanceof DamageSensing) || !((DamageSensing)in).isDamaged())
            return false;
        return true;
    }
}
