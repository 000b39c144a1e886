/*
 * Crops a bitmap's sample stream to a byte-aligned rectangle by reading the source in order and
 * skipping whatever lies outside the rectangle. crop returns the source itself when the rectangle
 * covers all of it. The constructor turns the x offset and the width into byte counts per row.
 * Before every read, advance uses those counts, with the running row and byte position, to skip
 * the rows above the crop, the left margin and the tail of each row. Reads stop at the row after
 * the last cropped one.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class CropStream extends DelegatingBitmap {

    public static Bitmap crop(Bitmap source, int x, int y, int w, int h) {
        if (x == 0 && y == 0 && w == source.getWidth() && h == source.getHeight())
                return source;
        else    return new CropStream(source, x, y, w, h);
    }

    private int leftByteOffset, rowBytes;
    private int cropY, cropWidth, cropHeight;

    private int rowIndex;
    private int bytesInRow;

    private CropStream(Bitmap source, int x, int y, int w, int h) {
        super(source);
        if (x < 0 || x + w > source.getWidth() || y < 0 || y + h > source.getHeight() || w <= 0 || h <= 0)
                throw new IllegalArgumentException("Crop ("+x+","+y+","+w+","+h+") outside size of parent image");
        // Computed in bits first and divided by 8 after the alignment check. For example, 1 bit
        // per sample, 1 component, x=8 and w=16 give 1 byte of offset and 2 bytes per row.
        this.leftByteOffset = x * getBitsPerSample() * getNumComponents();
        this.rowBytes = w * getBitsPerSample() * getNumComponents();
        // A crop that reaches the right edge takes the rest of the source row. Any padding bits at
        // the row end then count, so the width need not end on a byte boundary.
        if (x + w == source.getWidth())
                this.rowBytes = source.getRowBytes() * 8 - leftByteOffset;
        if (this.leftByteOffset % 8 != 0 || this.rowBytes % 8 != 0)
                throw new IllegalArgumentException("x or w not on byte boundary: x=" + x +" w=" + w +" skip=" + leftByteOffset +" rowlen=" + rowBytes
                        + " in=" + source);
        this.leftByteOffset /= 8;
        this.rowBytes /= 8;
        this.cropY = y;
        this.cropWidth = w;
        this.cropHeight = h;
    }

    @Override
    public String toString() {
        return "[Crop(" + leftByteOffset+"/"+rowBytes+","+cropY+"+" + getWidth()+"x"+getHeight() + "," + source.toString()+")="+super.toString()+"]";
    }

    @Override
    public int getWidth() {
        return cropWidth;
    }

    @Override
    public int getHeight() {
        return cropHeight;
    }

    // Skips the source forward to the next byte inside the crop rectangle
    private boolean advance() throws IOException {
        if (rowIndex < cropY) {
            int i;
            long j;
            // Skips the rows above the crop, less what was already read of the current row. skip
            // may return fewer bytes than asked, so it repeats until done or until it returns 0,
            // which ends the stream. With cropY=2 and 10-byte source rows this skips 20 bytes.
            for (i = (cropY - rowIndex) * source.getRowBytes() - bytesInRow; i > 0 && (j = source.skip(i)) > 0; i -= j);
            if (i != 0)
                    return false;
            rowIndex = cropY;
            bytesInRow = 0;
        }
        if (bytesInRow < leftByteOffset) {
            int i;
            long j;
            for (i = leftByteOffset - bytesInRow; i > 0 && (j = source.skip(i)) > 0; i -= j);
            if (i != 0)
                    return false;
            bytesInRow = leftByteOffset;
        } else if (bytesInRow >= leftByteOffset + rowBytes) {
            int i;
            long j;
            // Past the right edge, this skips the rest of this source row plus the next row's left
            // margin, then counts the next row.
            for (i = source.getRowBytes() - bytesInRow + leftByteOffset; i > 0 && (j = source.skip(i)) > 0; i -= j);
            if (i != 0)
                    return false;
            bytesInRow = leftByteOffset;
            rowIndex++;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!advance())
                return -1;
        if (rowIndex >= cropY + cropHeight)
                return -1;
        int r = source.read();
        if (r >= 0)
                bytesInRow++;
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
                throw new Error();
        if (!advance())
                return -1;
        if (rowIndex >= cropY + cropHeight)
                return -1;
        // Caps the read at what is left of the crop row, so one call never spans two rows. With
        // leftByteOffset 1, rowBytes 2 and bytesInRow 2, n is 1.
        int n = rowBytes - bytesInRow + leftByteOffset;
        if (len > n)
                len = n;
        int samples = source.read(b, off, len);
        bytesInRow += samples;
        return samples;
    }

}
