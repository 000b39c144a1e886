/*
 * Enlarges an 8-bit image by repeating pixels (nearest neighbour) and returns the result one
 * sample at a time. Two bit maps built in the constructor decide the repetition. A set bit in the
 * horizontal map marks an output column where the next source pixel starts. A set bit in the
 * vertical map marks an output row where the next source row is read, and the other rows replay
 * the row already buffered.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;
import java.util.BitSet;

public class ScaleUpFilter extends FilterStream {

    public static BitmapStream wrapScaleUp(BitmapStream bi, int outwidth, int outheight) {
        // read treats each byte as one sample, so input at any other depth is converted first.
        if (bi.getBitsPerComponent()!=8) {
            bi = Depth8Converter.convert(bi);
        }
        return new ScaleUpFilter(bi,outwidth,outheight);
    }

    private BitSet horizontalMap,verticalMap;
    private byte[] rowBuffer;
    private int bufferPos,outX,outY,comp;
    private int numComponents,rowSpan;
    private int outWidth,outHeight;

    private ScaleUpFilter(BitmapStream bi, int outWidth, int outHeight) {
        super(bi);
        if (outWidth < bi.getWidth() || outHeight < bi.getHeight())
            throw new IllegalArgumentException("scalex or scaley < 1");
            
        this.horizontalMap = new BitSet(outWidth);
        this.verticalMap = new BitSet(outWidth);
        {
            double scalex = (double)outWidth / (double)bi.getWidth();
            double f=0;
            // Example: scaling 2 columns to 5 gives scalex 2.5, so f runs 0, 2.5, 5 and sets bits
            // 0 and 2.
            while (f<outWidth) {
                horizontalMap.set((int)f);
                f+=scalex;
            }
        }{
            double scaley = (double)outHeight / (double)bi.getHeight();
            double f=0;
            while (f<outHeight) {
                verticalMap.set((int)f);
                f+=scaley;
            }
        }
        // This extra bit makes the last pixel of a row advance bufferPos to rowSpan, which
        // triggers loading the next row. With 2 columns scaled to 5, columns 0 and 1 show pixel 0
        // and columns 2 to 4 show pixel 1.
        horizontalMap.set(outWidth);
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        numComponents = bi.getChannelCount();
        rowSpan = bi.getRowStride();
        rowBuffer = new byte[rowSpan];
        // Starting with a full buffer and row -1 makes the first read load row 0.
        bufferPos = rowSpan;
        outY = -1;
    }

    @Override
    public int getWidth() {
        return outWidth;
    }

    @Override
    public int getHeight() {
        return outHeight;
    }

    @Override
    public int read() throws IOException {
        if (outY == outHeight) { // End of stream
            return -1;
        }
        if (bufferPos == rowSpan) {
            outY++;
            if (outY == outHeight) {
                return -1;
            }
            outX = 0;
            bufferPos = 0;
            if (verticalMap.get(outY)) {
                // Partial reads are added up until the row is full. A short row ends the stream,
                // and every later call then returns -1.
                int off=0;
                for (;off<rowSpan;) {
                    int bytes = source.read(rowBuffer,off,rowSpan-off);
                    if (bytes < 0) break;
                    off += bytes;
                }
                if (off < rowSpan) { // source ended early
                    outY = outHeight;
                    bufferPos = rowSpan;
                    return -1;
                }
            }
        } else if (bufferPos > rowSpan) {
            throw new Error("ix="+bufferPos+" rowspan="+rowSpan+" comp="+comp+" numc="+numComponents+" y="+outY+" outheight="+outHeight+" horizontal="+horizontalMap);
        }
        int value = rowBuffer[bufferPos+comp] & 0xFF;
        if (++comp == numComponents) {
            comp = 0;
            outX++;
            if (horizontalMap.get(outX))
                bufferPos += numComponents;
            if (outX > outWidth)
                throw new Error("ix="+bufferPos+" rowspan="+rowSpan+" comp="+comp+" numc="+numComponents+" ox="+outX+" y="+outY+" outwidth="+outWidth+" outheight="+outHeight+" horizontal="+horizontalMap);
        }
        return value;
    }

    @Override
    public String toString() {
        return "[ScaleUp("+source.toString()+")="+super.toString()+"]";
    }

}
