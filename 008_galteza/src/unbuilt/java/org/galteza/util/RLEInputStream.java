package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream decoder for use with {@link RLEOutputStream}.
 * <p>
 * Note that this class implements {@link ResettableFilterInputStream}.
 * @see RLEOutputStream
 */
public final class RLEInputStream extends InputStream implements ResettableFilterInputStream {
    private InputStream in;
    /**
     * A negative value is the number of copies of runValue still to return, and a positive value
     * the number of literal bytes still to copy from in.
     */
    private int runRemaining;
    private int runValue;

    public RLEInputStream(InputStream in) {
        this.in = in;
    }
    
    /**
     * Replace the underlying stream and clear the decoding state.
     * @see ResettableFilterInputStream
     */
    public void reset(InputStream in) {
        this.in = in;
        this.runValue = 0;
        this.runRemaining = 0;
    }
    
    public int read() throws IOException {
        if (runRemaining == 0) {
            // Read as a signed byte: -n repeats the next byte n more times after this one, and c
            // gives c more literals after this one.
            runRemaining = (byte)in.read();
            // A header of 0x80 ends the data, as in the array read.
            if (runRemaining == -128) { runRemaining = 0; return -1; }
            runValue = in.read();
        }
        else {
            if (runRemaining < 0) runRemaining++;
            if (runRemaining > 0) {
                runRemaining--;
                runValue = in.read();
            }
        }
        return runValue;
    }

    public int read(byte data[], int s, int l) throws IOException {
        // The end-of-data marker leaves 0x80 here, so later calls also end.
        if (runRemaining == 0x80) return -1;
        if (runRemaining == 0) {
            runRemaining = in.read();
            // Here the header is unsigned; end of stream and 0x80 both end the data.
            if (runRemaining < 0 || runRemaining == 0x80) return -1;
            if (runRemaining > 0x80) {
                runValue = in.read();
                // A header h above 0x80 is a run of 257 - h copies, e.g. 0xFE gives 3.
                runRemaining=-(257-runRemaining);
                if (l>-runRemaining) l=-runRemaining;
                Arrays.fill(data, s, s+l, (byte)runValue);
                runRemaining+=l;
            }
            else {
                // A header h up to 0x7F is followed by h + 1 literal bytes.
                runRemaining++;
                if (l>runRemaining) l=runRemaining;
                l = in.read(data, s, l);
                runRemaining-=l;
            }
        }
        else {
            if (runRemaining < 0) {
                if (l>-runRemaining) l=-runRemaining;
                Arrays.fill(data, s, s+l, (byte)runValue);
                runRemaining+=l;
            }
            if (runRemaining > 0) {
                if (l>runRemaining) l=runRemaining;
                l = in.read(data, s, l);
                runRemaining-=l;
            }
        }
        // At most the rest of one run is returned per call, so callers must loop.
        return l;
    }

    public void close() throws IOException {
        runValue = 0;
        runRemaining = 0;
        in.close();
    }
}
