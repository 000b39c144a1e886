/*
 * Decodes a run-length stream read from a wrapped source: a header up to 127 introduces that many
 * plus one literal bytes, a header above 128 repeats the next byte 257 minus header times, and 128
 * ends the data. runCount holds decoding progress shared by both read methods, with -1 meaning a
 * header is due.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream encapsulating another InputStream and implementing the
 * Run-Length Encoding decompression protocol.
 */
public class RLEInputStream extends InputStream implements ResettableFilterInputStream {
    private InputStream source;
    private int runCount;
    private int runValue;

    /**
     * Construct an RLEInputStream from an InputStream
     */
    public RLEInputStream(InputStream source) {
        this.source = source;
        // -1 makes the first read fetch a header.
        runCount=-1;
    }

    public void reset(InputStream source) {
        this.source = source;
        runCount=-1;
    }

    private int readHeader() throws IOException {
        runCount = source.read();
        if (runCount<0 || runCount==128)
            return -1;

        if (runCount<=128)
            return 0;

        runValue = source.read();
        if (runValue<0)
            return -1;

        return 0;
    }

    public int read() throws IOException {
        if (runCount==128)
            return -1;
        if (runCount<0)
            if (readHeader()<0)
                return -1;

        if (runCount>128) {
            // Counts up toward 256: header 255 yields two copies, the second resetting runCount to
            // -1.
            if (runCount++==256)
                runCount=-1;
        } else if (runCount-->=0)
            runValue=source.read();

        return runValue;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (runCount==128)
            return -1;
        if (runCount<0)
            if (readHeader()<0)
                return -1;

        int n;
        if (runCount>128) {
            // Copies left equal 257 minus runCount, so header 250 gives 7.
            n = Math.min(len, 257-runCount);
            Arrays.fill(buf, off, off+n, (byte)runValue);
            runCount+=n;
            if (runCount==257)
                runCount=-1;
        } else {
            n = Math.min(len, runCount+1);
            n = source.read(buf, off, n);
            runCount-=n;
        }
        return n;
    }

    public void close() throws IOException {
        runValue=-1;
        runCount=-1;
        source.close();
    }
}
