/*
 * Wraps a cipher stream so the unencrypted IV goes to the underlying stream before any ciphertext.
 * Every write, flush and close first checks ivWritten, so the IV is written once, even when close
 * is the only call.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Support class for {@link AesStreams#encryptCbc}
 */
final class IvPrefixOutputStream extends FilterOutputStream {
    
    boolean ivWritten = false;
    final OutputStream plainOut; 
    final byte[] iv;
    
    IvPrefixOutputStream(OutputStream out, OutputStream plainOut, byte[] iv) {
        super(out);
        this.plainOut = plainOut;
        this.iv = iv;
    }
    
    private void writeIv() throws IOException {
        // Goes to the plain stream, bypassing the cipher, so the IV precedes the ciphertext
        // unencrypted.
        plainOut.write(iv);
        ivWritten = true;
    }
    
    public void write(byte[] buf) throws IOException {
        write(buf,0,buf.length);
    }
    
    public void write(byte[] buf, int off, int len) throws IOException {
        if (!ivWritten) {
            writeIv();
        }
        // FilterOutputStream sends these bytes one by one through write(int), whose check is then
        // already satisfied.
        super.write(buf,off,len);
    }
    
    public void write(int ch) throws IOException {
        if (!ivWritten) {
            writeIv();
        }
        super.write(ch);
    }
    
    public void flush() throws IOException {
        if (!ivWritten) {
            writeIv();
        }
        super.flush();
    }
    
    public void close() throws IOException {
        if (!ivWritten) {
            writeIv();
        }
        super.close();
    }
}
