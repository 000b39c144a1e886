package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>InputStream that reverses the PNG row predictors applied to the source data</p>
 */
 
class PredictorInputStream extends InputStream {

    private InputStream source;
    private int[] curRow, prevRow, leftPixels;
    private int rowLength, index;
    private int predictor;
    final private int bytesPerPixel;

    public PredictorInputStream(InputStream source, int colors, int columns, int bpc) {
        this.source = source;
        // Bytes per row, rounded up to whole bytes. For example, 10 columns of one color at 8 bits
        // gives 10, and 10 columns of one color at 1 bit gives 2.
        this.rowLength = (colors * columns * bpc + 7) >> 3;
        // One color at 8 bits gives 1, one color at 16 bits gives 2, and three colors at 8 bits give 3.
        this.bytesPerPixel = (colors*bpc+7)>>3;
        this.curRow = new int[rowLength];
        this.prevRow = new int[rowLength];
        this.leftPixels = new int[bytesPerPixel];
        // Starting at the last column means the first byte read is taken as a row's predictor tag.
        this.index = rowLength-1;
    }

    public int read() throws IOException {
        int ch = source.read();
        if (ch < 0) {
            return ch;
        }
        // Each row starts with one tag byte choosing the PNG filter (0 None, 1 Sub, 2 Up, 3
        // Average, 4 Paeth). Swapping keeps the prior row in prevRow.
        if (++index == rowLength) {
            predictor = ch;
            int[] t = curRow;
            curRow = prevRow;
            prevRow = t;
            index = 0;
            ch = source.read();
            if (ch < 0) {
                return ch;
            }
        }
        switch(predictor) {
            case (0): 
                break;
            case(1):
                if (index >= bytesPerPixel) {
                    ch += curRow[index-bytesPerPixel];
                }
                break;
            case(2):
                ch += prevRow[index];
                break;
            case(3):
                // Average rounds down. Left is taken as 0 inside the first pixel.
                int n = index >= bytesPerPixel ? curRow[index-bytesPerPixel] + prevRow[index] : prevRow[index];
                ch += (n >> 1);
                break;
            case(4):
                if (index < bytesPerPixel) {
                    ch += prevRow[index];  
                } else {
                    int a=curRow[index-bytesPerPixel];
                    int b=prevRow[index];
                    int c=prevRow[index-bytesPerPixel];
                    int p=a + b - c;
                    int pa= (p > a) ? (p-a) : (a-p);
                    int pb= (p > b) ? (p-b) : (b-p);
                    int pc= (p > c) ? (p-c) : (c-p);
                    ch += (pa <= pb) ?  ((pa <= pc) ? a : c) : ((pb <= pc) ? b : c);
                }
                break;
            default:
                throw new IOException("Unknown predictor: "+predictor);
        }
        // Sums wrap modulo 256, matching PNG byte arithmetic.
        ch&=0xFF;
        curRow[index] = ch;
        int column = index % bytesPerPixel;
        // The write to prevRow trails the read position by bytesPerPixel, so case 4 reads
        // prevRow[index-bytesPerPixel] before it is replaced.
        if (index-bytesPerPixel >= 0) {
            prevRow[index-bytesPerPixel] = leftPixels[column];
        }
        leftPixels[column] = ch;
        return ch ;
    }

    public void close() throws IOException {
        source.close();
    }

}
