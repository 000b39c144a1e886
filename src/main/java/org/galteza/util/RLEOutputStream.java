package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream encoder that RLE-compresses data before writing it out, one chunk
 * of a fixed size, <i>chunkSize</i>, at a time. Runs of a repeated byte are written
 * as a negative count followed by the byte, other bytes as a literal count followed
 * by the bytes themselves. A partly filled chunk is padded with zeros on flush.
 *
 * @see RLEInputStream
 */
public final class RLEOutputStream extends OutputStream {
    /**
     * The underlying OutputStream
     */
    private OutputStream out;
    /**
     * Number of bytes buffered; the chunk is encoded and written as soon as this reaches
     * chunkSize.
     */
    private int count;
    private byte buffer[];
    private byte encoded[];

    public RLEOutputStream(OutputStream out, int chunkSize) {
        this.out = out;
        this.buffer = new byte[chunkSize];
        // Room for one encoded chunk, e.g. a chunkSize of 1024 gives 1034 bytes.
        this.encoded = new byte[(int)(chunkSize/127.0*128.0+2)];
    }

    public void write(int ch) throws IOException {
        buffer[count++] = (byte)ch;
        if (count==buffer.length) {
            count=0;
            int input=0,output=0;
            while(input<buffer.length) {
                int matching=1,altering=0;
                byte match=buffer[input];
                // A run is limited to 127 bytes, so its count byte -(matching - 1) ranges from -1
                // to -126 and is never 0x80.
                while (matching<127 && input<(buffer.length-1) && buffer[input]==buffer[input+1]) { 
                        input++;matching++;
                }
                if (matching>1) {
                    input++;
                    encoded[output++] = (byte)-(matching-1);
                    encoded[output++] = match;
                }
                // Reserves the literal count byte; the literals themselves are written after it.
                int lenpos = output;
                // A literal continues while the next byte or the one after it differs, so only
                // three or more equal bytes end it. A literal holds up to 128 bytes, and its count
                // byte is altering - 1.
                while (altering<128 && ((input<(buffer.length-1) && buffer[input]!=buffer[input+1]) || (input<(buffer.length-2) && buffer[input]!=buffer[input+2]))) {
                    altering++;
                    encoded[++output]=buffer[input++];
                }
                if (altering>0) {
                    encoded[lenpos]=(byte)(altering-1);
                    output++;
                }
                // Neither loop consumes the last byte of the chunk, so it is added to the current
                // literal if there is room, or else written as a new literal with count 0.
                if (input==(buffer.length-1)) {
                    // Output isn't filled, so can always add at least one literal in that case
                    if (altering>0 && altering<128) {
                        encoded[lenpos]++;
                        encoded[output++]=buffer[input++];
                    }
                    else {
                        encoded[output++]=0x0;
                        encoded[output++]=buffer[input++];
                    }
                }
            }
            out.write(encoded,0,output);
        }
    }
    
    public void write(byte[] data, int off, int len) throws IOException {
        // Implemented as a series of single-byte writes
        for (int i = 0; i < len; i++) {
            write(data[off+i]);
        }
    }

    /**
     * If there is any data left in the buffer, fill it up with zeros and write it,
     * then flush the underlying stream.
     */
    public void flush() throws IOException {
        if (count != 0) {
            // The padding zeros are encoded and are decoded as data.
            for (int i = count; i < buffer.length; i++) write(0x0);                         
        }
        out.flush();
    }
    
    public void close() throws IOException {
        flush();
        out.close();
    }
}
