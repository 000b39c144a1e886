package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An <code>InputStream</code> that performs decompression of run-length
 * encoded streams. This class can be reset so it can be reused.
 *
 */
public class RLEInputStream extends InputStream implements ResettableFilterInputStream {
    private InputStream source;
    private int runRemaining;
    private int runValue;
    
    /**
     * Creates a RLEInputStream to read from specified <code>source</code>
     */
    public RLEInputStream(InputStream source) {
        super();
        this.source = source;
        // -1 means no run is active, so the next read starts by reading a run header.
        runRemaining = -1;
    }

    /**
     * Reset the state of the stream so it can be re-used. This allows one instance
     * of this class to read multiple streams, but it has to be called every time.
     */
    public void reset(InputStream in) {
        this.source = in;
        runRemaining = -1;
    }
    
    // Reads a run header: 128 or end of input ends the data, above 128 is followed
    // by the byte to repeat, otherwise a literal run of header+1 bytes follows.
    private int readHeader() throws IOException {
        runRemaining = source.read();
        if (runRemaining < 0 || runRemaining == 128) {
            return -1;
        } else if (runRemaining > 128) {
            runValue = source.read();
            if (runValue < 0)
                return -1;
        }
        return 0;
    }
    
    public int read() throws IOException {
        if (runRemaining == 128)
            return -1;
        if (runRemaining < 0) {
            if (readHeader() < 0)
                return -1;
        }
        if (runRemaining > 128) {
            // A repeat run counts its header up to 256 and clears it after that byte, so header h
            // yields 257-h copies: 255 gives 2 and 129 gives 128.
            if (runRemaining++ == 256) {
                runRemaining = -1;
            }
        } else {
            if (runRemaining-- >= 0) {
                runValue = source.read();
            }
        }
        return runValue;
    }
    
    public int read(byte[] buf, int off, int len) throws IOException {
        int count, toRead;

        if (runRemaining == 128)
            return -1;
        if (runRemaining < 0) {
            if (readHeader() < 0)
                return -1;
        }
        if (runRemaining > 128) {
            // Copies still owed are 257 minus the counter. Header 250 with len 100 fills 7 bytes.
            count = Math.min(len, 257 - runRemaining);
            Arrays.fill(buf, off, off + count, (byte)runValue);
            runRemaining += count;
            if (runRemaining == 257) {
                runRemaining = -1;
            }
        } else {
            toRead = Math.min(len, runRemaining + 1);
            count = source.read(buf, off, toRead);
            // The counter holds literal bytes left minus one, so it reaches -1 once the run is
            // used up, forcing a new header.
            runRemaining -= count;
        }
        return count;
    }

    /**
     * Closes the stream.
     */
    public void close() throws IOException {
        runValue = -1;
        runRemaining = -1;
        source.close();
    }
}
