/*
 * Compresses a byte stream with LZW and writes variable-width codes through a
 * BitStreamOutputStream. Codes 0 to 255 stand for single bytes, 256 clears the dictionary and 257
 * ends the data, so new strings start at 258. Each write(int) extends the current prefix by one
 * byte. A hit in the hash table makes the longer string the prefix; a miss emits the prefix code
 * and stores the new string. The first write emits 256 and close() emits the last prefix and 257,
 * so the stream is only complete after close.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class for compressing data via the LZW algorithm.
 */
public final class LZWOutputStream extends OutputStream {

    /**
     * Next dictionary code to assign; when it reaches 4094 the table is cleared.
     */
    private int nextCode;
    /**
     * Bit width passed to each write; it runs from 9 up to 12.
     */
    private int codeSize;
    /**
     * Code of the string matched so far, or -1 before the first byte.
     */
    private int prefixCode;
    private BitStreamOutputStream bitOut;
    private final OutputStream out;
    
    // Three ints (key high, key low, code) for each of the 9001 hash slots
    private final int[]  table = new int[27003];

    /**
     * Create a new <tt>LZWOutputStream</tt> writing compressed data to the
     * specified stream.
     */
    public LZWOutputStream(OutputStream out) {
        this.out = out;
        bitOut   = new BitStreamOutputStream(out);
        codeSize = 9;
        bitOut.setBitSize(codeSize);
        nextCode   = 3 + 255;
        prefixCode = -1;
    }

    public void write(int i) throws IOException {
	    i = i & 0xFF;
	    // The first byte fills the table with -1, which marks empty slots, and emits the clear
	    // code.
	    if (prefixCode < 0) {
	        clearTable();
	        emitCode(256);
	        prefixCode = i;
        } else {
            // The byte sits above the 12-bit prefix code, and codes stay below 4096, so each key
            // is unique; byte 65 after prefix 300 gives key 266540 and hash slot (65 << 5) ^ 300 =
            // 2316.
            long key = ((long)(i << 12) + prefixCode);
	        int hc = ((((i << 5) ^ prefixCode)));
            if (hc >= 9001) {
                hc -= 9001;
            }
            long tableKey = readKey(hc);
            if (tableKey == key)  {
                prefixCode = readCode(hc);
                return;
            } else if (tableKey < 0) {
                emitCode(prefixCode);
                prefixCode = i;
                storeEntry(hc, key, nextCode++);
                // The clear code is written at the current width before the width returns to 9 and
                // codes restart at 258.
                if (nextCode == 4094) {
                    emitCode(256);
                    clearTable();
                    codeSize   = 9;
                    bitOut.setBitSize(codeSize);
                    nextCode   = 3 + 255;
                } else if (nextCode > ((1 << codeSize) - 1)) {
                    codeSize++;
                }
            } else {
                // On a collision the probe steps back by 9001 - hc with wraparound, which moves
                // forward by hc, so from slot 100 it visits 200, 300 and so on.
                int step = hc == 0 ? 1 : 9001 - hc;
                for (;;) {
                    hc -= step;
                    if (hc< 0) hc +=  9001;
                    tableKey = readKey(hc);
                    if (tableKey == key) {
                        prefixCode = readCode(hc);
                        return;
                    } else if (tableKey < 0) {
                        break;
                    }
                }
                emitCode(prefixCode);
                prefixCode = i;
                storeEntry(hc, key, nextCode++);
                if (nextCode == 4094) {
                    emitCode(256);
                    clearTable();
                    codeSize   = 9;
                    bitOut.setBitSize(codeSize);
                    nextCode   = 3 + 255;
                } else if (nextCode > ((1 << codeSize) - 1)) {
                    codeSize++;
                }                
            }
        }
    }

    private void clearTable() {
        for (int i=0;i<table.length;i++)
            table[i] = -1;
    }

    private final long readKey(int i) {
        return ((long)table[i*3] << 32) | table[i*3 + 1];
    }

    private final int readCode(int i) {
        return table[i*3+2];
    }

    private final void storeEntry(int i, long k, int c) {
        table[i*3] = (int)(k >> 32);
        table[i*3+1] = (int)k;
        table[i*3+2] = c;
    }

    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    public void write(byte[] b,int offs,int len) throws IOException {
        for (int i=0;i<len;i++) {
            // A negative byte value is masked back into 0 to 255 by write(int).
            write(b[offs+i]);
        }
    }  
 
 	private final void emitCode(int code) throws IOException {
	    bitOut.write(code,codeSize);
	}

    /**
     * Flushes the whole bytes written so far. The pending prefix and the end code (257) are
     * written once, by close, and bits short of a whole byte stay pending.
     */
    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        // If nothing was written, prefixCode is still -1 and only the end code goes out.
        if (prefixCode >= 0) emitCode(prefixCode);
        emitCode(257);
        bitOut.close();
    }
	
}
