/*
 * Replaces each gray sample of a one-component image with a color interpolated linearly between
 * from and to, component by component. Indexed input keeps its sample bytes and only gets a new
 * palette in lookup. Other input is mapped one input byte at a time through grayLookup, which
 * holds the tinted output for every packed sample in each of the 256 byte values. read,
 * read(byte[]) and skip share current, chunkPos and rowPos to track their place within a chunk and
 * within an output row.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * Converts a grayscale image into an image which is 
 * interpolated between two colors.
 */
public class TintInputStream extends ImageFilterInputStream {

    private final byte lookup[],grayLookup[][];
    private byte current[];
    /**
     * chunkLength is the number of output bytes made from one input byte, and rowLength is the
     * number of output bytes in one row.
     */
    private final int chunkLength,rowLength,numComps;
    private final boolean alpha;
    private int chunkPos,rowPos;
    private ColorSpace colorSpace;
    private float[] fromComps, toComps;

    public static ImageInputStream getInstance(ImageInputStream in, Color from, Color to) {
        TintInputStream tis = new TintInputStream(in,from,to);
        // One output byte per input byte with a gray result is a plain remap of values, so it is
        // handed to DecodeInputStream with the tinted values of 0 and 255 scaled into 0..1.
        if (tis.chunkLength==1 && tis.numComps==1 && tis.grayLookup!=null) {
            if (tis.grayLookup[0][0]==0 && tis.grayLookup[255][0]==255)
                return in;
            else
                return DecodeInputStream.getInstance(in,new float[] {
                    ((int)tis.grayLookup[0  ][0] & 0xff) / 255f,
                    ((int)tis.grayLookup[255][0] & 0xff) / 255f,
                });
        }
        return tis;
    }

    private TintInputStream(ImageInputStream in, Color from, Color to) {
        super(in);
        if (in.getNumComponents()!=1)
            throw new IllegalArgumentException("!monochrome");
        if (from.getColorSpace() != to.getColorSpace())
            throw new IllegalArgumentException("ColorSpace mismatch");

        // Alpha is carried as an extra component only if either color is translucent.
        alpha = (from.getAlpha() != 255 || to.getAlpha() != 255);
        try {
            fromComps = alpha ? from.getComponents(null) : from.getColorComponents(null);
            toComps = alpha ? to.getComponents(null) : to.getColorComponents(null);
            colorSpace = from.getColorSpace();
        } catch (Throwable e) {
            fromComps = alpha ? from.getRGBComponents(null) : from.getRGBColorComponents(null);
            toComps = alpha ? to.getRGBComponents(null) : to.getRGBColorComponents(null);
            colorSpace = Color.red.getColorSpace();
        }
        numComps = fromComps.length;
        if (in.isIndexed()) {
            lookup = new byte[numComps * in.getIndexSize()];
            grayLookup = null;
            chunkLength = 0;
            rowLength = in.getRowSpan();
            for (int ch=0;ch<in.getIndexSize();ch++) {
                // Component 0 of each palette entry, scaled to 0..1, is the gray fraction that
                // gets tinted.
                float f = in.getIndexComponent(ch,0)/255f;
                for (int n=0;n<numComps;n++) {
                    float val = fromComps[n] + (toComps[n] - fromComps[n]) * f;
                    lookup[ch * numComps + n] = (byte)Math.round(val * 255);
                }
            }
        } else {
            lookup = null;
            int bpc = in.getBitsPerComponent();
            rowLength = numComps * in.getWidth();
            int numChunks = 8 / bpc;
            chunkLength = numComps * numChunks;
            grayLookup = new byte[256][chunkLength];

            // Each input byte packs numChunks samples; map it to the tinted output for all of them
            for (int inByte=0;inByte<256;inByte++) {
                for (int n=0;n<numChunks;n++) {
                    // Samples are packed high bits first, so sample n counted from the low end
                    // lands at chunk position numChunks-n-1. With bpc 1 and three components, byte
                    // 0x80 gives the to color for the first 3 bytes and the from color for the
                    // other 21.
                    float f = (float)((inByte>>(n*bpc)) & ((1<<bpc)-1))/((1<<bpc)-1);
                    for (int c=0;c<numComps;c++) {
                        float val = fromComps[c] + (toComps[c] - fromComps[c]) * f;
                        grayLookup[inByte][(numChunks-n-1) * numComps + c] = (byte)Math.round(val * 255);
                    }
                }
            }
        }
    }

    public int getIndexComponent(int colorIndex, int n) {
        if (lookup==null)
            return super.getIndexComponent(colorIndex, n);
        if (colorIndex<0 || colorIndex>=in.getIndexSize())
            throw new IllegalArgumentException("Illegal color "+colorIndex);
        if (n>=0 && n<numComps)
            return lookup[colorIndex * numComps + n] & 0xff;
        throw new IllegalArgumentException("Illegal component "+n);
    }

    /**
     * Only the packed-gray path changes the sample bytes; the indexed path changes just the
     * palette.
     */
    protected boolean isStreamModified() { return lookup==null; }

    public boolean isAlpha() { return alpha; }

    public ColorSpace getColorSpace() { return colorSpace; }

    public int getBitsPerComponent() { return lookup==null ? 8 : super.getBitsPerComponent(); }

    public int getNumComponents() { return numComps; }

    public int read() throws IOException {
        if (lookup==null) {
            if (current==null) {
                int inByte = in.read();
                if (inByte<0)
                    return inByte;
                current = grayLookup[inByte];
                chunkPos = 0;
            }
            int ret = (int)current[chunkPos++] & 0xff;
            // At the end of a row, current is dropped even in the middle of a chunk, so pad
            // samples in the last byte of a row produce nothing. A 10-pixel row at 1 bit uses all
            // 8 samples of its first byte and only 2 of its second.
            if (++rowPos == rowLength) {
                current = null;
                rowPos = 0;
            } else if (chunkPos==chunkLength) {
                current = null;
            }
            return ret;
        }
        return in.read();
    }
    public int read(byte[] b, int off, int len) throws IOException {
        if (lookup==null) {
            if (len==0) // This shouldn't happen
                throw new Error();
            // Copies one whole chunk straight into b when the stream is at a chunk boundary and
            // len can hold it; as in read, the copy is cut short at the end of the row.
            int numCopy = Math.min(chunkLength, rowLength - rowPos);
            if (current==null && len>=numCopy) {
                int inByte = in.read();
                if (inByte<0)
                    return inByte;
                System.arraycopy(grayLookup[inByte], 0, b, off, numCopy);
                rowPos += numCopy;
                if (rowPos == rowLength)
                    rowPos = 0;
                return numCopy;
            } else {
                return super.read(b, off, len);
            }
        }
        return in.read(b, off, len);
    }
    public long skip(long skip) throws IOException {
        if (lookup==null) {
            if (skip<0)
                return 0;
            // At the start of a row, a skip of at least one row skips one packed input row and
            // reports rowLength bytes. If the input skips less, rowPos becomes the output bytes
            // that were covered; one input byte at bpc 1 with three components gives 24.
            if (current==null && rowPos==0 && skip>=rowLength) {
                int rowSpan = in.getRowSpan();
                long read = in.skip(rowSpan);
                if (read==rowSpan)
                    return rowLength;
                else {
                    rowPos = (int)(read * (8 / in.getBitsPerComponent()) * numComps);
                    return rowPos;
                }
            } else {
                return super.skip(skip);
            }
        }
        return in.skip(skip);
    }

    public String toString() { 
        String from = "#",to="#";
        // Each component is printed as two hex digits of its 0..255 value.
        for (int c=0;c<fromComps.length;c++) {
            String str = Integer.toHexString(Math.round(fromComps[c]*255));
            from += (str.length() == 1 ? "0" + str : str);
            str = Integer.toHexString(Math.round(toComps[c]*255));
            to += (str.length() == 1 ? "0" + str : str);
        }
        return "[Tint("+in.toString()+","+from+","+to+")="+super.toString()+"]"; 
    }

}
