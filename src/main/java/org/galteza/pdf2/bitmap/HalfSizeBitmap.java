package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A Bitmap that wraps another one, and reduces it in size by 2. It de-indexes
 * and expands any image input to 8-bits and averages neighbouring samples
 * (bilinear interpolation). Its output channels are the same as its input.
 */
public class HalfSizeBitmap extends DelegatingBitmap {

    /**
     * Create a {@link Bitmap} of approximately half the input size that
     * uses bilinear interpolation, which is applied on any input image regardless
     * of colorspace. 
     */
    public static Bitmap createBilinear(Bitmap bitmap) {
        if (bitmap.isIndexed())
            bitmap = DeIndexStream.deIndex(bitmap);
        if (bitmap.getBitsPerSample() != 8)
            bitmap = EightBitStream.expand(bitmap);
        return new HalfSizeBitmap(bitmap);
    }

    private final int inputLength;
    private final int stride;
    private final int outputLength;
    private final int pairLimit;
    private final byte[] inBuffer;
    private final byte[] outBuffer;
    private final boolean oddWidth;
    private int outPos;

    private HalfSizeBitmap(Bitmap bitmap) {
        super(bitmap);
        stride = bitmap.getSamplesPerPixel();
        // True when the source width is odd, which leaves an unpaired last pixel in each row.
        oddWidth = (bitmap.getWidth() & 1) == 1;
        inputLength = bitmap.getRowBytes();
        // An output row holds (pixels + 1) / 2 pixels. For example, 5 pixels of 3 samples gives an
        // inputLength of 15 and an outputLength of 3 * 3 = 9. This relies on 8-bit samples, which
        // createBilinear ensures.
        outputLength = ((bitmap.getRowBytes()/stride + 1) / 2) * stride;
        // This is the bound on sample indexes that have a horizontal partner. For example, width 5
        // and stride 3 gives (4 - 1) * 3 = 9, so pixels 0 to 3 are paired.
        pairLimit = ((bitmap.getWidth() & ~1) - 1) * stride;
        // Holds two source rows, which together make one output row.
        inBuffer = new byte[inputLength * 2];
        outBuffer = new byte[outputLength];
        // Starting empty makes the first read fill the buffer.
        outPos = outBuffer.length;
    }
    
    public int getWidth() {
        return (source.getWidth() + 1) / 2;
    }

    public int getHeight() {
        return (source.getHeight() + 1) / 2;
    }
    
    private boolean interpolateRows() throws IOException {
        int x = 0;
        int r;
        // The loop is needed because a read may return fewer bytes than requested.
        while (x < inBuffer.length && (r=source.read(inBuffer, x, inBuffer.length-x)) >= 0) {
            x += r;
        }
        // Less than one full source row left means the image has ended.
        if (x < inputLength)
            return false;
        
        int outpos = 0;
        int inpos = 0;
        if (x < inputLength * 2) { // height of last strip is odd number
            while (true) {
                while (inpos < pairLimit) { // loop processes in x pairs
                    outBuffer[outpos++] = (byte)(((inBuffer[inpos] & 0xff) + (inBuffer[inpos + stride] & 0xff)) >> 1);
                    if ((++inpos % stride) == 0) { // after we process last sample...
                        inpos += stride;        // ..don't deal with missing one in pair
                    }
                }
                if (oddWidth) { // width of strip is odd number
                    // Copies the unpaired last pixel unchanged.
                    for (x=inpos;x<inputLength;x++)
                        outBuffer[outpos++] = inBuffer[inpos++];
                }
                break;
            }
        } else { // two full input rows are available
            int inpos2 = inputLength + stride;
            while (true) {
                while (inpos < pairLimit) { // loop processes in x pairs
                    outBuffer[outpos++] = (byte)(((inBuffer[inpos] & 0xff) + (inBuffer[inpos + stride] & 0xff) 
                                                   + (inBuffer[inpos + inputLength] & 0xff) + (inBuffer[inpos + inpos2] & 0xff)) >> 2);
                    if ((++inpos % stride) == 0) { // after we process last sample...
                        inpos += stride;        // ..don't deal with missing one in pair
                    }
                }
                if (oddWidth) { // width of strip is odd number
                    // The unpaired last pixel is averaged only vertically.
                    for (x=inpos;x<inputLength;x++,inpos++)
                        outBuffer[outpos++] = (byte)(((inBuffer[inpos] & 0xff) + (inBuffer[inputLength + inpos] & 0xff)) >> 1);
                }
                break;
            }
        }
        // Rewinding outPos lets read() serve the newly built row.
        outPos = 0;
        return true;

    }
    
    public int read() throws IOException {
        if (outPos == outputLength) {
            if (!interpolateRows())
                return -1;
        }
        return outBuffer[outPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            throw new Error();
        if (outPos == outputLength) {
            if (!interpolateRows())
                return -1;
        }
        // At most the rest of the current output row is returned, so a call may return fewer bytes
        // than asked.
        len = Math.min(len, outputLength - outPos);
        System.arraycopy(outBuffer, outPos, b, off, len);
        outPos += len;
        return len;
    }
    
    public long skip(long i) throws IOException {
        if (i < 0)
            return 0;

        if (outPos != outputLength) {
            i = Math.min(i, outputLength - outPos);
            outPos += i;
            return i;
        }

        // Short skips go through read(), so they count interpolated output bytes.
        if (i <= outputLength)
            return super.skip(i);

        // skip two input rows, which make up one output row
        long x = inputLength * 2;
        long s;
        // The loop is needed because skip may skip fewer bytes than asked. It stops when the
        // source skips nothing.
        while (x > 0 && (s=source.skip(x)) > 0) {
            x -= s;
        }
        return x <= inputLength ? outputLength : 0;
    }
    
    public String toString() {
        return "[BiLinear("+source.toString()+")="+super.toString()+"]";
    }
    
}
