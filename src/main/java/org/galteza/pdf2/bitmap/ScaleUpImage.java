package org.galteza.pdf2.bitmap;

import java.io.IOException;
import java.util.BitSet;

/**
 * A wrapper for an 8-bit-per-pixel image which scales it up to a different
 * size, using nearest-neighbour sampling so the result isn't affected by
 * interpolation or anti-aliasing.
 */
public class ScaleUpImage extends DelegatingBitmap {
    /**
     * xMap marks the output columns where the next source pixel starts. yMap marks the output rows
     * where a new source row is read; other rows repeat the last one.
     */
    private BitSet xMap, yMap;
    private byte[] rowBuffer;
    private int rowOffset;
    private int outputX, outputY;
    private int component;
    private int componentCount;
    private int rowSpan;
    private int outWidth, outHeight;

    /**
     * Create a ScaleUpImage object, wrapping the supplied Bitmap,
     * which returns a scaled version of the supplied image.
     * If the source is not 8-bits-per-channel it is expanded first.
     * If the scaled size is smaller than the original image, an
     * IllegalArgumentException is thrown. If the scaled image is the same
     * dimensions as the original image, the original Bitmap is
     * returned unchanged.
     */
    public static Bitmap create(Bitmap source, int width, int height) {
        if(width == source.getWidth() && height == source.getHeight())
            return source;
        if(source.getBitsPerSample() != 8)
            source = EightBitStream.expand(source);
        return new ScaleUpImage(source, width, height);
    }

    private ScaleUpImage(Bitmap source, int width, int height) {
        super(source);
        // Only scaling up is supported: each target size must be at least the source size.
        if(width < source.getWidth() || height < source.getHeight())
            throw new IllegalArgumentException("scalex or scaley < 1");
        xMap = new BitSet(width);
        yMap = new BitSet(height);

        // Example, width 3 to 7: a step of 2.33 marks 0, 2 and 5. With the end mark at 7 that is 4
        // bits, so outputs 0-1, 2-4 and 5-6 use source pixels 0, 1 and 2.
        double xstep = (double)width / source.getWidth();
        for(double i=0;i<width;i+=xstep)
            xMap.set((int)(i+0.5d));
        double ystep = (double)height / source.getHeight();
        for(double i=0;i<height;i+=ystep)
            yMap.set((int)(i+0.5d));

        // Bit 0 plus one bit per source pixel, the last at width. This count makes rowOffset land
        // exactly on rowSpan when the row ends. Rounding can leave a bit too many or too few, so
        // the loop below adds or removes bits after bit 0 until the count matches.
        int c = xMap.cardinality();
        int d = source.getWidth() + 1;
        if(!xMap.get(width)) { // Ensure the end position is marked
            xMap.set(width);
            c++;
        }
        for(int i=0;c!=d;) {
            if(c < d) {
                i = xMap.nextClearBit(i+1);
                xMap.flip(i);
                c++;
            }
            else {
                i = xMap.nextSetBit(i+1);
                xMap.flip(i);
                c--;
            }
        }

        this.outWidth = width;
        this.outHeight = height;
        this.componentCount = source.getNumComponents();
        this.rowSpan = source.getRowBytes();
        rowBuffer = new byte[rowSpan];
        // Starts as if a row had just ended, so the first read loads row 0. yMap bit 0 is always
        // set.
        rowOffset = rowSpan; // To kick us off
        outputY = -1; // We'll increment to zero before we need it
    }

    public int getWidth() { return outWidth; }
    public int getHeight() { return outHeight; }

    public int read() throws IOException {
        if(outputY == outHeight)
            return -1;

        if(rowOffset == rowSpan) {
            outputY++;
            if(outputY == outHeight)
                return -1;

            rowOffset = 0;
            outputX = 0;
            if(yMap.get(outputY)) {
                int i;
                for(i=0;i<rowSpan;) {
                    int a = source.read(rowBuffer, i, rowSpan-i);
                    if(a < 0)
                        break;
                    i += a;
                }
                // A short source row ends the output for good, and every later read returns -1.
                if(i < rowSpan) {
                    rowOffset = rowSpan; // Flag we're at end of file
                    outputY = outHeight; // And always will be
                    return -1; // Not ideal, but there's nothing else we can do for EOF now
                }
            }
            else {
                // Nothing to do. We'll walk along our older bitmap and output it.
                // We can't delete our older bitmap until we hit the next "yes" scanline
            }
        }

        // rowOffset must never pass rowSpan. If it does, xMap does not agree with the source
        // width.
        if(rowOffset > rowSpan)
            throw new Error("ix="+rowOffset+" rowspan=" + rowSpan +" comp=" + component + " numc=" + componentCount+ " y=" + outputY + " outheight=" + outHeight + " horizontal=" + xMap + "");

        // Samples are interleaved, so component walks the bands of one pixel before the column
        // advances.
        int rv = rowBuffer[rowOffset + component] & 0xff;
        if(++component == componentCount) {
            component = 0;
            if(xMap.get(++outputX))
                rowOffset += componentCount;
            if(outputX > outWidth)
                throw new Error("ix="+rowOffset+" rowspan=" + rowSpan +" comp=" + component + " numc=" + componentCount+ " ox=" + outputX + " y=" + outputY + " outwidth=" + outWidth + " outheight=" + outHeight + " horizontal=" + xMap);
        }

        return rv;
    }

    public String toString() {
        return "[ScaleUp(" + source.toString() + ")=" + super.toString() + "]";
    }
}
