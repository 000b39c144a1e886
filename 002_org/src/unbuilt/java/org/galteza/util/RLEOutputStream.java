package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream encapsulating another OutputStream and implementing the
 * Run-Length Encoding compression protocol.
 */
public final class RLEOutputStream extends OutputStream {

    private OutputStream out;
    private byte[] buffer;
    private byte[] encoded;
    private int position;

    /**
     * Construct an RLEOutputStream with the given OutputStream. The "size"
     * of the RLEOutputStream is the size of the internal buffer, the larger
     * this is the better compression possible.
     */
    public RLEOutputStream(OutputStream out, int size) {
        this.out = out;
        buffer = new byte[size];
        // Sized for all-literal input at one header byte per 127 data bytes, plus two; size 254
        // gives 258.
        encoded = new byte[(int)((size/(127.0))*128 + 2)];
    }

    public void write(int b) throws IOException {
        buffer[position++] = (byte)b;
        // Nothing is encoded until the buffer is full, and each full buffer is encoded on its own.
        if (position==buffer.length) {
            position=0;
            int i=0, p=0;
            while (i<buffer.length) {
                int runCount=1;
                byte runByte=buffer[i];
                while (runCount<127 && i<buffer.length-1 && buffer[i]==buffer[i+1]) { 
                    runCount++;
                    i++;
                }
                int countPos;
                if (runCount>1) {
                    // We found a run of at least 2
                    i++;
                    // A run of 5 writes -4, which the decoder reads as 252 and expands to 257-252
                    // = 5 copies; the cap of 127 keeps this within a signed byte.
                    encoded[p++] = (byte)(-(runCount - 1));
                    encoded[p++] = runByte;
                }
                runCount=0;
                // Pre-increment at 137 leaves the slot at countPos free for the literal's header,
                // filled in once its length is known.
                countPos=p;
                // Literal bytes continue until a run of two or three equal bytes starts
                while (runCount<128 && ((i<buffer.length-1 && buffer[i]!=buffer[i+1]) || (i<(buffer.length-2) && buffer[i]!=buffer[i+2]))) {
                    runCount++;
                    encoded[++p]=buffer[i++];
                }
                if (runCount>0) {
                    encoded[countPos]=(byte)(runCount - 1);
                    p++;
                }
                // A single last byte cannot start a run. It joins the current literal if that has
                // room, otherwise it becomes its own literal with header 0.
                if (i==buffer.length-1) {
                    if (runCount>0 && runCount<128) {
                        encoded[countPos]++;
                        encoded[p++]=buffer[i++];
                    } else {
                        encoded[p++]=0;
                        encoded[p++]=buffer[i++];
                    }
                }
            }
            out.write(encoded, 0, p);
        }
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        for (int i=0;i<length;i++)
            write(b[offset+i]);
    }

    public void flush() throws IOException {
        if (position!=0) {
            // The partial buffer is padded with zero bytes so it gets encoded, and the padding is
            // decoded as data.
            for (int i=position;i<buffer.length;i++)
                write(0);
        }
        out.flush();
    }

    public void close() throws IOException {
        flush();
        out.close();
    }
}
