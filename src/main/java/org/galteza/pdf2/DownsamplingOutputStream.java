package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Downsamples image data by averaging blocks of 8x8 samples into single bytes
 */          
class DownsamplingOutputStream extends ChainedOutputStream {
    private final int rowBytes, width, components;
    private int rowPos, rowCount;
    private final int[] rowTotals, byteIndex, valueTable;
    
    DownsamplingOutputStream(OutputStream out, int width, int components, int bitsPerSample, boolean inverse) {
        super(out);
        this.components = components;
        this.width = width;
        rowBytes = ((width*components*bitsPerSample)+7)>>3;
        byteIndex = new int[rowBytes];
        valueTable = new int[256];
        if (bitsPerSample == 1) {
            // Easy case: Each byte maps to 8 things
            rowTotals = new int[rowBytes];
            for (int i=0;i<rowBytes;i++) 
                byteIndex[i] = i;
            // For 1-bit data, each set bit adds 255, or each clear bit when inverse is set. So
            // 0xFF counts as 2040, the same as eight samples of 255.
            for (int i=0;i<256;i++) {
                for (int j=1;j<256;j<<=1)
                    if (((i&j)==j)!=inverse)
                        valueTable[i] += 255;
            }
        }
        else {
            // Otherwise 8 consecutive groups of "components" bytes are summed into the same totals
            int byteRowWidth = (rowBytes / components + 7) >> 3;
            rowTotals = new int[byteRowWidth * components];
            for (int i=0;i<rowBytes;i++) {
                // Input bytes are assigned cyclically to "components" totals, and each run of
                // 8*components bytes moves on to the next set. With components 3, bytes 0..23 go to
                // totals 0..2 and byte 24 goes to total 3.
                byteIndex[i] = i / (components * 8) * components + i % components;
            }               
            for (int i=0;i<256;i++) {
                valueTable[i] = i;
            }
        }
    }
    
    public void write(int b) throws IOException {
        rowTotals[byteIndex[rowPos]] += valueTable[b&0xff];
        if (++rowPos == rowBytes) {
            rowPos = 0;
            rowCount ++;
            if ((rowCount&7)==0) {
                // Calculate averages for each byte of the 64 values in rowTotals;
                // the last "components" totals cover a partial block when width isn't a multiple of 8
                int start = (width&7)==0 ? rowTotals.length : rowTotals.length-components;
                for (int i=0;i<rowTotals.length;i++) {
                    // Shifting right by 6 divides by 64, the number of samples in one 8x8 block.
                    int total = rowTotals[i] >> 6;
                    if (i >= start)
                        total = (total * 8) / (width&7);
                    out.write(total);
                    rowTotals[i] = 0;
                }
            }
        }
    }
    
    public void flush() throws IOException {
        if ((rowCount&7)!=0) {
            // A few rows stored, write them all out
            for (int i=0;i<rowTotals.length;i++) {
                // For the rows left over, totals are scaled by 8 over the number of rows stored.
                // With 3 rows, that is 8/3 before dividing by 64.
                out.write(((rowTotals[i] * 8) / (rowCount&7)) >> 6);
            }
        }
    }
}
