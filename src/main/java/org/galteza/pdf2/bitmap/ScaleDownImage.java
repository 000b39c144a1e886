/*
 * Reduces a 1-bit greyscale image by a factor of 2, 4 or 8 to an 8-bit greyscale image, where each
 * output sample is the average brightness of a scale-by-scale block of input pixels. create builds
 * the wrapper and, for an indexed source, wraps the result so the source's two palette values
 * still apply. Both read methods and skip take bytes from outputRow. When the row is used up,
 * decodeRow reads the next scale input rows into inputRow and averages them. outputPosition equals
 * rowBytes exactly when a new row must be decoded.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A wrapper for a 1-bit-per-pixel, greyscale, image which scales it down by
 * 2, 4 or 8.
 * @see ScaleUpImage
 */
public class ScaleDownImage extends DelegatingBitmap {
    
    private static final ColorSpace grayColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);

    private final int scale;
    private final int stride;
    private final int padMask;
    private final int rowBytes;
    private final byte[] inputRow, outputRow;
    private int outputPosition;

    /**
     * Holds the number of set bits in each byte value times 255, so summing entries over a block
     * adds 255 for each 1 bit. The static loop builds each entry from the one for i>>1, so 0xc0
     * gives 255 + 255 = 510.
     */
    private static final int[] averageTable = new int[256];

    static {
        for(int i=0;i<256;i++) {
            averageTable[i] = (i & 0x1) * 255;
            averageTable[i] += averageTable[i >> 1];
        }
    }

    /**
     * Create a ScaleDownImage object, wrapping the supplied Bitmap, which returns a
     * scaled-down version of the supplied image. If scale is not one of 2, 4 or 8, or
     * if source is anything but a 1-bit-per-pixel, greyscale, image, an
     * IllegalArgumentException is thrown.
     */
    public static Bitmap create(Bitmap source, int scale) {
        Bitmap rv = new ScaleDownImage(source, scale);
        if(source.isIndexed()) {
            // Re-apply the source's decode range to the scaled output
            rv = DecodeStream.decode(rv, new float[] { source.getSample(0, 0) / 255f, source.getSample(1, 0) / 255f });
        }
        return rv;
    }

    private ScaleDownImage(Bitmap source, int scale) {
        super(source);
        if(source.getBitsPerSample() != 1)
            throw new IllegalArgumentException("bpc!=1");
        if(source.getNumComponents() != 1)
            throw new IllegalArgumentException("numc!=1");
        if(scale != 2 && scale != 4 && scale != 8)
            throw new IllegalArgumentException("scale!=2, 4 or 8");
        this.scale = scale;
        this.stride = source.getRowBytes();
        int width = source.getWidth();
        // Ones for the bits past the image width in the last byte of each row, so padding counts
        // like a 1 pixel. For width 10, 10 & 7 is 2 and the mask is 0xff >> 2 = 0x3f.
        padMask = (width & 0x7) == 0 ? 0 : 0xff >> (width & 0x7);
        // Output width in samples, rounded up so a partial block still yields a pixel: width 10 at
        // scale 4 gives 3.
        rowBytes = (int)Math.ceil((float)width / scale);
        inputRow = new byte[stride * scale];
        outputRow = new byte[rowBytes];
        outputPosition = outputRow.length; // to trigger decoding on read
    }

    public ColorSpace getColorSpace() {
        // An indexed source gives plain grey here, because create applies its palette values as a
        // decode range to the averaged output.
        if(source.isIndexed())
            return grayColorSpace;
        else
            return source.getColorSpace();
    }

    public boolean isIndexed() { return false; }
    public int getWidth() { return rowBytes; }
    public int getBitsPerSample() { return 8; }
    public int getNumBands() { return 1; }
    /**
     * Rounded up in the same way, so a last band with fewer than scale rows still produces an
     * output row, which decodeRow pads out.
     */
    public int getHeight() { return (source.getHeight() + scale - 1) / scale; }

    private boolean decodeRow() throws IOException {
        int bytesRead = 0;
        while(bytesRead < inputRow.length) {
            int a = source.read(inputRow,bytesRead,inputRow.length-bytesRead);
            if(a < 0)
                break;
            bytesRead += a;
        }
        // Only complete input rows count. A partial row at the end of input is dropped, and no
        // complete row means end of data.
        int availableRows = bytesRead / stride;
        if(availableRows == 0)
            return false;

        for(int i=1;i<=availableRows;i++) {
            inputRow[(i*stride)-1] |= padMask; // Set the padding bits at the end of each row
        }
        int a;
        // Each missing row adds scale white pixels to every output block. With scale 4 and 2 rows
        // read, 4 * 2 * 255 = 2040, so an all-white block still divides by 16 to 255.
        int filler = ((scale * (scale - availableRows)) * 255); // Fill with white
        if(scale == 8) {
            for(int j=0;j<stride;j++) {
                a = filler;
                for(int i=0;i<availableRows;i++) {
                    a += averageTable[inputRow[(i*stride)+j] & 0xff];
                }
                // Each input byte is one 8-column block, so the sum over 8 rows of 8 pixels is
                // divided by 64.
                outputRow[j] = (byte)(a >> 6);
            }
        }
        else if(scale == 4) {
            for(int j=0, ix=0;j<stride;j++) {
                int a2 = a = filler;
                for(int i=0;i<availableRows;i++) {
                    byte ib = inputRow[(i*stride)+j];
                    // The high nibble is the left block and the low nibble the right one. The ix
                    // check stops the right one from being written past the output width.
                    a += averageTable[ib & 0xf0];
                    a2 += averageTable[ib & 0xf];
                }
                outputRow[ix++] = (byte)(a >> 4);
                if(ix < rowBytes)
                    outputRow[ix++] = (byte)(a2 >> 4);
            }
        }
        else if(scale == 2) {
            for(int i=0, ix=0;i<stride;i++) {
                int a2 = 0, a3 = 0, a4 = 0;
                byte ib = inputRow[i];
                a3 = averageTable[ib & 0xc0];
                a4 = averageTable[ib & 0x30];
                a  = averageTable[ib & 0x0c];
                a2 = averageTable[ib & 0x03];
                // With two rows, each 2-bit group is a 2x2 block. A single last row instead gets
                // filler for the missing row, 2 * 1 * 255 = 510.
                if(availableRows == 2) {
                    ib = inputRow[i+stride];
                    a3 += averageTable[ib & 0xc0];
                    a4 += averageTable[ib & 0x30];
                    a  += averageTable[ib & 0x0c];
                    a2 += averageTable[ib & 0x03];
                }
                else {
                    a += filler;
                    a2 += filler;
                    a3 += filler;
                    a4 += filler;
                }
                // Bit pairs go out from the most significant first, in left-to-right pixel order,
                // each sum divided by 4.
                outputRow[ix++] = (byte)(a3 >> 2);
                if(ix < rowBytes)
                    outputRow[ix++] = (byte)(a4 >> 2);
                if(ix < rowBytes)
                    outputRow[ix++] = (byte)(a >> 2);
                if(ix < rowBytes)
                    outputRow[ix++] = (byte)(a2 >> 2);
            }
        }
        outputPosition = 0;
        return true;
    }

    public int read() throws IOException {
        if(outputPosition == rowBytes) {
            if(!decodeRow())
                return -1;
        }
        return outputRow[outputPosition++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if(len == 0)
            throw new Error();

        if(outputPosition == rowBytes) {
            if(!decodeRow())
                return -1;
        }
        // Copies no more than what remains of the current output row, so a caller can get fewer
        // bytes than it asked for even before end of data.
        int cp = Math.min(len, rowBytes - outputPosition);
        System.arraycopy(outputRow, outputPosition, b, off, cp);
        outputPosition += cp;
        return cp;
    }

    public long skip(long l) throws IOException {
        if(l < 0)
            return 0;
        // In the middle of a row, a skip stops at the end of the current row.
        if(outputPosition != rowBytes) {
            l = Math.min(l, rowBytes - outputPosition);
            outputPosition += l;
            return l;
        }
        else if(l <= rowBytes)
            return super.skip(l);
        else {
            // A larger skip at a row boundary discards the scale input rows behind one output row.
            // It returns rowBytes if at least one full input row went: with stride 10 and scale 4,
            // len starts at 40 and must fall to 30 or less.
            long len = (long)stride * scale;
            while(len > 0) { // skip one output row's worth of input
                long l2;
                if((l2 = source.skip(len)) > 0) {
                    len -= l2;
                } else {
                    break;
                }
            }
            return len <= stride*(scale-1) ? rowBytes : 0; // at least one input row was skipped
        }
    }

    public String toString() {
        return "[ScaleDown(" + scale + "," +  source.toString() + ")=" + super.toString() + "]";
    }
}
